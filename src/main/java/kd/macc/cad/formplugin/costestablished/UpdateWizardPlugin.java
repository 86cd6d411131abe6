/*
 * Drives a two-stage cost update wizard for one cost update bill, whose id arrives as the
 * "costupdateid" custom parameter. Opening the form starts a pre-update task in the background and
 * a progress bar whose onProgress callback polls page-cache entries to move tip text, percentages
 * and step rows forward. When the pre-update reaches 100, its result lists are filtered to the
 * produced bill and Next is enabled only if such a bill exists. Next checks permission, locks the
 * involved cost types and starts the real update task, whose progress drives a four-row step
 * table. Complete opens the task record named by the cached task id and closes the wizard.
 */
package kd.macc.cad.formplugin.costestablished;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class UpdateWizardPlugin extends AbstractFormPlugin implements ProgresssListener, ClickListener, IConfirmCallBack {
    /**
     * Instance logger; it records timings, polled progress values and errors raised when tasks are
     * submitted.
     */
    private Log logger = LogFactory.getLog(UpdateWizardPlugin.class);
    /**
     * Suffixes appended to "billlistap" to form the keys of the three bill lists shown on the
     * pre-update result page.
     */
    private static final String[] LIST_NAMES1 = new String[]{"c", "s", "p"};
    /**
     * Suffixes for the three bill lists shown on the final update result page, built the same way
     * as LIST_NAMES1.
     */
    private static final String[] LIST_NAMES2 = new String[]{"a", "b", "n"};
    /**
     * Keys of the custom parameter and page-cache entry used below; the methods spell the same
     * literals out directly.
     */
    private static final String COSTUPDATEID = "costupdateid";
    private static final String PREPROGRESS = "preprogress";

    public UpdateWizardPlugin() {
    }

    /**
     * The pre-update progress bar is started before initWizard submits the task, so polling is
     * already running when the task begins reporting. Next stays disabled until onProgress sees
     * 100 and finds result data.
     */
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        ProgressBar progressBar = (ProgressBar)view.getControl("progresspre");
        progressBar.start();
        this.initWizard(view);
        this.getView().setEnable(Boolean.FALSE, new String[]{"btnnext"});
    }

    /**
     * Both progress bars report to this plugin, so onProgress handles both and tells them apart by
     * the current tab.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel", "btnprerun", "btnnext", "btnrun", "btncomplate"});
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbaraprpt"});
        ProgressBar progressPreBar = (ProgressBar)this.getView().getControl("progresspre");
        progressPreBar.addProgressListener(this);
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progress");
        progressBar.addProgressListener(this);
    }

    /**
     * Checked before click fires: without update permission the click on Next is cancelled, so
     * initUpdateStep never runs and no locks are taken.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        if ("btnnext".equals(source.getKey())) {
            boolean flag = CostUpdateHelper.hasUpdatePerm("cad_updatewizard");
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("没有此操作的功能权限，请联系管理员。", "UpdateWizardPlugin_22", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }
        }

    }

    /**
     * Run buttons fall through to the default branch and do nothing here. Complete only acts once
     * a task id is in the page cache; otherwise the click is ignored.
     */
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "btncancel":
                this.getView().close();
                break;
            case "btnnext":
                this.initUpdateStep();
                break;
            case "btncomplate":
                String taskId = this.getPageCache().get("taskid");
                if (!CadEmptyUtils.isEmpty(taskId)) {
                    this.openUpdateLog(Long.valueOf(taskId));
                }
                break;
            case "btnprerun":
            case "btnrun":
            default:
                break;
        }

    }

    /**
     * The three report items pass their own item key and the update bill id to the helper; when it
     * returns no parameter, nothing is opened.
     */
    public void itemClick(ItemClickEvent evt) {
        switch(evt.getItemKey()) {
            case "exportexcel":
                this.showExportExcel();
                break;
            case "costinforpt":
            case "storageinforpt":
            case "productinforpt":
                Long updateBillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
                ReportShowParameter parameter = CostUpdateHelper.getReportShowParameter(evt.getItemKey(), updateBillId);
                if (parameter != null) {
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Polling callback for both progress bars. The current tab decides which bar is meant:
     * "tabpageap" reads the "preprogress" cache entry, and "tabpageap1" reads "progress" and
     * "tip_fail". This plugin only reads these entries, and the page id placed in UpdateParam ties
     * the background tasks to this page.
     */
    public void onProgress(ProgressEvent arg) {
        this.logger.info("插件中的PageId:{}", this.getView().getPageId());
        Tab tab = (Tab)this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();

        String cacheProgress;
        ProgressBar progressBar;
        switch(currentTab) {
            case "tabpageap":
                cacheProgress = this.getPageCache().get("preprogress");
                this.logger.info("插件中的Grogress:{}", cacheProgress);
                // "100" ends the pre-update: the bar is pinned and stopped, Next is enabled only
                // if a result bill exists, and the tip panel is swapped for the result lists.
                if ("100".equals(cacheProgress)) {
                    progressBar = (ProgressBar)this.getView().getControl("progresspre");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    this.getView().setEnable(Boolean.valueOf(this.isExistUpdateData()), new String[]{"btnnext"});
                    this.showPreUpdateResult();
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpretip"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpreresult"});
                    return;
                }

                // "-1" marks a failed pre-update: the bar stops and the tip shows an error
                // message. Any other value, with a missing entry read as 0, updates the tip text
                // and percentage.
                if ("-1".equals(cacheProgress)) {
                    progressBar = (ProgressBar)this.getView().getControl("progresspre");
                    progressBar.stop();
                    Label lblPreTip = (Label)this.getView().getControl("lblpretip");
                    lblPreTip.setText(ResManager.loadKDString("预更新异常，请查询日志进行问题分析。", "UpdateWizardPlugin_0", "macc-cad-formplugin", new Object[0]));
                } else {
                    this.modifyTip(arg, CadEmptyUtils.isEmpty(cacheProgress) ? 0 : Integer.valueOf(cacheProgress));
                }
                break;
            case "tabpageap1":
                cacheProgress = this.getPageCache().get("progress");
                String errTip = this.getPageCache().get("tip_fail");
                // Completion wins over an error tip. A non-empty "tip_fail" stops the bar at 100
                // and shows the message, but Complete is left disabled, so no report can be
                // opened.
                if ("100".equals(cacheProgress)) {
                    progressBar = (ProgressBar)this.getView().getControl("progress");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    this.getView().setEnable(Boolean.FALSE, new String[]{"btnrun"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btncomplate"});
                    this.showUpdateResult();
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flextip"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexresult"});
                } else if (!CadEmptyUtils.isEmpty(errTip)) {
                    progressBar = (ProgressBar)this.getView().getControl("progress");
                    progressBar.setPercent(100);
                    progressBar.stop();
                    this.getView().showErrorNotification(errTip);
                } else {
                    this.modifyStep(arg, CadEmptyUtils.isEmpty(cacheProgress) ? 0 : Integer.valueOf(cacheProgress));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Marks the four step rows built by initUpdateStep from the percentage. Rows before the
     * current step get "D", the current one "C" and later ones "A". For example, 65 falls into the
     * below-80 band: rows 0 and 1 get "D", row 2 "C", row 3 "A". At 100 or more no row is changed,
     * because onProgress handles 100 itself.
     */
    private void modifyStep(ProgressEvent arg, Integer progress) {
        if (progress < 20) {
            this.getModel().setValue("runresult", "C", 0);
            this.getModel().setValue("runresult", "A", 1);
            this.getModel().setValue("runresult", "A", 2);
            this.getModel().setValue("runresult", "A", 3);
        } else if (progress < 60) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "C", 1);
            this.getModel().setValue("runresult", "A", 2);
            this.getModel().setValue("runresult", "A", 3);
        } else if (progress < 80) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "C", 2);
            this.getModel().setValue("runresult", "A", 3);
        } else if (progress < 100) {
            this.getModel().setValue("runresult", "D", 0);
            this.getModel().setValue("runresult", "D", 1);
            this.getModel().setValue("runresult", "D", 2);
            this.getModel().setValue("runresult", "C", 3);
        }

        // The entry rows must be pushed to the client after the setValue calls, otherwise the
        // changed states are not shown. The percentage is then written to the label and fed back
        // to the progress event.
        this.getView().updateView("entryentity");
        Label lblPrePencent = (Label)this.getView().getControl("lblpencent");
        lblPrePencent.setText(progress + "%");
        arg.setProgress(progress);
    }

    /**
     * Chooses a tip text only for the exact values 0, 5, 10, 20, 40, 60, 80, 90 and 100. Any value
     * between them, such as 35, gets the default "in progress" text, while the label still shows
     * "35%".
     */
    private void modifyTip(ProgressEvent arg, Integer progress) {
        String tip = "";
        switch(progress) {
            case 0:
                tip = ResManager.loadKDString("正在进行中..", "UpdateWizardPlugin_1", "macc-cad-formplugin", new Object[0]);
                break;
            case 5:
                tip = ResManager.loadKDString("正在清除申请单与确认单间关系，请稍候。", "UpdateWizardPlugin_2", "macc-cad-formplugin", new Object[0]);
                break;
            case 10:
                tip = ResManager.loadKDString("检查是否来源于“快速更新”...", "UpdateWizardPlugin_3", "macc-cad-formplugin", new Object[0]);
                break;
            case 20:
                tip = ResManager.loadKDString("快速更新调用卷算中，请稍候。", "UpdateWizardPlugin_4", "macc-cad-formplugin", new Object[0]);
                break;
            case 40:
                tip = ResManager.loadKDString("当前源成本类型下，改动的基础资料进行卷算中，请稍候。", "UpdateWizardPlugin_5", "macc-cad-formplugin", new Object[0]);
                break;
            case 60:
                tip = ResManager.loadKDString("正在进行标准成本计算，请稍候。", "UpdateWizardPlugin_6", "macc-cad-formplugin", new Object[0]);
                break;
            case 80:
                tip = ResManager.loadKDString("正在进行更新差异计算，请稍候。", "UpdateWizardPlugin_7", "macc-cad-formplugin", new Object[0]);
                break;
            case 90:
                tip = ResManager.loadKDString("申请单与确认单已建立关系。", "UpdateWizardPlugin_8", "macc-cad-formplugin", new Object[0]);
                break;
            case 100:
                tip = ResManager.loadKDString("预更新完成", "UpdateWizardPlugin_9", "macc-cad-formplugin", new Object[0]);
                break;
            default:
                tip = ResManager.loadKDString("正在进行中...", "UpdateWizardPlugin_10", "macc-cad-formplugin", new Object[0]);
        }

        Label lblPreTip = (Label)this.getView().getControl("lblpretip");
        lblPreTip.setText(tip);
        Label lblPrePencent = (Label)this.getView().getControl("lblprepencent");
        lblPrePencent.setText(progress + "%");
        // Only the tip label is refreshed explicitly; the progress value goes back to the bar
        // through the event.
        this.getView().updateView("lblpretip");
        arg.setProgress(progress);
    }

    /**
     * Without a bill id the result lists are only emptied and no pre-update task starts. With an
     * id, the loaded bill fills the header labels, and an UpdateParam is built from the bill and
     * the custom parameters and handed to the background pre-update task.
     */
    private void initWizard(IFormView view) {
        Long costUpdateId = (Long)view.getFormShowParameter().getCustomParam("costupdateid");
        if (costUpdateId == null) {
            this.filternull();
        } else {
            DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(costUpdateId, "cad_costupdatenew");
            Label labBillNo = (Label)this.getView().getControl("labbillno");
            labBillNo.setText(updateBill.getString("billno"));
            Label labsrccosttype = (Label)this.getView().getControl("labsrccosttype");
            labsrccosttype.setText(updateBill.getString("srccosttype.name"));
            Label labtarcosttype = (Label)this.getView().getControl("labtarcosttype");
            labtarcosttype.setText(updateBill.getString("targetcosttype.name"));
            StringBuilder sg = new StringBuilder();
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");

            // Each attached target cost type name is prefixed with "、", so substring(1) drops the
            // leading separator. For example, types X and Y give "、X、Y", which becomes "X、Y". With
            // none attached, the label is hidden.
            for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
                DynamicObject costType = attachTargetCostType.getDynamicObject("fbasedataid");
                sg.append("、");
                sg.append(costType.getString("name"));
            }

            if (sg.length() > 0) {
                Label labAttCostType = (Label)this.getControl("labattcosttype");
                labAttCostType.setText(sg.substring(1));
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"labattcosttype"});
            }

            Label labcurrency = (Label)this.getView().getControl("labcurrency");
            labcurrency.setText(updateBill.getString("srccosttype.currency.name"));
            String effectTime = null;
            // An effect time is shown only when the bill has a period and the target cost type
            // updates by period. It is the period start date, formatted to the second; otherwise
            // both effect-time labels are hidden.
            Boolean isUpdateByPeriod = updateBill.getDynamicObject("period") != null && CostUpdateHelper.isUpdateByPeriod(updateBill.getLong("targetcosttype.id"));
            if (Boolean.TRUE.equals(isUpdateByPeriod)) {
                Date[] dates = PeriodHelper.getPeriodStartAndEndTime(updateBill.getLong("period.id"));
                if (!CadEmptyUtils.isEmpty(dates) && dates.length == 2) {
                    effectTime = DateUtils.formatDate(dates[0], "yyyy-MM-dd HH:mm:ss");
                    this.logger.info(String.format("按期更新%s", dates[0]));
                }
            }

            if (CadEmptyUtils.isEmpty(effectTime)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"labeleffecttime", "labeffecttime"});
            } else {
                Label labeffecttime = (Label)this.getView().getControl("labeffecttime");
                labeffecttime.setText(effectTime);
            }

            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpreresult"});
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(view.getPageId());
            // The quick-update flag is true if either the caller's parameter or the bill says so.
            // A quick update always turns off track update for the pre-update.
            boolean isQuickUpdate = (Boolean)this.getView().getFormShowParameter().getCustomParam("quickUpdateFlag");
            isQuickUpdate = isQuickUpdate || updateBill.getBoolean("isquickupdate");
            updateParam.setQuickUpdateFlag(isQuickUpdate);
            if (isQuickUpdate) {
                updateParam.setIsTrackUpdate(false);
            }

            updateParam.setIsPurMat((Boolean)this.getView().getFormShowParameter().getCustomParam("isPurMat"));
            updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(new Long[]{updateBill.getLong("id")}));
            updateParam.setSourceBillIds((List)this.getView().getFormShowParameter().getCustomParam("toUpdatePKs"));
            PreUpdateCalcTask preTask = new PreUpdateCalcTask(updateParam);

            try {
                // Submission failures are only logged. The bar then keeps polling with no cache
                // progress and shows 0% with the default tip.
                ThreadHelper.execute(preTask, TaskType.CAD_COSTUPDATE_PROCESS);
            } catch (Exception ex) {
                this.logger.error(ex);
            }

        }
    }

    /**
     * Applies an id = 0 filter to each of the three pre-update lists and refreshes them, so they
     * stop showing whatever they loaded before.
     */
    private void filternull() {
        QFilter filter = new QFilter("id", "=", 0L);

        for (String listName : LIST_NAMES1) {
            BillList billList = (BillList)this.getView().getControl("billlistap" + listName);
            FilterParameter parameter = new FilterParameter();
            parameter.getQFilters().add(filter);
            billList.setClientQueryFilterParameter(parameter);
            billList.refreshData();
        }

    }

    /**
     * Called once the pre-update reaches 100. It reads the result bill id ("updatebillid") stored
     * on the update bill and filters the three pre-update lists to it. When there is no result,
     * the lists are cleared and both Run and Next are disabled.
     */
    private void showPreUpdateResult() {
        long time = System.currentTimeMillis();
        Long updateBillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        String[] listNames = LIST_NAMES1;
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill != null && !CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            // When the helper reports this result bill, the lists are emptied, both buttons are
            // disabled and a configuration message is shown instead of the results.
            if (CostUpdateHelper.isEnabledUpdate(updateBill.getLong("updatebillid"))) {
                this.filternull();
                this.getView().setEnable(Boolean.FALSE, new String[]{"btnprerun", "btnnext"});
                this.getView().showMessage(ResManager.loadKDString("请在T_IM_INVDBPARAM表配置更新最大量。", "UpdateWizardPlugin_11", "macc-cad-formplugin", new Object[0]));
                return;
            }

            QFilter filter = new QFilter("id", "=", updateBill.getLong("updatebillid"));

            for (String listName : listNames) {
                BillList billList = (BillList)this.getView().getControl("billlistap" + listName);
                FilterParameter parameter = new FilterParameter();
                parameter.getQFilters().add(filter);
                billList.setClientQueryFilterParameter(parameter);
                billList.refreshData();
            }

            this.logger.info(String.format("加载确认单耗时%s毫秒", System.currentTimeMillis() - time));
        } else {
            for (String listName : listNames) {
                BillList billList = (BillList)this.getView().getControl("billlistap" + listName);
                billList.clearData();
            }

            this.filternull();
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnprerun", "btnnext"});
        }
    }

    /**
     * Same lookup as showPreUpdateResult, but it fills the three final-update lists. It has no
     * enabled-update check and leaves the buttons alone when there is no result.
     */
    private void showUpdateResult() {
        long time = System.currentTimeMillis();
        Long updateBillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        String[] listNames = LIST_NAMES2;
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill != null && !CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            QFilter filter = new QFilter("id", "=", updateBill.getLong("updatebillid"));

            for (String listName : listNames) {
                BillList billList = (BillList)this.getView().getControl("billlistap" + listName);
                FilterParameter parameter = new FilterParameter();
                parameter.getQFilters().add(filter);
                billList.setClientQueryFilterParameter(parameter);
                billList.refreshData();
            }

            this.logger.info(String.format("正式更新加载确认单耗时%s毫秒", System.currentTimeMillis() - time));
        } else {
            for (String listName : listNames) {
                BillList billList = (BillList)this.getView().getControl("billlistap" + listName);
                billList.clearData();
            }
        }
    }

    /**
     * Returns true only when the update bill is found and its "updatebillid" is non-empty.
     * onProgress uses it to decide whether Next can be pressed.
     */
    private boolean isExistUpdateData() {
        Long updateBillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill == null) {
            return false;
        } else {
            return CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid")) ? false : true;
        }
    }

    /**
     * Export needs a result bill. If the update bill is missing, nothing happens. If it has no
     * "updatebillid", a tip says there is nothing to export. Otherwise a modal export form opens
     * with this page's id, setting key and the update bill id.
     */
    private void showExportExcel() {
        Long updatebillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updatebillId, "cad_costupdatenew");
        if (updateBill == null) {
            return;
        }
        Long establishedId = updateBill.getLong("updatebillid");
        if (CadEmptyUtils.isEmpty(establishedId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要引出的数据。", "UpdateWizardPlugin_23", "macc-cad-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cad_costupdate_export");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("fileName", ResManager.loadKDString("预更新数据导出", "UpdateWizardPlugin_12", "macc-cad-formplugin", new Object[0]));
            showParameter.setCustomParam("type", "all");
            showParameter.setCustomParam("pageid", this.getView().getPageId());
            showParameter.setCustomParam("settingkey", this.getView().getFormShowParameter().getSettingKey());
            showParameter.setCustomParam("updatebillid", (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Rebuilds the step table with four rows in a fixed order, all starting at "A", which
     * modifyStep then advances by index 0 to 3. Next it locks every cost type the update writes to
     * and submits the update task; the bar is started only after the lock succeeds.
     */
    private void initUpdateStep() {
        // The rows are created between beginInit and endInit and sent to the client in a single
        // updateView afterwards.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        List<String> steps = Arrays.asList(ResManager.loadKDString("差异计算", "UpdateWizardPlugin_16", "macc-cad-formplugin", new Object[0]), ResManager.loadKDString("合法性检查", "UpdateWizardPlugin_17", "macc-cad-formplugin", new Object[0]), ResManager.loadKDString("成本更新", "UpdateWizardPlugin_18", "macc-cad-formplugin", new Object[0]), ResManager.loadKDString("库存成本更新", "UpdateWizardPlugin_19", "macc-cad-formplugin", new Object[0]));

        for (String step : steps) {
            int curIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("stepname", step, curIndex);
            this.getModel().setValue("runresult", "A", curIndex);
        }

        this.getModel().endInit();
        IFormView view = this.getView();
        view.updateView("entryentity");
        view.setVisible(Boolean.FALSE, new String[]{"flexresult"});
        view.setEnable(Boolean.FALSE, new String[]{"btncomplate"});
        Long updateBillId = (Long)this.getView().getFormShowParameter().getCustomParam("costupdateid");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updateBillId)};
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle("cad_costupdatenew", "srccosttype,targetcosttype,attachtargetcosttype,iscalccurlevel,isquickupdate", filters);
        if (updateBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可更新的数据。", "UpdateWizardPlugin_24", "macc-cad-formplugin", new Object[0]));
        } else {
            // The lock set holds the target cost type and each attached target type. It also holds
            // the source cost type when "iscalccurlevel" is false. Duplicate ids collapse in the
            // set.
            Set<Long> tarCostTypeIds = new HashSet<>(1);
            tarCostTypeIds.add(updateBill.getLong("targetcosttype.id"));
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");

            for (DynamicObject attachTargetCostType : attachTargetCostTypes) {
                tarCostTypeIds.add(attachTargetCostType.getDynamicObject("fbasedataid").getLong("id"));
            }

            if (Boolean.FALSE.equals(updateBill.getBoolean("iscalccurlevel"))) {
                tarCostTypeIds.add(updateBill.getLong("srccosttype.id"));
            }

            // Takes the "update" mutex on all of these cost types. A non-empty message means some
            // are already held; it is shown, and no task or progress bar starts.
            String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", tarCostTypeIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                this.getView().showErrorNotification(lockErr);
            } else {
                ProgressBar progressBar = (ProgressBar)view.getControl("progress");
                progressBar.start();
                UpdateParam updateParam = new UpdateParam();
                updateParam.setRc(RequestContext.get());
                updateParam.setPageId(view.getPageId());
                boolean quickUpdateFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("quickUpdateFlag");
                quickUpdateFlag = quickUpdateFlag || updateBill.getBoolean("isquickupdate");
                updateParam.setQuickUpdateFlag(quickUpdateFlag);
                updateParam.setIsPurMat((Boolean)view.getFormShowParameter().getCustomParam("isPurMat"));
                updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
                updateParam.setUpdatBillIds(Lists.newArrayList(new Long[]{updateBillId}));
                updateParam.setSourceBillIds((List)this.getView().getFormShowParameter().getCustomParam("toUpdatePKs"));
                // Track-number update and configuration-number update come from the bill's
                // established data, as item1 and item2, and override any track setting on
                // UpdateParam. Only the pre-update applies the quick-update switch.
                Tuple<Boolean, Boolean> updateWay = CostUpdateEstablishedHelper.getUpdateWay(updateBillId);
                this.logger.info(String.format("更新申请单%s,跟踪号更新=%s,配置号更新=%s", updateBillId, updateWay.item1, updateWay.item2));
                updateParam.setIsTrackUpdate((Boolean)updateWay.item1);
                updateParam.setIsConfigUpdate((Boolean)updateWay.item2);
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);

                try {
                    // As with the pre-update, a submission failure is only logged.
                    ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
                } catch (Exception ex) {
                    this.logger.error(ex);
                }

            }
        }
    }

    /**
     * Opens the task record in view mode, with rights granted, in a new main tab, then closes the
     * wizard page.
     */
    private void openUpdateLog(Long taskId) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("cad_calctaskrecord");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        bill.setOpenStyle(style);
        bill.setStatus(OperationStatus.VIEW);
        bill.setPkId(taskId);
        bill.setHasRight(true);
        bill.setCaption(ResManager.loadKDString("更新报告", "UpdateWizardPlugin_21", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(bill);
        this.getView().close();
    }

    /**
     * Takes the "update" mutex on the account ids first and returns at once if that fails. If the
     * cost-type lock then fails, the finally block releases the account lock, so on an error no
     * lock from this call is kept. An empty result means both locks are held.
     */
    private String checkMuteAndAddLock(Set<Long> accountIds, Set<Long> costTypeIds) {
        boolean cancelFirstLock = false;
        String lockErr = "";

        try {
            lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", accountIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                return lockErr;
            }

            lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypeIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFirstLock = true;
            }
        } finally {
            if (cancelFirstLock) {
                CalcMutexHelper.releaseXMutex("update", accountIds);
            }

        }

        return lockErr;
    }
}
