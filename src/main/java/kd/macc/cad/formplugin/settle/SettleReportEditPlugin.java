/*
 * Drives a period-end settlement result form: a card entry of function types, each holding a
 * sub-entry of task rows whose status sets which row buttons show, plus a progress bar and an
 * auto-refresh countdown. afterBindData selects the active card row, sets the progress and starts
 * a 5-second countdown while tasks are pending; onCountDownEnd refreshes, which binds again and so
 * polls. A package-data listener hides or shows row buttons on each render. afterDoOperation sends
 * the focused row's confirm, recalc and cancel to CalcSettleEngine.dispatchTask, or opens a jump
 * page parsed from the row's JSON. The page cache holds the current-period flag, the
 * auto-refresh-off flag and the task record id that cancel hands to confirmCallBack.
 */
package kd.macc.cad.formplugin.settle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 期末处理结果页面插件
 **/
public class SettleReportEditPlugin extends AbstractFormPlugin implements CountDownListener {

    protected static final Log logger = LogFactory.getLog(SettleReportEditPlugin.class);
    private final static String CALC_PROGRESSBAR = "progressbarap";
    private final static String CALC_COUNTDOWN = "countdownap";
    /**
     * Used both as the toolbar item key and as the page-cache key whose value "true" means the
     * user switched auto-refresh off for this page.
     */
    private final static String BTN_AUTOREFRESH = "bar_closeautorefresh";
    /**
     * Page-cache key holding "true" or "false" for whether the report's period is the cost
     * account's current period; isCurrentPeriod fills it once and reads it after that.
     */
    private final static String CACHE_CURRENTPERIOD = "cache_currentperiod";

    /**
     * 还原计算执行项的ID
     */
    private final static Long RESTORE_CALC_TASKID = 1830522918912868352L;
    /**
     * Callback id of the stop-calculation confirm dialog; confirmCallBack acts only on a close
     * event carrying this id.
     */
    private static final String RESTORE_CLOSE_CONFIRM = "sca_restoretaskrunning-exitcalc";
    /**
     * Key of the clickable display field that shows a task's parameter summary and opens the
     * settle item's parameter page.
     */
    private static final String CALCPARAM = "calcparam";

