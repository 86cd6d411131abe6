package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
