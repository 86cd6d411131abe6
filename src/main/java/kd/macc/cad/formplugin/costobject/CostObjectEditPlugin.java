/*
 * Drives the edit form of a cost object: it sets which fields are shown, enabled and required by
 * business type and app, narrows the F7 lookup lists, fills a new record from custom parameters
 * and the matching cost object rule, and regenerates billno and name whenever the fields that make
 * them up change. A work order can be picked from a list form opened by showProBIllf7; when that
 * form closes, closedCallBack hands the first selected row to updateByProBill, which copies the
 * order's fields into the model. While it writes, the page cache key "probill" is set so that
 * propertyChanged ignores the changes this causes, and updateByProBill rebuilds the number itself
 * at the end. Turning isoutsource or isrework on or off while a source bill number is filled opens
 * a confirmation. confirmCallBack then either clears the source fields or puts the old flag back.
 */
package kd.macc.cad.formplugin.costobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象表单插件
 */
public class CostObjectEditPlugin extends AbstractBasePlugIn {

    /**
     * Used only for info and error tracing in beforeDoOperation, showProBIllf7, updateByProBill
     * and updateNumberAndName.
     */
    private Log logger = LogFactory.getLog(CostObjectEditPlugin.class);
    /**
     * Callback ids given to ConfirmCallBackListener in propertyChanged and matched again in
     * confirmCallBack; the two values must stay distinct so each answer reverts the right flag.
     */
    private static final String ISOUTSOURCE_CONFIRM = "isoutsourceconfirm";
    private static final String ISREWORK_CONFIRM = "isreworkconfirm";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener on srcbillnumber lets click() open the work order picker; addListener
        // attaches the F7 filters for material, bomversion, manuorg and productgroup.
        this.addClickListeners("srcbillnumber");
        this.addListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hides buttons per app: sca hides bar_new, and eca hides uplook and multipartcc. Other
        // apps keep every control.
        String appId = AppIdHelper.getCurAppNum(this.getView());
        if ("sca".equals(appId)) {
            this.getView().setVisible(Boolean.FALSE, "bar_new");
        }
        if ("eca".equals(appId)) {
            this.getView().setVisible(false, "uplook");
            this.getView().setVisible(false, "multipartcc");
        }
    }

    @Override
    public void initialize() {

        super.initialize();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read the operation key; save and submit share
        // one branch.
        FormOperate operate = (FormOperate) args.getSource();
        // 保存、提交时为手工新增的对象重新生成编码和名称
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
                String costCalMethod =  (String)this.getModel().getValue("biztype");
                String originype =  (String)this.getModel().getValue("originype");
                // Regenerates the number only for manually created objects of the CU business
                // type. The helper returns an array whose element 0 goes to billno and element 1
                // to name, built from the rule's rulenumberext.
                if(CostObjectEnum.BIZTYPE_CU.getValue().equals(costCalMethod )&& "MANUAL".equals(originype ) ){
                    DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");// 成本中心
                    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");// 核算组织
                    // A missing cost center or org only logs and returns; the operation is not
                    // cancelled, so the record is saved with its current number.
                    if (costCenter == null || org == null) {
                        logger.info("成本核算成本中心和核算组织不能为空");
                        return;
                    }
                    DynamicObject objectRule = CostObjectHelper.getRuleBy(org.getPkValue(), costCenter.getPkValue());
                    if (objectRule == null) {
                        logger.info("成本核算没有获取到对应规则");
                        return;
                    }
                    String[] names = CostObjectHelper.getCostObjectName(this.getModel().getDataEntity(), objectRule.getString("rulenumberext"));
                    this.getModel().setValue("billno", names[0]);
                    this.getModel().setValue("name", names[1]);
                }
                break;
            default:
                break;
        }
    }

    protected void addListener() {
        BasedataEdit mat = (BasedataEdit) this.getControl("material");
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // 物料启用标识包含生产物料或委外物料
            filters.add(QFilter.of("enableproduct =? or enableoutsource =?", true, true));

        });
        BasedataEdit matVer = (BasedataEdit) this.getControl("bomversion");
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject material = getModel().getDataEntity().getDynamicObject("material");
            // With no material chosen, the BOM version list stays unfiltered; otherwise it shows
            // only versions of that material.
            if (material != null) {
                filters.add(new QFilter("material", "=", material.getPkValue()));
            }
        });

        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            Long org = getModel().getDataEntity().getLong("org.id");
            // Picking a production org needs an accounting org first; without one the lookup is
            // cancelled with a tip.
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                        "CostObjectEditPlugin_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The list is limited to the ids the helper returns for this accounting org, form
            // entity name and app, so only those production orgs can be chosen.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));

        });

        BasedataEdit productGroup = (BasedataEdit) this.getControl("productgroup");
        productGroup.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            Long org = getModel().getDataEntity().getLong("org.id");
            Long material = getModel().getDataEntity().getLong("material.id");
            Long bomversion = getModel().getDataEntity().getLong("bomversion.id");
            Long auxpty = getModel().getDataEntity().getLong("auxpty.id");
            // Each filled field narrows the product group list: org to calorg, material and BOM
            // version to entry values.
            if (!CadEmptyUtils.isEmpty(org)) {
                filters.add(new QFilter("calorg", "=", org));
            }
            if (!CadEmptyUtils.isEmpty(material)) {
                filters.add(new QFilter("entryentity.material", "=", material));
            }
            if (!CadEmptyUtils.isEmpty(bomversion)) {
                filters.add(new QFilter("entryentity.matversion", "=", bomversion));
            }


            // The auxiliary property filter is added only when the helper's map marks the current
            // material as having price-affecting auxiliary properties; otherwise groups match
            // regardless of auxpty.
            if (!CadEmptyUtils.isEmpty(auxpty)) {
                Map<Long, Boolean> assistAffectPriceMatMap = CostObjectHelper.getAssistAffectPriceMatMap(Collections.singleton(material),org);
                if(assistAffectPriceMatMap.containsKey(material) && assistAffectPriceMatMap.get(material)){
                    filters.add(new QFilter("entryentity.auxpty", "=", auxpty));
                }
            }
            // Only product groups of grouptype "1" are offered.
            filters.add(new QFilter("grouptype","=","1"));

            Date date = new Date();
            // Adds conditions comparing effectdate and expdate with the current time, joined by an
            // or-branch for groups whose expdate is null.
            filters.add(new QFilter("effectdate","<=",date).and(new QFilter("expdate",">=",date)).or(new QFilter("expdate","is null",null)));

        });
    }

    protected String getBillEntityId(){
        // The name of the model's entity type, passed as the bill entity id when checking
        // production org permissions.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String bizTypeStr = (String) this.getModel().getValue("biztype");
        // An empty biztype falls back to RO only for the two field-state helpers; the checks below
        // read the raw value again, so an empty biztype gets the non-RO states there.
        bizTypeStr = StringUtils.isEmpty(bizTypeStr) ? CostObjectEnum.BIZTYPE_RO.getValue() : bizTypeStr;
        CostObjectEnum objectEnum = CostObjectEnum.getEnumByValue(bizTypeStr);
        changeViewFieldBy(objectEnum);
        changeEnableFieldBy(objectEnum);
        hideFields();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String costCalMethod = (String) this.getModel().getValue("biztype");
        // The production org is shown and required only for RO objects whose accounting org runs
        // multiple factories; in every other case it is hidden and optional.
        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod) && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(org.getPkValue().toString()))) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
            basedataEdit.setMustInput(true);
            basedataEdit.setVisible("manuorg", true);
        } else {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
            basedataEdit.setMustInput(false);
            basedataEdit.setVisible("manuorg", false);
        }

        // The source bill number is editable and required only for RO; for other types it is
        // locked.
        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {//源单号设置为必录
            TextEdit basedataEdit = (TextEdit) this.getControl("srcbillnumber");
            basedataEdit.setMustInput(true);
            this.getView().setEnable(true, "srcbillnumber");
        } else {
            TextEdit basedataEdit = (TextEdit) this.getControl("srcbillnumber");
            basedataEdit.setMustInput(false);
            this.getView().setEnable(false, "srcbillnumber");
        }

        // The production number is editable and required only for SO.
        if(CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)){//生产单号列设置为必录
            TextEdit basedataEdit = (TextEdit) this.getControl("producenum");
            basedataEdit.setMustInput(true);
            this.getView().setEnable(true, "producenum");
        }else {
            TextEdit basedataEdit = (TextEdit) this.getControl("producenum");
            basedataEdit.setMustInput(false);
            this.getView().setEnable(false, "producenum");
        }

        // Clears the dirty flag after the setup above, which can write weight, so that opening a
        // record does not look like an unsaved edit.
        this.getModel().setDataChanged(Boolean.FALSE);


        // The outsourcing and rework flags are shown only for RO, the only type that picks a
        // source work order.
        if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {//来源单据
            this.getView().setVisible(true, "isoutsource");
            this.getView().setVisible(true, "isrework");
        } else {
            this.getView().setVisible(false, "isoutsource");
            this.getView().setVisible(false, "isrework");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fields are pre-filled only when the form opens in ADDNEW status; an opened record keeps
        // its stored values.
        String status = this.getView().getFormShowParameter().getStatus().toString();
        // 新增时初始化字段数据
        if ("ADDNEW".equals(status)) {
            // initFormDataAtNew must run first, because updateNumberAndName needs the org, cost
            // center and biztype it copies from the rule.
            this.initFormDataAtNew();
            this.updateNumberAndName();
        }
        // When opened from another view with no cost center yet, the value under the parent page
        // cache key costcenter is used as it stands.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            if (this.getModel().getValue("costcenter") == null) {
                Object costaccount = parentView.getPageCache().get("costcenter");
                this.getModel().setValue("costcenter", costaccount);
            }
        }

        String costCalMethod =  (String) this.getModel().getValue("biztype");
        // The product group is editable only for FL. For FL the product type is cleared and locked
        // instead, since updateByProductGroup fills it from the chosen group.
        if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
            this.getView().setEnable(false, "productgroup");
        } else {
            this.getModel().setValue("producttype", null);
            this.getView().setEnable(false, "producttype");
        }

        this.changManuorgStatus();

    }

    private void changeEnableFieldBy(CostObjectEnum bizTypeEnum) {
        // SO objects always get weight 1 and cannot change it; other types can edit weight.
        Boolean isSample = CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeEnum.getValue()) ? Boolean.TRUE : Boolean.FALSE;
        this.getView().setEnable(!isSample, "weight");
        if (isSample) {
            this.getModel().setValue("weight", 1);
        }

        Boolean isFL = CostObjectEnum.BIZTYPE_FL.getValue().equals(bizTypeEnum.getValue()) ? Boolean.TRUE : Boolean.FALSE;
        // Enables productgroup for FL and disables it for every other type.
        this.getView().setEnable(isFL, "productgroup");

    }

    private void hideFields() {
        // The aca app hides bizstatus. isactfeenocal is shown only when the background parameter
        // is 1 and the app is sca; the default of 0 keeps it hidden.
        String appId = getView().getFormShowParameter().getAppId();
        if ("aca".equals(appId)) {
            this.getView().setVisible(false, "bizstatus");
        }
        int showCoActfeenocal = CadBgParamUtils.getCadParamForInt("isactfeenocal", 0);
        if (showCoActfeenocal == 1 && "sca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
            this.getView().setVisible(true, "isactfeenocal");
        } else {
            this.getView().setVisible(false, "isactfeenocal");
        }

    }

    private void initFormDataAtNew() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Custom parameters arrive as strings and are parsed with Long.valueOf, so a non-numeric
        // value throws NumberFormatException.
        String acctOrgId = (String) fsp.getCustomParam("org");
        if (StringUtils.isNotEmpty(acctOrgId))
            this.getModel().setValue("org", Long.valueOf(acctOrgId));

        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (StringUtils.isNotEmpty(costCenterId))
            this.getModel().setValue("costcenter", Long.valueOf(costCenterId));

        String manuOrgId = (String) fsp.getCustomParam("manuorg");
        if (StringUtils.isNotEmpty(manuOrgId)) {
            // A production org passed in by the caller is locked so it cannot be changed here.
            this.getModel().setValue("manuorg", Long.valueOf(manuOrgId));
            this.getView().setEnable(Boolean.FALSE, "manuorg");
        }

        // A rule lookup needs both the org and the cost center; with either one missing, only the
        // plain fields above are filled.
        if (StringUtils.isEmpty(acctOrgId) || StringUtils.isEmpty(costCenterId))
            return;
        // 根据核算组织+成本中心找到对应成本核算对象规则
        DynamicObject ruleItem = CostObjectHelper.getRuleBy(acctOrgId, costCenterId);

        // 边缘情况-检查是否能找到规则
        if (ruleItem == null) {
            return;
        }

        // 成本核算单据关联成本核算规则
        this.getModel().setValue("costobjectrule", ruleItem.get("id"));

        // 先取规则单据类型
        this.getModel().setValue("biztype", ruleItem.getString("biztype"));
        // 设置规则的规则字段
        this.getModel().setValue("rule", ruleItem.getString("rule"));
        // 设置生产批次类型
        String soType = ruleItem.getString("sotype");
        this.getModel().setValue("sotype", soType);
        // For the SB batch type the production number starts at the fixed value "000001", which
        // also becomes part of the generated number.
        if (CostObjectEnum.SOTYPE_SB.getValue().equals(soType)) {
            this.getModel().setValue("producenum", "000001");
        }

        // 归集日期
        this.getModel().setValue("bookdate", new Date());


    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Only a click on the srcbillnumber text field acts. The current isoutsource flag decides
        // which work order list opens.
        if (e.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) e.getSource();
            Boolean isoutsource = (Boolean) this.getModel().getValue("isoutsource");
            if ("srcbillnumber".equalsIgnoreCase(textEdit.getKey())) {
                showProBIllf7(isoutsource);
            }
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, so a batch change is handled as its
        // first row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Boolean isoutsource =(Boolean) this.getModel().getValue("isoutsource");
        // While updateByProBill is writing fields, every change returns here. Without this,
        // updateByMaterial would wipe the bomversion and auxpty just copied from the work order.
        if(this.getPageCache().get("probill")!= null){
            return;
        }
        // The old value of whichever property changed, as a string. For the two flag cases it is
        // "true" or "false"; a null old value gives "", which Boolean.valueOf later reads as
        // false.
        String oldIsOutSource = "";
        if (oldValue != null) {
            oldIsOutSource = String.valueOf(oldValue);
        }
        // The source bill number decides below whether switching a flag needs confirmation.
        Object value = this.getModel().getValue("srcbillnumber");
        switch (e.getProperty().getName()) {
            case "material":
                updateByMaterial((DynamicObject) newValue);
                break;
            case "bomversion":
                this.updateNumberAndName();
                break;
            case "biztype":
                // 字段禁用/启用
                this.changeViewFieldBy(CostObjectEnum.getEnumByValue(String.valueOf(newValue)));
                break;
            case "srcbillnumber":
                if (newValue == null)
                    return;
                // Entering a source bill number by hand also opens the picker and rebuilds the
                // number.
                showProBIllf7(isoutsource);
                this.updateNumberAndName();
                break;
            case "producenum":
                if (newValue == null)
                    return;
                String soType = (String) getModel().getValue("sotype");
                // 仅该生产批次类型下生产单号影响编码和名称
                if (CostObjectEnum.SOTYPE_SB.getValue().equals(soType)) {
                    this.updateNumberAndName();
                }
                break;
            case "org":
                changManuorgStatus();
                break;
            case "productgroup":
                updateByProductGroup((DynamicObject) newValue);
                break;
            case "auxpty":
                // A new auxiliary property clears the product group when the material's auxiliary
                // properties affect price, because the group list was filtered by auxpty. With no
                // material, the method returns before the suffix rebuild at its end.
                Long org= getModel().getDataEntity().getLong("org.id");
                Long material = getModel().getDataEntity().getLong("material.id");
                if(CadEmptyUtils.isEmpty(material)){
                    return;
                }
                Map<Long, Boolean> assistAffectPriceMatMap = CostObjectHelper.getAssistAffectPriceMatMap(Collections.singleton(material),org);
                if(assistAffectPriceMatMap.containsKey(material) && assistAffectPriceMatMap.get(material)){
                    this.getModel().setValue("productgroup",null);
                }

                break;
            case "isoutsource":
                // With no source bill number, the flag change is simply accepted and nothing needs
                // clearing.
                if(value == null || CadEmptyUtils.isEmpty(value.toString())){
                    return;

                }
                // The old value travels as the confirm's custom value so that a No answer can put
                // it back.
                this.getView().showConfirm(ResManager.loadKDString("切换委外将清空源单信息，是否确认切换？",
                                "CostObjectEditPlugin_1", "macc-cad-formplugin"),"",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(ISOUTSOURCE_CONFIRM), null, oldIsOutSource);
                break;
            case "isrework":
                if(value == null || CadEmptyUtils.isEmpty(value.toString())){
                    return;

                }
                this.getView().showConfirm(ResManager.loadKDString("切换返工将清空源单信息，是否确认切换？",
                                "CostObjectEditPlugin_2", "macc-cad-formplugin"),"",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(ISREWORK_CONFIRM), null, oldIsOutSource);
                break;
            default:
                break;
        }
        // Any property whose name contains auxpty rebuilds the number and name after the switch;
        // cases that returned early inside the switch skip this.
        if (e.getProperty().getName().contains("auxpty")) {
            this.updateNumberAndName();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (ISOUTSOURCE_CONFIRM.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes clears the source fields. Any other result restores the old flag inside
            // beginInit and endInit, so the restore does not raise propertyChanged and reopen the
            // confirmation, and then updateView pushes the restored value to the client.
            if(MessageBoxResult.Yes.equals(result)){
                clearSourceBillsMsg();
            }else{
                Boolean oldIsOutSource = Boolean.valueOf(messageBoxClosedEvent.getCustomVaule());
                this.getModel().beginInit();
                this.getModel().setValue("isoutsource", oldIsOutSource);
                this.getModel().endInit();
                this.getView().updateView("isoutsource");
            }
        }else if (ISREWORK_CONFIRM.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if(MessageBoxResult.Yes.equals(result)){
                clearSourceBillsMsg();
            }else{
                Boolean oldIsRework = Boolean.valueOf(messageBoxClosedEvent.getCustomVaule());
                this.getModel().beginInit();
                this.getModel().setValue("isrework", oldIsRework);
                this.getModel().endInit();
                this.getView().updateView("isrework");
            }
        }
    }

    private void clearSourceBillsMsg() {
        // These writes raise propertyChanged because no probill cache key is set. Clearing
        // material, for example, runs updateByMaterial and rebuilds the number.
        this.getModel().setValue("srcbillnumber", null);
        this.getModel().setValue("srcbillrow", null);
        this.getModel().setValue("material",null);
        this.getModel().setValue("bomversion",null);
        this.getModel().setValue("auxpty",null);
        this.getModel().setValue("productgroup",null);
        this.getModel().setValue("auxpty",null);
        this.getModel().setValue("configuredcode",null);
        this.getModel().setValue("tracknumber",null);
    }

    private void updateByProductGroup(DynamicObject productgroup) {
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        // A missing group or material is replaced by id 0 in the filter. When no matching entry is
        // found, producttype keeps its current value, but the view is still refreshed.
        QFilter groupFilter = new QFilter("id","=",productgroup == null ? 0L: productgroup.getLong("id"));
        QFilter matFilter = new QFilter("entryentity.material","=",material == null ? 0L: material.getLong("id"));
        DynamicObject productGroup = QueryServiceHelper.queryOne("cad_productintogroup", "entryentity.producttype producttype", new QFilter[]{groupFilter, matFilter});
        if (productGroup != null){
            this.getModel().setValue("producttype",productGroup.getString("producttype"));
        }
        this.getView().updateView("producttype");

    }

    /**
     * 展示生产加工单f7
     * @param isoutsource 委外标识
     */
    private void showProBIllf7(Boolean isoutsource) {
        // The list entity is the outsourced order list when isoutsource is true, otherwise the
        // production order list.
        String entryEntity = "pom_mftorder_f7";
        if(isoutsource){
            entryEntity = "om_mftorder_f7";
        }
        String soType = (String) getModel().getValue("sotype");
        // The picker opens only for the PB batch type; for any other sotype this method does
        // nothing.
        if (CostObjectEnum.SOTYPE_PB.getValue().equals(soType)) {//批次号
            try {
                // Loading the entity's metadata serves as a probe; any exception is logged and
                // reported as a missing permission for the chosen order type, and no list opens.
                MetadataServiceHelper.getDataEntityType(entryEntity);
            } catch (Exception e) {
                logger.error("查看失败：", e);
                String msg = isoutsource ?
                        ResManager.loadKDString("委外工单没有权限查看，请联系管理员。",
                                "CostObjectEditPlugin_3", "macc-cad-formplugin")
                        : ResManager.loadKDString("生产工单没有权限查看，请联系管理员。",
                        "CostObjectEditPlugin_4", "macc-cad-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entryEntity, false, 2);
            // The close callback id getProBill routes the selection back through closedCallBack to
            // updateByProBill.
            lsp.setCloseCallBack(new CloseCallBack(this, "getProBill"));
            List<QFilter> filters = new ArrayList<>();
            DynamicObject cc = getModel().getDataEntity().getDynamicObject("costcenter");// 成本中心
            // A cost center is required and missing one shows a tip; a missing org returns without
            // any message.
            if (cc == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。",
                        "CostObjectEditPlugin_5", "macc-cad-formplugin"));
                return;
            }
            Boolean isrework =(Boolean) getModel().getValue("isrework");
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");// 核算组织
            DynamicObject manuorg = getModel().getDataEntity().getDynamicObject("manuorg");// 生产组织
            if (org == null) {
                return;
            }

            // 仅展示按配置方案转换得到的来源单据
            Long[] manuOrgIds = null;
            // manuOrgIds stays null when no production org is set and is passed to the engine that
            // way.
            if (manuorg != null) {
                manuOrgIds = new Long[1];
                manuOrgIds[0] = manuorg.getLong("id");
            }
            Long[] costCenterIds = new Long[1];
            costCenterIds[0] = cc.getLong("id");
            try {
                Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(org.getLong("id"),
                        Collections.singletonList(cc.getLong("id")));
                // Runs the collection config transfer for this org and cost center against the
                // cad_costobject target to learn which source rows the config schemes would
                // convert.
                CollConfigEngine configEngine = CollConfigEngine.buildEngine(org.getLong("id"), null, null, manuOrgIds, costCenterIds, "cad_costobject",objRules,getView().getFormShowParameter().getAppId());
                CollectReport collectReport = new CollectReport();
                TransferResult transferResult = configEngine.getTargetDynamicObject(collectReport,null,null);
                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = transferResult.getConfigSrcAndTargetBillMap();
                Set<Long> manuEntryIds = new HashSet<>(10);
                // Keeps only configs whose sourcebill matches the flag: om_mftorder when
                // outsourcing, pom_mftorder otherwise. The entryId of each of their source rows is
                // collected; for example, with one config of each kind and the flag false, only
                // the pom_mftorder rows count.
                configSrcAndTargetBillMap.forEach((config,srcAndTargetBill)->{
                    String sourcebill = config.getString("sourcebill.id");
                    if(isoutsource){
                        if(!"om_mftorder".equals(sourcebill)){
                            return;
                        }
                        Set<DynamicObject> srcBills = srcAndTargetBill.keySet();
                        srcBills.forEach(src->manuEntryIds.add(src.getLong("entryId")));
                    }else{
                        if(!"pom_mftorder".equals(sourcebill)){
                            return;
                        }
                        Set<DynamicObject> srcBills = srcAndTargetBill.keySet();
                        srcBills.forEach(src->manuEntryIds.add(src.getLong("entryId")));
                    }
                });
                // With no collected ids the filter asks for id -1, so the list shows no rows
                // rather than every order.
                QFilter idQf = new QFilter("id","=",-1L);
                if(!CadEmptyUtils.isEmpty(manuEntryIds)){
                    idQf = new QFilter("id","in",manuEntryIds);
                }
                filters.add(idQf);
                lsp.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(lsp);
            } catch (Exception e) {
                // Any failure while building the engine or the filter is logged and shown as a
                // tip, and the list form is not opened.
                logger.error("根据配置方案获取源单数据出现错误:", e);
                this.getView().showTipNotification(ResManager.loadKDString("根据配置方案获取源单数据出现错误。",
                        "CostObjectEditPlugin_7", "macc-cad-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case "getProBill":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
                // A null or empty selection is ignored; otherwise only the first selected row is
                // used.
                if (CadEmptyUtils.isEmpty(selectedRows))
                    return;
                ListSelectedRow selectedRow = selectedRows.get(0);
                updateByProBill(selectedRow);
                break;
            default:
                break;
        }

    }

    /**
     * 选择生产加工单
     *
     * @param selectedRow 选中行
     */
    private void updateByProBill(ListSelectedRow selectedRow) {
        if (selectedRow == null)
            return;
        Boolean isOutSource = (Boolean) getModel().getValue("isoutsource");
        // Sets the cache key that makes propertyChanged skip the cascade; every return path below
        // removes it again.
        this.getPageCache().put("probill","probill");
        // The row's primary key is turned into a Long through its string form and looked up in the
        // F7 list entity that matches the outsourcing flag.
        QFilter filter = new QFilter("id", "=", Long.valueOf(String.valueOf(selectedRow.getPrimaryKeyValue())));
        DynamicObject billNumF7 = null;
        if(isOutSource){
            billNumF7 = QueryServiceHelper.queryOne("om_mftorder_f7", "id,headbillno,entryseq,material matinfoid,material.masterid material", new QFilter[] {filter});
        }else{
            billNumF7 = QueryServiceHelper.queryOne("pom_mftorder_f7", "id,headbillno,entryseq,material matinfoid,material.masterid material", new QFilter[] {filter});
        }
        if (billNumF7 == null) {
            this.getPageCache().remove("probill");
            return;
        }
        // probill keeps the F7 row id; uplook later reads it to trace back to the source order.
        this.getModel().setValue("probill", billNumF7.getLong("id"));
        logger.info("成本核算参数headbillno:"+billNumF7.getString("headbillno"));
        this.getModel().setValue("srcbillnumber", billNumF7.getString("headbillno"));
        this.getModel().setValue("srcbillrow", billNumF7.getInt("entryseq"));
        // material is set from material.masterid, while matinfoid keeps the row's own material
        // value for matching the order entry below.
        this.getModel().setValue("material", billNumF7.getLong("material"));
        QFilter nofilter = new QFilter("billno", "=", billNumF7.getString("headbillno"));
        // The order entry is found by header bill number, entry sequence and entry material
        // together; if none matches, nothing beyond the fields above is written.
        QFilter rowfilter = new QFilter("treeentryentity.seq", "=", billNumF7.getInt("entryseq"));
        /**
         * 根据子表物料关联筛选
         */
        QFilter matfilter = new QFilter("treeentryentity.material", "=", billNumF7.getLong("matinfoid"));
        DynamicObject proBill = null;
        if(isOutSource){
            proBill = QueryServiceHelper.queryOne("om_mftorder", "billno," +
                    "treeentryentity.bomid bom," +
                    "treeentryentity.auxproperty auxpty," +
                    "treeentryentity.beginbookdate transmittime", new QFilter[]{nofilter, rowfilter, matfilter});
        }else{
            proBill = QueryServiceHelper.queryOne("pom_mftorder", "billno," +
                    "treeentryentity.bomid bom," +
                    "treeentryentity.auxproperty auxpty," +
                    "treeentryentity.beginbookdate transmittime", new QFilter[]{nofilter, rowfilter, matfilter});
        }
        if (proBill == null) {
            this.getPageCache().remove("probill");
            return;
        }
        logger.info("成本核算参数treeentryentity.material:" + billNumF7.getLong("material") + "，工单：" + proBill);
        this.getModel().setValue("auxpty", proBill.getLong("auxpty"));
        // The BOM version is filled only for materials with versions enabled. The BOM is loaded
        // only when its id is above 0, so a missing BOM sets bomversion to null.
        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(billNumF7.get("material"), "bd_material");
        if (BomRouterHelper.isEnableMatversion(mat)) {
            DynamicObject bom = null;
            if (proBill.getLong("bom") > 0){
                bom = BusinessDataServiceHelper.loadSingle(proBill.get("bom"), "pdm_mftbom");
            }
            Object bomVer = Optional.ofNullable(bom).map(s -> s.get("version")).orElse(null);
            this.getModel().setValue("bomversion",bomVer);
        }
        if(isOutSource){
            this.getModel().setValue("srcbilltype", "om_mftorder");
        }else{
            this.getModel().setValue("srcbilltype", "pom_mftorder");
        }
        // Both bookdate and createtime take the order entry's beginbookdate.
        this.getModel().setValue("bookdate", proBill.getDate("transmittime"));
        this.getModel().setValue("createtime", proBill.getDate("transmittime"));
        // Rebuilt here explicitly, because the changes above were skipped by propertyChanged.
        this.updateNumberAndName();
        this.getPageCache().remove("probill");

    }

    private void changeViewFieldBy(CostObjectEnum bizTypeEnum) {
        switch (bizTypeEnum) {
            // RO objects lock material, BOM version and auxiliary property, since these come from
            // the work order.
            case BIZTYPE_RO:
                // 物料、bom版本、辅助属性字段不可编辑
                this.getView().setEnable(false, "material", "bomversion", "auxpty");
                break;
            case BIZTYPE_SO:
                // For SO, PZ and FL, bomversion and auxpty are enabled only when the current
                // material supports versions or auxiliary properties; other types leave the field
                // states as they are.
                DynamicObject mat = (DynamicObject) getModel().getValue("material");
                // 物料没有挂载bom版本时置灰字段
                this.getView().setEnable(BomRouterHelper.isEnableMatversion(mat), "bomversion");
                // 物料没有挂载辅助属性信息时置灰字段
                this.getView().setEnable(BomRouterHelper.isEnableAuxprop(mat), "auxpty");
                break;
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                DynamicObject mat2 = (DynamicObject) getModel().getValue("material");
                // 物料没有挂载bom版本时置灰字段
                this.getView().setEnable(BomRouterHelper.isEnableMatversion(mat2), "bomversion");
                // 物料没有挂载辅助属性信息时置灰字段
                this.getView().setEnable(BomRouterHelper.isEnableAuxprop(mat2), "auxpty");
                break;
            default:
                break;
        }
    }


    private void updateByMaterial(DynamicObject mat) {
        // 物料没有挂载bom版本时置灰字段
        if (!BomRouterHelper.isEnableMatversion(mat)) {
            this.getModel().setValue("bomversion", null);
            this.getView().setEnable(false, "bomversion");
        } else {
            this.getModel().setValue("bomversion", null);
            this.getView().setEnable(true, "bomversion");
        }
        if (!BomRouterHelper.isEnableAuxprop(mat)) {
            this.getModel().setValue("auxpty", null);
            this.getView().setEnable(false, "auxpty");
        } else {
            this.getModel().setValue("auxpty", null);
            this.getView().setEnable(true, "auxpty");
        }
        this.getModel().setValue("productgroup", null);

        // 重新计算成本对象名称和编码
        this.updateNumberAndName();

    }

    /**
     * 每次更改编码、名称相关数据字段触发
     */
    private void updateNumberAndName() {
        // Builds the prefix from objruleass plus the cost center number, and the name prefix from
        // objrulenameass plus the cost center name. For example, "A" and "CC01" give "A-CC01", and
        // an empty objruleass gives "CC01". Missing org, cost center, rule or material leaves
        // billno and name unchanged.
        logger.info("成本核算对象更新编号，名称开始");
        // 生产单号和源单行号从数据实体中获取
        DynamicObject mainData = this.getModel().getDataEntity(true);
        String bizType = mainData.getString("biztype");
        String srcNum = mainData.getString("producenum");
        String srcRow = mainData.getString("srcbillrow");
        logger.info("成本核算对象参数获取：bizType:"+bizType+",srcNum:"+srcNum+",srcRow:"+srcRow);
        DynamicObject costCenter = mainData.getDynamicObject("costcenter");// 成本中心
        DynamicObject org = mainData.getDynamicObject("org");// 核算组织
        if (costCenter == null || org == null) {
            logger.info("成本核算成本中心和核算组织不能为空");
            return;
        }
        // 获取对象规则
        DynamicObject objectRule = CostObjectHelper.getRuleBy(org.getPkValue(), costCenter.getPkValue());
        if (objectRule == null) {
            logger.info("成本核算没有获取到对应规则");
            return;
        }
        DynamicObject bomversion = (DynamicObject) this.getModel().getValue("bomversion");
        DynamicObject auxpty = (DynamicObject) this.getModel().getValue("auxpty");

        // The rule's extension keys are comma-separated lists; setBillNo and setBillName look for
        // specific keys in them.
        String[] ruleNumberExt = objectRule.getString("rulenumberext").split(",");
        String[] ruleNameExt = objectRule.getString("rulenameext").split(",");
        String ass = objectRule.getString("objruleass");
        ass = StringUtils.isNotEmpty(ass) ? (ass + "-" + costCenter.getString("number"))
                : costCenter.getString("number");
        String nameAss = objectRule.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue();
        nameAss = StringUtils.isNotEmpty(nameAss) ? (nameAss + "-" + ccName) : (ccName);
        // 物料为空--退出
        DynamicObject mat = mainData.getDynamicObject("material");
        if (mat == null) {
            return;
        }

        // Business types not listed, such as CU, which beforeDoOperation handles, leave billno and
        // name as they are.
        switch (CostObjectEnum.getEnumByValue(bizType)) {
            // 生产加工单，使用源单号和行号
            case BIZTYPE_RO:
                // The source bill number comes from srcbillnumber and srcRow from srcbillrow. For
                // example, "A-CC01" with source bill "MO1" and row 2 gives "A-CC01-MO1-2" before
                // setBillNo appends any rule extras.
                String srcBillNum = mainData.getString("srcbillnumber");
                String billNo = ass + "-" + srcBillNum + "-" + srcRow;// 成本对象编码
                String billName = nameAss + "-" + srcBillNum + "-" + srcRow;// 成本对象名称
                // 更新编码
                setBillNo(billNo, ruleNumberExt, mat);
                // 更新名称
                setBillName(billName, ruleNameExt, mat);
                break;


            // 根据物料、BOM（选填）和辅助属性（选填）生成
            case BIZTYPE_SO:
                // 先更新编码
                String soNum = ass + "-" + mat.getString("number");
                String soName = nameAss + "-" + mat.getString("name");

                // bom有值时
                if (bomversion != null) {
                    soNum += "-" + bomversion.getString("number");
                    soName += "-" + bomversion.getString("number");
                }

                // 有属性值时
                if (auxpty != null) {
                    setBillByAuxty(soNum, soName, objectRule, mat, auxpty, srcNum);
                } else {// 没属性的情况
                    soNum += "-" + srcNum;
                    soName += "-" + srcNum;
                    // 更新编码
                    setBillNo(soNum, ruleNumberExt, mat);
                    // 更新名称
                    setBillName(soName, ruleNameExt, mat);
                }
                break;

            // 品种成本和分类成本
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                // 先更新编码
                String pzNum = ass + "-" + mat.getString("number");
                String pzName = nameAss + "-" + mat.getString("name");

                // bom有值时
                if (bomversion != null) {
                    pzNum += "-" + bomversion.getString("number");
                    pzName += "-" + bomversion.getString("number");
                }

                // 有属性值时
                if (auxpty != null) {
                    // With an auxiliary property set, setBillByAuxty appends srcNum whenever it is
                    // non-empty, so PZ and FL numbers can also carry the production number on this
                    // path.
                    setBillByAuxty(pzNum, pzName, objectRule, mat, auxpty, srcNum);
                } else {// 没属性的情况
                    // 更新编码
                    setBillNo(pzNum, ruleNumberExt, mat);
                    // 更新名称
                    setBillName(pzName, ruleNameExt, mat);
                }

                break;

        }
    }

    private void setBillByAuxty(String billNo, String billName, DynamicObject objectRule, DynamicObject mat,
                                DynamicObject auxpty, String srcNum) {

        // Collects the material's auxiliary properties marked as affecting price. If there are
        // none, the method returns without writing billno or name at all.
        Set<Long> auxptyIdSet = new HashSet<>(16);
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            Long auxptyId = price.getLong("auxpty.id");
            // 勾选影响价格
            if (price.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);// 记录影响价格的辅助属性
            }
        }
        if (CadEmptyUtils.isEmpty(auxptyIdSet)) {
            return;
        }

        // The value at property index 1 of auxpty is parsed as a JSON object keyed by each
        // property's flexfield.
        String auxStr = (String) auxpty.get(1);
        JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
        DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "number,name,flexfield,valuesource",
                new QFilter[]{new QFilter("id", "in", auxptyIdSet)});
        StringBuilder auxptyNumberStr = new StringBuilder();
        StringBuilder auxptyNameStr = new StringBuilder();
        for (DynamicObject aux : auxproperty) {
            String flexfield = aux.getString("flexfield");
            String auxNumber = aux.getString("number");
            String auxName = aux.getString("name");
            String entity = aux.getString("valuesource.number");
            Long auxptyValue = 0L;
            // Parsed JSON numbers come back as Integer or Long depending on size, so both are
            // accepted. Any other type leaves 0, and that property is skipped.
            if (auxptyJsonObject.get(flexfield) instanceof Long) {
                auxptyValue = auxptyJsonObject.getLong(flexfield);
            } else if (auxptyJsonObject.get(flexfield) instanceof Integer) {
                auxptyValue = Long.valueOf(auxptyJsonObject.get(flexfield).toString());
            }

            if (!CadEmptyUtils.isEmpty(auxptyValue)) {
                setAuxtyNumberAndNameStr(auxptyNumberStr, auxNumber, auxptyNameStr, auxName, auxptyValue, entity);
            }
        }

        // Each part is joined with "-" only when it is non-empty. For example, parts
        // "COLOR-RED-SIZE-L" and srcNum "P5" turn "CC01-M01" into "CC01-M01-COLOR-RED-SIZE-L-P5".
        if (!CadEmptyUtils.isEmpty(auxptyNumberStr.toString())) {
            billNo = billNo.concat("-").concat(auxptyNumberStr.toString());
        }
        if (!CadEmptyUtils.isEmpty(auxptyNameStr.toString())) {
            billName = billName.concat("-").concat(auxptyNameStr.toString());
        }

        if (!CadEmptyUtils.isEmpty(srcNum)) {
            billNo = billNo.concat("-").concat(srcNum);
            billName = billName.concat("-").concat(srcNum);
        }
        // 更新编码
        String[] ruleNumberExt = objectRule.getString("rulenumberext").split(",");
        String[] ruleNameExt = objectRule.getString("rulenameext").split(",");
        setBillNo(billNo, ruleNumberExt, mat);
        // 更新名称
        setBillName(billName, ruleNameExt, mat);

    }

    private void setAuxtyNumberAndNameStr(StringBuilder auxptyNumberStr, String auxNumber, StringBuilder auxptyNameStr,
                                          String auxName, Long auxptyValue, String entity) {
        QFilter filter = new QFilter("id", "=", auxptyValue);
        // Loads the selected value from the property's valuesource entity. If none is found,
        // neither builder changes.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity,"number,name", new QFilter[]{filter});
        if(dynamicObject == null){
            return;
        }

        // Starts a new "-" separated group only when the builder already has content, then appends
        // the property number or name followed by the value's number or name.
        if (!CadEmptyUtils.isEmpty(auxptyNumberStr.toString())) {
            auxptyNumberStr.append("-");
            auxptyNumberStr.append(auxNumber);
        } else {
            auxptyNumberStr.append(auxNumber);
        }
        if (!CadEmptyUtils.isEmpty(auxptyNameStr.toString())) {
            auxptyNameStr.append("-");
            auxptyNameStr.append(auxName);
        } else {
            auxptyNameStr.append(auxName);
        }
        auxptyNumberStr.append("-");
        auxptyNumberStr.append(dynamicObject.getString("number"));
        auxptyNameStr.append("-");
        auxptyNameStr.append(dynamicObject.getString("name"));
    }

    private void setBillNo(String billNo, String[] ruleNumberExt, DynamicObject mat) {
        // CR_CPBM appends the material number and CR_GGXH appends the model number, in that order,
        // each only when non-empty. For example, "CC01-M01" with both keys and model "X2" becomes
        // "CC01-M01-M01-X2".
        if (mat != null && Arrays.asList(ruleNumberExt).contains("CR_CPBM")
                && !CadEmptyUtils.isEmpty(mat.getString("number")))
            billNo += "-" + mat.getString("number");
        if (mat != null && Arrays.asList(ruleNumberExt).contains("CR_GGXH")
                && !CadEmptyUtils.isEmpty(mat.getString("modelnum")))
            billNo += "-" + mat.getString("modelnum");
        this.getModel().setValue("billno", billNo);
        this.getView().updateView("billno");
    }

    private void setBillName(String billName, String[] ruleNameExt, DynamicObject mat) {
        // The name uses CRN_CPMC for the material name and CRN_GGXH for the model number, in the
        // same order as setBillNo.
        if (mat != null && Arrays.asList(ruleNameExt).contains("CRN_CPMC")
                && !CadEmptyUtils.isEmpty(mat.getString("name")))
            billName += "-" + mat.getString("name");
        if (mat != null && Arrays.asList(ruleNameExt).contains("CRN_GGXH")
                && !CadEmptyUtils.isEmpty(mat.getString("modelnum")))
            billName += "-" + mat.getString("modelnum");
        this.getModel().setValue("name", billName);
        this.getView().updateView("name");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a save or submit, auxpty is refreshed on the client so its display matches the
        // stored value.
        if ("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey()))
            this.getView().updateView("auxpty");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        switch (e.getItemKey()) {
            case "uplook":
                // 上查来源工单
                Object proBillEntryId = this.getModel().getDataEntity().get("probill");
                Boolean isOutSource = (Boolean) this.getModel().getDataEntity().get("isoutsource");
                // Without a linked work order row, uplook only shows a tip.
                if(proBillEntryId == null){
                    this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有关联的数据。",
                            "CostObjectEditPlugin_6", "macc-cad-formplugin"), "CostObjectEditPlugin_0"));
                    return;
                }
                Set<Long> proBillEntryIds = new HashSet<>();
                // The stored row id is converted to a Long through its string form. The
                // isoutsource flag picks which order entity the helper traces back to.
                proBillEntryIds.add(Long.parseLong(proBillEntryId.toString()));
                if(!isOutSource){
                    CostObjectHelper.uplookBySource(this.getView(), proBillEntryIds, "pom_mftorder");
                }else{
                    CostObjectHelper.uplookBySource(this.getView(), proBillEntryIds, "om_mftorder");
                }

            default:
                break;
        }
    }

    private void changManuorgStatus() {
        // Only toggles visibility for the multi-factory check; unlike afterBindData, it does not
        // change whether the field is required.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if(accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())){
            this.getView().setVisible(true, "manuorg");
        }else {
            this.getView().setVisible(false, "manuorg");
        }
    }
}
