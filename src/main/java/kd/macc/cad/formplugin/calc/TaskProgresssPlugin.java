/*
 * Runs the standard cost roll-up progress page. When data is bound, it parses the calcParam JSON
 * into a StandCostCalcParam, caches the report ids, and starts a progress task on a background
 * thread. Alongside it runs either a roll-up task (checkType 1) or a legality-check task
 * (checkType 2). The progress bar polls onProgress, which reads the page cache keys
 * isStdCalcProgressStart and stdCalc_progress that start seeds. At 100 the page closes itself and
 * opens either the check report or the result page with success, failure and warning counts.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.CalcCheckTask;
import kd.macc.cad.algox.calc.CalcTask;
import kd.macc.cad.algox.calc.ProgressTask;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 标准成本卷算进度插件
 */
public class TaskProgresssPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(TaskProgresssPlugin.class);
    /**
     * 进度条控件
     */
    private static final String CALC_PROGRESSBAR = "progressbar";
    /**
     * Key of the cancel button control; registerListener adds this plugin as its click listener.
     */
    private static final String CANCEL = "cancel";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加监听
        ProgressBar progressBar = getView().getControl(CALC_PROGRESSBAR);
        // Without this registration the bar would never call onProgress, so the page would neither
        // update nor close on completion.
        progressBar.addProgressListener(this);
        // 取消按钮点击监听
        Button cancelBtn = getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The CloseComfirm flag lets a close through. confirmCallBack and onProgress set it just
        // before calling close. Any other close is cancelled here and turned into a confirmation
        // prompt.
        if (getView().getPageCache().get("CloseComfirm") == null) {
            this.getView().showConfirm(ResManager.loadKDString("关闭界面后需要在卷算报告中查询结果，是否继续？", "TaskProgresssPlugin_0", "macc-cad-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_calctaskrunning-close"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // MessageBox模态窗口，获取返回值
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sca_calctaskrunning-close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();

            // Only a Yes result sets the flag and closes again; any other answer leaves the page
            // open, since beforeClosed already cancelled the first close.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                getView().getPageCache().put("CloseComfirm", "Yes");
                getView().close();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The caller must supply calcParam as a custom parameter; the whole run is started from
        // here each time data is bound.
        String paraJS = getView().getFormShowParameter().getCustomParam("calcParam").toString();
        StandCostCalcParam standCostCalcParam = buildCalcParam(paraJS);
        start(standCostCalcParam);
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        // A missing flag means start has not run yet, so the bar is left untouched; a blank flag
        // shows 0 with the not-started text.
        String startProgress = getPageCache().get("isStdCalcProgressStart");
        if (startProgress == null) {
            return;
        }
        if (StringUtils.isBlank(startProgress)) {
            paramProgressEvent.setProgress(0);
            paramProgressEvent.setText(ResManager.loadKDString("未开始", "TaskProgresssPlugin_1", "macc-cad-formplugin", new Object[0]));
            return;
        }

        String text = ResManager.loadKDString("进行中 ...", "TaskProgresssPlugin_2", "macc-cad-formplugin", new Object[0]);

        int progress = getProgressPresent();

        // Completion path: mark the close as confirmed so beforeClosed lets it pass, close this
        // page, then open the follow-up page. For example, cached progress 100 with checkType 1
        // takes the else branch and opens the result page.
        if (progress >= 100) {
            text = ResManager.loadKDString("完成", "TaskProgresssPlugin_3", "macc-cad-formplugin", new Object[0]);
            getView().getPageCache().put("CloseComfirm", "Yes");
            getView().close();
            String checkTaskIdStr = getPageCache().get("checkTaskId");
            // Ids live in the page cache as strings; an empty value falls back to 0L.
            Long checkTaskId = StringUtils.isEmpty(checkTaskIdStr) ? 0L : Long.parseLong(checkTaskIdStr);
            int[] failAndWarnCheckCount = getFailAndWarnCheckCount(checkTaskId);


            //关联运行类型中卷算成本卷算可直接展示卷算合法性检查任务报告记录
            if ("2".equals(getPageCache().get("checkType"))) {
                // The check report record is opened in view mode by its primary key, the cached
                // check task id.
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("cad_calctaskrecord");
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.MainNewTabPage);
                bill.setOpenStyle(style);
                bill.setStatus(OperationStatus.VIEW);
                bill.setPkId(checkTaskId);
                bill.setHasRight(true);
                bill.setCaption(ResManager.loadKDString("卷算合法性检查", "TaskProgresssPlugin_6", "macc-cad-formplugin", new Object[0])
                        .concat(ResManager.loadKDString("报告", "TaskProgresssPlugin_9", "macc-cad-formplugin", new Object[0])));
                getView().showForm(bill);
            } else {
                String costTypeIdStr = getPageCache().get("costTypeId");
                Long costTypeId = StringUtils.isEmpty(costTypeIdStr) ? 0L : Long.parseLong(costTypeIdStr);
                QFilter costtype = new QFilter("costtype.id", "=", costTypeId);
                String taskIdStr = getPageCache().get("taskId");
                Long taskId = StringUtils.isEmpty(taskIdStr) ? 0L : Long.parseLong(taskIdStr);
                QFilter calcTask = new QFilter("task", "=", taskId);
                costtype.and(calcTask);
                long successCount = 0;
                long failMatCount = 0;
                // The roll-up record's nextpagepara JSON carries successCount and failMatCount,
                // which are passed on to the result page.
                QFilter filter1 = new QFilter("id", "=", taskId);
                DynamicObject query_calctask = null;
                int count = 0;
                // 轮询等待卷算记录写入下一页参数，最多重试10次
                do{
                    // count starts at 0 and the loop repeats while count <= 10, so the record is
                    // queried at most 11 times, back to back. If nextpagepara is still empty after
                    // that, both counts stay 0.
                    query_calctask = QueryServiceHelper.queryOne("cad_calctaskrecord", "nextpagepara", new QFilter[]{filter1});
                    count++;
                }while((query_calctask == null || CadEmptyUtils.isEmpty(query_calctask.getString("nextpagepara"))) && count <= 10);
                if (query_calctask != null && !CadEmptyUtils.isEmpty(query_calctask.getString("nextpagepara"))) {
                    String nextpagepara = query_calctask.getString("nextpagepara");
                    JSONObject jsonObject = JSONObject.fromObject(nextpagepara);
                    successCount = jsonObject.getLong("successCount");
                    failMatCount = jsonObject.getLong("failMatCount");
                }
                // failCheckCount takes index 0 (failures) and remaindCheckCount index 1 (warnings)
                // of the array from getFailAndWarnCheckCount.
                FormShowParameter lsp = new FormShowParameter();
                lsp.setFormId("cad_stdcalcresult");
                lsp.setCustomParam("successCount", successCount);
                lsp.setCustomParam("failCheckCount", failAndWarnCheckCount[0]);
                lsp.setCustomParam("remaindCheckCount", failAndWarnCheckCount[1]);
                lsp.setCustomParam("failMatCount", failMatCount);
                lsp.setCustomParam("taskId", getPageCache().get("taskId"));
                lsp.setCustomParam("checkTaskId", getPageCache().get("checkTaskId"));
                lsp.setCustomParam("matIds", getPageCache().get("matIds"));
                lsp.setCustomParam("costTypeId", getPageCache().get("costTypeId"));
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setHasRight(true);
                getView().showForm(lsp);
            }
        }

        // This test runs after the completion branch, so a cancelled run still closes the page
        // once progress reaches 100; only the bar text changes to the cancelled message.
        if (startProgress.equals("false")) {
            text = ResManager.loadKDString("已取消执行", "TaskProgresssPlugin_4", "macc-cad-formplugin", new Object[0]);
        }
        paramProgressEvent.setProgress(progress);
        paramProgressEvent.setText(text);
    }

    /**
     * 获取物料总数量
     *
     * @param taskIdStr   任务id
     * @param costTypeStr 成本类型
     */
    private long getCalcMatCount(String taskIdStr, String costTypeStr) {
        // Any exception, such as an unparsable task id, is logged with the cost type and reported
        // as 0. Only the first loaded record's successmatexpandcount is returned.
        try {
            Long taskId = Long.valueOf(taskIdStr);
            QFilter taskIdFilter = new QFilter("calctask", "=", taskId);

            DynamicObject[] matExpandRecords = BusinessDataServiceHelper.load("cad_calcmatexpandrecord", "successmatexpandcount", new QFilter[]{taskIdFilter});
            if (CadEmptyUtils.isEmpty(matExpandRecords)) {
                return 0;
            }
            DynamicObject matExpandRecord = matExpandRecords[0];

            return matExpandRecord.getLong("successmatexpandcount");
        } catch (Exception e) {
            logger.error(String.format("成本类型%s获取卷算物料总数量错误", costTypeStr), e);
            return 0;
        }

    }

    /**
     * 获取任务校验失败和警告的数量
     *
     * @param taskId 检查任务id
     */
    private int[] getFailAndWarnCheckCount(Long taskId) {
        // Index 0 holds failures and index 1 warnings; both stay 0 when no result rows match.
        int[] failAndWarnCheckCount = {0, 0};
        // 校验明细结果：1=警告；2=失败
        QFilter taskFilter = new QFilter("calctaskrecord.id", "=", taskId);
        // Only warning and failure rows are loaded, so each row falls into exactly one counter.
        // For example, results 1, 2, 2 give {2, 1}.
        QFilter resultFilter = new QFilter("checkresult", "in", new String[]{"1", "2"});
        DynamicObject[] checkResults = BusinessDataServiceHelper.load("cad_calccheckresult", "id,checkresult", new QFilter[]{taskFilter, resultFilter});
        if (CadEmptyUtils.isEmpty(checkResults)) {
            return failAndWarnCheckCount;
        }

        int failCount = 0;
        int warnCount = 0;
        for (DynamicObject checkResult : checkResults) {
            String cs = checkResult.getString("checkresult");
            if ("1".equals(cs)) {
                warnCount++;
            } else if ("2".equals(cs)) {
                failCount++;
            }
        }
        failAndWarnCheckCount[0] = failCount;
        failAndWarnCheckCount[1] = warnCount;

        return failAndWarnCheckCount;
    }

    /**
     *  启动线程
     */
    private void start(StandCostCalcParam standCostCalcParam) {

        Long costtypeId = standCostCalcParam.getCostTypeId();
        // createReport is called before the ids are cached, so the cached taskId and checkTaskId
        // are whatever the param holds after that call.
        StdCalculateHelper.createReport(standCostCalcParam, ResManager.loadKDString("卷算合法性检查", "TaskProgresssPlugin_6", "macc-cad-formplugin", new Object[0]), ResManager.loadKDString("卷算", "TaskProgresssPlugin_7", "macc-cad-formplugin", new Object[0]));
        getPageCache().put("taskId", String.valueOf(standCostCalcParam.getTaskId()));
        getPageCache().put("checkTaskId", String.valueOf(standCostCalcParam.getCheckTaskId()));
        getPageCache().put("costTypeId", costtypeId.toString());
        // onProgress reads these keys later to choose and fill the report or result page.
        getPageCache().put("checkType", String.valueOf(standCostCalcParam.getCheckType()));

        ProgressBar progressBar = getView().getControl(CALC_PROGRESSBAR);

        // The bar starts at 0 with a starting text before any task is launched.
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskProgresssPlugin_8", "macc-cad-formplugin", new Object[0]));
        progressBar.start();
        //修改成为 true 进度为： ‘执行中’
        getPageCache().put("isStdCalcProgressStart", "true");

        //设置进度条进度
        getPageCache().put("stdCalc_progress", "0");

        // The progress task runs for every checkType and receives the request context and this
        // page's id.
        ProgressTask progressTask = new ProgressTask(RequestContext.get(), getView().getPageId(), standCostCalcParam);
        ThreadHelper.execute(progressTask, TaskType.CAD_PROCESS);

        // A checkType other than 1 or 2 starts only the progress task.
        if (standCostCalcParam.getCheckType() == 1) {
            // 成本卷算
            CalcTask calcTask = new CalcTask(RequestContext.get(), getView().getPageId(), standCostCalcParam);
            ThreadHelper.execute(calcTask, TaskType.CAD_PROCESS);
        } else if (standCostCalcParam.getCheckType() == 2) {
            // 卷算合法性检查-卷算时
            standCostCalcParam.setTaskId(standCostCalcParam.getCheckTaskId());
            // The check task is built after taskId was overwritten with the check task id; the
            // cache still holds the original taskId stored above.
            CalcCheckTask checkTask = new CalcCheckTask(RequestContext.get(), getView().getPageId(), standCostCalcParam);
            ThreadHelper.execute(checkTask, TaskType.CAD_PROCESS);
        }

    }

   

    /**
     * 进度
     */
    private int getProgressPresent() {
        // A missing or empty cache value reads as 0; otherwise the cached string is parsed as an
        // int.
        int progress = 0;
        String cacheProgress = getPageCache().get("stdCalc_progress");
        if (!StringUtils.isEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        return progress;
    }

    /**
     * 构建卷算参数，包括解析物料id
     */
    private StandCostCalcParam buildCalcParam(String cparaJS) {
        // The raw JSON is parsed separately so that matids, when present, can be converted
        // explicitly into a list of Long and set on the deserialized param.
        JSONObject jsonObject = JSONObject.fromObject(cparaJS);
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) SerializationUtils.fromJsonString(cparaJS, StandCostCalcParam.class);
        if (jsonObject.containsKey("matids")) {
            standCostCalcParam.setMatids(getMaterialGroupIds(jsonObject.getJSONArray("matids")));
        }
        return standCostCalcParam;
    }

    /**
     * 获取参数中的物料id
     */
    private List<Long> getMaterialGroupIds(JSONArray idArray) {
        // A null or empty array yields an empty list, never null.
        List<Long> ids = new ArrayList<>(10);
        if (idArray == null || idArray.size() < 1) {
            return ids;
        }
        for (int index = 0; index < idArray.size(); index++) {
            // Each element is read as a long in order, e.g. [101, 202] gives [101L, 202L].
            ids.add(idArray.getLong(index));
        }
        return ids;
    }


}