    /**
     * Registers a listener that runs for each sub-entry row as the grid packs data for the client,
     * so button visibility is worked out again from that row's data on every render.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("subentryentity");
        entryGrid.addPackageDataListener((pkEvent) -> {
            String status = this.getModel().getDataEntity().getString("status");
            String substatus = pkEvent.getRowData().getString("substatus");
            boolean confirm = pkEvent.getRowData().getBoolean("confirm");
            String exemethod = pkEvent.getRowData().getString("exemethod");
            String jumpParam = pkEvent.getRowData().getString("jumpparam_tag");
            // The first call queries the current period and caches the answer, so later rows in
            // the same render reuse the page-cache flag.
            boolean curPeriod = isCurrentPeriod();

            boolean confirmView;
            boolean cancelCalcView;

            DynamicObject settleitemDyn = pkEvent.getRowData().getDynamicObject("settleitem");
            // Defaults to 0 when the row has no settle item, so the comparison with
            // RESTORE_CALC_TASKID below is false and never runs on null.
            Long settleId = 0L;
            if (settleitemDyn != null) {
                settleId = settleitemDyn.getLong("id");
            }

            // Only the two operation columns keyed "operatecolunm" and "executereport" are
            // adjusted; other formatted cells pass through untouched.
            if (pkEvent.getSource() instanceof OperationColumn && ("operatecolunm".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey()) ||
                    "executereport".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey()))) {
                List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
                CalcSettleResult settleResult = null;
                // A parse failure is logged and leaves settleResult null, so no link item is
                // relabelled for this row.
                if (!StringUtils.isEmpty(jumpParam)) {
                    try {
                        settleResult = JSON.parseObject(jumpParam, CalcSettleResult.class);
                    } catch (Exception ex) {
                        logger.error("{}转换json报错:", jumpParam, ex);
                    }
                }

                for (OperationColItem operationColItem : operationColItems) {
                    // Confirm is shown only for an unconfirmed row in the current period of a
                    // report that is not aborted, and only when the sub-status is confirm, fail,
                    // or warn together with the "success then next" execute method.
                    if ("confirm".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        confirmView = false;
                        if (!confirm && curPeriod && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                            if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(substatus) && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(exemethod)) {
                                confirmView = true;
                            }

                            if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus)) {
                                confirmView = true;
                            }

                            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
                                confirmView = true;
                            }
                        }

                        operationColItem.setVisible(confirmView);
                    }

                    // Recalc follows the same unconfirmed, current-period, not-aborted gate, but
                    // shows only for failed rows.
                    if ("recalc".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        cancelCalcView = false;
                        if (!confirm && curPeriod && !CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus)) {
                                cancelCalcView = true;
                            }
                        }
                        operationColItem.setVisible(cancelCalcView);
                    }

                    // Cancel needs only the current period: it shows for waiting rows, and for a
                    // running row of the restore task when the row's jump JSON carries a task
                    // record id, in which case its label becomes "stop calculation".
                    if ("cancel".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        cancelCalcView = false;
                        if (curPeriod) {
                            if (CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
                                cancelCalcView = true;
                            }
                            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus)
                                    && settleId.equals(RESTORE_CALC_TASKID)) {

                                Long taskRecordId = getTaskRecordId(jumpParam);
                                if (!CadEmptyUtils.isEmpty(taskRecordId)) {
                                    cancelCalcView = true;
                                    operationColItem.setOperationName(
                                            new LocaleString(ResManager.loadKDString("停止计算", "SettleReportEditPlugin_7", "macc-cad-formplugin", new Object[0])));
                                }
                            }
                        }

                        operationColItem.setVisible(cancelCalcView);
                    }

                    // Items keyed "link1", "link2" and so on map to jump pages 0, 1 and so on
                    // through getIndex; for example "link2" gives index 1, the second page.
                    if (settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages()) && operationColItem.getOperationKey().startsWith("link")) {
                        showLink(settleResult, operationColItem, getIndex(operationColItem.getOperationKey()));
                    }
                }
            }

        });

    }

    /**
     * Closing auto-refresh pauses the countdown and records "true" in the page cache; because
     * afterBindData starts the countdown only while that entry is empty, later refreshes no longer
     * restart it.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_closeautorefresh".equals(evt.getItemKey())) {

            CountDown countdown = (CountDown) this.getView().getControl("countdownap");
            countdown.pause();

            // A second click after the flag is set only shows a tip, since the countdown is
            // already paused.
            if ("true".equals(this.getPageCache().get("bar_closeautorefresh"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已关闭自动刷新，请勿重复提交", "SettleReportEditPlugin_6", "macc-cad-formplugin", new Object[0]));

            } else {
                this.getPageCache().put("bar_closeautorefresh", "true");
            }

        }

    }

    /**
     * Selects the card row matching the report's current step, shows the progress, and decides
     * whether the auto-refresh countdown runs.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject modelDyn = this.getModel().getDataEntity();
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        String currstep = modelDyn.getString("currstep");
        int index = 0;
        DynamicObjectCollection funcTypeDyns = modelDyn.getDynamicObjectCollection("entryentity");

        // Fills the display-only parameter field before the row is selected; that method also
        // clears the data-changed flag so these writes do not mark the form dirty.
        setCalcParams(funcTypeDyns);

        // Finds the function type equal to currstep; if none matches, index stays 0. With no
        // current step, a progress of 100 selects the last row, so with three function types index
        // becomes 2; any other progress keeps the first row.
        if (!StringUtils.isEmpty(currstep)) {
            for (int i = 0; i < funcTypeDyns.size(); ++i) {
                if (StringUtils.equals(((DynamicObject) funcTypeDyns.get(i)).getString("functype"), currstep)) {
                    index = i;
                    break;
                }
            }
        } else {
            int progress = modelDyn.getInt("progress");
            if (progress == 100) {
                index = funcTypeDyns.size() - 1;
            }
        }

        cardEntry.selectRows(new int[]{index}, index);
        ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
        bar.setPercent(modelDyn.getInt("progress"));

        // The countdown runs only while some task is running or waiting and auto-refresh has not
        // been switched off; it lasts 5 seconds, and at its end onCountDownEnd refreshes the form.
        boolean isAutoFreshView = false;
        if (isHasRunningTask(true)) {
            String autorefresh = this.getPageCache().get(BTN_AUTOREFRESH);

            if (StringUtils.isEmpty(autorefresh)) {
                isAutoFreshView = true;
                CountDown countdown = (CountDown) this.getView().getControl(CALC_COUNTDOWN);
                countdown.setDuration(5);
                countdown.start();
            }
        }

        // The close button and the countdown are shown only while auto-refresh is active.
        getView().setVisible(isAutoFreshView, new String[]{BTN_AUTOREFRESH, CALC_COUNTDOWN});

        // Only running tasks, not waiting ones, are checked for a dead service instance.
        if (isHasRunningTask(false)) {
            judgeInstanceAlive();
        }
    }

    /**
     * For each task row whose defaultparam_tag holds JSON, writes its "calcparainfo" text into the
     * calcparam field, or a "set" label when that text is empty, so the row shows a summary of its
     * saved parameters.
     */
    private void setCalcParams(DynamicObjectCollection funcTypeDyns) {
        if (!funcTypeDyns.isEmpty()) {
            for (int i = 0; i < funcTypeDyns.size(); ++i) {
                DynamicObjectCollection subentryentity = ((DynamicObject) funcTypeDyns.get(i)).getDynamicObjectCollection("subentryentity");

                for (DynamicObject dynamicObject : subentryentity) {
                    String defaultparam = dynamicObject.getString("defaultparam_tag");
                    if (!CadEmptyUtils.isEmpty(defaultparam)) {
                        if (CadEmptyUtils.isEmpty(defaultparam)) {
                            return;
                        }
                        // The stored parameters are read as a flat string map; only the
                        // "calcparainfo" entry is used here.
                        Map<String, String> map = (Map) SerializationUtils.fromJsonString(defaultparam, Map.class);
                        String calcparainfo = map.get("calcparainfo");
                        if (CadEmptyUtils.isEmpty(calcparainfo)) {
                            calcparainfo = ResManager.loadKDString("已设置", "SettleReportEditPlugin_5", "macc-cad-formplugin", new Object[0]);
                        }
                        dynamicObject.set("calcparam", calcparainfo);
                        // Resets the changed flag after each write, because these values are for
                        // display only and should not prompt the user to save.
                        this.getView().getModel().setDataChanged(false);
                    }
                }
            }

        }
    }

