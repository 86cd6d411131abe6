/*
 * Builds fee allocation bills from source amounts, splits each bill's amount over its targets and
 * moves bills between allocated and confirmed. Every query and delete goes through scope() for the
 * rows and entity() for the table, so one param picks both the bills and whether their plan copies
 * are used. The usual run is createBills, then allocate, then changeStatus or confirmByPeriod.
 * allocate refuses confirmed bills, and changeStatus acts only on bills in the expected status.
 * upstreamRows reads only confirmed upstream bills, so an upstream step must be confirmed before
 * the next import sees its amounts.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * What the fee allocation bills share. A bill carries org, costaccount, period, manuorg, appnum,
 * costcenter, expenseitem, amount, allocstatus (A/B/C, billstatus C once confirmed), isvoucher,
 * source rows (srcbillentry: srcbill, type A = fee bill / B = upstream allocation, amount) and
 * target rows (entryentity: costcenter or costobject, qty, amount). Targets and quantities come
 * from the allocation standard of the cost center (cad_allocstd: org, costcenter, entryentity).
 * Allocating a bill splits its amount over the targets by quantity. A scope with a plan scheme
 * works on the plan copies of the bills (cad_planbasicalloc, ..., sources from cad_planfeebill).
 */
public abstract class AbstractMfgFeeAllocService {
    private static final String APP = "macc-cad-business";
    /**
     * Maps each actual bill entity to its plan copy; entities not listed here, such as
     * cad_mfgfeeallocco, keep their own name even under a plan scheme.
     */
    private static final Map<String, String> PLAN = Map.of("cad_nonprodalloc", "cad_plannonprodalloc",
            "cad_auxprodalloc", "cad_planauxprodalloc", "cad_basicalloc", "cad_planbasicalloc", "cad_mfgfeebill", "cad_planfeebill");

    /** The entity itself, or its plan copy when the scope has a plan scheme. */
    protected static String entity(MfgFeeAllocImportParam param, String entity) {
        // With an empty plan scheme the given entity is used as is; otherwise PLAN.getOrDefault
        // swaps it, e.g. cad_basicalloc becomes cad_planbasicalloc.
        return CadEmptyUtils.isEmpty(param.getPlanscheme()) ? entity : PLAN.getOrDefault(entity, entity);
    }

    /** Bills of the param's org, cost account, period(s), app, plan scheme and production orgs. */
    protected QFilter scope(MfgFeeAllocImportParam param) {
        return scope(param, param.getPeriod());
    }

