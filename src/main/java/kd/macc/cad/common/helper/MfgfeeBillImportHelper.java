/*
 * Imports fee collection bills from vouchers, one cost account at a time. For each account it
 * first deletes the bills of the same org, account, period and cost centers that were imported
 * before. It then reads the audited vouchers' entries and turns each entry into a bill through
 * newBill, or into a log row when the entry has no expense item. The bills and the log are saved
 * together at the end. The per-account locks are always released, even when an exception stops the
 * import. The caller's params carry the period of each account, keyed by the account id as text,
 * plus the report, the center-to-production-org map, a default manuorg and appnum.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;

/**
 * Import of fee collection bills (cad_mfgfeebill) from audited vouchers (gl_voucher): each voucher
 * entry with an expense item of the org, cost account and current period becomes one audited bill
 * of its cost center; earlier imported bills of the scope are replaced. Entries without expense
 * item fail and are written to the import log (cad_mfgfee_report).
 */
public class MfgfeeBillImportHelper {

    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                      Map<String, Object> params, String progressId) {
        ExecuteResult result = new ExecuteResult();
        List<Long> centers = new ArrayList<>();
        // Ids arrive as arbitrary objects and are parsed from their text, so a value that is not
        // numeric throws NumberFormatException.
        costCenterIds.forEach(c -> centers.add(Long.valueOf(c.toString())));
        @SuppressWarnings("unchecked")
        Map<Long, Long> centerManuMap = (Map<Long, Long>) params.get("centerManuMap");
        // The report must be present: its id becomes both the log's id and the result's report id,
        // and its bill number is the prefix of every bill number.
        MfgFeeImportReport report = (MfgFeeImportReport) params.get("report");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        log.set("id", report.getId());
        log.set("billno", report.getBillNo());
        log.set("org", ref("bos_org", orgId));
        log.set("appnum", report.getAppNum());
        log.set("creator", report.getCreator());
        log.set("createtime", report.getCreateTime());
        DynamicObjectCollection logRows = log.getDynamicObjectCollection("entryentity");
        List<DynamicObject> bills = new ArrayList<>();
        try {
            for (Long accountId : costAccountIds) {
                // For example, account 100 reads params.get("100").
                Object periodId = params.get(String.valueOf(accountId));
                QFilter scope = new QFilter("org", "=", orgId).and(new QFilter("costaccount", "=", accountId));
                scope.and(new QFilter("period", "=", periodId)).and(new QFilter("sourcetype", "=", "SYS"));
                scope.and(new QFilter("costcenter", "in", centers));
                // The deletion runs before this account's vouchers are read, so re-importing the
                // same scope replaces the earlier bills instead of adding duplicates.
                DeleteServiceHelper.delete("cad_mfgfeebill", new QFilter[]{scope});
                QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("period", "=", periodId));
                filter.and(new QFilter("billstatus", "=", "C")).and(new QFilter("entries.costcenter", "in", centers));
                for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                        "id,billno,entries.costcenter costcenter,entries.costcenter.orgduty.number duty,"
                                + "entries.expenseitem expenseitem,entries.account account,entries.amount amount",
                        new QFilter[]{filter})) {
                    // An entry without an expense item reads as 0. It gets a log row under its
                    // voucher number and no bill.
                    if (entry.getLong("expenseitem") == 0L) {
                        DynamicObject row = logRows.addNew();
                        row.set("srcbillno", entry.getString("billno"));
                        row.set("message", ResManager.loadKDString("凭证分录没有费用项目。", "MfgfeeBillImportHelper_0", "macc-cad-common"));
                        continue;
                    }
                    DynamicObject bill = newBill(orgId, accountId, periodId, entry, centerManuMap, params);
                    // The counter runs across all accounts. With report number R001, the third
                    // bill built becomes R001-3.
                    bill.set("billno", report.getBillNo() + "-" + (bills.size() + 1));
                    bills.add(bill);
                }
            }
            // Nothing is saved until every account is processed. An exception skips both saves,
            // but the finally block still releases every account's lock.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(new DynamicObject[]{log});
        } finally {
            costAccountIds.forEach(id -> SimpleMutexHelper.releaseXMutex("mfgFeeImport", id + "mfgFeeImport"));
        }
        result.setSuccessQty(bills.size());
        result.setReportId(report.getId());
        result.getSuccessInfo().put("Success", String.format(
                ResManager.loadKDString("成功引入%s张制造费用归集单。", "MfgfeeBillImportHelper_1", "macc-cad-common"), bills.size()));
        // Any failed entry leaves success unset and adds a confirm prompt with the failure count,
        // for example 2 entries give "2条凭证分录引入失败…".
        if (logRows.isEmpty()) {
            result.setSuccess(true);
        } else {
            result.getFalseInfo().put("confirm", String.format(ResManager.loadKDString(
                    "%s条凭证分录引入失败，是否查看引入报告？", "MfgfeeBillImportHelper_2", "macc-cad-common"), logRows.size()));
        }
        return result;
    }

    private static DynamicObject newBill(Long orgId, Long accountId, Object periodId, DynamicObject entry,
                                         Map<Long, Long> centerManuMap, Map<String, Object> params) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
        long center = entry.getLong("costcenter");
        String duty = entry.getString("duty");
        bill.set("org", ref("bos_org", orgId));
        bill.set("costaccount", ref("cal_bd_costaccount", accountId));
        bill.set("period", ref("bd_period", periodId));
        bill.set("costcenter", ref("bos_costcenter", center));
        // Uses the org duty number of the entry's cost center: "4" gives C, "5" gives B, and
        // anything else, null included, gives A.
        bill.set("allocmold", "4".equals(duty) ? "C" : "5".equals(duty) ? "B" : "A");
        bill.set("expenseitem", ref("bd_expenseitem", entry.getLong("expenseitem")));
        bill.set("account", ref("bd_accountview", entry.getLong("account")));
        bill.set("totalamount", entry.getBigDecimal("amount") == null ? BigDecimal.ZERO : entry.getBigDecimal("amount"));
        // A center missing from the map, or no map at all, falls back to the default production
        // org in params.
        Long manuOrg = centerManuMap == null ? null : centerManuMap.get(center);
        bill.set("manuorg", ref("bos_org", manuOrg == null ? params.get("manuorg") : manuOrg));
        bill.set("appnum", params.get("appnum"));
        bill.set("sourcetype", "SYS");
        bill.set("srcbilltype", "VOUCHER");
        bill.set("srcbillid", entry.getString("id"));
        bill.set("srcbillnum", entry.getString("billno"));
        bill.set("billstatus", "C");
        return bill;
    }

    /** Expense item id -> its master id (er_expenseitemedit.masterid), for the items that have one. */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseitemIds) {
        Map<Long, Long> out = new java.util.LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", expenseitemIds);
        for (DynamicObject item : QueryServiceHelper.query("er_expenseitemedit", "id,masterid", new QFilter[]{filter})) {
            // A master id of 0 means the item has none. Such items are left out of the map.
            if (item.getLong("masterid") != 0L) {
                out.put(item.getLong("id"), item.getLong("masterid"));
            }
        }
        return out;
    }

    private static DynamicObject ref(String entity, Object id) {
        // A null id, or one whose text is "0" (for example 0L), gives a null reference, so the
        // field is set to empty rather than to a reference to id 0.
        if (id == null || "0".equals(String.valueOf(id))) {
            return null;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }
}