    /**
     * Returns whether the report's period id equals that of PeriodHelper's current period for the
     * report's cost account, computing it on the first call only and caching it in the page cache;
     * when no current period is found the answer is false.
     */
    private boolean isCurrentPeriod() {


        DynamicObject modelDyn = this.getModel().getDataEntity();
        if (this.getPageCache().get(CACHE_CURRENTPERIOD) == null) {
            DynamicObject periodDyn;
            Long costaccountId = modelDyn.getLong("costaccount.id");
            periodDyn = PeriodHelper.getCurrentPeriod(costaccountId);

            if (periodDyn != null && modelDyn.getLong("period.id") == periodDyn.getLong("id")) {
                this.getPageCache().put(CACHE_CURRENTPERIOD, "true");
                return true;
            } else {
                this.getPageCache().put(CACHE_CURRENTPERIOD, "false");
                return false;
            }
        }
        return "true".equals(this.getPageCache().get(CACHE_CURRENTPERIOD));
    }

    /**
     * 判断是否有执行中的任务
     *
     * @param containWait 是否将等待中的任务也视为执行中
     */
    private boolean isHasRunningTask(boolean containWait) {

        // Walks every task row of every function type and returns at the first match, so the cost
        // depends on where the first running or waiting task sits.
        DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcTypeDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");

                if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(substatus))
                    return true;

