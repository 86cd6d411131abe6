package kd.macc.cad.business.settle.model;

import java.util.List;

/**
 * A period-end calculation run: the query scheme it comes from, the cost accounts it runs for and
 * its tasks in step order.
 */
public class SettleScheme {
    private Long schemeId;
    private List<Long> costaccountIds;
    private List<SettleTask> tasks;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public List<SettleTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<SettleTask> tasks) {
        this.tasks = tasks;
    }
}
