package kd.macc.cad.business.planoutput;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Changes of the booking date (bizdate) of planned output bills (cad_plannedoutputbill): a changed
 * bill keeps its first date in oldbizdate and is marked isbizdatemodify.
 */
public class PlanOutputService {

    /** Why the bills' dates cannot be changed: none chosen, or some not audited bills of the org; empty when they can. */
    public static String cherckBizDateModify(List<Long> billIds, Long orgId) {
        if (billIds.isEmpty()) {
            return ResManager.loadKDString("Select the bills whose booking date is to change.", "PlanOutputService_0", "macc-cad-business");
        }
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(new QFilter("accountorg", "!=", orgId).or(new QFilter("billstatus", "!=", "C")));
        StringBuilder reason = new StringBuilder();
        for (DynamicObject bill : QueryServiceHelper.query("cad_plannedoutputbill", "billno", new QFilter[]{filter})) {
            reason.append(String.format(ResManager.loadKDString("Bill %s is not an audited bill of the accounting org.",
                    "PlanOutputService_1", "macc-cad-business"), bill.getString("billno"))).append("\r\n");
        }
        return reason.toString();
    }

    /** The bills (billno) among these whose booking date was changed. */
    public static DynamicObjectCollection getBizDateModifyInfo(List<Long> billIds) {
        QFilter filter = new QFilter("id", "in", billIds).and(new QFilter("isbizdatemodify", "=", Boolean.TRUE));
        return QueryServiceHelper.query("cad_plannedoutputbill", "billno", new QFilter[]{filter});
    }

    public static void dealBizDateModify(List<Long> billIds, Date newBizDate) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_plannedoutputbill",
                "bizdate,oldbizdate,isbizdatemodify", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            if (!bill.getBoolean("isbizdatemodify")) {
                bill.set("oldbizdate", bill.get("bizdate"));
            }
            bill.set("bizdate", newBizDate);
            bill.set("isbizdatemodify", Boolean.TRUE);
        }
        SaveServiceHelper.update(bills);
    }
}