                if (containWait && CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus))
                    return true;
            }
        }
        return false;
    }

    /**
     * 服务异常重启判断服务实例是否存活
     */
    private void judgeInstanceAlive() {
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection funcTypeDyns = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcTypeDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                if (!CalcSettleEnum.SETTLESTATUS_RUN.getValue().equals(substatus))
                    continue;
                // Tasks without a recorded instance id are skipped because there is nothing to
                // check.
                String instanceId = taskDyn.getString("instanceid");
                if (StringUtils.isEmpty(instanceId)) continue;
                boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                // For a dead instance the task is moved on through the engine as an unconfirmed
                // failure, with a remark saying the service restarted, and its settle item name is
                // added to a comma-separated list.
                if (!isAlive) {
                    CalcSettleResult execResult = new CalcSettleResult();
                    execResult.setConfirm(false);
                    execResult.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
                    execResult.setRemark(
                            ResManager.loadKDString("服务异常重启，设置失败。",
                                    "SettleReportEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    Long taskId = taskDyn.getLong("id");
                    CalcSettleEngine.dispatchTask(this.getModel().getDataEntity().getLong("id"),
                            taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), execResult);
                    if (msgBuilder.length() > 0) {
                        msgBuilder.append(",");
                    }
                    DynamicObject item = taskDyn.getDynamicObject("settleitem");
                    if (item != null) msgBuilder.append(item.getString("name"));
                }
            }
        }
        // All failed names appear in one error notification, followed by a refresh so the rows
        // show their new status.
        if (msgBuilder.length() > 0) {
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("执行项：%s，服务异常重启，设置执行项执行状态为失败。",
                                    "SettleReportEditPlugin_1", "macc-cad-formplugin", new Object[0]),
                            msgBuilder.toString()));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Confirm, recalc and cancel are refused outside the cost account's current period and
     * otherwise act on the focused task row; the abort and fail operations only report success and
     * refresh.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Long reportId = this.getModel().getDataEntity().getLong("id");
        String curPeriodMsg = ResManager.loadKDString("非账簿当前期间，不允许操作。", "SettleReportEditPlugin_2", "macc-cad-formplugin", new Object[0]);

        switch (operateKey) {
            case "confirm":
                if (!isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                confirmOperate(getCurTaskRow(), reportId);
                break;
            case "recalc":
                if (!isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                reCalcOperate(getCurTaskRow(), reportId);
                break;
            case "cancel":
                if (!isCurrentPeriod()) {
                    this.getView().showErrorNotification(curPeriodMsg);
                    return;
                }
                cancelCalcOperate(getCurTaskRow(), reportId);
                break;
            case "abortcalc":
            case "dofailclass":
            case "dofailitem":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
                break;
        }

        // Link operations are keyed "link" plus a number and match no switch case, so they are
        // handled here by opening the matching jump page of the focused row.
        if (operateKey.startsWith("link")) {
            openLink(getCurTaskRow(), getIndex(operateKey));
        }

    }

    /**
     * Strips "link" from the key and turns the 1-based number into a 0-based index: "link3" gives
     * 2. A non-numeric suffix or a negative number gives -1, and "link0" also gives -1; callers
     * ignore negative indexes.
     */
    private int getIndex(String key) {
        int index;
        try {
            key = key.replace("link", "");
            index = Integer.parseInt(key);
            if (index < 0) {
                return -1;
            }
        } catch (Exception ex) {
            logger.error("获取index报错", ex);
            return -1;
        }

        return index - 1;
    }

    /**
     * Uses the current row indexes of the card entry and its sub-entry to pick the task row; when
     * either index is past the end it returns null, and the operation methods then do nothing.
     */
    private DynamicObject getCurTaskRow() {
        int funcIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int taskIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");

        DynamicObjectCollection dynCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

        if (dynCols.size() > funcIndex) {
            DynamicObject functypeDyn = (DynamicObject) dynCols.get(funcIndex);
            DynamicObjectCollection taskDyns = functypeDyn.getDynamicObjectCollection("subentryentity");
            if (taskDyns.size() > taskIndex) {
                return (DynamicObject) taskDyns.get(taskIndex);
            }
        }

        return null;
    }

    /**
     * Marks the task confirmed and successful and asks the engine to move on to the next step,
     * then refreshes so the row and progress show the new state.
     */
    private void confirmOperate(DynamicObject taskDyn, Long reportId) {
        if (taskDyn == null)
            return;
        CalcSettleResult execResult = new CalcSettleResult();
        execResult.setConfirm(true);
        execResult.setStatus(CalcSettleEnum.SETTLESTATUS_SUCC.getValue());

        Long taskId = taskDyn.getLong("id");
        CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), execResult);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Asks the engine to run the failed task again; on failure the error message is shown, and the
     * refresh runs either way.
     */
    private void reCalcOperate(DynamicObject taskDyn, Long reportId) {
        if (taskDyn == null)
            return;

        Long taskId = taskDyn.getLong("id");
        try {
            CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_RUNERREXEC.getValue(), null);
        } catch (Exception ex) {
            logger.error("取消操作失败：", ex);
            String info = ResManager.loadKDString("操作失败：", "SettleReportEditPlugin_4", "macc-cad-formplugin", new Object[0]);
            this.getView().showErrorNotification(info + ex.getMessage());
        }

        this.getView().invokeOperation("refresh");
    }

    /**
     * A running restore task is not cancelled at once: its task record id is saved in the page
     * cache and the user is asked to confirm, and confirmCallBack then requests the stop. Every
     * other row is cancelled through the engine and refreshed at once.
     */
    private void cancelCalcOperate(DynamicObject taskDyn, Long reportId) {
        if (taskDyn == null)
            return;

        Long taskId = taskDyn.getLong("id");

        DynamicObject settleitemDyn = taskDyn.getDynamicObject("settleitem");
        Long settleId = 0L;
        if (settleitemDyn != null) {
            settleId = settleitemDyn.getLong("id");
        }

        if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(taskDyn.getString("substatus"))
                && settleId.equals(RESTORE_CALC_TASKID)) {
            String jumpParam = taskDyn.getString("jumpparam_tag");
            Long taskRecordId = getTaskRecordId(jumpParam);
            // Without a task record id nothing happens, matching the listener, which hides the
            // button in that case.
            if (!CadEmptyUtils.isEmpty(taskRecordId)) {
                this.getPageCache().put("taskRecordId", String.valueOf(taskRecordId));
                this.getView().showConfirm(ResManager.loadKDString(
                                "发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？", "SettleReportEditPlugin_8", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(RESTORE_CLOSE_CONFIRM));
            }
        } else {
            CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_CANCELRUN.getValue(), null);
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * On the affirmative answer, loads the task record saved by cancelCalcOperate and sets its
     * status to the stop-requested value only when it is running or waiting; a stop already
     * requested returns silently, and any other status shows an error.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (RESTORE_CLOSE_CONFIRM.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {//确认
                String taskRecordId = this.getPageCache().get("taskRecordId");
                if (!CadEmptyUtils.isEmpty(taskRecordId)) {
                    DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(
                            Long.valueOf(taskRecordId), "sca_taskrecord", "id,taskname,progress,status");

                    if (taskRecord != null) {
                        String taskstatus = taskRecord.getString("status");
                        // 6：已发起停止
                        if ("6".equals(taskstatus)) {
                            return;
                            // 2、1：执行中或等待中的任务才可停止
                        } else if ("2".equals(taskstatus) || "1".equals(taskstatus)) {
                            taskRecord.set("status", "6");
                            // Only the status field changes; the running task is expected to see
                            // it and stop after its current sub-item, as the confirm text says.
                            SaveServiceHelper.save(new DynamicObject[]{taskRecord});
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("任务不在执行中状态，请稍后再试！", "SettleReportEditPlugin_9", "macc-cad-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the task record id from the "taskRecordId" key of the JSON held in the jump result's
     * remark tag. It returns 0 when the jump JSON is empty or unparsable, when it has no jump
     * pages, or when the remark tag lacks the key.
     */
    private Long getTaskRecordId(String jumpParam) {
        CalcSettleResult settleResult = null;
        if (!StringUtils.isEmpty(jumpParam)) {
            try {
                settleResult = JSON.parseObject(jumpParam, CalcSettleResult.class);
            } catch (Exception ex) {
                logger.error("{}转换json报错:", jumpParam, ex);
            }
        }
        if (settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages())) {
            if (!StringUtils.isEmpty(settleResult.getRemarkTag())) {
                try {
                    JSONObject jsonObj = JSON.parseObject(settleResult.getRemarkTag());
                    if (jsonObj != null && jsonObj.containsKey("taskRecordId")) {
                        return jsonObj.getLong("taskRecordId");
                    }
                } catch (Exception ex) {
                    logger.error("{}转换json报错:", jumpParam, ex);
                }
            }
            return 0L;
        }
        return 0L;
    }

    /**
     * Labels the link item with the jump page's name and shows it when a page exists at that
     * index; otherwise the item's visibility is left as configured.
     */
    private void showLink(CalcSettleResult settleResult, OperationColItem operationColItem, int index) {
        if (index < 0) {
            return;
        }

        if (settleResult.getJumpPages().size() > index && settleResult.getJumpPages().get(index) != null) {
            SettleJumpPage jumpPage = (SettleJumpPage) settleResult.getJumpPages().get(index);
            operationColItem.setOperationName(new LocaleString(jumpPage.getName()));
            operationColItem.setVisible(true);
        }

    }

    /**
     * Opens the row's jump page at the given 0-based index in a new main tab, choosing a list,
     * bill, report or plain form by the page's open type; a missing page or unknown type opens
     * nothing.
     */
    private void openLink(DynamicObject taskDyn, int openIndex) {
        if (taskDyn == null)
            return;
        if (openIndex < 0)
            return;
        String jumpParam = taskDyn.getString("jumpparam_tag");

        CalcSettleResult settleResult = null;
        if (!StringUtils.isEmpty(jumpParam)) {
            try {
                settleResult = JSON.parseObject(jumpParam, CalcSettleResult.class);
            } catch (Exception ex) {
                logger.error("{}转换json报错:", jumpParam, ex);
            }
        }
        if (settleResult != null && !CadEmptyUtils.isEmpty(settleResult.getJumpPages())) {
            if (settleResult.getJumpPages().size() > openIndex && settleResult.getJumpPages().get(openIndex) != null) {
                SettleJumpPage jumpPage = (SettleJumpPage) settleResult.getJumpPages().get(openIndex);
                // The list page gets the jump parameters as custom parameters and an empty list
                // filter.
                if (CalcSettleEnum.OPTYPE_LIST.getValue().equals(jumpPage.getOpenType())) {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId(jumpPage.getSourcepage());
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setFormId("bos_list");
                    parameter.setCaption(jumpPage.getName());
                    ListFilterParameter filterParam = new ListFilterParameter();
                    if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                        for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                            parameter.getCustomParams().put(param.getKey(), param.getValue());
                        }
                    }

                    parameter.setListFilterParameter(filterParam);
                    this.getView().showForm(parameter);
                } else if (CalcSettleEnum.OPTYPE_BILL.getValue().equals(jumpPage.getOpenType())) {
                    BillShowParameter lsp = new BillShowParameter();
                    lsp.setFormId(jumpPage.getSourcepage());
                    if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                        // The bill's primary key is taken from "pkId", falling back to "id"; all
                        // parameters are also passed as custom parameters.
                        Object pkId = jumpPage.getParam().get("pkId");
                        if (pkId == null) {
                            pkId = jumpPage.getParam().get("id");
                        }

                        if (pkId != null) {
                            lsp.setPkId(pkId);
                        }

                        for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                            lsp.getCustomParams().put(param.getKey(), param.getValue());
                        }
                    }

                    lsp.setCaption(jumpPage.getName());
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(lsp);
                } else if (CalcSettleEnum.OPTYPE_REPORT.getValue().equals(jumpPage.getOpenType())) {
                    ReportShowParameter showParameter = new ReportShowParameter();
                    showParameter.setFormId(jumpPage.getSourcepage());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCaption(jumpPage.getName());

                    if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                        for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                            showParameter.setCustomParam(param.getKey(), param.getValue());
                        }
                    }

                    // Pages flagged as query get an empty query parameter.
                    if (jumpPage.isQuery()) {
                        showParameter.setQueryParam(new ReportQueryParam());
                    }

                    this.getView().showForm(showParameter);
                } else if (CalcSettleEnum.OPTYPE_FORM.getValue().equals(jumpPage.getOpenType())) {
                    // The plain form path sets no caption, unlike the other three.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(jumpPage.getSourcepage());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    if (!CadEmptyUtils.isEmpty(jumpPage.getParam())) {
                        for (Map.Entry<String, Object> param : jumpPage.getParam().entrySet()) {
                            showParameter.setCustomParam(param.getKey(), param.getValue());
                        }
                    }
                    this.getView().showForm(showParameter);
                }
            }
        }
    }


    /**
     * Ending the countdown refreshes the form; the refresh runs afterBindData, which starts the
     * countdown again while tasks are still running or waiting, giving a 5-second polling loop.
     */
    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDownListener.super.onCountDownEnd(evt);
        CountDown countDown = (CountDown) evt.getSource();
        if (countDown.getKey().equals(CALC_COUNTDOWN)) {

            this.getView().invokeOperation("refresh");

        }

    }


    /**
     * Hooks the parameter field's clicks, the countdown's end event and the main toolbar's item
     * clicks to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //执行项参数点击监听
        this.addClickListeners(new String[]{"calcparam"});
        CountDown countdown = (CountDown) this.getView().getControl(CALC_COUNTDOWN);
        countdown.addCountDownListener(this);
        super.addItemClickListeners("tbmain");
    }

    /**
     * Clicking the parameter field opens the focused task's settle item parameter page as a modal
     * in view status, passing the row's stored parameters, a hide flag and the item number;
     * nothing opens when the row has no settle item.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if (CALCPARAM.equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            DynamicObject settleitem = (DynamicObject) this.getModel().getValue("settleitem");
            if (!CadEmptyUtils.isEmpty(settleitem)) {
                showParameter.setFormId(settleitem.getString("parampage"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
                showParameter.getCustomParams().put("hideflag", true);
                showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number"));
                showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }

    }

}
