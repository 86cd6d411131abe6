/*
 * Builds and drives the confirmation form for a cost update record (cad_costupdatenew), whose ids
 * arrive in the custom parameter costUpdatePrimaryKey; only the first id is used, except when
 * opening the progress form. On load, beforeBindData takes one of three paths: recalculate
 * standard costs and then build the data, load a saved confirmation bill, or build the header and
 * entries through the material, storage and production cost processors. The check and live update
 * buttons are handled in beforeItemClick so the live update click can be cancelled. A successful
 * liveupdate operation opens a progress form, and its close callback stamps the effect time and
 * opens the task log. The page cache links these steps: liveUpdate stores failed check result ids
 * for confirmCallBack, and resource-sourced records store materials that closedCallBack reports.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.business.update.MaterialCostProcessor;
import kd.macc.cad.business.update.ProdCostProcessor;
import kd.macc.cad.business.update.StorCostProcessor;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * 成本更新确认单表单插件
 */
public class CostUpdateEstablishedEditPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(CostUpdateEstablishedEditPlugin.class);
    // 即时更新按钮
    private final static String BARITEMAP_LIVEUPDATE = "bar_liveupdate";
    // 更新合法性按钮
    private final static String BAR_CHECK = "bar_check";
    // 导出全部按钮
    private final static String BARITEMAP_EXPORTALL = "baritemap_exportall";
    /**
     * Custom parameter keys handed to the export form built in confirmCallBack; fileName and type
     * are set there too.
     */
    private final static String PARAM_PAGEID = "pageid";
    private final static String PARAM_SETTING = "settingkey";
    private static final String PARAM_FILENAME = "fileName";
    private static final String PARAM_TYPE = "type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two toolbars carry the viewacct and viewacctwerah items that itemClick toggles;
        // check and live update are routed through beforeItemClick instead, where the click can
        // still be cancelled.
        this.addItemClickListeners(new String[]{"stortoolbar", "advcontoolbarap", BARITEMAP_EXPORTALL});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        logger.info("页面开始加载");
        // 初始化单据基本信息
        List<Long> updateBillIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("costUpdatePrimaryKey");
        // Without an update record id the form keeps whatever data the model already has and
        // nothing is computed.
        if (CadEmptyUtils.isEmpty(updateBillIds)) {
            return;
        }
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updateBillIds.get(0),"cad_costupdatenew");
        if (updateBill == null) {
            return;
        }
        // The cast unboxes the custom parameter, so an opener must always pass quickUpdateFlag;
        // isPurMat is read the same way, but only on the quick update path.
        boolean quickUpdateFlag = (boolean)this.getView().getFormShowParameter().getCustomParam("quickUpdateFlag");
        // Quick update runs when either the opener requests it or the stored update record is
        // flagged as quick update.
        quickUpdateFlag = quickUpdateFlag || updateBill.getBoolean("isquickupdate");
        // For records started from resources these values go into the page cache; closedCallBack
        // later reads resourceMatByUseAuxp as a JSON set to list the materials that failed to
        // update.
        if ("resource".equals(updateBill.getString("sourcepage"))) {
            // 资源来源时缓存来源页面、无引用资源和启用辅助属性的资源物料
            this.getPageCache().put("sourcePage", updateBill.getString("sourcepage"));
            this.getPageCache().put("resourcesByNoRef", updateBill.getString("resbynoref"));
            this.getPageCache().put("resourceMatByUseAuxp", updateBill.getString("resmatbyuseauxpt"));
        }
        // Quick update recalculates standard costs for the source cost type first, so that
        // dynamicLoadData reads the fresh costs.
        if (quickUpdateFlag) {
            boolean isPurMat = (boolean)this.getView().getFormShowParameter().getCustomParam("isPurMat");
            // 快速更新：对所选物料调用标准成本卷算
            doCalc(updateBill, isPurMat);
            // 执行期末成本计算
            boolean isAutoEndPeriodCal = CostUpdateHelper.isAutoEndPeriodCalPage();
            // End-period calculation follows only when the helper reports automatic end-period
            // calculation; it runs for the first update record with the flag set to true.
            if(isAutoEndPeriodCal){
                CostUpdateEstablishedHelper.doWipCalc(updateBillIds.get(0), Boolean.TRUE);
            }
            this.dynamicLoadData(updateBill);
        } else if (!CadEmptyUtils.isEmpty(updateBill.getLong("updatebillid"))) {
            // Status N keeps the record pending, so the page is rebuilt from the update record
            // rather than loaded from the saved bill.
            if (StringUtils.equals(updateBill.getString("updatestatus"),"N")) {
                logger.info("动态加载页面数据");
                this.dynamicLoadData(updateBill);
                return;
            }
            ((IBillModel) this.getModel()).load(updateBill.getLong("updatebillid"));
            DynamicObject query = QueryServiceHelper.queryOne("cad_costupdateestablished", "billno",
                    new QFilter[]{new QFilter("id", "=", updateBill.getLong("updatebillid"))});
            this.getModel().setValue("billno", query.getString("billno"));
            this.getModel().setValue("targetcosttype", updateBill.get("targetcosttype"));
            // 单据状态非待更新时，此处控制存货成本页签的显示
            boolean isCalcCostType = this.isCalcCostType(updateBill);
            this.setStorTabVisiable(isCalcCostType);
        } else {
            // No saved bill yet, so header and entries are built fresh from the update record.
            this.dynamicLoadData(updateBill);
        }
        logger.info("加载界面完成");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // viewacct and viewacctwerah swap with each other: showing the account panel hides the
            // storage flex panel and shows the button that switches back, and the reverse.
            case "viewacct":
                this.getView().setVisible(false, new String[]{"viewacct"});
                this.getView().setVisible(true, new String[]{"viewacctwerah"});
                this.getView().setVisible(true, new String[]{"acctpanelap"});
                this.getView().setVisible(false, new String[]{"storflexpanelap"});
                break;
            case "viewacctwerah":
                this.getView().setVisible(true, new String[]{"viewacct"});
                this.getView().setVisible(false, new String[]{"viewacctwerah"});
                this.getView().setVisible(false, new String[]{"acctpanelap"});
                this.getView().setVisible(true, new String[]{"storflexpanelap"});
                break;
            // Export only asks for confirmation here; confirmCallBack opens the export form when
            // the answer comes back under the same callback id.
            case BARITEMAP_EXPORTALL:
                ConfirmCallBackListener confirmCallBacksAll = new ConfirmCallBackListener(BARITEMAP_EXPORTALL, this);
                String msgAll = ResManager.loadKDString("将引出全部行数据，点击“确定”开始执行。", "CostUpdateEstablishedEditPlugin_4", "macc-cad-formplugin", new Object[0]);
                this.getView().showConfirm(msgAll, MessageBoxOptions.OKCancel, confirmCallBacksAll);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Export goes ahead only on confirmation. It passes this page's id, setting key and the
        // first update bill id to the export form.
        if (BARITEMAP_EXPORTALL.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cad_costupdate_export");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(PARAM_FILENAME, ResManager.loadKDString("更新确认单", "CostUpdateEstablishedEditPlugin_5", "macc-cad-formplugin", new Object[0]));
            showParameter.setCustomParam(PARAM_TYPE, "all");
            showParameter.setCustomParam(PARAM_PAGEID, this.getView().getPageId());
            showParameter.setCustomParam(PARAM_SETTING, this.getView().getFormShowParameter().getSettingKey());
            List<Long> updatebillIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("costUpdatePrimaryKey");
            showParameter.setCustomParam("updatebillid", updatebillIds.get(0));
            this.getView().showForm(showParameter);
        } else if ("goOnUpdate".equals(e.getCallBackId())) {
            MessageBoxResult result = e.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // Yes runs the liveupdate operation directly; afterDoOperation then opens the
                // progress form if it succeeds.
                this.getView().invokeOperation("liveupdate");
            } else if (MessageBoxResult.Cancel.equals(result)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"bar_liveupdate"});
                // 打开检查结果界面
                String failChkResultSet = this.getPageCache().get("failChkResultSet");
                // liveUpdate stored the ids joined with "&", so "101&102" splits into two ids and
                // opens two tabs.
                String[] chkResIdArr = failChkResultSet.split("&");
                for (int i = 0; i < chkResIdArr.length; i++) {

                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("sca_checkresult");
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("checkResultId", chkResIdArr[i]);
                    showParameter.setCustomParam("custparam", jsonObject.toString());
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful liveupdate operation moves on to the progress form; a failed or
        // missing result does nothing here.
        if ("liveupdate".equals(args.getOperateKey())) {
            OperationResult opResult = args.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                doEffectiveCost();
            }
        }
    }

    private void doEffectiveCost() {
        // A filled effect time marks the bill as already effective, so a second update is refused
        // with a tip.
        if (this.getModel().getValue("effecttime") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("已经生效的确认单，不能再次更新成本。", "CostUpdateEstablishedEditPlugin_7", "macc-cad-formplugin", new Object[0]));
            return;
        }
        logger.info("执行更新进度");
        this.showCostUpdateProgress();
        logger.info("即时更新完成");
    }

    /**
     * 设置单据分组显示
     */
    private void setStorTabVisiable(boolean isCalcCostType) {
        // The storage cost tab stays visible only for a calculation-type target cost type, the
        // same case in which dynamicLoadData fills storage and production costs; both branches
        // start with the account button and storage flex panel hidden.
        if (isCalcCostType) {
            // 计算类型：隐藏科目按钮和仓库面板
            this.getView().setVisible(false, new String[]{"viewacct"});
            this.getView().setVisible(false, new String[]{"storflexpanelap"});
        } else {
            // 非计算类型：同时隐藏存货成本页签
            this.getView().setVisible(false, new String[]{"viewacct"});
            this.getView().setVisible(false, new String[]{"storflexpanelap"});
            this.getView().setVisible(false, new String[]{"storagecosttab"});
        }
    }

    /**
     * 动态加载页面数据
     */
    private void dynamicLoadData(DynamicObject updateBill) {
        // Each processor writes into this same data entity in place, so the header is loaded first
        // and the entries are added onto it.
        DynamicObject currDataEntity = this.getModel().getDataEntity();
        // 加载表头信息
        this.loadHeaderData(updateBill);
        logger.info("加载表头信息");

        // 获取关联的关键列
        Map<Long, String> relatedKeyColMap = CostUpdateHelper.getRelatedKeyCols(updateBill);
        // 计算物料的成本信息
        this.genCostInfo(updateBill, currDataEntity, relatedKeyColMap);
        // 目标成本类型为计算类型时，加载存货成本和生产成本
        boolean isCalcCostType = this.isCalcCostType(updateBill);
        this.setStorTabVisiable(isCalcCostType);
        // Storage and production costs are only generated for calculation-type target cost types.
        if (isCalcCostType) {
            this.genStorageCostInfo(updateBill, currDataEntity);
            this.genProCostInfo(updateBill, currDataEntity);
        }
    }
    /**
     * 加载表头基本信息
     */
    private void loadHeaderData(DynamicObject updateBill) {
        DynamicObject currDataEntity = this.getModel().getDataEntity();
        // The currency comes from the source cost type and is loaded as a full bd_currency object,
        // not copied from the update record.
        DynamicObject srcCostType = CostTypeHelper.getCostType(updateBill.getLong("srccosttype.id"), null);
        currDataEntity.set("srccosttype", updateBill.get("srccosttype"));
        currDataEntity.set("currency", BusinessDataServiceHelper.loadSingle(srcCostType.getLong("currency.id"), "bd_currency"));
        this.getModel().setValue("targetcosttype", updateBill.get("targetcosttype"));
        // The effect time shown is the update record's updatetime, and the effect period is its
        // period.
        currDataEntity.set("effecttime", updateBill.get("updatetime"));
        currDataEntity.set("effectperiod", updateBill.get("period"));
        // The effect period field is shown only when the record has a period and the target cost
        // type updates by accounting period.
        Boolean effectPeriodVisible = null != updateBill.get("period") && CostUpdateHelper.isUpdateByPeriod(updateBill.getLong("targetcosttype.id"));
        this.getView().setVisible(effectPeriodVisible, new String[]{"effectperiod"});
        // The number comes from the coding rule applied to a new, empty confirmation bill; if the
        // rule yields a blank, it falls back to "CBGXE-" followed by the current time in
        // milliseconds.
        String numbers = CodeRuleServiceHelper.getNumber("cad_costupdateestablished", BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished"), null);
        if (kd.bos.util.StringUtils.isBlank(numbers)) {
            numbers = "CBGXE-" + Long.toString(System.currentTimeMillis());
        }
        currDataEntity.set("billno", numbers);
    }


    /**
     * 计算物料成本
     */
    private void genCostInfo(DynamicObject updatebill, DynamicObject costUpdateEstablishedBill, Map<Long, String> relatedKeyColMap) {
        // The processor fills the confirmation entity passed in; a new processor is created on
        // each call.
        MaterialCostProcessor matCostProcessor = new MaterialCostProcessor();
        matCostProcessor.genCostInfo(updatebill, costUpdateEstablishedBill, relatedKeyColMap);
    }

    /**
     * 加载存货信息
     */
    private void genStorageCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
        StorCostProcessor storCostProcessor = new StorCostProcessor();
        storCostProcessor.genStorageCostInfo(updateBill, establishedBill);

    }


    private void genProCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
        ProdCostProcessor prodCostProcessor = new ProdCostProcessor();
        prodCostProcessor.genProCostInfo(updateBill, establishedBill);
    }

    /**
     * 目标成本类型是否计算类型
     */
    private boolean isCalcCostType(DynamicObject updateBill) {
        // A missing record counts as non-calculation, which hides the storage cost tab.
        if (updateBill == null) {
            return false;
        }
        // Type value 0 on the target cost type is treated as the calculation type.
        return updateBill.getLong("targetcosttype.type") == 0L;
    }


    /**
     * 点击【快速更新】按钮， 调用算法核心
     */
    private void doCalc(DynamicObject updateBill, boolean isPurMat) {
        StandCostCalcParam param = new StandCostCalcParam();
        // The same calculation date is passed to getCalcMat, so BOM validity is judged at the same
        // instant the calculation uses.
        Date calcDate = new Date();
        param.setCalcDate(calcDate);
        param.setTaskId(DBServiceHelper.genGlobalLongId());
        param.setCostTypeId(updateBill.getString("srccosttype.id"));
        // Price precision is taken from the source cost type's currency and must be present,
        // because the value is cast to int.
        int pricePrecision = (int) updateBill.get("srccosttype.currency.priceprecision");
        param.setPriceprecision(pricePrecision);
        List<Long> matIds = getCalcMat(updateBill, calcDate, isPurMat);
        // With no materials the scope type is 0 and no id list is set; otherwise the scope type is
        // 1 with the listed material ids.
        if (CadEmptyUtils.isEmpty(matIds)) {
            param.setScopetype(0);
        } else {
            param.setMatids(matIds);
            param.setScopetype(1);
        }
        // A failed calculation is logged and reported, and beforeBindData still goes on to load
        // the page with whatever costs exist.
        try {
            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            standCostCalculateService.calculate(param);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("调用卷算接口失败，未能获取到最新的成本信息，请卷算完成后进行更新。", "CostUpdateEstablishedEditPlugin_22", "macc-cad-formplugin", new Object[0]));
        }
    }

    /**
     * 根据选择物料获取待卷算的物料
     */
    private List<Long> getCalcMat(DynamicObject updateBill, Date calcDate, boolean isPurMat) {
        // 从更新记录分录中获取物料
        DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
        // Collects material ids from the update entries in entry order, skipping nulls and
        // repeats.
        List<Long> relatedMatIds = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            Long matId = entry.getLong("material.id");
            if (matId != null && !relatedMatIds.contains(matId)) {
                relatedMatIds.add(matId);
            }
        }
        // 仅外购物料时，缩小物料范围
        if (isPurMat) {
            DataSet bomSettingDataSet = null;
            DataSet bomDataSet = null;
            try {
                // 根据成本类型从BOM设置获取BOM
                QFilter filter = new QFilter("costtype.id", "=", updateBill.getLong("srccosttype.id"));
                filter.and("status", "=", "C");
                // Reads audited (status C) BOM settings of the source cost type; column 0 is the
                // BOM id.
                bomSettingDataSet = QueryServiceHelper.queryDataSet("CostUpdateEstablishedEditPlugin.getCalcMat", "cad_bomsetting", "bom.id BomId,isdowncalc,material.masterid as materialId", new QFilter[]{filter}, null);
                Set<Long> bomIdSet = new HashSet<>();
                // 直接添加到bomSetting的物料
                Set<Long> matWithBomSetting = new HashSet<>(10);
                // Rows with isdowncalc give a BOM to search; other rows keep their material only
                // if it is already in the list. Example: entries {A,B}; rows (bom1, true, X),
                // (bom2, false, A), (bom3, false, C) give bomIdSet {bom1} and matWithBomSetting
                // {A}.
                for (Row row : bomSettingDataSet) {
                    if (row.getBoolean("isdowncalc")) {
                        bomIdSet.add(row.getLong(0));
                    }
                    if (!row.getBoolean("isdowncalc") && relatedMatIds.contains(row.getLong("materialId"))) {
                        matWithBomSetting.add(row.getLong("materialId"));
                    }
                }

                // 查询计算时点有效的BOM物料
                QFilter bomFilter = new QFilter("id", "in", bomIdSet);
                bomFilter.and(new QFilter("entry.entrymaterial.masterid", "in", relatedMatIds.toArray()));
                bomFilter.and(new QFilter("entry.ownertype", "=", "bos_org"));
                // 按执行日期预取，减少数据量
                bomFilter.and(new QFilter("entry.entryvaliddate", "<=", calcDate));
                bomFilter.and(new QFilter("entry.entryinvaliddate", ">=", calcDate));
                bomDataSet = QueryServiceHelper.queryDataSet("getCalcMat", "cad_costbom",
                        "material.masterid MaterialId", new QFilter[]{bomFilter}, "id");
                // The result is the directly kept materials plus each matching BOM's own material,
                // so it can include materials that were not in the update entries.
                relatedMatIds.clear();
                relatedMatIds.addAll(matWithBomSetting);
                for (Row row : bomDataSet) {
                    relatedMatIds.add(row.getLong("MaterialId"));
                }
            } finally {
                // Both DataSets are closed on every exit from the try, including when a query
                // throws.
                DataSetUtils.colse(bomSettingDataSet, bomDataSet);
            }
        }
        return relatedMatIds;
    }


    private void showCostUpdateProgress() {
        // Opens the progress form modally, passing all update record ids and an UpdateParam with
        // operation mode "2"; closing it returns to closedCallBack under action id cost_update.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_costupdateprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        FormShowParameter para = this.getView().getFormShowParameter();

        UpdateParam updateParam = new UpdateParam();
        updateParam.setOpMode("2");
        showParameter.setCustomParam("params", updateParam);
        List<Long> updateBillIds = (List<Long>) para.getCustomParam("costUpdatePrimaryKey");
        showParameter.setCustomParam("updateBillIds", updateBillIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cost_update"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only cost_update closes carrying a non-null, non-empty result map are handled.
        if ("cost_update".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Map<String, String> result = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (result.isEmpty()) {
                return;
            }
            // On a successful start the live update button is disabled, and the effect time read
            // back from the saved bill is shown, which also makes doEffectiveCost refuse another
            // update.
            if ("successful".equals(result.get("startprogress"))) {
                // 提示弹框提示部分物料更新失败
                Set<Object> resourceMatByUseAuxp = new HashSet<>(10);
                if (this.getPageCache().get("resourceMatByUseAuxp") != null) {
                    // The cached value is JSON written in beforeBindData for resource-sourced
                    // records; without it the set stays empty.
                    resourceMatByUseAuxp = SerializationUtils.fromJsonString(this.getPageCache().get("resourceMatByUseAuxp"), Set.class);
                }
                Date effecttime = this.getEffectTime();
                this.getView().setEnable(false, new String[]{BARITEMAP_LIVEUPDATE});
                this.getModel().getDataEntity().set("effecttime", effecttime);
                this.getView().updateView("effecttime");
                // 控制资源更新时提示错误信息
                if (!resourceMatByUseAuxp.isEmpty()) {
                    String content = String.format(ResManager.loadKDString("资源标准费用价目表不支持物料启用辅助属性场景下的快速更新，以下物料更新失败：%s。", "CostUpdateEstablishedEditPlugin_28", "macc-cad-formplugin", new Object[0]), resourceMatByUseAuxp);
                    this.getView().showMessage(ResManager.loadKDString("成本更新完成。", "CostUpdateEstablishedEditPlugin_24", "macc-cad-formplugin", new Object[0]),
                            content, MessageTypes.Default);
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("成本更新成功。", "CostUpdateEstablishedEditPlugin_25", "macc-cad-formplugin", new Object[0]));
            }
            // A task id opens the update log, also when startprogress is not successful; the id
            // must be a numeric string for parseLong.
            String taskId = result.get("taskid");
            if (CadEmptyUtils.isEmpty(taskId)) {
                return;
            }
            this.openUpdateLog(Long.parseLong(taskId));
        }
    }

    /**
     * 查看执行日志
     */
    private void openUpdateLog(Long taskId) {
        // Opens the task record for this id in view mode in a new main tab, with the caption
        // "update report".
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("cad_calctaskrecord");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        bill.setOpenStyle(style);
        bill.setStatus(OperationStatus.VIEW);
        bill.setPkId(taskId);
        bill.setHasRight(true);
        bill.setCaption(ResManager.loadKDString("更新报告", "CostUpdateEstablishedEditPlugin_29", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(bill);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Both actions run before the click completes; liveUpdate may call setCancel to stop the
        // live update.
        switch (itemKey) {
            case BAR_CHECK:
                doCheck();
                break;
            case BARITEMAP_LIVEUPDATE:
                liveUpdate(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 更新合法性
     */
    private void doCheck() {
        // 获取更新记录对象
        List<Long> updateBillIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("costUpdatePrimaryKey");
        // Like beforeBindData, only the first update record is checked.
        if (updateBillIds.isEmpty()) {
            return;
        }
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updateBillIds.get(0),"cad_costupdatenew");
        if (updateBill == null) {
            return;
        }
        // 参数
        Boolean isAllUpdate = updateBill.getBoolean("isallupdate");
        Set<Long> keyColIds = new HashSet<>(16);
        // 非全部更新时，收集分录的关键列
        if (Boolean.FALSE.equals(isAllUpdate)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("costupdateentry");
            entrys.forEach(entry -> keyColIds.add(entry.getLong("keycolid.id")));
            if (CadEmptyUtils.isEmpty(keyColIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("无待更新的物料，不能进行合法性检查。", "CostUpdateEstablishedEditPlugin_32", "macc-cad-formplugin", new Object[0]));
                return;
            }
        }

        Long srcCostTypeId = updateBill.getLong("srccosttype.id");
        Long tarCostTypeId = updateBill.getLong("targetcosttype.id");
        // The effect time defaults to now; updates by period use the start of the record's period
        // instead.
        Date effectTime = TimeServiceHelper.now();
        // 是否按会计期间更新成本
        Boolean isUpdateByPeriod = updateBill.getDynamicObject("period") != null && CostUpdateHelper.isUpdateByPeriod(tarCostTypeId);
        // 若按会计期间更新，则时间为本期生效，否则当前时间
        if (Boolean.TRUE.equals(isUpdateByPeriod)) {
            //校验生效期间是否有效
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(updateBill.getLong("period.id"));
            // The period lookup must return exactly a start and an end; anything else stops with a
            // message.
            if (dates == null || dates.length != 2) {
                this.getView().showMessage(ResManager.loadKDString("生效期间有误，请确认该会计期间是否存在。", "CostUpdateEstablishedEditPlugin_33", "macc-cad-formplugin", new Object[0]));
                return;
            }
            effectTime = dates[0];
        }

        // 准备参数
        UpdateParam param = new UpdateParam();
        param.setSrcCostTypeId(srcCostTypeId);
        param.setTarCostTypeId(tarCostTypeId);
        param.setIsAllUpdate(isAllUpdate);
        param.setKeyColIds(keyColIds);
        // The effect time travels as epoch milliseconds.
        param.setEffectTime(effectTime.getTime());

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_checktasksetting");
        fsp.setCaption(ResManager.loadKDString("更新合法性检查列表", "CostUpdateEstablishedEditPlugin_34", "macc-cad-formplugin", new Object[0]));
        fsp.setCustomParam("calcParam", param);
        fsp.setCustomParam("calType", "cad_costupdatenew");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The check task form opens in a new main tab and returns under action id cost_check.
        fsp.setCloseCallBack(new CloseCallBack(this, "cost_check"));
        this.getView().showForm(fsp);
    }

    /**
     * 即时更新检查
     */
    private void liveUpdate(BeforeItemClickEvent evt) {
        // Without automatic end-period calculation the click goes ahead with no check.
        if (!CostUpdateHelper.isAutoEndPeriodCalPage()) {
            return;
        }
        // Check results are read from the shared distributed cache, not from the page cache.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        Set<String> mapKeys = this.buildMapKey();
        Iterator<String> iterator = mapKeys.iterator();
        Set<Long> chkResultIdSet = new HashSet<>(3);
        boolean errFlag = false;
        // Collects a cached check result id for each org, cost account and period key. The first
        // key without one stops the loop, and if that key's error entry holds text the click is
        // cancelled. Later keys are not examined, and HashSet order decides which key comes first.
        while (iterator.hasNext()) {
            String key = iterator.next();
            String chkResultId = this.getFromCache(key, cache);
            if (!kd.bos.util.StringUtils.isEmpty(chkResultId)) {
                chkResultIdSet.add(Long.valueOf(chkResultId));
            } else {
                String errMsg = this.getFromCache(key + "_calOpErrMsg", cache);
                if (!kd.bos.util.StringUtils.isEmpty(errMsg)) {
                    errFlag = true;
                }
                break;
            }
        }
        if (errFlag) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("自动执行期末成本计算出错，建议关闭该功能，手工执行期末成本计算。", "CostUpdateEstablishedEditPlugin_26", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // 检查是否都通过
        QFilter qFilter = new QFilter("id", "in", chkResultIdSet);
        qFilter.and("entryentity.result", "=", "2");
        DynamicObject[] col = BusinessDataServiceHelper.load("sca_checkresult", "id", qFilter.toArray());
        if (col != null && col.length >= 1) {
            // The click is cancelled, and the user's answer in confirmCallBack decides whether
            // liveupdate runs anyway or the failed results are opened.
            evt.setCancel(true);
            // 将不通过的检查结果单缓存到页面
            Set<String> chkResultSet = Arrays.stream(col).map(chkResult -> chkResult.getString("id")).collect(Collectors.toSet());
            // Ids are joined with "&", for example "101&102", which confirmCallBack splits again.
            this.getPageCache().put("failChkResultSet", String.join("&", chkResultSet.toArray(new String[]{})));
            this.getView().showConfirm(ResManager.loadKDString("期末成本计算有不通过的检查项，可能导致计算结果不正确。是否继续执行？", "CostUpdateEstablishedEditPlugin_27", "macc-cad-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("goOnUpdate"));
        }
    }

    /**
     * 生成检查结果缓存key
     */
    private Set<String> buildMapKey() {
        Set<String> keySet = new HashSet<>(3);
        // Keys are built for the target cost type on the form, through its cost accounts.
        DynamicObject tarCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
        Set<Long> targetCostTypeIds = new HashSet<>(5);
        targetCostTypeIds.add(tarCostType.getLong("id"));
        Set<Long> costAccountIds = CostTypeHelper.getCostAcctIdSetFromCostType(targetCostTypeIds);
        // 取已初始化的组织和成本账簿
        QFilter costaccountFilter = new QFilter("entryentity.costaccount", "in", costAccountIds);
        // Only cost accounts marked initialised in the standard cost start setup are used.
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", '1');
        DynamicObjectCollection startstdcosts = QueryServiceHelper.query("sca_startstdcost", "org.masterid orgid,entryentity.costaccount.id costaccountid", new QFilter[]{costaccountFilter, isInitFilter});
        QFilter filter = null;
        // ORs one (org, cost account) condition per start row, for example rows (1,10) and (2,20)
        // give (org=1 and account=10) or (org=2 and account=20).
        for (DynamicObject startstdcost : startstdcosts) {
            QFilter itemFilter = new QFilter("org", "=", startstdcost.get("orgid"));
            itemFilter.and("entry.costaccount", "=", startstdcost.get("costaccountid"));
            if (filter == null) {
                filter = itemFilter;
            } else {
                filter.or(itemFilter);
            }
        }
        // Reads each org's and cost account's current period, which becomes the third part of the
        // key.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id costaccountid,entry.currentperiod currentperiod", new QFilter[]{filter});
        for (DynamicObject dyn : dynamicObjects) {
            String[] key = {dyn.getString("orgid"), dyn.getString("costaccountid"), dyn.getString("currentperiod")};
            // Key format is orgid&costaccountid&currentperiod, for example "11&22&33". liveUpdate
            // looks up cached values with exactly these keys, and with the "_calOpErrMsg" suffix
            // added.
            keySet.add(String.join("&", key));
        }
        return keySet;
    }

    /**
     * 从缓存获取值
     */
    private String getFromCache(String key, DistributeSessionlessCache cache) {
        // The cached value is cast to String; liveUpdate treats an empty value as missing.
        return (String) cache.get(key);
    }

    /**
     * 获取页面显示的生效时间
     */
    private Date getEffectTime() {
        // Falls back to the current time whenever a link in the chain is missing: no update ids,
        // no update record, no saved bill id or no saved confirmation bill.
        Date date = TimeServiceHelper.now();
        List<Long> updatebillIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("costUpdatePrimaryKey");
        if (updatebillIds.isEmpty()) {
            return date;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", updatebillIds.get(0))};
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "updatebillid", filters);
        if (updateBill == null) {
            return date;
        }
        Object updateBillId = updateBill.get("updatebillid");
        if (updateBillId == null) {
            return date;
        }
        // The saved bill id is read in its string form and parsed to long before the lookup.
        filters = new QFilter[]{new QFilter("id", "=", Long.parseLong(updateBillId.toString()))};
        DynamicObject costEstablished = QueryServiceHelper.queryOne("cad_costupdateestablished", "effecttime", filters);
        if (costEstablished == null) {
            return date;
        }
        // Returns the effect time stored on the saved confirmation bill, which closedCallBack then
        // shows on the form.
        return costEstablished.getDate("effecttime");
    }

}
