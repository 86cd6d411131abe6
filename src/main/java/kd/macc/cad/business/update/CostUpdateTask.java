/*
 * run drives one update bill through four steps in order: established builds or loads the
 * confirmation bill, doCheck validates, updateCosts rewrites the material costs, and adjustStock
 * books the stock differences. The order matters because the key columns checked and updated come
 * from the confirmation bill, and the adjustment reads that bill's storage rows. run also writes
 * task id, key columns, effect time and full-update flag into the shared param, and doCheck reads
 * them from there. The lock set is released in finally, so an update that fails still frees its
 * cost types.
 */
package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * The cost update of an update bill, on a worker thread: difference calculation (the
 * confirmation bill), legality check, cost update (the material costs of the target and attached
 * target cost types become the source's from the effect time) and storage cost update (a cost
 * adjustment of the stock). It reports "taskid", "progress" (20, 60, 80, 100) and then
 * "startprogress" = "false", or "tip_fail", in the page cache of the param's page, and releases
 * the "update" locks of the cost types.
 */
public class CostUpdateTask implements Runnable {
    /**
     * These fields are copied unchanged from each source cost to every target copy. Because
     * expdate is among them, a copy expires when its source does.
     */
    private static final String[] COST_FIELDS = {"material", "matversion", "auxpty", "keycolid", "configuredcode",
            "tracknumber", "project", "lot", "expdate"};
    /**
     * This is the caller's param, and run fills its check fields before calling doCheck.
     */
    private final UpdateParam param;

    public CostUpdateTask(UpdateParam param) {
        this.param = param;
    }

    @Override
    public void run() {
        // The request context travels in the param, because a worker thread has none of its own.
        RequestContext.copyAndSet(param.getRc());
        PageCache cache = new PageCache(param.getPageId());
        // Only the first update bill id is processed.
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(param.getUpdateBillIds().get(0), "cad_costupdatenew");
        Long srcId = updateBill.getLong("srccosttype.id");
        Long taskId = TaskServiceHelper.createTask(srcId, ResManager.loadKDString("成本更新", "CostUpdateTask_0", "macc-cad-business"));
        cache.put("taskid", String.valueOf(taskId));
        // The locks to release are the target, the attached targets, and the source unless
        // iscalccurlevel is set.
        Set<Long> costTypes = new HashSet<>();
        costTypes.add(updateBill.getLong("targetcosttype.id"));
        updateBill.getDynamicObjectCollection("attachtargetcosttype").forEach(a -> costTypes.add(a.getLong("fbasedataid.id")));
        if (!updateBill.getBoolean("iscalccurlevel")) {
            costTypes.add(srcId);
        }
        // failure stays null only if every step succeeds, and it decides which cache key is
        // written at the end.
        String failure = null;
        try {
            // The confirmation bill must exist first, since its cost update rows supply the key
            // columns below.
            DynamicObject bill = established(updateBill);
            cache.put("progress", "20");
            // The effect time is now, unless the bill has a period and the target updates by
            // period. Then it is that period's start time.
            Date effectTime = TimeServiceHelper.now();
            if (updateBill.getDynamicObject("period") != null && CostUpdateHelper.isUpdateByPeriod(updateBill.getLong("targetcosttype.id"))) {
                effectTime = PeriodHelper.getPeriodStartAndEndTime(updateBill.getLong("period.id"))[0];
            }
            Set<Long> keyCols = new HashSet<>();
            bill.getDynamicObjectCollection("costupdateentry").forEach(r -> keyCols.add(r.getLong("keycolid.id")));
            param.setTaskId(taskId);
            param.setSrcCostTypeId(srcId);
            param.setIsAllUpdate(updateBill.getBoolean("isallupdate"));
            param.setKeyColIds(keyCols);
            param.setEffectTime(effectTime.getTime());
            // The no-op listener stops doCheck from writing progress "100" to the page cache while
            // the update is still running.
            CostUpdateEstablishedHelper.doCheck(param, p -> { });
            // doCheck records its result as the task status, where "2" means some key column has
            // no audited source cost at the effect time.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cad_calctaskrecord");
            if ("2".equals(task.getString("status"))) {
                // Throwing sends control to the catch below: the task ends with status 2 and the
                // message goes to "tip_fail".
                throw new KDBizException(ResManager.loadKDString("合法性检查未通过，请查看更新报告。", "CostUpdateTask_1", "macc-cad-business"));
            }
            cache.put("progress", "60");
            // count is the number of source costs copied, not the number of copies made, one per
            // target.
            int count = updateCosts(updateBill, keyCols, effectTime);
            cache.put("progress", "80");
            // The costs are already saved when the stock adjustment is booked.
            adjustStock(bill, effectTime);
            bill.set("effecttime", effectTime);
            updateBill.set("updatestatus", "Y");
            updateBill.set("updatetime", effectTime);
            // Saving the update bill also keeps the link that established put in memory.
            SaveServiceHelper.save(new DynamicObject[]{bill, updateBill});
            StdCalculateHelper.updateRecord(taskId, count, 0L, 0L, new int[]{0, 0});
            TaskServiceHelper.updateProgress(srcId, taskId, 100, 1);
            cache.put("progress", "100");
        } catch (RuntimeException e) {
            // On failure the task is closed as 100 percent with status 2.
            TaskServiceHelper.updateProgress(srcId, taskId, 100, 2);
            failure = String.format(ResManager.loadKDString("成本更新出错：%s。", "CostUpdateTask_2", "macc-cad-business"), e.getMessage());
        } finally {
            // The locks are released whether the update succeeded or failed.
            CalcMutexHelper.releaseXMutex("update", costTypes);
        }
        // On success "startprogress" becomes "false". On failure "tip_fail" holds the message.
        cache.put(failure == null ? "startprogress" : "tip_fail", failure == null ? "false" : failure);
    }