    /** As scope(param), with the given period (none: the param's plan periods) in place of the param's. */
    private QFilter scope(MfgFeeAllocImportParam param, Long period) {
        // Org and cost account always restrict the bills; the remaining conditions are added only
        // when their values are present.
        QFilter filter = new QFilter("org", "=", param.getOrg()).and(new QFilter("costaccount", "=", param.getCostaccount()));
        // A given period wins; without one the keys of the plan period map are used; with neither
        // there is no period condition, so bills of every period match.
        if (!CadEmptyUtils.isEmpty(period)) {
            filter.and(new QFilter("period", "=", period));
        } else if (!param.getCalcPeriodMap().isEmpty()) {
            filter.and(new QFilter("period", "in", new ArrayList<>(param.getCalcPeriodMap().keySet())));
        }
        if (!CadEmptyUtils.isEmpty(param.getAppnum())) {
            filter.and(new QFilter("appnum", "=", param.getAppnum()));
        }
        if (!CadEmptyUtils.isEmpty(param.getPlanscheme())) {
            filter.and(new QFilter("planscheme", "=", param.getPlanscheme()));
        }
        // Production orgs take precedence over cost center ids; both apply only when the factory
        // flag is on, so without it no org or center restriction is added.
        if (param.isEnableFactory() && !CadEmptyUtils.isEmpty(param.getManuorg())) {
            filter.and(new QFilter("manuorg", "in", param.getManuorg()));
        } else if (param.isEnableFactory() && !CadEmptyUtils.isEmpty(param.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", param.getCostCenterIds()));
        }
        return filter;
    }

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity(param, entity), new QFilter[]{scope(param)});
    }

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity, String allocStatus) {
        return QueryServiceHelper.exists(entity(param, entity), new QFilter[]{scope(param), new QFilter("allocstatus", "=", allocStatus)});
    }

    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity, String[] allocStatuses) {
        return QueryServiceHelper.exists(entity(param, entity), new QFilter[]{scope(param), new QFilter("allocstatus", "in", allocStatuses)});
    }

    /** Whether vouchers were made of bills of the scope. */
    public boolean isBillGenVounums(MfgFeeAllocImportParam param, String entity) {
        return QueryServiceHelper.exists(entity(param, entity), new QFilter[]{scope(param), new QFilter("isvoucher", "=", Boolean.TRUE)});
    }

    /**
     * Returns true as soon as one scoped bill has a status other than confirmed; with no bills in
     * scope it returns false.
     */
    protected boolean hasUnconfirmed(MfgFeeAllocImportParam param, String entity) {
        String confirmed = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue();
        return QueryServiceHelper.exists(entity(param, entity), new QFilter[]{scope(param), new QFilter("allocstatus", "!=", confirmed)});
    }

    /**
     * Deletes by scope only, so every bill of the scope goes regardless of its allocation status
     * or voucher flag.
     */
    protected void delete(MfgFeeAllocImportParam param, String... entities) {
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity(param, entity), new QFilter[]{scope(param)});
        }
    }

    /** Audited fee bills (cad_mfgfeebill) of the scope and allocation type, as source rows. */
    protected List<DynamicObject> feeBills(MfgFeeAllocImportParam param, String allocMold) {
        // Only audited fee bills (billstatus C) of the given allocation type are read; totalamount
        // is aliased to amount so createBills can treat fee bills and upstream rows alike.
        QFilter filter = scope(param).and(new QFilter("billstatus", "=", "C")).and(new QFilter("allocmold", "=", allocMold));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity(param, "cad_mfgfeebill"),
                "id,costcenter,expenseitem,manuorg,totalamount amount", new QFilter[]{filter})) {
            // The type tag is what createBills copies into srcbilltype and into each source row's
            // type field.
            bill.set("type", "A");
            rows.add(bill);
        }
        return rows;
    }

    /** Allocated amounts of confirmed upstream bills that go to cost centers of the duty, as source rows. */
    protected List<DynamicObject> upstreamRows(MfgFeeAllocImportParam param, String entity, String duty) {
        // Only confirmed upstream bills count, so unconfirmed upstream work is never carried
        // downstream.
        QFilter filter = scope(param).and(new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
        // The condition is on target rows; selecting entry fields gives one row per matching
        // target, carrying that target's cost center and allocated amount.
        filter.and(new QFilter("entryentity.costcenter.orgduty.number", "=", duty));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity(param, entity),
                "id,entryentity.costcenter costcenter,expenseitem,manuorg,entryentity.amount amount", new QFilter[]{filter})) {
            row.set("type", "B");
            rows.add(row);
        }
        return rows;
    }

    /**
     * Makes unallocated bills of the entity from source rows, one per cost center and expense item
     * (per cost center alone when merging), with the targets of the cost center's standard.
     */
    protected ExecuteResult createBills(MfgFeeAllocImportParam param, String entity, List<DynamicObject> sources,
                                        boolean merge, String sourceEntry) {
        // LinkedHashMap keeps first-seen order, so bill numbers follow the order of the source
        // rows.
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        int number = 0;
        // The prefix comes from the given entity name even when a plan copy is written, e.g.
        // cad_basicalloc gives BASICALLOC-.
        String prefix = entity.replace("cad_", "").toUpperCase() + "-";
        // All bill numbers of the entity are scanned without filter; the highest numeric suffix of
        // one to nine digits, which always fits an int, is the start, e.g. BASICALLOC-7 and
        // BASICALLOC-12 make the next bill BASICALLOC-13.
        for (DynamicObject used : QueryServiceHelper.query(entity(param, entity), "billno", null)) {
            String billno = used.getString("billno");
            if (billno != null && billno.startsWith(prefix) && billno.substring(prefix.length()).matches("\\d{1,9}")) {
                number = Math.max(number, Integer.parseInt(billno.substring(prefix.length())));
            }
        }
        for (DynamicObject source : sources) {
            // The key is cost center id and expense item id, e.g. "1001/2002"; when merging it is
            // just "1001", so all expense items of a center gather in one bill.
            String key = source.getLong("costcenter") + (merge ? "" : "/" + source.getLong("expenseitem"));
            DynamicObject bill = bills.get(key);
            if (bill == null) {
                // A new bill takes its header from the param and from the first source row of its
                // key; manuorg therefore comes from that first row only.
                bill = BusinessDataServiceHelper.newDynamicObject(entity(param, entity));
                bill.set("billno", prefix + (++number));
                bill.set("org", ref("bos_org", param.getOrg()));
                bill.set("costaccount", ref("cal_bd_costaccount", param.getCostaccount()));
                bill.set("period", ref("bd_period", param.getPeriod()));
                bill.set("manuorg", ref("bos_org", source.getLong("manuorg")));
                bill.set("appnum", param.getAppnum());
                bill.set("planscheme", ref("cad_planscheme", param.getPlanscheme()));
                bill.set("costcenter", ref("bos_costcenter", source.getLong("costcenter")));
                bill.set("expenseitem", merge ? null : ref("bd_expenseitem", source.getLong("expenseitem")));
                bill.set("srcbilltype", source.getString("type"));
                bill.set("amount", BigDecimal.ZERO);
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
                bill.set("billstatus", "A");
                // Targets are copied once, when the bill is made; a cost center without a standard
                // gives a bill with no targets, which allocate later fails.
                addTargets(param, bill);
                bills.put(key, bill);
            }
            // The bill amount is the running sum of its source rows, e.g. sources of 100 and 50
            // give 150.
            bill.set("amount", bill.getBigDecimal("amount").add(source.getBigDecimal("amount")));
            DynamicObject row = bill.getDynamicObjectCollection(sourceEntry).addNew();
            // Rows of srcexpentry use the field names expbillid and srctype; other source entries
            // use srcbill and type.
            boolean inner = "srcexpentry".equals(sourceEntry);
            row.set(inner ? "expbillid" : "srcbill", source.getLong("id"));
            row.set(inner ? "srctype" : "type", source.getString("type"));
            row.set("amount", source.getBigDecimal("amount"));
        }
        // All new bills are saved in one call; with no sources nothing is saved and the result
        // reports success with zero bills.
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        ExecuteResult result = new ExecuteResult();
        result.setSuccess(true);
        result.setSuccessQty(bills.size());
        return result;
    }

    private void addTargets(MfgFeeAllocImportParam param, DynamicObject bill) {
        // Standards are matched by the param's org and the bill's cost center; each standard entry
        // row becomes one target row.
        QFilter filter = new QFilter("org", "=", param.getOrg()).and(new QFilter("costcenter", "=", bill.getLong("costcenter")));
        DynamicObjectCollection targets = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject std : QueryServiceHelper.query("cad_allocstd",
                "entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.qty qty", new QFilter[]{filter})) {
            DynamicObject row = targets.addNew();
            // A zero id from the query means the standard row has no such reference, so the field
            // is left null.
            row.set("costcenter", std.getLong("costcenter") == 0L ? null : ref("bos_costcenter", std.getLong("costcenter")));
            row.set("costobject", std.getLong("costobject") == 0L ? null : ref("cad_costobject", std.getLong("costobject")));
            row.set("qty", std.getBigDecimal("qty"));
        }
    }

    /** Bills of the scope in the given statuses. */
    protected List<Long> billIds(MfgFeeAllocImportParam param, String entity, String... statuses) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity(param, entity), "id",
                new QFilter[]{scope(param), new QFilter("allocstatus", "in", statuses)})) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    /**
     * Allocates the bills: confirmed ones are refused with a verify message; a bill without
     * target quantity fails; the others get their amount split over the targets and become
     * allocated. The run is logged in cad_allocreport under the task name.
     */
    protected MfgAllocResult allocate(List<Long> ids, String entity, String appId, String taskName) {
        MfgAllocResult result = new MfgAllocResult();
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        DynamicObjectCollection lines = report.getDynamicObjectCollection("entryentity");
        int ok = 0;
        int failed = 0;
        int targets = 0;
        long start = System.currentTimeMillis();
        // Bills are loaded from the entity exactly as given, with no plan mapping, so callers pass
        // the plan entity themselves.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "*", new QFilter[]{new QFilter("id", "in", ids)})) {
            // The report header is overwritten for every bill, so it ends up with the last loaded
            // bill's org, cost account and production org.
            report.set("org", bill.get("org"));
            report.set("costaccount", bill.get("costaccount"));
            report.set("manuorg", bill.get("manuorg"));
            // Confirmed bills get only a verify message: no report line, and they count neither as
            // success nor as failure.
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))) {
                result.getVerifyMsgs().add(String.format(ResManager.loadKDString("单据%s已确认，不允许分配。",
                        "AbstractMfgFeeAllocService_0", APP), bill.getString("billno")));
                continue;
            }
            DynamicObject line = lines.addNew();
            line.set("billno", bill.getString("billno"));
            line.set("costcenter", bill.get("costcenter"));
            // Each successful bill is saved on its own with status allocated; a failed bill is not
            // saved and keeps its old amounts and status.
            if (split(bill)) {
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                SaveServiceHelper.save(new DynamicObject[]{bill});
                line.set("allocresult", AllocResultEnum.ALLSUCCESS.getResult());
                // Target rows of successful bills are summed into successCostObjCount of the
                // report.
                targets += bill.getDynamicObjectCollection("entryentity").size();
                ok++;
            } else {
                line.set("allocresult", AllocResultEnum.Failure.getResult());
                line.set("message", ResManager.loadKDString("成本中心没有分配标准数量。", "AbstractMfgFeeAllocService_1", APP));
                failed++;
            }
        }
        // No failures gives full success, also when every bill was confirmed or none was loaded;
        // no successes gives failure; otherwise partial, e.g. 3 allocated and 1 failed.
        AllocResultEnum status = failed == 0 ? AllocResultEnum.ALLSUCCESS : ok == 0 ? AllocResultEnum.Failure
                : AllocResultEnum.PartSUCCESS;
        result.setAllocStatus(status.getResult());
        // The report is saved only when at least one bill reached splitting.
        if (ok + failed > 0) {
            report.set("taskname", taskName);
            report.set("appnum", appId);
            // The report is marked as plan data when the task name occurs in "567"; the plan runs
            // of the subclasses pass "6" and "7".
            report.set("isplandata", "567".contains(taskName) ? "1" : "0");
            report.set("starttime", new Date(start));
            // Elapsed time is stored in whole seconds, truncated, so a run under one second shows
            // 0.
            report.set("usetime", String.valueOf((System.currentTimeMillis() - start) / 1000));
            report.set("allocresult", status.getResult());
            report.set("pageparam", String.format("{\"failCenterCount\": %d, \"checkUnPassCount\": %d, "
                    + "\"successCenterCount\": %d, \"successCostObjCount\": %d}", failed, result.getVerifyMsgs().size(), ok, targets));
            SaveServiceHelper.save(new DynamicObject[]{report});
        }
        return result;
    }

    /**
     * Splits by quantity share; a total quantity of zero, including a bill with no targets,
     * returns false and leaves every amount untouched.
     */
    private boolean split(DynamicObject bill) {
        DynamicObjectCollection targets = bill.getDynamicObjectCollection("entryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : targets) {
            total = total.add(row.getBigDecimal("qty"));
        }
        if (total.signum() == 0) {
            return false;
        }
        BigDecimal amount = bill.getBigDecimal("amount");
        BigDecimal left = amount;
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject row = targets.get(i);
            // Every target but the last gets amount times qty over total at two decimals, half up;
            // the last takes the remainder so the parts add up exactly, e.g. 100 over quantities
            // 1, 1, 1 gives 33.33, 33.33 and 33.34.
            BigDecimal part = i == targets.size() - 1 ? left
                    : amount.multiply(row.getBigDecimal("qty")).divide(total, 2, RoundingMode.HALF_UP);
            row.set("amount", part);
            left = left.subtract(part);
        }
        return true;
    }

    /** Allocates the bills as allocate does; a run with a progress id then releases the lock of the name. */
    protected MfgAllocResult allocate(List<Long> ids, String entity, String appId, String taskName, String progressId,
                                      String lockName) {
        // The finally block releases the lock even when allocation throws; without a progress id
        // the lock is left for the caller.
        try {
            return allocate(ids, entity, appId, taskName);
        } finally {
            if (progressId != null) {
                release(entity, ids, lockName);
            }
        }
    }

    /** Sets the bills' status; each bill not in the expected status gives an error text instead. */
    protected List<String> changeStatus(List<Long> ids, String entity, String from, String to, String error) {
        // Each bill is checked and saved on its own, so a mixed list changes the matching bills
        // and reports the others; ids that load no bill give neither a change nor an error.
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "*", new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!from.equals(bill.getString("allocstatus"))) {
                errors.add(String.format(error, bill.getString("billno")));
                continue;
            }
            bill.set("allocstatus", to);
            // Billstatus follows the target status: C when confirming, A for any other target.
            bill.set("billstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(to) ? "C" : "A");
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        return errors;
    }

    /** Bill ids of the scope in the given statuses, by period, over the param's plan periods. */
    public Map<Long, List<Long>> getEntityBillIdsFromStatus(MfgFeeAllocImportParam param, String entity, String[] statuses) {
        // A null period makes scope() use the plan periods, or every period when there are none;
        // bills are grouped by period in query order.
        QFilter filter = scope(param, null).and(new QFilter("allocstatus", "in", statuses));
        Map<Long, List<Long>> ids = new LinkedHashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity(param, entity), "id,period", new QFilter[]{filter})) {
            ids.computeIfAbsent(bill.getLong("period"), p -> new ArrayList<>()).add(bill.getLong("id"));
        }
        return ids;
    }

    /** Confirms (or unconfirms) the bills of each period; bills in the wrong status give verify messages. */
    protected MfgAllocResult confirmByPeriod(Map<Long, List<Long>> periodBills, String entity, boolean confirm) {
        String alloc = ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue();
        String confirmed = ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue();
        String error = confirm ? ResManager.loadKDString("单据%s不是已分配状态，不能确认。", "AbstractMfgFeeAllocService_2", APP)
                : ResManager.loadKDString("单据%s不是已确认状态，不能反确认。", "AbstractMfgFeeAllocService_3", APP);
        MfgAllocResult result = new MfgAllocResult();
        int count = 0;
        for (List<Long> ids : periodBills.values()) {
            count += ids.size();
            result.getVerifyMsgs().addAll(confirm ? changeStatus(ids, entity, alloc, confirmed, error)
                    : changeStatus(ids, entity, confirmed, alloc, error));
        }
        // One message stands for one refused bill, so failure means every id was refused, e.g. 5
        // ids with 2 messages give partial success.
        int failed = result.getVerifyMsgs().size();
        result.setAllocStatus((failed == 0 ? AllocResultEnum.ALLSUCCESS : failed == count ? AllocResultEnum.Failure
                : AllocResultEnum.PartSUCCESS).getResult());
        return result;
    }

    /** Releases the lock of each cost account of the bills, taken under the name. */
    protected void release(String entity, List<Long> ids, String name) {
        // Distinct cost accounts of the bills are collected so each lock is released once.
        Set<Long> accounts = new LinkedHashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "costaccount", new QFilter[]{new QFilter("id", "in", ids)})) {
            accounts.add(bill.getLong("costaccount"));
        }
        // The lock key is the account id followed by the name, e.g. 100 and "auxAlloc" give
        // "100auxAlloc", matching the keys the subclasses build from the param's cost account.
        accounts.forEach(id -> SimpleMutexHelper.releaseXMutex(name, id + name));
    }

    protected static DynamicObject ref(String entity, Object id) {
        // An empty id gives null, which clears the field, e.g. planscheme when the scope has no
        // plan scheme.
        if (CadEmptyUtils.isEmpty(id)) {
            return null;
        }
        // The reference holds only an id under a type of the given entity name.
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }
}
