/*
 * Records period-end calculation runs as settle reports and keeps their task statuses and
 * progress. startSettle builds one report per cost account from the scheme's tasks, grouping
 * consecutive tasks of the same functype into one step, and saves it. Later, dispatchTask reloads
 * a report by id, changes the status of the matching task by dispatch type and result, and saves
 * it again. Both paths call progress before saving, which recomputes the percentage and marks the
 * report succeeded once every task is finished. The tasks are not executed in this class.
 */
package kd.macc.cad.business.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Stand-in for the period-end calculation engine: a run is recorded as one settle report
 * (cad_settlereport) per cost account, its steps (entryentity, by functype) holding their tasks
 * (subentryentity), every task to execute waiting. The tasks themselves are not run here; a
 * dispatch records what happened to a task and the report's progress.
 */
public class CalcSettleEngine {

    /**
     * Returns code "1" with the new report ids, or code "0" with a message when no cost account is
     * given, in which case nothing is saved.
     */
    public static Map<String, Object> startSettle(SettleScheme scheme, String appId) {
        Map<String, Object> reply = new HashMap<>();
        if (scheme.getCostaccountIds() == null || scheme.getCostaccountIds().isEmpty()) {
            reply.put("code", "0");
            reply.put("msg", "请选择成本账簿。");
            return reply;
        }
        List<Long> reportIds = new ArrayList<>();
        for (Long accountId : scheme.getCostaccountIds()) {
            // A cost account that does not load still yields a report, with no org.
            DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "cal_bd_costaccount");
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_settlereport");
            report.set("costaccount", account);
            report.set("org", account == null ? null : account.get("calorg"));
            report.set("period", PeriodHelper.getCurrentPeriod(accountId));
            report.set("appnum", appId);
            report.set("scheme", scheme.getSchemeId());
            report.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            report.set("creator", RequestContext.get().getCurrUserId());
            report.set("createtime", new Date());
            DynamicObjectCollection steps = report.getDynamicObjectCollection("entryentity");
            for (SettleTask task : scheme.getTasks()) {
                // Only the last step is compared, so functypes A, A, B, A give three steps: A with
                // two tasks, B with one, A with one.
                DynamicObject step = steps.isEmpty() ? null : steps.get(steps.size() - 1);
                if (step == null || !String.valueOf(task.getFunctype()).equals(step.getString("functype"))) {
                    step = steps.addNew();
                    step.set("functype", task.getFunctype());
                }
                DynamicObject row = step.getDynamicObjectCollection("subentryentity").addNew();
                row.set("settleitem", BusinessDataServiceHelper.loadSingle(task.getSettleitem(), "cad_settleitem"));
                row.set("execute", task.isExecute());
                row.set("exemethod", task.getExemethod());
                row.set("mannulconfirm", task.isMannulconfirm());
                row.set("parallel", task.isParallel());
                row.set("defaultparam_tag", task.getDefaultparam());
                row.set("calcparam", task.getCalcparam());
                // Tasks not to execute start as succeeded and so count as finished in progress;
                // the others wait.
                row.set("substatus", task.isExecute() ? CalcSettleEnum.SETTLESUB_WAIT.getValue()
                        : CalcSettleEnum.SETTLESUB_SUCC.getValue());
            }
            // The current step is the first step's functype, or null when the scheme has no tasks.
            report.set("currstep", steps.isEmpty() ? null : steps.get(0).getString("functype"));
            // A scheme in which no task executes is saved at progress 100 with status SUCC.
            progress(report);
            SaveServiceHelper.save(new DynamicObject[]{report});
            // The id is read after the save.
            reportIds.add(report.getLong("id"));
        }
        reply.put("code", "1");
        reply.put("reportIds", reportIds);
        return reply;
    }

    /**
     * NEXT records the task's result, RUNERREXEC queues it again, CANCELRUN stops it (failed,
     * remark "已取消。").
     */
    public static void dispatchTask(Long reportId, Long taskId, String inType, CalcSettleResult result) {
        // An unknown report id leaves everything unchanged.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "cad_settlereport");
        if (report == null) {
            return;
        }
        for (DynamicObject step : report.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject task : step.getDynamicObjectCollection("subentryentity")) {
                // Every step is searched and each row whose id matches taskId is updated.
                if (task.getLong("id") != taskId) {
                    continue;
                }
                // NEXT without a result changes no task, but progress is still recomputed and the
                // report saved.
                if (CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue().equals(inType) && result != null) {
                    task.set("substatus", result.getStatus());
                    task.set("confirm", result.isConfirm());
                    task.set("remark", result.getRemark());
                    // The whole result, jump pages included, is stored as JSON on the task.
                    task.set("jumpparam_tag", JSON.toJSONString(result));
                } else if (CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue().equals(inType)) {
                    // Requeuing only resets the status; remark and confirm keep their values.
                    task.set("substatus", CalcSettleEnum.SETTLESUB_WAIT.getValue());
                } else if (CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue().equals(inType)) {
                    task.set("substatus", CalcSettleEnum.SETTLESUB_FAIL.getValue());
                    task.set("remark", "已取消。");
                }
            }
        }
        // progress only ever sets SUCC, so a report already succeeded stays so when a task is set
        // back to WAIT.
        progress(report);
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /** Progress: the share of finished (succeeded or confirmed) tasks; all finished ends the run. */
    private static void progress(DynamicObject report) {
        // Counts every task in every step; progress 2 of 3 finished gives 200 / 3 = 66 by integer
        // division.
        int total = 0;
        int done = 0;
        for (DynamicObject step : report.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject task : step.getDynamicObjectCollection("subentryentity")) {
                total++;
                String status = task.getString("substatus");
                // A confirmed task counts as finished whatever its status, FAIL or WARN included.
                if (CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(status) || task.getBoolean("confirm")) {
                    done++;
                }
            }
        }
        // No tasks at all gives 100, and since total equals done (both 0) the report is marked
        // succeeded.
        report.set("progress", total == 0 ? 100 : done * 100 / total);
        if (total == done) {
            report.set("status", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
        }
    }
}