    /** The update bill's confirmation bill; built, saved and linked when it has none. */
    private static DynamicObject established(DynamicObject updateBill) {
        // The link is 0 when the bill has no confirmation bill, and then no bill loads.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(updateBill.getLong("updatebillid"), "cad_costupdateestablished");
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
            CostUpdateEstablishedHelper.initEstablishedBill(updateBill, bill);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            CostUpdateEstablishedHelper.updateId(updateBill.getLong("id"), (Long) bill.getPkValue());
            // The link is also set in memory, so the later save of updateBill does not write back
            // the old value.
            updateBill.set("updatebillid", bill.getPkValue());
        }
        return bill;
    }

    /** Ends the costs of the key columns of the target and attached target types at the effect time and copies the source's costs in from then. */
    private static int updateCosts(DynamicObject updateBill, Set<Long> keyCols, Date effectTime) {
        // The linked set drops an attached type that repeats the target, so no key gets two copies
        // in one type.
        Set<Long> targets = new LinkedHashSet<>();
        targets.add(updateBill.getLong("targetcosttype.id"));
        updateBill.getDynamicObjectCollection("attachtargetcosttype").forEach(a -> targets.add(a.getLong("fbasedataid.id")));
        // current matches audited costs of the key columns that are valid at the effect time. Both
        // loads below use it.
        QFilter current = new QFilter("keycolid", "in", keyCols).and(new QFilter("status", "=", "C"))
                .and(new QFilter("effectdate", "<=", effectTime)).and(new QFilter("expdate", ">", effectTime));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject old : BusinessDataServiceHelper.load("cad_matcostinfo", "expdate",
                new QFilter[]{current, new QFilter("costtype", "in", targets)})) {
            // Each target's current cost ends exactly when its copy takes effect.
            old.set("expdate", effectTime);
            changed.add(old);
        }
        int count = 0;
        // Each source cost is copied once into each target. For example, 3 source costs and 2
        // targets give 6 copies, and count is 3.
        for (DynamicObject src : BusinessDataServiceHelper.load("cad_matcostinfo", String.join(",", COST_FIELDS)
                + ",entryentity.element,entryentity.subelement,entryentity.standardcost",
                new QFilter[]{current, new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"))})) {
            for (Long target : targets) {
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
                for (String field : COST_FIELDS) {
                    copy.set(field, src.get(field));
                }
                // Only the cost type, effect date and status differ from the source.
                copy.set("costtype", target);
                copy.set("effectdate", effectTime);
                copy.set("status", "C");
                for (DynamicObject row : src.getDynamicObjectCollection("entryentity")) {
                    DynamicObject to = copy.getDynamicObjectCollection("entryentity").addNew();
                    to.set("element", row.get("element"));
                    to.set("subelement", row.get("subelement"));
                    to.set("standardcost", row.get("standardcost"));
                }
                changed.add(copy);
            }
            count++;
        }
        // The ended costs and the new copies are saved in one call.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return count;
    }

    /** Books the storage cost differences of the bill as one cost adjustment (cal_costadjust), if there are any. */
    private static void adjustStock(DynamicObject bill, Date effectTime) {
        // The adjustment is dated at the effect time and carries the confirmation bill's number as
        // its source.
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjust");
        adjust.set("bizdate", effectTime);
        adjust.set("srcbillno", bill.getString("billno"));
        for (DynamicObject row : bill.getDynamicObjectCollection("storagecostentry")) {
            // Rows with no difference are left out.
            if (row.getBigDecimal("diffcost").signum() != 0) {
                DynamicObject to = adjust.getDynamicObjectCollection("entryentity").addNew();
                to.set("org", row.get("accountorg"));
                to.set("costaccount", row.get("costaccount"));
                to.set("warehouse", row.get("warehouse"));
                to.set("material", row.get("stormaterial"));
                to.set("auxpty", row.get("storauxprop"));
                to.set("adjustamt", row.get("diffcost"));
            }
        }
        // Nothing is saved when every difference is zero.
        if (!adjust.getDynamicObjectCollection("entryentity").isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
    }
}
