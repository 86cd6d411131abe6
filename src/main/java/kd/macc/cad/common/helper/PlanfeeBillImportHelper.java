/*
 * Replaces, per cost account, the system-imported plan fee bills of one org, period and set of
 * cost centers with copies of that scope's audited fee collection bills, saved together in one
 * call. The params map carries each account's period under the account id as text, plus
 * "centerManuMap", the "report" giving the bill number prefix, a default "manuorg" and "appnum".
 * The delete and the load share the `scope` filter, so the bills removed and the bills rebuilt
 * cover the same org, account, period and centers.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * Import of plan fee collection bills (cad_planfeebill) from the system: each audited fee
 * collection bill (cad_mfgfeebill) of the org, a cost account, its period and the cost centers
 * becomes an audited plan fee bill of the account's enabled plan scheme that plans that period;
 * the plan fee bills imported before for the same scope are replaced.
 */
public class PlanfeeBillImportHelper {

    public static ExecuteResult importPlanFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                       Map<String, Object> params, String progressId) {
        List<Long> centers = new ArrayList<>();
        // Each center id is parsed from its text, so the "in" filter gets Long values whatever
        // type the caller passed.
        costCenterIds.forEach(c -> centers.add(Long.valueOf(c.toString())));
        @SuppressWarnings("unchecked")
        Map<Long, Long> centerManuMap = (Map<Long, Long>) params.get("centerManuMap");
        PlanFeeImportReport report = (PlanFeeImportReport) params.get("report");
        List<DynamicObject> bills = new ArrayList<>();
        for (Long accountId : costAccountIds) {
            // The period is looked up by the account id as a string, e.g. account 100 reads
            // params.get("100").
            Object periodId = params.get(String.valueOf(accountId));
            // The "SYS" condition limits the delete to earlier system imports; plan fee bills from
            // other sources in the same scope stay.
            DeleteServiceHelper.delete("cad_planfeebill", new QFilter[]{scope(orgId, accountId, periodId, centers),
                    new QFilter("sourcetype", "=", "SYS")});
            Long schemeId = null;
            // Schemes come in number order, and the null check keeps the first one whose unlocked
            // ranges include the period; with no match the bills get no plan scheme.
            for (Long id : PlanFeeAllocHelper.getPlanEnableSchemeList(accountId)) {
                if (schemeId == null && PlanFeeAllocHelper.getPlanStartPeriods(id).contains(Long.valueOf(periodId.toString()))) {
                    schemeId = id;
                }
            }
            for (DynamicObject fee : BusinessDataServiceHelper.load("cad_mfgfeebill", "*", new QFilter[]{
                    scope(orgId, accountId, periodId, centers), new QFilter("billstatus", "=", "C")})) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");
                for (String field : new String[]{"org", "costaccount", "period", "costcenter", "allocmold", "expenseitem", "totalamount", "manuorg"}) {
                    bill.set(field, fee.get(field));
                }
                // A map entry for the fee bill's cost center overrides the copied production org,
                // e.g. center 5 mapped to org 9 gives org 9 even when the fee bill has org 3; the
                // params' "manuorg" is used only when the fee bill has none and no entry exists.
                Long manuOrg = centerManuMap == null ? null : centerManuMap.get(fee.getLong("costcenter.id"));
                if (manuOrg != null || fee.get("manuorg") == null) {
                    bill.set("manuorg", BusinessDataServiceHelper.loadSingleFromCache(manuOrg == null ? params.get("manuorg") : manuOrg, "bos_org"));
                }
                bill.set("planscheme", schemeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme"));
                // `bills` spans all accounts, so the suffixes run on across them: prefix-1,
                // prefix-2, and so on.
                bill.set("billno", report.getBillNo() + "-" + (bills.size() + 1));
                bill.set("appnum", params.get("appnum"));
                bill.set("sourcetype", "SYS");
                bill.set("srcbilltype", "cad_mfgfeebill");
                bill.set("srcbillid", String.valueOf(fee.getPkValue()));
                bill.set("srcbillnum", fee.getString("billno"));
                bill.set("billstatus", "C");
                bills.add(bill);
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        result.getSuccessInfo().put("Success", String.format(
                ResManager.loadKDString("成功引入%s张计划费用归集单。", "PlanfeeBillImportHelper_0", "macc-cad-common"), bills.size()));
        return result;
    }

    private static QFilter scope(Long orgId, Long accountId, Object periodId, List<Long> centers) {
        return new QFilter("org", "=", orgId).and(new QFilter("costaccount", "=", accountId))
                .and(new QFilter("period", "=", periodId)).and(new QFilter("costcenter", "in", centers));
    }
}
