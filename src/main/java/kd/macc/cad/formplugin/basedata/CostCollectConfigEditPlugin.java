/*
 * Drives the edit form for a cost collection configuration. It reacts to field changes by showing,
 * hiding, requiring or clearing dependent fields, and it narrows each F7 lookup it registers. It
 * opens picker forms whose results come back through closedCallBack, keyed by action id, and are
 * written into the current field-map or cost-rule row. beforeBindData fills the header and sets
 * field states before afterBindData refreshes visibility and, for a new record, seeds the source
 * filter grid. The custom parameters (parentview, type, preset, configPlanId and the header ids)
 * steer save and enable/disable, which either push a new row into the parent configuration plan or
 * update usestatus in place.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SimpleStrategy;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MultiLangUtils;

/**
 *	成本归集配置编辑页面
 */
public class CostCollectConfigEditPlugin extends CostCollectConfigBaseEditPlugin {
    /**
     * Serves as both the form id of the accounting-item picker and the action id of its close
     * callback. closedCallBack matches on this value and also uses its entity type to parse the
     * picker's returned value.
     */
    private static final String amortAssgrpEntity = "sca_amortassgrp";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Always builds the usestatus map but returns it only when the parent view is the
     * configuration plan bill. The row index it got from that parent goes back with it, so the
     * parent can update the matching plan row; any other parent receives nothing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("usestatus", this.getModel().getValue("usestatus"));

        // 父页面为配置方案单据时，回传使用状态及行索引
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object parentViewType = params.get("parentview");
        if("costconfigbill".equals(parentViewType)) {
            returnData.put("indexinconfigplan", params.get("indexinconfigplan"));
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Calls the base registration first, then adds this form's own listeners, so both sets are
        // active.
        super.registerListener(e);
        // These header and entry fields open pickers on click instead of taking typed input; each
        // key here has a matching branch in click().
        String[] addClickListeners = {"costfieldname", "sourcefieldname", "costobjname", "srcbillname",
                "srcfieldid", "formuladesc", "showassgrp"
        };
        // Registering the F7 filters here installs them once for the page, so every later lookup
        // on those fields passes through the lambdas in initF7Filter.
        addClickListeners(addClickListeners);
        // F7字段过滤
        initF7Filter();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The keys are distinct, so at most one of the branches below runs for a given click, even
        // though they are separate ifs rather than else-ifs.
        String key = ((Control) evt.getSource()).getKey();
        if ("costfieldname".equals(key)) {
            clickCostBillField();
        }
        if ("sourcefieldname".equals(key)) {
            clickSourceBillField();
        }
        if ("costobjname".equals(key)) {
            clickCostObjNameField();
        }
        if ("srcbillname".equals(key)) {
            clickSrcBillNameField();
        }
        if ("srcfieldid".equals(key)) {
            clickSrcFieldId();
        }
        if ("formuladesc".equals(key)) {
            clickFormula();
        }
        if ("showassgrp".equals(key)) {
            showAssgrpValue();
        }

    }

