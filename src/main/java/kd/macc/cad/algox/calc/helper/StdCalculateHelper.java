package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Task records of calculations and the orgs a cost type serves.
 */
public class StdCalculateHelper {

    /** Closes a task record: end time, counts, and the {failed, warned} check counts. */
    public static void updateRecord(Long taskId, long successCount, long failCount, long skipCount, int[] checkCounts) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
        if (task == null) {
            return;
        }
        task.set("endtime", TimeServiceHelper.now());
        task.set("successcount", successCount);
        task.set("failcount", failCount);
        task.set("skipcount", skipCount);
        task.set("failcheckcount", checkCounts[0]);
        task.set("warncheckcount", checkCounts[1]);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * Opens the task records of a rollup run started from the rollup form: its legality check
     * (checkName) and the rollup (calcName), at the same time; their ids go on the param.
     */
    public static void createReport(StandCostCalcParam param, String checkName, String calcName) {
        param.setCheckTaskId(createRecord(param, checkName));
        param.setTaskId(createRecord(param, calcName));
    }

    private static Long createRecord(StandCostCalcParam param, String name) {
        Long id = TaskServiceHelper.createTask(param.getCostTypeId(), name);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "cad_calctaskrecord");
        task.set("scopetype", String.valueOf(param.getScopetype()));
        task.set("calcdate", param.getCalcDate());
        task.set("iscalccurlevel", param.isCalcCurLevel());
        task.set("executor", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return id;
    }

    /**
     * Production orgs of a cost type at a date: the production orgs (audited cad_centermanuorg) of
     * the accounting orgs whose active cal_bd_costtypeorg rows use the cost type then.
     */
    public static Set<Long> getProductOrgsByImitateCostType(long costTypeId, Date date) {
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter("bizstatus", "=", "1"))
                .and(new QFilter("effectdate", "<=", date)).and(new QFilter("invaliddate", ">=", date));
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg", new QFilter[]{filter})) {
            orgIds.add(row.getLong("calorg"));
        }
        QFilter manuFilter = new QFilter("org", "in", orgIds).and(new QFilter("billstatus", "=", "C"));
        Set<Long> productOrgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", new QFilter[]{manuFilter})) {
            productOrgs.add(row.getLong("manuorg"));
        }
        return productOrgs;
    }
}
