/*
 * Edit-form plugin for a cost object rule bill that keeps the calculation method (biztype), rule,
 * object type, code-rule combos and cost calculation dimension consistent with one another. On
 * open, initialize fills the biztype options for the current app, registerListener narrows the
 * cost center, accounting org and dimension lookups, and afterBindData rebuilds the extension
 * combos and sets which fields are enabled, visible and required. When biztype changes,
 * propertyChanged calls changeRule, updateSOType, setCodeRule, showPnorule and dimensionEnable in
 * that order. updateSOType and showPnorule read the rule value that changeRule has just written,
 * so that order matters. Choosing a dimension rebuilds both extension combos from it through
 * updateConfigItem.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 描述：成本计算对象规则_编辑插件
 */
public class CostObjectRuleEditPlugin extends AbstractBasePlugIn {

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The lookup filters are attached here so that they are rebuilt each time the user opens
        // one of these lookups.
        addListener();
    }

    @Override
    public void initialize() {
        super.initialize();

        //数据源的列表添加数据
        String appId = AppIdHelper.getCurAppNum(this.getView());
        // The calculation-method options depend on the current app number, so the same form can
        // offer a different biztype list in each app.
        List<ComboItem> comboItem = CostObjectHelper.getCalMthodComboItem(appId);
        ComboEdit ruleEdit = (ComboEdit) this.getControl("biztype");
        ruleEdit.setComboItems(comboItem);
    }


    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate operate = (FormOperate) args.getSource();

        FormOperate formOperate = (FormOperate) args.getSource();
        // For audit and enable only, the current app number is passed to the operation as the
        // option variable "appnum".
        if ("audit".equals(formOperate.getOperateKey())
                || "enable".equals(formOperate.getOperateKey())) {
            operate.getOption().setVariableValue(
                    "appnum", AppIdHelper.getCurAppNum(this.getView()));
        }
    }


    /**
     * 添加监听器
     */
    protected void addListener() {
        // 成本中心
        BasedataEdit costCenterEdit = (BasedataEdit) this.getControl("costcenter");
        // Cost center lookup: matches the form's accounting org, has org duty 4, and is limited to
        // the cost centers the permission helper returns for this bill and app.
        costCenterEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (acctOrg != null) {
                filters.add(new QFilter("accountorg", "=", acctOrg.getPkValue()));
            } else {
                // With no org chosen, the org condition stays in place with id 0 instead of being
                // dropped.
                filters.add(new QFilter("accountorg", "=", 0L));
            }
            filters.add(new QFilter("orgduty", "=", 4L));

            // 添加是否有权限此成本中心
            List<Long> hasPermCostCenterIds = CostCenterHelper.getCostCenterByUser(this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            QFilter costCenterIdsFilter = new QFilter("id", "in", hasPermCostCenterIds);
            filters.add(costCenterIdsFilter);
            // The three conditions are set together as the list's QFilters.
            filterParameter.setQFilters(filters);
        });

        // 所属成本核算组织
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("accountorg");
        // Accounting org lookup: when a cost center is chosen, it is narrowed to that cost
        // center's own org. If the cost center has no org, the Optional gives null and only the
        // permission filter applies.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
            if (costCenter != null) {
                DynamicObject costCenterOrg = costCenter.getDynamicObject("accountorg");
                Object costCenterOrgId = Optional.ofNullable(costCenterOrg).map(s -> s.getPkValue()).orElse(null);
                if (costCenterOrgId != null) {
                    filters.add(new QFilter("id", "=", costCenterOrgId));
                }
            }
            // 所属成本核算组织有权限的数据
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            filters.add(orgIdsFilter);
            filterParameter.setQFilters(filters);
        });

        // 成本计算维度
        BasedataEdit dimensionEdit = (BasedataEdit)this.getControl("costcalcdimension");
        // Dimension lookup: only dimensions that are not preset and are enabled. This uses
        // setFilter with a single combined filter, not a list.
        dimensionEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            //不是预制的且启用的维度
            QFilter filter = new QFilter("preset","=",false);
            filter.and("enable","=",true);
            filterParameter.setFilter(filter);
        });

    }

    /**
     * Returns the model's entity type name, which both permission helpers use as the bill key.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 新建时，预置数据
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // Default sample texts for the number and name rules, loaded as localized strings under
        // keys _1 and _2.
        this.getModel().setValue("rulecase", ResManager.loadKDString("源单编码-源单行号", "CostObjectRuleEditPlugin_1",
                "macc-cad-formplugin", new Object[0]));
        this.getModel().setValue("rulenamecase", ResManager.loadKDString("成本计算方法-源单编码-源单行号", "CostObjectRuleEditPlugin_2",
                "macc-cad-formplugin", new Object[0]));

        // 赋默认的核算组织
        // 成本中心
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        // Custom params are read as strings, and only the literal text "null" is skipped. A param
        // that is really absent gives null, passes the check, and null is written to the field.
        String acctOrgId = (String)fsp.getCustomParam("accountorg");
        if (!"null".equals(acctOrgId)) {
            this.getModel().setValue("accountorg", acctOrgId);
        }

        // The cost center is set after the org. If this write triggers propertyChanged, its
        // costcenter branch replaces accountorg with the cost center's own org.
        String ccId = (String)fsp.getCustomParam("costcenter");
        if (!"null".equals(ccId)) {
            this.getModel().setValue("costcenter", ccId);
        }

        String appnum = AppIdHelper.getCurAppNum(this.getView());
        //eca应用的计算方法默认为BIZTYPE_SW
        if ("eca".equals(appnum)) {
            // In the eca app a new rule starts with BIZTYPE_SW. Nothing here sets rule, sotype or
            // the code combos for it.
            this.getModel().setValue("biztype", CostObjectEnum.BIZTYPE_SW.getValue());
        }

    }

    /**
     * 打开页面，预置数据
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        this.getView().getFormShowParameter().getStatus();
        // Combo items belong to the controls and not to the saved data, so each time the bill
        // opens they are rebuilt here from the stored biztype.
        String bizType = this.getModel().getDataEntity().getString("biztype");
        if (CostObjectEnum.BIZTYPE_CU.getValue().equals(bizType)) {
            String dimenSion = this.getModel().getDataEntity().getString("costcalcdimension.calcrule");
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("costcalcdimension");
            DynamicObjectCollection costCalcDimension = new DynamicObjectCollection();
            if (dimension != null) {
                costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            }
            final List<CostObjectEnum> enumList = new ArrayList<CostObjectEnum>(10);
            // calcrule is stored wrapped in commas. The first and last characters are dropped
            // before splitting, so ",A,B," gives the keys A and B.
            if (dimenSion != null) {
                String calcRule = dimenSion.substring(1,dimenSion.length()-1);
                for (String key : Arrays.asList(calcRule.split(","))) {
                    CostObjectEnum costObjectRuleEnum = CostObjectEnum.getEnumByValue(key);
                    enumList.add(costObjectRuleEnum);
                }
            }
            // Both extension combos get the same list: the enum items first, then one item for
            // each row of the dimension's entryentity.
            this.setDefComBoEditVal("rulenumberext", enumList, costCalcDimension);
            this.setDefComBoEditVal("rulenameext", enumList, costCalcDimension);
        } else if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizType)) {
            //制造业
            this.resetComBoEditVal("rulenumberext",CostObjectEnum.CODE_RULE_CPBM,CostObjectEnum.CODE_RULE_GGXH);
            this.resetComBoEditVal("rulenameext",CostObjectEnum.CODE_RULE_NAME_CPMC,CostObjectEnum.CODE_RULE_NAME_GGXH);
        } else if (CostObjectEnum.BIZTYPE_SW.getValue().equals(bizType)){
            this.resetComBoEditVal("rulenumberext",CostObjectEnum.CODE_RULE_XMH);
            this.resetComBoEditVal("rulenameext",CostObjectEnum.CODE_RULE_NAME_XMH);

        } else if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(bizType)){
            this.resetComBoEditVal("rulenumberext",CostObjectEnum.CODE_RULE_GGXH);
            this.resetComBoEditVal("rulenameext",CostObjectEnum.CODE_RULE_NAME_GGXH);
        }

        // The order here is: first lock fields already used by cost objects, then toggle the
        // pnorule fields, then set the dimension's enabled state and preset.
        disableAfterUnaudit();

        showPnorule();

        dimensionEnable();


        // sca应用下计算方法不可修改
        String appId = AppIdHelper.getCurAppNum(this.getView());
        if ("sca".equals(appId)) {
            this.getView().setEnable(false, "biztype");
        }

        // The values written above during binding are marked as not changed, so a bill that has
        // only been opened is not treated as modified.
        this.getModel().setDataChanged(false);

    }

    /**
     * 操作后
     *
     * @param e
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // Only a successful audit refreshes the auditor. The stored value is read as a Long id and
        // replaced with the loaded bos_user object so the control can display it.
        if ("audit".equals(operateKey) && e.getOperationResult().isSuccess()) {
            Long auditorId = (Long)this.getModel().getValue("auditor");
            if (auditorId == null) {
                return;
            }
            this.getModel().setValue("auditor", BusinessDataServiceHelper.loadSingle(auditorId, "bos_user"));
            this.getView().updateView("auditor");

        }
    }

    /**
     * True only when rule equals RULE_PN, ignoring case. showPnorule uses this to decide whether
     * the pnorule fields are visible.
     */
    private boolean isSimpleBizType() {
        String ruleVal = this.getModel().getDataEntity().getString("rule");
        return CostObjectEnum.RULE_PN.getValue().equalsIgnoreCase(ruleVal);

    }

    /**
     * A new bill has an empty id and keeps the five fields enabled. A saved bill missing its cost
     * center or org returns early and leaves their enabled state as it is.
     */
    private void disableAfterUnaudit() {
        Long id = this.getModel().getDataEntity().getLong("id");
        boolean existObject = true;
        if (!CadEmptyUtils.isEmpty(id)) {
            DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
            DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (costCenter == null || acctOrg == null) {
                return;
            }

            // 对象
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("costcenter", "=", costCenter.getPkValue()));
            filters.add(new QFilter("org", "=", acctOrg.getPkValue()));
            filters.add(new QFilter("costobjectrule", "=", id));
            // existObject actually means "editable": it is true when no cad_costobject row has
            // this cost center, org and rule id, and false when one exists, which greys the fields
            // out.
            existObject = !QueryServiceHelper
                .exists("cad_costobject", filters.toArray(new QFilter[0]));
        }

        // 已生成对象，将成本中心、核算组织、业务类型、成本计算方法，成本/库存对象类型置灰
        this.getView().setEnable(existObject, "accountorg", "costcenter", "biztype", "rule", "sotype");

    }

    /**
     * 属性值改变事件
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final String name = e.getProperty().getName();
        switch (name) {
            case "biztype": {
                // 【成本计算对象业务类型】值变化时，规则重置
                this.changeRule(CostObjectEnum.getEnumByValue(String.valueOf(newValue)));
                CostObjectEnum bizType = CostObjectEnum.getEnumByValue(String.valueOf(newValue));
                // 更新成本/库存对象类型
                this.updateSOType();
                // 编码规则控件赋值
                this.setCodeRule(bizType);
                // 隐藏/显示标准化编码
                this.showPnorule();
                //成本计算维度
                this.dimensionEnable();
                break;
            }
            case "costcenter": {
                // Picking a cost center copies its accounting org onto the bill. Clearing the cost
                // center leaves the org as it is.
                DynamicObject cc = (DynamicObject)newValue;
                if (cc != null) {
                    this.getModel().setValue("accountorg", cc.get("accountorg"));
                }
                break;
            }
            case "rulenumberext": {
                String calMethod = this.getModel().getDataEntity().getString("biztype");
                // For "CU", the name extension follows the number extension. The copy is wrapped
                // in beginInit/endInit, like the other programmatic writes in this class.
                if ("CU".equals(calMethod)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("rulenameext",
                            this.getModel().getDataEntity().getString("rulenumberext"));
                    this.getView().updateView("rulenameext");
                    this.getModel().endInit();
                }
                break;
            }
            case "costcalcdimension": {
                this.updateConfigItem();
                break;
            }
        }
    }

    /**
     * Rebuilds both extension combos from the selected dimension and selects every option. With
     * calcrule ",A,B," and entry fields F1 and F2, the options are A, B, F1, F2 and the value is
     * ",A,B,F1,F2,".
     */
    private void updateConfigItem() {
        this.getModel().beginInit();
        String dimenSion = this.getModel().getDataEntity().getString("costcalcdimension.calcrule");
        // A StringJoiner with a comma prefix and suffix gives the comma-wrapped format that
        // afterBindData strips. With no dimension and no keys it yields ",,".
        StringJoiner value = new StringJoiner(",",",",",");
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("costcalcdimension");
        DynamicObjectCollection costCalcDimension = new DynamicObjectCollection();
        if (dimension != null) {
            costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
        }
        final List<CostObjectEnum> enumList = new ArrayList<CostObjectEnum>(10);
        if (dimenSion != null) {
            String calcRule = dimenSion.substring(1,dimenSion.length()-1);
            for (String key : Arrays.asList(calcRule.split(","))) {
                CostObjectEnum costObjectRuleEnum = CostObjectEnum.getEnumByValue(key);
                enumList.add(costObjectRuleEnum);
                value.add(key);
            }
        }
        // Entry-row fields are appended after the calcrule keys, in the same order
        // setDefComBoEditVal uses for the options.
        for (DynamicObject cdimension : costCalcDimension) {
            value.add(cdimension.getString("field"));
        }
        this.setDefComBoEditVal("rulenumberext", enumList, costCalcDimension);
        this.setDefComBoEditVal("rulenameext", enumList, costCalcDimension);
        // Both combos get the same value string, because they share the same option list.
        this.getModel().setValue("rulenumberext", value.toString());
        this.getModel().setValue("rulenameext", value.toString());
        this.getView().updateView("rulenumberext");
        this.getView().updateView("rulenameext");
        this.getModel().endInit();
    }


    /**
     * 预置编码规则数据
     *
     * @param field
     * @param costObjectEnums
     * @param costCalcDimension
     */
    private void setDefComBoEditVal(String field, final List<CostObjectEnum> costObjectEnums, DynamicObjectCollection costCalcDimension) {
        // Builds options from the enum list first, with the enum's own name as caption. Then it
        // adds each dimension row, using "field" as the value and "fieldname" as the caption.
        // Every item is visible and marked disabled, and the result replaces the control's items.
        ComboEdit ruleEdit = (ComboEdit) this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(10);
        for (CostObjectEnum costObjectEnum : costObjectEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(costObjectEnum.getValue());
            comboItem.setCaption(new LocaleString(costObjectEnum.getName()));
            comboItem.setItemVisible(true);
            comboItem.setDisable(true);
            propertyItems.add(comboItem);
        }
        for (DynamicObject cdimension : costCalcDimension) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(cdimension.getString("field"));
            comboItem.setCaption(new LocaleString(cdimension.getString("fieldname")));
            comboItem.setItemVisible(true);
            comboItem.setDisable(true);
            propertyItems.add(comboItem);
        }
        ruleEdit.setComboItems(propertyItems);
        this.getView().updateView(field);
    }

    /**
     * 对象计算配置项是否禁用
     */
    private void dimensionEnable() {
        // CU makes the dimension editable and both extension combos required. Any other biztype
        // locks the dimension and, for RO, SO, PZ, FL, SW and SP, writes a fixed preset id. PZ and
        // FL share one preset, and any other value keeps its current dimension.
        String bizType = this.getModel().getDataEntity().getString("biztype");
        if(CostObjectEnum.BIZTYPE_CU.getValue().equals(bizType)){
            //成本中心
            this.getView().setEnable(true,"costcalcdimension");
            ComboEdit ruleNumberExtEdit = (ComboEdit) this.getControl("rulenumberext");
            ComboEdit ruleNameExtEdit = (ComboEdit) this.getControl("rulenameext");
            ruleNumberExtEdit.setMustInput(true);
            ruleNameExtEdit.setMustInput(true);
        }else{
            //根据不用业务类型预制不同的计算维度
            this.getModel().beginInit();
            this.getView().setEnable(false,"costcalcdimension");
            if(CostObjectEnum.BIZTYPE_RO.getValue().equals(bizType)){
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.RO_ID);
            }else if(CostObjectEnum.BIZTYPE_SO.getValue().equals(bizType)){
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SO_ID);
            }else if(CostObjectEnum.BIZTYPE_PZ.getValue().equals(bizType) || CostObjectEnum.BIZTYPE_FL.getValue().equals(bizType)){
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.PZ_FL_ID);
            }else if(CostObjectEnum.BIZTYPE_SW.getValue().equals(bizType)){
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SW_ID);
            }else if(CostObjectEnum.BIZTYPE_SP.getValue().equals(bizType)){
                this.getModel().setValue("costcalcdimension", CostDimensionConstant.SP_ID);
            }
            this.getView().updateView("costcalcdimension");
            this.getModel().endInit();
        }

    }

    /**
     * 成本计算方法改变时，切换对应的规则
     *
     * @param bizType
     */
    private void changeRule(CostObjectEnum bizType) {
        // Each listed biztype narrows the rule combo to one option and selects it. CU only writes
        // RULE_CU and leaves the combo items unchanged. Any other value leaves rule untouched.
        switch (bizType) {
            case BIZTYPE_RO:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SN);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SN.getValue());
                break;
            case BIZTYPE_SO:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_PN);
                this.getModel().setValue("rule", CostObjectEnum.RULE_PN.getValue());
                break;
            case BIZTYPE_PZ:
            case BIZTYPE_FL:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_CP);
                this.getModel().setValue("rule", CostObjectEnum.RULE_CP.getValue());
                break;
            case BIZTYPE_SW:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SW);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SW.getValue());
                break;
            case BIZTYPE_SP:
                this.resetComBoEditVal("rule", CostObjectEnum.RULE_SP);
                this.getModel().setValue("rule", CostObjectEnum.RULE_SP.getValue());
                break;
            case BIZTYPE_CU:
                this.getModel().setValue("rule", CostObjectEnum.RULE_CU.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * 自动更新【成本/库存对象类型】
     */
    private void updateSOType() {
        // Maps rule to sotype ignoring case: SN gives PB, SW gives SW, SP gives SP, PN gives SB. A
        // null rule or any other rule, such as CP or CU, clears sotype.
        String ruleVal = this.getModel().getDataEntity().getString("rule");
        if (ruleVal == null) {
            this.getModel().setValue("sotype",null);
            return;
        }
        if (CostObjectEnum.RULE_SN.getValue().equalsIgnoreCase(ruleVal)) {
            this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_PB.getValue());
            return;
        }
        if (CostObjectEnum.RULE_SW.getValue().equalsIgnoreCase(ruleVal)) {
            this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SW.getValue());
            return;
        }
        if (CostObjectEnum.RULE_SP.getValue().equalsIgnoreCase(ruleVal)) {
            this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SP.getValue());
            return;
        }
        if (CostObjectEnum.RULE_PN.getValue().equalsIgnoreCase(ruleVal)) {
            this.getModel().setValue("sotype", CostObjectEnum.SOTYPE_SB.getValue());
            return;
        }
        this.getModel().setValue("sotype",null);
    }

    /**
     * 切换业务类型后，重置对应的key和value
     *
     * @param field
     * @param costObjectEnums
     */
    private void resetComBoEditVal(String field, final CostObjectEnum... costObjectEnums) {
        // Replaces the control's options with one item per enum, captioned by the static
        // CostObjectEnum.getName lookup. Items keep the default visible and enabled state. Passing
        // no enums leaves an empty option list.
        ComboEdit ruleEdit = (ComboEdit) this.getControl(field);
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(10);
        for (CostObjectEnum costObjectEnum : costObjectEnums) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(costObjectEnum.getValue());
            comboItem.setCaption(new LocaleString(CostObjectEnum.getName(costObjectEnum.getValue())));
            propertyItems.add(comboItem);
        }

        ruleEdit.setComboItems(propertyItems);
        this.getView().updateView(field);
    }


    /**
     * 成本计算方法改变时，自动赋默认值
     *
     * @param bizType
     */
    private void setCodeRule(CostObjectEnum bizType) {
        // Each branch first calls clearExt to empty both extension values and make them optional.
        // It then narrows objrule and objrulename to a single option and selects it. The extension
        // combos get new options but no selected value.
        switch (bizType) {
            case BIZTYPE_RO: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_SRC);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_CPBM, CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_CPMC, CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", null);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_SRC.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC.getValue());
                break;
            }
            case BIZTYPE_SO: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_PRO);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_PRO);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                // SO is the only branch that gives pnorule a value. It is also the only type whose
                // rule, RULE_PN, makes the pnorule fields visible.
                this.getModel().setValue("pnorule", CostObjectEnum.PNO_RULE_NO.getValue());
                this.getModel().setValue("objrule", CostObjectEnum.CODE_RULE_PRO.getValue());
                this.getModel().setValue("objrulename", CostObjectEnum.CODE_RULE_NAME_PRO.getValue());
                break;
            }
            // PZ and FL run the same steps.
            case BIZTYPE_PZ: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_CP);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_CP);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", null);
                this.getModel().setValue("objrule",CostObjectEnum.CODE_RULE_CP.getValue());
                this.getModel().setValue("objrulename",CostObjectEnum.CODE_RULE_NAME_CP.getValue());
                break;
            }
            case BIZTYPE_FL: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_CP);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_GGXH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_CP);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_GGXH);
                this.getModel().setValue("pnorule", null);
                this.getModel().setValue("objrule",CostObjectEnum.CODE_RULE_CP.getValue());
                this.getModel().setValue("objrulename",CostObjectEnum.CODE_RULE_NAME_CP.getValue());
                break;
            }
            case BIZTYPE_SW: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_SRC);
                this.resetComBoEditVal("rulenumberext", CostObjectEnum.CODE_RULE_XMH);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_SRC);
                this.resetComBoEditVal("rulenameext", CostObjectEnum.CODE_RULE_NAME_XMH);
                this.getModel().setValue("pnorule", null);
                this.getModel().setValue("objrule",CostObjectEnum.CODE_RULE_SRC.getValue());
                this.getModel().setValue("objrulename",CostObjectEnum.CODE_RULE_NAME_SRC.getValue());
                break;
            }
            case BIZTYPE_SP: {
                this.clearExt();
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_RULE_COP);
                this.resetComBoEditVal("objrulename", CostObjectEnum.CODE_RULE_NAME_COP);
                this.getModel().setValue("objrule",CostObjectEnum.CODE_RULE_COP.getValue());
                this.getModel().setValue("objrulename",CostObjectEnum.CODE_RULE_NAME_COP.getValue());
                this.getModel().setValue("pnorule", null);

                ComboEdit ruleNumberExtEdit = (ComboEdit) this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = (ComboEdit) this.getControl("rulenameext");
                // SP is left with no extension options, which matches afterBindData skipping the
                // reset for SP.
                ruleNumberExtEdit.setComboItems(null);
                ruleNameExtEdit.setComboItems(null);
                break;
            }
            case BIZTYPE_CU: {
                this.clearExt();
                this.getModel().setValue("pnorule", null);
                this.getModel().setValue("pnorulecase", null);
                // CU also clears pnorulecase and takes its objrule options from CODE_CENTER_NU.
                this.resetComBoEditVal("objrule", CostObjectEnum.CODE_CENTER_NU);
                this.getModel().setValue("objrule", CostObjectEnum.CODE_CENTER_NU.getValue());
                this.resetComBoEditVal("objrulename",CostObjectEnum.CODE_RULE_NAME_CEN);
                this.getModel().setValue("objrulename",CostObjectEnum.CODE_RULE_NAME_CEN.getValue());

                this.getModel().setValue("rulenumberext", null);
                this.getModel().setValue("rulenameext", null);

                ComboEdit ruleNumberExtEdit = (ComboEdit) this.getControl("rulenumberext");
                ComboEdit ruleNameExtEdit = (ComboEdit) this.getControl("rulenameext");
                ruleNumberExtEdit.setComboItems(null);
                ruleNameExtEdit.setComboItems(null);
                // clearExt made the extension combos optional, so CU marks them required again.
                // dimensionEnable repeats this right after.
                ruleNumberExtEdit.setMustInput(true);
                ruleNameExtEdit.setMustInput(true);

                // The dimension is cleared so that the user picks one. dimensionEnable, which runs
                // next, makes the field editable for CU.
                this.getModel().setValue("costcalcdimension", null);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears both extension values and makes them optional. Only CU, here and in dimensionEnable,
     * marks them required again.
     */
    private void clearExt() {
        this.getModel().setValue("rulenumberext", null);
        this.getModel().setValue("rulenameext", null);
        ComboEdit ruleNumberExtEdit = (ComboEdit) this.getControl("rulenumberext");
        ruleNumberExtEdit.setMustInput(false);
        ComboEdit ruleNameExtEdit = (ComboEdit) this.getControl("rulenameext");
        ruleNameExtEdit.setMustInput(false);
    }

    /**
     * 标准化编码是否显示
     */
    private void showPnorule() {
        // pnorule, pnoruleass and pnorulecase are shown only when isSimpleBizType is true, that
        // is, when rule is RULE_PN.
        this.getView().setVisible(this.isSimpleBizType(),  "pnorule", "pnoruleass", "pnorulecase");
    }


}