    /**
     * Opens the accounting-item picker modally and passes the org, the accounting views and the
     * current selection. The picker can then show what is already chosen, and its result arrives
     * in closedCallBack under the amortAssgrpEntity action id.
     */
    private void showAssgrpValue() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(amortAssgrpEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入组织
        IDataModel model = this.getModel();
        // Needs org_id to be set: the cast unboxes the model value to a primitive long.
        long orgId = (long) model.getValue("org_id");
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", orgId);
        // 获取会计主体
        StringJoiner accountViewIds = new StringJoiner(",");
        // Each accountviews row is a multi-select basedata row whose fbasedataid holds the chosen
        // view. Two rows with ids 101 and 102 give accountId "101,102"; no rows give an empty
        // string.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)model.getValue("accountviews");
        for(DynamicObject dynamicObject : dynamicObjects) {
            accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
        }
        map.put("accountId", accountViewIds.toString());
        // 获取结果信息
        map.put("assgrp", getModel().getValue("assgrp"));
        map.put("assgrpcondition", getModel().getValue("assgrpcondition"));
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, amortAssgrpEntity));
        getView().showForm(parameter);
    }

    /**
     * A formula can only be built over the fields of a source bill, so without one the user gets a
     * tip and no form opens.
     */
    private void clickFormula() {
        IDataModel model = this.getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigEditPlugin_0", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);

        } else {
            // The source bill's number doubles as its entity number, which is used both for the
            // metadata lookup and for the field tree.
            MainEntityType dataEntityType =
                EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));

            // With formula mode switched on, MetaHelper builds the source bill's field tree as
            // JSON for the formula designer.
            IColsSelectStrategy selectStrategy = new SimpleStrategy();
            MetaHelper metaHelper = new MetaHelper(selectStrategy, sourceBill.getString("number"));
            metaHelper.setFormulaCall(true);
            String jsonTree = metaHelper.buildTree2JSON();

            FormShowParameter showParameter = new FormShowParameter();
            // Opens the designer with an empty formula rather than the row's current one. The
            // result returns under "formulaCB" and lands on the field-map row that is current when
            // the designer closes.
            showParameter.getCustomParams().put("formula", "");
            showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
            showParameter.getCustomParams().put("treenodes", jsonTree);
            showParameter.setFormId("cad_calcformula");
            showParameter.setCloseCallBack(new CloseCallBack(this, "formulaCB"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The case labels are field keys, so one handler serves both header and entry fields.
        // Changing costfieldname and sourcefieldname share one handler, as do srcbillname and
        // costobjname.
        String proName = e.getProperty().getName();
        switch (proName) {
            case "costbill":
                setCostAccountVisible();
                break;
            case "sourcebill":
                // A new source bill invalidates everything derived from the old one. The order
                // below first reloads the source-dependent state, then recomputes the dimension
                // and special fields, then re-evaluates the voucher and payable field visibility
                // before clearing the book.
                sourceBillChange();
                // 成本计算维度
                this.costDimensionChange();
                specialField();
                setVouCherFieldVisible();
                setPayableBillFieldVisible();
                // 清楚核算项目
                getModel().setValue("accountbook", null); // 账簿
                getModel().setValue("accountviews", null); // 会计主体

                // 清除核算项目分录
                cleanAssgrp();
                break;
            case "costcalcdimension":
                this.costDimensionChange();
                break;
            case "costfieldname":
            case "sourcefieldname":
                clearCostOrSourceField(e, proName);
                break;
            case "srcbillname":
            case "costobjname":
                clearCostObjField(e, proName);
                break;
            case "matchcostobj":
                srcFiledVisible();
                break;
            case "autogenerateobj":
                autoGenCosObjChange();
                break;
            case "selectvalue":
                sourceTypeChange(e);
                break;
            case "costdriver":
            case "workactivity":
                setMaterialGroupStdVisible();
                break;
            case "accountbook":
                // Accounting views are filtered by the chosen book's account table, so any view
                // picked under the old book is dropped, together with the accounting items chosen
                // under it.
                getModel().setValue("accountviews", null);
                // 清除核算项目分录
                cleanAssgrp();
                break;
            case "accountviews":
                // 清除核算项目分录
                cleanAssgrp();
                break;
            case "showassgrp":
                // When the user blanks the display text, the stored item JSON and condition JSON
                // are cleared as well, so the hidden values never outlive their visible summary.
                if (CadEmptyUtils.isEmpty((String)getModel().getValue(proName))) {
                    getModel().setValue("assgrp", null);
                    getModel().setValue("assgrpcondition", null);
                }
                break;
        }
    }

    /**
     * Clears the display text and both JSON fields as a unit. fillAssgrp rebuilds the text from
     * the two JSON fields, so clearing only one part would leave them out of step.
     */
    private void cleanAssgrp() {
        getModel().setValue("showassgrp", null);
        getModel().setValue("assgrp", null);
        getModel().setValue("assgrpcondition", null);
    }

    /**
     * Runs the base checks first. It then dispatches by operation key: save triggers
     * dataRangeSave, the two delete-entry operations can cancel the deletion, and enable/disable
     * pass their target status to the operation through option variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object parentViewType = params.get("parentview");

        if ("save".equals(key)) {
            dataRangeSave();
        }
        if ("mapdeleteentry".equals(key)) {
            mapEntryFieldDelCheck(e);
        }
        if ("ruledeleteentry".equals(key)) {
            ruleDeleteEntryCheck(e);
        }

        if ("disable_custom".equals(key) || "enable_custom".equals(key)) {
            Object oldUseStatus = this.getModel().getValue("usestatus");
            // Status 0 means disable and status 1 means enable, the same encoding that
            // afterDoOperation compares against usestatus.
            int status = 0;
            // 禁用
            if ("disable_custom".equals(key)) {
                status = 0;
            }
            // 启用
            else {
                status = 1;
            }
            boolean needExecute = true;
            // usestatus must hold a numeric string. If the form already has the requested status
            // (for example usestatus "1" and enable_custom), no variables are set, so need_execute
            // stays absent and afterDoOperation shows the "already enabled" tip instead.
            if (oldUseStatus != null && status == Integer.parseInt(oldUseStatus.toString())) {
                needExecute = false;
            }
            if (needExecute) {
                // Passes the target status, the record id and the execute flag as option
                // variables. parent_view_type is set only for the two known parents, so any other
                // parentview value sends no parent type at all.
                FormOperate operate = (FormOperate)e.getSource();
                operate.getOption().setVariableValue("use_status", status + "");
                operate.getOption().setVariableValue("need_execute", "1");
                operate.getOption().setVariableValue("id", this.getModel().getValue("id").toString());
                if (parentViewType != null) {
                    if ("costconfigbill".equals(parentViewType.toString())) {
                        operate.getOption().setVariableValue("parent_view_type", "costconfigbill");
                    } else if ("costconfiglist".equals(parentViewType.toString())) {
                        operate.getOption().setVariableValue("parent_view_type", "costconfiglist");
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // The "type" custom parameter tells a new record (ADDNEW) from an edited one (EDIT).
        // Without it, neither the write-back to the plan nor the in-place status update runs.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object type = params.get("type");
        if (type != null) {
            if ("save".equals(operateKey) && "ADDNEW".equals(type.toString()) && operationResult.isSuccess()) {
                // 新增保存，需要回写数据到父页面，类型标记移除
                params.remove("type");
                Long id = this.getModel().getDataEntity().getLong("id");
                String sourceBillId = this.getModel().getDataEntity().getString("sourcebill.id");
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    IDataModel model = parentView.getModel();
                    // When opened from a plan form, the new config becomes a fresh enabled row in
                    // the parent's configinfoentity. The parent's header fields are then locked,
                    // since the plan now holds a config built on them.
                    int row = model.createNewEntryRow("configinfoentity");
                    model.setValue("costconfig", id, row);
                    model.setValue("sourcebill", sourceBillId, row);
                    model.setValue("usestatus", "1", row);
                    parentView.setEnable(Boolean.FALSE, // 基础信息
                        "number", "org", "costbill", "calmethod", "costcalcdimension");
                } else {
                    // 无父页面时，直接写入配置方案分录
                    Map<String, Object> customParams =
                        this.getView().getFormShowParameter().getCustomParams();
                    if (customParams.get("configPlanId") != null) {
                        // Without a parent view, the plan is loaded by configPlanId and the row is
                        // added there directly. seq is read after addNew, so a plan with three
                        // rows gives the new row seq 4 before the plan is saved.
                        long configPlanId = Long.parseLong(String.valueOf(customParams.get("configPlanId")));
                        MainEntityType mainEntityType =
                            EntityMetadataCache.getDataEntityType("cad_costconfigplan");
                        DynamicObject dynamicObject =
                            BusinessDataServiceHelper.loadSingle(configPlanId, mainEntityType);
                        DynamicObjectCollection configInfoEntity =
                            dynamicObject.getDynamicObjectCollection("configinfoentity");
                        DynamicObject config = configInfoEntity.addNew();
                        config.set("costconfig", id);
                        config.set("sourcebill", sourceBillId);
                        config.set("usestatus", "1");
                        config.set("seq", configInfoEntity.size());
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                    }
                }
                // 新建页面，保存后关闭页面
                if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                    // After a successful first save the page closes, so the new record is not
                    // edited further in this window.
                    this.getView().invokeOperation("close", OperateOption.create());
                }
            }
            // The enable/disable feedback applies only to an existing record (EDIT). usestatus is
            // read before it is updated, so it still holds the status the record had before the
            // operation.
            if((("disable_custom".equals(operateKey)) || ("enable_custom".equals(operateKey))) && "EDIT".equals(type.toString())) {
                // 当前使用状态
                Object oldUseStatus = this.getModel().getValue("usestatus");
                String executeTip="";
                String unExecuteTip="";
                // 禁用
                int status=0;
                if ("disable_custom".equals(operateKey)) {
                    status = 0;
                    executeTip=ResManager.loadKDString("禁用成功","CostCollectConfigEditPlugin_8", "macc-cad-formplugin");
                    unExecuteTip=ResManager.loadKDString("数据已为禁用状态","CostCollectConfigEditPlugin_10", "macc-cad-formplugin");

                }
                // 启用
                else {
                    status = 1;
                    executeTip=ResManager.loadKDString("启用成功","CostCollectConfigEditPlugin_9", "macc-cad-formplugin");
                    unExecuteTip=ResManager.loadKDString("数据已为启用状态","CostCollectConfigEditPlugin_11", "macc-cad-formplugin");
                }
                boolean needExecute = true;
                if (oldUseStatus != null && status == Integer.parseInt(oldUseStatus.toString())) {
                    needExecute = false;
                }

                if (needExecute) {
                    // After a change the form takes the new status and clears the dirty flag, so
                    // this status change does not count as an unsaved edit. If the status was
                    // already at the target, only the tip is shown.
                    this.getModel().setValue("usestatus", status);
                    this.getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(executeTip);
                }else {
                    this.getView().showTipNotification(unExecuteTip);
                }
            }
        }

        if ("querylog".equals(operateKey)) {
            // Opens the configuration change log in a new main tab, filtered to this record by
            // passing the org id and number as custom parameters. The filter panels are hidden so
            // that the scope cannot be changed there.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cad_configbilllog");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.getCustomParams().put("org", this.getModel().getDataEntity().getLong("org.id"));
            showParameter.getCustomParams().put("billno", this.getModel().getDataEntity().getString("number"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The order matters. initOrgAndHideObjRule fills the header from the custom parameters
        // first, so later steps see org and costbill. srcFiledVisible runs before
        // autoGenCosObjChange: if both matchcostobj and autogenerateobj were loaded as true,
        // autogenerateobj is cleared and matching is kept.
        super.beforeBindData(e);
        initOrgAndHideObjRule();
        filterDataRange();
        srcFiledVisible();
        initFieldEnable();
        autoGenCosObjChange();
        specialField();
    }

    // 二开成本计算维度字段
    private void setSecondDevelopDimen() {
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("costcalcdimension");
        if (dimension != null) {
            DynamicObjectCollection costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : costCalcDimension) {
                costObjNameMap.put(dynamicObject.getString("field"),
                    createMap(dynamicObject.getString("field"), dynamicObject.getString("fieldname")));
            }
        }
    }

    /**
     * Derives field visibility and required flags from the cost bill id. For example,
     * sca_workqtycollec hides and clears costaccount, shows costdriver and ismergesource, and
     * shows and requires workactivity; sca_diycostdriver shows costaccount and costdriver but
     * hides workactivity.
     */
    private void setCostAccountVisible() {
        String costBill = this.getModel().getDataEntity().getString("costbill.id");

        boolean isCostDriver = "sca_diycostdriver".equals(costBill);
        boolean isWorkActivity = "sca_workqtycollec".equals(costBill);
        boolean isPlanResource = "cad_planresource".equals(costBill);

        // 成本账簿是否可见
        boolean isCostAccountVisible = "cad_mfgfeebill".equals(costBill) || isCostDriver || isPlanResource;

        getView().setVisible(isCostAccountVisible, "costaccount");
        // The extra toolbar is shown only when the current app is eca, whatever the cost bill.
        getView().setVisible("eca".equals(AppIdHelper.getCurAppNum(getView())), "advcontoolbarap2");
        if (!isCostAccountVisible) {
            // Clears a hidden cost account so that a value the user can no longer see is not saved
            // with the record.
            Object costAccount = this.getModel().getDataEntity().get("costaccount");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", null);
            }
        }

        BasedataEdit basedataEdit = this.getControl("costdriver");
        basedataEdit.setMustInput(isCostDriver || isWorkActivity);

        BasedataEdit workActivityEdit = this.getControl("workactivity");
        workActivityEdit.setMustInput(isWorkActivity);

        getView().setVisible(isCostDriver || isWorkActivity, "costdriver");
        getView().setVisible(isWorkActivity, "workactivity");
        getView().setVisible(isCostDriver || isWorkActivity, "ismergesource");
    }

    /**
     * Shows and requires the material group standard only when the chosen cost driver's allocation
     * class is MATERIALGROUP. With no driver it is hidden and optional.
     */
    private void setMaterialGroupStdVisible() {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        boolean isVisible =
            costDriver == null ? false : "MATERIALGROUP".equals(costDriver.getString("allocclass"));
        BasedataEdit groupStdEdit = this.getControl("materialgroupstd");
        groupStdEdit.setMustInput(isVisible);
        this.getView().setVisible(isVisible, "materialgroupstd");
    }

    @Override
    public void afterBindData(EventObject e) {
        // setSecondDevelopDimen runs first so that costObjNameMap is filled before anything that
        // reads it. The visibility methods after it depend on both costbill and sourcebill.
        super.afterBindData(e);
        // 加载动态二开平台字段
        setSecondDevelopDimen();
        // 成本账户和费用项目根据单据控制显示隐藏
        setCostAccountVisible();
        setMaterialGroupStdVisible();
        setVouCherFieldVisible();
        setPayableBillFieldVisible();
        // 启用状态
        setDisableEnable();
        // 预置方案的小组件初始化
        setStatus();
        // Restores the saved source filter, stored as FilterCondition JSON in filter_tag, into the
        // grid. For a new record the grid is overwritten again just below.
        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition =
                SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // A new config starts with the field map of its cost bill.
            costBillChange();
            String costBill = this.getModel().getDataEntity().getString("costbill.id");
            String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
            String calMethod = this.getModel().getDataEntity().getString("calmethod");
            Long calcDimension = this.getModel().getDataEntity().getLong("costcalcdimension.id");
            // Chooses the preset filter by app and method. In eca with method CU it uses the SW
            // dimension. With CU in any other app, or with cost bill sca_resourceuse, it uses the
            // RO dimension. Otherwise it uses the record's own method and dimension: for example,
            // appId "sca" with CU takes the RO branch.
            String presetSourceFilter = "";
            // eca应用下按SW维度取预置过滤
            if ("eca".equals(this.getView().getFormShowParameter().getAppId())
                && CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill,
                    CostObjectEnum.BIZTYPE_SW.getValue(), CostDimensionConstant.SW_ID,
                    this.getView().getFormShowParameter().getAppId());
            }
            // CU或资源使用按RO维度取预置过滤
            else if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)
                || "sca_resourceuse".equals(costBill)) {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill,
                    CostObjectEnum.BIZTYPE_RO.getValue(), CostDimensionConstant.RO_ID,
                    this.getView().getFormShowParameter().getAppId());
            } else {
                presetSourceFilter = CommonCollConfigService.getPresetSourceFilter(costBill, sourceBill,
                    calMethod, calcDimension, this.getView().getFormShowParameter().getAppId());
            }

            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            if (StringUtils.isNotBlank(presetSourceFilter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(presetSourceFilter,
                    FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            } else {
                // With no preset filter, voucher sources get a default of two rows (ispost and
                // sourcesys.number with four app codes) and payable sources get two rows
                // (billstatus and biztype.domain). Any other source gets an empty condition, which
                // still clears the grid.
                FilterCondition filterCondition = new FilterCondition();
                if (isVouCherBill()) {
                    SimpleFilterRow fRow = new SimpleFilterRow();
                    fRow.setFieldName("ispost");
                    fRow.setCompareType("105");
                    fRow.setLogic("0");
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue("1");
                    fRow.setValue(Collections.singletonList(filterValue));
                    filterCondition.addFilterRow(fRow);

                    SimpleFilterRow sRow = new SimpleFilterRow();
                    sRow.setFieldName("sourcesys.number");
                    sRow.setCompareType("34");
                    sRow.setLogic("0");
                    List<FilterValue> value = new ArrayList<>();
                    FilterValue cadFilterValue = new FilterValue();
                    cadFilterValue.setValue("cad");
                    value.add(cadFilterValue);
                    FilterValue scaFilterValue = new FilterValue();
                    scaFilterValue.setValue("sca");
                    value.add(scaFilterValue);
                    FilterValue acaFilterValue = new FilterValue();
                    acaFilterValue.setValue("aca");
                    value.add(acaFilterValue);
                    FilterValue ecaFilterValue = new FilterValue();
                    ecaFilterValue.setValue("eca");
                    value.add(ecaFilterValue);
                    sRow.setValue(value);
                    filterCondition.addFilterRow(sRow);
                } else if (isPayableBill()) {
                    SimpleFilterRow fRow = new SimpleFilterRow();
                    fRow.setFieldName("billstatus");
                    fRow.setCompareType("105");
                    fRow.setLogic("0");
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue("C");
                    fRow.setValue(Collections.singletonList(filterValue));
                    filterCondition.addFilterRow(fRow);

                    SimpleFilterRow dRow = new SimpleFilterRow();
                    dRow.setFieldName("biztype.domain");
                    dRow.setCompareType("105");
                    dRow.setLogic("0");
                    FilterValue doFilterValue = new FilterValue();
                    doFilterValue.setValue("5");
                    dRow.setValue(Collections.singletonList(doFilterValue));
                    filterCondition.addFilterRow(dRow);
                }
                filterGrid.SetValue(filterCondition);
            }
            // 赋予应用编码
            this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
        }

        // 配置单据被引用，"编号"不允许编辑
        if (this.getModel().getDataEntity().getString("costbill") != null
            && CostConfigService.configBillIsRef(
                this.getModel().getDataEntity().getString("costbill.id"),
                Collections.singleton(this.getModel().getDataEntity().getLong("id")))) {
            getView().setEnable(Boolean.FALSE, "number");
        }
        // 填充核算项目
        fillAssgrp();
    }

    /**
     * For preset configs the use status comes from the custom parameters, and in that case the
     * "usestatus" parameter must be an int. Clearing the dirty flag keeps the page from opening as
     * modified.
     */
    private void setStatus() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("preset")) {
            int enable = (int) customParams.get("usestatus");
            this.getModel().setValue("usestatus", enable);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The disable button is shown only when a "preset" parameter exists. A preset value of true
     * locks it, false leaves it enabled, and with no parameter at all it is hidden.
     */
    private void setDisableEnable() {// 禁用启用按钮显示状态设置
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("preset")) {
            boolean enable = (boolean) customParams.get("preset");
            this.getView().setEnable(!enable, "bar_disable_custom");
        } else {
            this.getView().setVisible(false, "bar_disable_custom");
        }
    }

    /**
     * Builds the display text from the stored JSON. For each flexfield it appends "<label>
     * <condition> name1,name2;". For example, label Customer, condition "=" and names A and B give
     * "Customer = A,B;". A missing condition falls back to ":", and items with no type or no
     * matching names are skipped.
     */
    private void fillAssgrp() {
        // 回填核算项目
        String assgrp = (String) getModel().getValue("assgrp");
        if (StringUtils.isEmpty(assgrp)) {
            return;
        }
        // {"bd_auxptyumember":["1538457136956369920","1538457280270706688"]}
        Map<String, List<String>> assgrpMap =
            (Map<String, List<String>>)SerializationUtils.fromJsonString(assgrp, Map.class);
        if (CadEmptyUtils.isEmpty(assgrpMap)) {
            return;
        }
        // 核算项目条件表达式
        String assgrpCondition = (String) getModel().getValue("assgrpcondition");
        Map<String, String> assgrpConditionMap;
        // A missing condition JSON becomes an empty map, so every item then takes the ":" default
        // below.
        assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition) ? new HashMap<>(8)
            : (Map<String, String>)SerializationUtils.fromJsonString(assgrpCondition, Map.class);

        StringBuilder sb = new StringBuilder();
        // 根据核算项目编码从"bd_asstacttype"查询它的valuesource
        Map<String, String> asstactTypeMap = getAsstactTypeMap(assgrpMap);
        for (Map.Entry<String, List<String>> entrySet : assgrpMap.entrySet()) {
            // 将核算项目的值id根据valuesource数据集去查询name
            List<Long> ids = new ArrayList<>(16);
            for (String value : entrySet.getValue()) {
                // Value ids are stored as strings in the JSON and are parsed to Long for the
                // query, so each entry must be numeric.
                ids.add(Long.parseLong(value));
            }

            String valuesourceStr = asstactTypeMap.get(entrySet.getKey());
            if (valuesourceStr == null) {
                // 处理表头指定的核算项目没在核算项目选中的情况
                continue;
            }
            // The map value has the form "entityNumber@label". Index 0 is the entity whose names
            // are queried, and index 1 is the text written before the condition.
            String[] valuesourceArr = valuesourceStr.split("@");
            DynamicObjectCollection valueCollec = QueryServiceHelper.query(valuesourceArr[0], "name",
                new QFilter[] {new QFilter("id", "in", ids)});
            if (CadEmptyUtils.isEmpty(valueCollec)) {
                continue;
            }

            // 核算项目的条件
            String condition = assgrpConditionMap.get(entrySet.getKey());
            if (CadEmptyUtils.isEmpty(condition)) {
                condition = ":";
            }
            sb.append(valuesourceArr[1]).append(" ").append(condition).append(" ");
            // Names are joined with commas and the last one ends with a semicolon. The next item's
            // label follows directly, and the items appear in the map's iteration order.
            for (int i = 0; i < valueCollec.size(); i++) {
                if (i + 1 < valueCollec.size()) {
                    sb.append(valueCollec.get(i).getString("name")).append(',');
                } else {
                    sb.append(valueCollec.get(i).getString("name")).append(';');
                }
            }
        }
        getModel().setValue("showassgrp", sb.toString());
        // The text is derived data only, so writing it must not mark the page as changed.
        getModel().setDataChanged(false);
    }

    /**
     * Resolves each flexfield key to "entity@label" by querying bd_asstacttype. Types of valuetype
     * 1 point at their value source's number and name; valuetype 2 types point at the
     * assistant-data detail entity with the type's own name. Any other valuetype has no entry, so
     * fillAssgrp skips it.
     */
    private Map<String, String> getAsstactTypeMap(Map<String, List<String>> assgrpMap) {
        Set<String> srcAssgrpNumSet = assgrpMap.keySet();
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query("bd_asstacttype",
            "id, flexfield,valuetype,name, valuesource.number AS valuesourceNum, valuesource.name AS valuesourceName",
            new QFilter[] {new QFilter("flexfield", "in", srcAssgrpNumSet)});

        Map<String, String> asstactTypeMap = new HashMap<>();
        for (DynamicObject asstactType : asstactTypes) {
            String valueType = asstactType.getString("valuetype");
            String valueSourceNum = asstactType.getString("valuesourceNum");
            String valueSourceName = asstactType.getString("valuesourceName");
            // 1:取值来源 2：辅助资料
            if ("1".equals(valueType)) {
                asstactTypeMap.put(asstactType.getString("flexfield"), valueSourceNum + "@" + valueSourceName);
            }
            if ("2".equals(valueType)) {
                asstactTypeMap.put(asstactType.getString("flexfield"),
                    "bos_assistantdata_detail@" + asstactType.getString("name"));
            }
        }
        return asstactTypeMap;
    }

    private void setVouCherFieldVisible() {
        boolean isVouCherBill = isVouCherBill();
        // All five fields are shown only for a voucher source; of these only the book, the
        // accounting views and the expense item amount become required.
        getView().setVisible(isVouCherBill, "accountbook", "bookstype", "accountviews", "showassgrp",
            "expenseitemamt");

        BasedataEdit bookEdit = getControl("accountbook");
        bookEdit.setMustInput(isVouCherBill);

        BasedataEdit accountEdit = getControl("accountviews");
        accountEdit.setMustInput(isVouCherBill);

        MulComboEdit expenseItemAmtEdit = getControl("expenseitemamt");
        expenseItemAmtEdit.setMustInput(isVouCherBill);
    }

    private void setPayableBillFieldVisible() {
        boolean payableBill = isPayableBill();
        getView().setVisible(payableBill, "srcdatatype");

        ComboEdit srcDataType = getControl("srcdatatype");
        srcDataType.setMustInput(payableBill);
    }

    private boolean isVouCherBill() {
        // 只有【操作成本维度】=【费用记录单】&【来源单据】=【会计凭证】时需要录入数据范围
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
        // Both conditions compare entity ids. A missing source bill gives a null id and therefore
        // false.
        return "cad_mfgfeebill".equals(costBill) && "gl_voucher".equals(sourceBill);
    }

    private boolean isPayableBill() {
        // 只有【操作成本维度】=【费用记录单】&【来源单据】=【应付单】时需要录入来源数据类型
        String costBill = this.getModel().getDataEntity().getString("costbill.id");
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
        // Either of the two payable bill types qualifies, but only when the cost bill is the
        // manufacturing fee bill.
        return "cad_mfgfeebill".equals(costBill) && ("ap_finapbill".equals(sourceBill) || "ap_busbill".equals(sourceBill));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // All writes happen between beginInit and endInit, and every early return calls endInit
        // first, so the model is never left in init mode.
        model.beginInit();
        String closeKey = e.getActionId();
        // Both row indexes are read once. A picked value goes to whichever row was current when
        // the picker closed: field-map results to fieldMapIndex and cost-rule results to
        // costInfoIndex.
        int fieldMapIndex = model.getEntryCurrentRowIndex("fieldmapentity");
        int costInfoIndex = model.getEntryCurrentRowIndex("costruleinfoentity");
        if ("formulaCB".equals(closeKey)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                // The raw JSON is kept in formula and the readable text in formuladesc. A return
                // that does not deserialize to a condition leaves the row unchanged.
                CRCondition formula =
                    SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
                if (formula != null) {
                    this.getModel().setValue("formula", returnData.toString(), fieldMapIndex);
                    this.getModel().setValue("formuladesc", formula.getExprDesc(), fieldMapIndex);

                    // The view is refreshed for these cells so that the values written during init
                    // mode become visible.
                    this.getView().updateView("formula", fieldMapIndex);
                    this.getView().updateView("formuladesc", fieldMapIndex);

                }
            }
        }
        // 核算项目选择返回
        else if (amortAssgrpEntity.equals(closeKey)) {
            // A cancelled picker returns null, and the stored items stay as they were.
            if (e.getReturnData() == null) {
                model.endInit();
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap.get("value") != null) {
                String expression = (String)resultMap.get("express");
                String strObj = (String)resultMap.get("value");
                // Only the display text is shortened: a 150-character expression becomes its first
                // 100 characters plus "...", that is 103 characters. The full selection is kept in
                // assgrp and assgrpcondition.
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }
                getModel().setValue("showassgrp", expression);
                getView().updateView("showassgrp");
                // 赋值对应的核算项目
                DynamicObject assgrpCollec = DynamicObjectHelper.fromDynamicString(strObj,
                    EntityMetadataCache.getDataEntityType(amortAssgrpEntity));
                if (assgrpCollec != null) {
                    // { 核算项目.flexfield : List<核算项目值.id>}
                    Map<String, List<String>> srcAssgrpMap = new HashMap<>(16);
                    // 核算项目Map对应维度条件
                    Map<String, String> assgrpConditionMap = new HashMap<>(16);
                    DynamicObjectCollection assgrpRows = assgrpCollec.getDynamicObjectCollection("entryentity");
                    // Rows without values are skipped. Two rows for the same flexfield merge their
                    // ids through computeIfAbsent, while the later row's condition replaces the
                    // earlier one.
                    for (DynamicObject assgrpRow : assgrpRows) {
                        DynamicObject assgrp = assgrpRow.getDynamicObject("fieldname");
                        DynamicObjectCollection assgrpValues = assgrpRow.getDynamicObjectCollection("value");

                        if (CadEmptyUtils.isEmpty(assgrpValues)) {
                            continue;
                        }
                        String condition = assgrpRow.getString("condition");
                        String assgrpFlexField = assgrp.getString("flexfield");
                        // 条件赋值
                        assgrpConditionMap.put(assgrpFlexField, condition);

                        for (int i = 0; i < assgrpValues.size(); i++) {
                            srcAssgrpMap
                                .computeIfAbsent(assgrpFlexField, s -> new ArrayList<>())
                                .add(assgrpValues.get(i).getString("fbasedataid_id"));
                        }
                    }
                    // Writes the same shapes that fillAssgrp reads back: flexfield mapped to a
                    // list of id strings, and flexfield mapped to a condition.
                    String jsonString = SerializationUtils.toJsonString(srcAssgrpMap);
                    getModel().setValue("assgrpcondition", SerializationUtils.toJsonString(assgrpConditionMap));
                    getModel().setValue("assgrp", jsonString);
                }
            }
        } else {
            // All other pickers return a JSON array, and only its first element's id and text are
            // used.
            JSONArray data = this.parseReturnData(e);
            if (data != null && data.size() > 0) {
                JSONObject info = data.getJSONObject(0);
                if (!data.isEmpty()) {
                    if ("costFieldNameCol".equals(closeKey)) {
                        // Picking a new cost field invalidates the old source mapping. The source
                        // field and its name are cleared and the row is reinitialised with
                        // selectvalue "0" before five cells are refreshed.
                        String costField = info.getString("id");
                        model.setValue("costfieldname", info.getString("text"), fieldMapIndex);
                        model.setValue("costfield", costField, fieldMapIndex);
                        // 清空取源字段
                        model.setValue("sourcefieldname", null, fieldMapIndex);
                        model.setValue("sourcefield", null, fieldMapIndex);
                        // 这里根据“取值”的值，重新预设"取源字段"
                        String selectValue = "0";
                        initFieldBySelValue(selectValue, fieldMapIndex);
                        this.getView().updateView("costfieldname", fieldMapIndex);
                        this.getView().updateView("costfield", fieldMapIndex);
                        this.getView().updateView("selectvalue", fieldMapIndex);
                        this.getView().updateView("sourcefieldname", fieldMapIndex);
                        this.getView().updateView("sourcefield", fieldMapIndex);
                    }
                    if ("billFieldNameCol".equals(closeKey)) {
                        // 当成本中心的取源字段字段匹配才允许多选
                        String costField = (String)this.getModel().getValue("costfield");
                        // Only the costcenter field accepts several source fields, kept as
                        // comma-joined lists. With "a,b" stored, picking c gives "a,b,c". Once
                        // four are stored the split reaches 4, so the pick is refused with a tip
                        // and nothing changes.
                        if ("costcenter".equals(costField)) {
                            String sourceFieldName = (String)this.getModel().getValue("sourcefieldname");
                            String sourceField = (String)this.getModel().getValue("sourcefield");
                            if (sourceField != null && sourceField.split(",").length >= 4) {
                                String tips = ResManager.loadKDString("成本中心的取值来源为源单字段，最多只能匹配4个来源。","CostCollectConfigEditPlugin_1", "macc-cad-formplugin");
                                this.getView().showTipNotification(tips);
                                model.endInit();
                                return;
                            } else {
                                if (!CadEmptyUtils.isEmpty(sourceFieldName)) {
                                    model.setValue("sourcefieldname", sourceFieldName + "," + info.getString("text"),
                                        fieldMapIndex);
                                } else {
                                    model.setValue("sourcefieldname", info.getString("text"), fieldMapIndex);
                                }
                                if (!CadEmptyUtils.isEmpty(sourceField)) {
                                    model.setValue("sourcefield", sourceField + "," + info.getString("id"),
                                        fieldMapIndex);
                                } else {
                                    model.setValue("sourcefield", info.getString("id"), fieldMapIndex);
                                }
                            }
                        } else {
                            // Every other cost field takes exactly one source field, so a new pick
                            // replaces the old one.
                            model.setValue("sourcefieldname", info.getString("text"), fieldMapIndex);
                            model.setValue("sourcefield", info.getString("id"), fieldMapIndex);
                        }
                        this.getView().updateView("sourcefieldname", fieldMapIndex);
                        this.getView().updateView("sourcefield", fieldMapIndex);
                    }
                    if ("costObjFieldNameCol".equals(closeKey)) {
                        // The two cost-rule pickers write to the cost rule row, storing both the
                        // display name and the field id.
                        model.setValue("costobjname", info.getString("text"), costInfoIndex);
                        model.setValue("costobjfield", info.getString("id"), costInfoIndex);

                        this.getView().updateView("costobjname", costInfoIndex);
                        this.getView().updateView("costobjfield", costInfoIndex);
                    }
                    if ("srcFieldNameCol".equals(closeKey)) {
                        model.setValue("srcbillname", info.getString("text"), costInfoIndex);
                        model.setValue("srcbillfield", info.getString("id"), costInfoIndex);

                        this.getView().updateView("srcbillname", costInfoIndex);
                        this.getView().updateView("srcbillfield", costInfoIndex);
                    }
                    if ("srcFieldIdNameCol".equals(closeKey)) {
                        // This is a header field, so it is written without a row index and only
                        // the field id is stored.
                        model.setValue("srcfieldid", info.getString("id"));
                        this.getView().updateView("srcfieldid");
                    }
                }
            }
        }
        model.endInit();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Looks up the source and cost bill entity types once by number and reuses them for every
        // field-map row. When a bill is missing its type is null and that side is not translated.
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        Object costBill = model.getValue("costbill");
        Object sourceBill = model.getValue("sourcebill");
        String langName = RequestContext.get().getLang().name();
        String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject)sourceBill).getString("number") : "";
        String costBillNumber = costBill instanceof DynamicObject ? ((DynamicObject)costBill).getString("number") : "";
        MainEntityType sourceBillDt = "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
        MainEntityType targetObjDt = "".equals(costBillNumber) ? null : EntityMetadataCache.getDataEntityType(costBillNumber);
        int count = model.getEntryRowCount("fieldmapentity");
        for (int i = 0; i < count; i++) {
            this.bindColNames(i, langName, sourceBillDt, targetObjDt);
        }
        // The translated names are presentation only, so loading must not leave the page marked as
        // changed.
        model.setDataChanged(false);
    }

    /**
     * description: bind the costfieldname and sourcefieldname column names in the current language.
     *
     * @param index row index
     * @param langName language String
     * @param sourceBillDt the source bill dataEntityType
     * @param targetObjDt the target bill dataEntityType
     */
    private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
        IDataModel model = this.getModel();
        // For zh_CN the stored names are left as they are; only other languages replace a row's
        // displayed name with the field's name in that language, looked up by its key.
        String targetValue = String.valueOf(model.getValue("costfield", index));
        String sourceValue = String.valueOf(model.getValue("sourcefield", index));
        if (sourceBillDt != null && !"zh_CN".equals(langName) && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
            model.setValue("sourcefieldname", sourceColName, index);
        }
        if (targetObjDt != null && !"zh_CN".equals(langName) && StringUtils.isNotBlank(targetValue)) {
            String targetColName = MultiLangUtils.getEntityKeyWithLang(langName, targetObjDt, targetValue);
            model.setValue("costfieldname", targetColName, index);
        }
    }

    private void sourceTypeChange(PropertyChangedArgs e) {
        // The handler runs in init mode, and changeSet[0] carries the row's old and new
        // selectvalue, so a rejected choice can be put back.
        getModel().beginInit();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        String oldVal = changeData.getOldValue().toString();
        String newVal = changeData.getNewValue().toString();
        int index = this.getModel().getEntryCurrentRowIndex("fieldmapentity");

        String costBillNum = this.getModel().getDataEntity().getString("costbill.id");
        String costField = (String)this.getModel().getValue("costfield", index);
        // The cost field's property type decides which value kinds are allowed. The cost field
        // must be set, since its code is split to find the property.
        IDataEntityProperty property = getFieldType(costBillNum, costField);

        // 计算公式时只支持委外或返工或数值类型
        if ("1".equals(newVal)
            && !"isoutsource".equals(costField)
            && !"isrework".equals(costField)
            && !(property instanceof DecimalProp)
            && !(property instanceof LongProp)) {
            getModel().setValue("selectvalue", oldVal, index);
            this.getView().updateView("selectvalue", index);
            // The page-cache flag alternates: one rejection shows the tip and sets the flag, and
            // the next rejection only clears it. So two consecutive rejections produce a single
            // tip.
            if (getPageCache().get("selValueChange") == null) {
                String tips = ResManager.loadKDString("取值为计算公式时仅支持成本单据字段为委外或返工或数值类型的配置。","CostCollectConfigEditPlugin_5", "macc-cad-formplugin");
                this.getView().showTipNotification(tips);
                getPageCache().put("selValueChange", "true");
            } else {
                getPageCache().remove("selValueChange");
            }
        }
        // 取值为固定值，仅支持成本单据字段为基础资料的设置
        if ("2".equals(newVal)) {
            // 动态获取包含的基础资料，并设置
            if (property instanceof BasedataProp) {
                // 定制化取值的下拉列表信息，获取基础资料类型属性，如ItemProp,ItemMaterialProp ,先将entryEntity中的sourceType值设置为成本单据对应字段的类型
                ItemClassTypeEdit selectDimTypeFields = this.getControl("sourcetype");
                List<String> entityIds = new ArrayList<>(5);
                List<ComboItem> list = new ArrayList<>(5);
                BasedataProp basedataProp = (BasedataProp)property;
                // For a basedata cost field the source type is fixed to that field's own base
                // entity. The combo list, the item type and the allowed entity ids are all
                // narrowed to that one entity.
                String baseEntityId = basedataProp.getBaseEntityId();
                // 成本单据字段为基础资料时，取源动态表单的下拉基础资料默认为对应成本单据字段
                this.getModel().setValue("sourcetype", baseEntityId, index);
                ComboItem comboItem = new ComboItem();
                comboItem.setId(baseEntityId);
                comboItem.setValue(baseEntityId);
                comboItem.setCaption(basedataProp.getDisplayName());
                list.add(comboItem);
                entityIds.add(baseEntityId);
                selectDimTypeFields.setComboItems(list);
                ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainType);
                prop.setBaseEntityIds(entityIds);
            } else {
                // A non-basedata field cannot take a fixed value, so selectvalue is restored, and
                // the tip follows the same alternating flag as above.
                getModel().setValue("selectvalue", oldVal, index);
                this.getView().updateView("selectvalue", index);
                if (getPageCache().get("selValueChange") == null) {
                    String tips = ResManager.loadKDString("当前成本单据字段不支持取值=固定值类型的配置。","CostCollectConfigEditPlugin_3", "macc-cad-formplugin");
                    this.getView().showTipNotification(tips);
                    getPageCache().put("selValueChange", "true");
                } else {
                    getPageCache().remove("selValueChange");
                }
            }
        }

        // Reads selectvalue again because it may just have been restored. The row's dependent
        // fields are then reset for the value that actually stands, and five cells are refreshed.
        String selectVal = (String)this.getModel().getValue("selectvalue", index);
        // 按取值重置相关字段
        initFieldBySelValue(selectVal, index);
        IFormView view = this.getView();
        view.updateView("sourcefieldname", index);
        view.updateView("sourcefield", index);
        view.updateView("formuladesc", index);
        view.updateView("formula", index);
        view.updateView("sourcedata", index);

        this.getModel().endInit();
    }

    /**
     * 成本单据及其字段编码获取字段类型
     * 如果字段名称中包含.，则拿最后一段
     */
    private IDataEntityProperty getFieldType(String costBillNum, String costField) {
        // Uses only the last segment of a dotted code, so "entry.material" looks up "material". If
        // no such property exists, findProperty's result fails every instanceof check and the
        // field is treated as unsupported.
        String[] split = costField.split("\\.");
        costField = split.length == 1 ? split[0] : split[split.length - 1];

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(costBillNum);
        return mainEntityType.findProperty(costField);
    }

    /**
     * Auto generation and cost object matching exclude each other. Turning auto generation on
     * switches matching off and clears the matching source field.
     */
    private void autoGenCosObjChange() {
        boolean autoGenerateObj = this.getModel().getDataEntity().getBoolean("autogenerateobj");
        if (autoGenerateObj) {
            this.getModel().setValue("matchcostobj", false);
            this.getModel().setValue("srcfieldid", null);
        }
    }

    protected void initF7Filter() {
        BasedataEdit costAccountInput = this.getControl("costaccount");
        // Until an org is chosen, an id -1 filter keeps the cost account list empty. Afterwards
        // only cost accounts that are enabled for that org in the current app are offered.
        costAccountInput.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // 带出组织后，才可以选择成本核算账簿
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(
                org.getLong("id"), this.getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });

        BasedataEdit costBill = this.getControl("costbill");
        costBill.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Set<String> numbers = new HashSet<>();
            // A cost object configuration may only use the cost object bill; every other
            // configuration chooses from the four bills listed below.
            if (isCosObjConfig()) {
                numbers.add("cad_costobject");
            } else {
                numbers.add("cad_factnedoutputbill");
                numbers.add("cad_plannedoutputbill");
                numbers.add("aca_matusecollect");
                numbers.add("sca_resourceuse");
            }
            QFilter numberFilter = new QFilter("number", "in", numbers);
            qFilters.add(numberFilter);
        });

        BasedataEdit costCalcDimension = this.getControl("costcalcdimension");
        costCalcDimension.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Only non-preset, enabled dimensions can be chosen.
            QFilter filter = new QFilter("preset", "=", false);
            filter.and("enable", "=", true);
            qFilters.add(filter);
        });

        // 来源数据：类型为费用项目时只能选择叶子节点
        BasedataEdit sourcedata = this.getControl("sourcedata");
        sourcedata.addBeforeF7SelectListener((evt) -> {
            // Reads the source type of the current field-map row, so the leaf-only filter applies
            // per row rather than to the whole form.
            int index = this.getModel().getEntryCurrentRowIndex("fieldmapentity");
            String sourceType = (String) getModel().getValue("sourcetype", index);
            if ("er_expenseitemedit".equals(sourceType)) {
                ListFilterParameter filterParameter =
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                QFilter filter = new QFilter("isleaf", "=", true);
                qFilters.add(filter);
            }
        });

        // 取源动因
        BasedataEdit costDriverInput = this.getControl("costdriver");
        costDriverInput.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Offers only enabled, non-system, non-resource-linked, non-complex drivers of the
            // current app. Work-related drivers are offered only when the cost bill is
            // sca_workqtycollec, and then also narrowed to the chosen work activity.
            qList.add(new QFilter("enable", "=", '1'));
            qList.add(new QFilter("issys", "=", Boolean.FALSE));
            String costBillId = this.getModel().getDataEntity().getString("costbill.id");
            if ("sca_workqtycollec".equals(costBillId)) {
                qList.add(new QFilter("isrelatedwork", "=", Boolean.TRUE));
                // 按作业活动过滤
                DynamicObject workActivity = this.getModel().getDataEntity().getDynamicObject("workactivity");
                if (workActivity != null) {
                    qList.add(new QFilter("workactivity", "=", workActivity.getLong("id")));
                }
            } else {
                qList.add(new QFilter("isrelatedwork", "=", Boolean.FALSE));
            }
            qList.add(new QFilter("islinkresource", "=", Boolean.FALSE));
            qList.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
            String appnum = this.getView().getFormShowParameter().getAppId();
            qList.add(new QFilter("appnum", "=", appnum));

            // The MATERIALGROUP allocation class is excluded in every app except aca.
            if (!"aca".equals(appnum)) {
                qList.add(new QFilter("allocclass", "!=", "MATERIALGROUP"));
            }
        });

        BasedataEdit workActivityInput = this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qf = filterParameter.getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // Without an org, a createorg -1 filter keeps the list empty.
            if (org == null) {
                qf.add(new QFilter("createorg", "=", -1L));
                return;
            }
            // Collects the work activities of the cost-center, work-related drivers visible to the
            // org in the current app; if a driver is already chosen, only that driver counts. If
            // no driver qualifies the id set is empty, and the "in" filter then offers no
            // activity.
            QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", org.getLong("id"));
            QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
            QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
            QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());

            DynamicObject costDriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
            if (costDriver != null) {
                orgQf.and(new QFilter("id", "=", costDriver.getLong("id")));
            }

            DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id, workactivity",
                new QFilter[] {allocClassQf, isrelatedworkQf, orgQf, appQf});

            Set<Long> workActivityIdsForCostCenterLv = new HashSet<>(16);
            costDrivers.forEach(e -> workActivityIdsForCostCenterLv.add(e.getLong("workactivity")));
            qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
            return;
        });

        BasedataEdit accountBook = this.getControl("accountbook");
        accountBook.addBeforeF7SelectListener(evt -> {
            // A book can only be picked after a cost account; without one the lookup is cancelled
            // with a tip.
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账薄。","CostCollectConfigEditPlugin_12", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long costId = costAccount.getLong("id");
            // Loads the cost account to get its calculation system. Books are then matched both on
            // that system and on having this cost account in their related-book entries.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(costId, "cal_bd_costaccount");
            String fields = "id,number,bookstype.accounttype as accounttype";
            QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
            QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "in", costId);
            QFilter[] qf = new QFilter[] {orgQF, costaccountQF};
            DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");
            // 查找账簿
            Set<Long> ids = new HashSet<>(5);
            for (DynamicObject book : accountBooks) {
                ids.add(book.getLong("id"));
            }

            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // With no matching book, an id -1 filter keeps the list empty instead of leaving the
            // lookup unfiltered.
            if (CadEmptyUtils.isEmpty(ids)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            QFilter filter = new QFilter("id", "in", ids);
            qFilters.add(filter);
        });

        BasedataEdit accountsTableInput = this.getControl("accountviews");
        accountsTableInput.addBeforeF7SelectListener((evt) -> {
            ListFilterParameter filterParameter =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qf = filterParameter.getQFilters();
            // 财务账簿可用
            qf.add(new QFilter("status", "=", "C"));
            // 组织不能为空
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(org)) {
                qf.add(new QFilter("id", "=", -1));
                return;
            }
            // A missing book cancels the lookup with a tip rather than showing an empty list,
            // which differs from the org case above.
            DynamicObject accountbook = (DynamicObject)getModel().getValue("accountbook");
            if (CadEmptyUtils.isEmpty(accountbook)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对应会计账簿。","CostCollectConfigEditPlugin_7", "macc-cad-formplugin"));
                return;
            }
            Date date = new Date();
            QFilter dateFilter = new QFilter("startdate", "<=", date);
            dateFilter.and("enddate", ">", date);
            qf.add(dateFilter);
            // 筛选账簿为对应会计账簿的会计主体
            qf.add(new QFilter("accounttable","=",accountbook.get("accounttable.id")));
        });
    }

    protected void initOrgAndHideObjRule() {
        String appId = AppIdHelper.getCurAppNum(this.getView());
        // The calculation method options depend on the current app.
        List<ComboItem> comboItem = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit ruleEdit = getControl("calmethod");
        ruleEdit.setComboItems(comboItem);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new record takes its header values from the custom parameters. An existing record
        // instead locks sourcebill so that the field mapping built on it stays valid.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("org", customParams.get("orgId"));
            this.getModel().setValue("costaccount", customParams.get("costAccountId"));
            this.getModel().setValue("costbill", customParams.get("costBillId"));
            this.getModel().setValue("calmethod", customParams.get("calMethod"));
            this.getModel().setValue("costcalcdimension", customParams.get("dimensionId"));
        } else {
            this.getView().setEnable(Boolean.FALSE, "sourcebill");
        }
        // 锁定字段的只读状态
        this.getView()
            .setEnable(Boolean.FALSE, "number", "org", "costaccount", "costbill", "calmethod", "costcalcdimension");
        // A cost object configuration hides the rule sections and forces costbill to the cost
        // object bill, overriding whatever value came from the parameters.
        if (isCosObjConfig()) {
            this.getView().setVisible(false, "costobjectrule");
            this.getView().setVisible(false, "costobjectruleinfo");
            this.getModel().setValue("costbill", "cad_costobject");// 操作成本维度
            this.getView().setEnable(Boolean.FALSE, "costbill");
        }
    }

    /**
     * Refuses to delete a cost rule row whose field is one of the required cost object fields and
     * names that field in the tip. In the eca app such rows may be deleted.
     */
    private void ruleDeleteEntryCheck(BeforeDoOperationEventArgs e) {
        Set<String> objFieldSet = getObjInfoMustInu();

        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("costruleinfoentity");
        String fieldName = (String)model.getValue("costobjname", index);
        String prop = (String)model.getValue("costobjfield", index);
        boolean isEca = "eca".equals(AppIdHelper.getCurAppNum(this.getView()));
        if (objFieldSet.contains(prop) && !isEca) {
            String tips = String.format(ResManager.loadKDString("%s为必录字段，不允许删除。", "CostCollectConfigEditPlugin_6", "macc-cad-formplugin"), fieldName);
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }

    }

    private void srcFiledVisible() {
        // srcfieldid is shown only while matching is on. Turning matching on switches auto
        // generation off, and turning it off clears srcfieldid, mirroring autoGenCosObjChange.
        boolean matchCostObj = this.getModel().getDataEntity().getBoolean("matchcostobj");
        getView().setVisible(matchCostObj, "srcfieldid");
        if (matchCostObj) {
            this.getModel().setValue("autogenerateobj", false);
        } else {
            this.getModel().setValue("srcfieldid", null);
        }
        // The log entry is hidden for preset configs and for records not yet saved; the preset
        // value must be non-null, since it is unboxed.
        Boolean preset = (Boolean)this.getModel().getValue("preset");
        if (preset) {
            getView().setVisible(false, "querylog");
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setVisible(false, "querylog");
        }
    }

    private void dimensionEnable() {
        // Method CU clears the dimension and lets the user choose one. Every other method locks
        // the field and, for RO, SO, PZ/FL, SW and SP, sets the matching fixed dimension id. Any
        // other method leaves the value unchanged but locked.
        String calMethod = this.getModel().getDataEntity().getString("calmethod");
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            this.getModel().setValue("costcalcdimension", null);
            getView().setEnable(Boolean.TRUE, "costcalcdimension");
        } else {
            getView().setEnable(Boolean.FALSE, "costcalcdimension");
            if (CostObjectEnum.BIZTYPE_RO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            } else if (CostObjectEnum.BIZTYPE_SO.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            } else if (CostObjectEnum.BIZTYPE_PZ.getValue().equals(calMethod)
                || CostObjectEnum.BIZTYPE_FL.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            } else if (CostObjectEnum.BIZTYPE_SW.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
            } else if (CostObjectEnum.BIZTYPE_SP.getValue().equals(calMethod)) {
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
            }
        }
        getView().updateView("costcalcdimension");
    }
}
