/*
 * Drives the outsource price bill form (entity cad_outsourceprice) by narrowing its pickers and
 * keeping dependent fields in step with each other. registerListener attaches picker filters: cost
 * types exclude type "1", materials must allow outsourcing and match the cost type's creating org
 * and any configured code or track number, and elements, sub-elements and extra sub-elements are
 * limited by element type or by what the bill already holds. On load, afterCreateNewData presets a
 * manual price rule. beforeBindData and afterBindData then set visibility and editability, apply a
 * cost type passed in by the opener and pick a default element. propertyChanged dispatches on the
 * upper-cased field name, re-deriving currency, business control, element and sub-element pairs,
 * and effect-date editability. All shared state lives in the form model.
 */
package kd.macc.cad.formplugin.price;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

public class OutSourcePriceEditPlugin extends AbstractBillPlugIn {
    /**
     * Element type code for outsourcing elements, used by the element picker and as the fallback
     * sub-element filter; setDefaultElement repeats the same literal.
     */
    private static final String TYPE = "005";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit costTypeCtrl = this.getControl("costtype");
        // setFilter sets the list's main filter instead of appending to its QFilters, here keeping
        // out cost types whose type is "1".
        costTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "not in", "1"));
        });

        BasedataEdit materialCtrl = this.getControl("material");
        materialCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 启用控制组织为空，仍然控制
            fParameter.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Only materials flagged enableoutsource appear in the picker.
            qList.add(new QFilter("enableoutsource", QCP.equals, true));

            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
            // Without a cost type the event is cancelled, so the picker does not open.
            if (null == dyCostType) {
                this.getView().showMessage(
                        ResManager.loadKDString("请填写“成本类型”。", "OutSourcePriceEditPlugin_0",
                                "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 按启用控制组织过滤
            Long orgId = dyCostType.getDynamicObject("createorg").getLong("id");
            // A null base-data filter means the org adds no restriction, so nothing is appended.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            if (baseDataFilter != null) {
                qList.add(baseDataFilter);
            }

            //根据配置编码追踪号过滤物料
            DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode");
            DynamicObject tracknumber = (DynamicObject) this.getModel().getValue("tracknumber");
            // Either value alone triggers the lookup, and a missing one is passed as 0; an empty
            // result adds no id filter, leaving the material list unnarrowed.
            if(configuredcode != null || tracknumber != null){
                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode==null? 0L:configuredcode.getLong("id"), tracknumber==null? 0L:tracknumber.getLong("id"));
               if(!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                   qList.add(new QFilter("id", "in", materialBySalOrder));
               }
            }
        });

        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // With no material chosen the version picker is not filtered.
            DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
            if (mat != null) {
                ListShowParameter parameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
                ListFilterParameter filterParameter = parameter.getListFilterParameter();
                List<QFilter> qList = filterParameter.getQFilters();
                qList.add(new QFilter("material", QCP.equals, mat.getPkValue()));
            }
        });

        BasedataEdit configuredCode = this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter parameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject mat = (DynamicObject) this.getModel().getValue("material");
            if (mat != null) {
                // Only the current material's id is looked up; an empty result leaves the
                // configured-code picker unrestricted.
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(mat.getLong("id")));
                if(!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qList.add(new QFilter("id", QCP.in, configCodeIds));
                }
            }
        });

        BasedataEdit elementCtrl = this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("type", QCP.equals, TYPE));
        });

        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The element is read from the same entry row the picker was opened on.
            DynamicObject element = (DynamicObject) this.getModel().getValue("element",
                    beforeF7SelectEvent.getRow());
            // With no element on the row, the list falls back to the outsourcing type code;
            // otherwise only that element's sub-elements under the cost type's element type are
            // offered.
            if (null == element) {
                showParameter.getListFilterParameter().setFilter(new QFilter("type", "=", TYPE));
            } else {
                // 获取成本要素的子要素
                showParameter.getListFilterParameter()
                        .setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
            }

        });
        BasedataEdit extSubElement = this.getControl("extsubelement");
        extSubElement.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Extra sub-elements are limited to the type codes "002", "003" and "004".
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "in", new String[]{"002", "003", "004"}));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Ids already used on any entry row, including the row being edited, are excluded, so
            // each extra sub-element can be picked on one row only.
            Set<Long> extSubElementIds = entryEntity.stream().map(s-> s.getLong("extsubelement.id")).collect(Collectors.toSet());
            if (!CadEmptyUtils.isEmpty(extSubElementIds)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, extSubElementIds));
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills start with the manual outsource price rule, which beforeBindData then locks
        // for the ADDNEW status.
        this.getModel().setValue("pricerule", PriceRuleConstants.OUTPRI_MANUALLY_ID);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For bills that are not new, the supplier info entry is shown for any rule except the
        // manual one.
        if (!OperationStatus.ADDNEW.equals(status)) {
            long id = this.getModel().getDataEntity().getLong("pricerule.id");
            if (id == PriceRuleConstants.OUTPRI_MANUALLY_ID.longValue()) { // 手工定价分录控件（供应商信息）隐藏
                this.getView().setVisible(false, "supplierinfo");
            } else {
                this.getView().setVisible(true, "supplierinfo");
            }
        } else {
            // New bills keep the preset manual rule uneditable and always hide supplier info.
            this.getView().setEnable(false, "pricerule");
            this.getView().setVisible(false, "supplierinfo");
        }

        // Effect-date editability is re-evaluated on both paths.
        effectDateEnable();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is upper-cased so that "copy" matches in any letter case.
        String key = evt.getOperationKey().toUpperCase();
        switch (key){
            case "COPY":
                DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
                // Without a price rule the copy check is skipped and the click proceeds unchecked.
                if(priceRule == null){
                    return;
                }
                PriceCommon.copyCheck(this.getView(), evt, priceRule.getLong("id"));
                break;
        }
    }


    // 生效日期是否可编辑
    private void effectDateEnable() {
        // Editability of the effect date is delegated to PriceHelper, keyed by this bill's entity
        // name.
        PriceHelper.effectDateEnable(this.getView(), this.getModel(), "cad_outsourceprice");
    }

    /**
     * Fills extelement on the changed entry row with the element that cad_elementdetail links to
     * the chosen extra sub-element.
     */
    private void setExtElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (null != changeSet && changeSet.length > 0) {
            // Only the first change in the set is handled.
            ChangeData changeData = changeSet[0];
            DynamicObject row = (DynamicObject) changeData.getDataEntity();
            DynamicObject extSubElement = row.getDynamicObject("extsubelement");
            int seq = row.getInt("seq");
            // seq is 1-based, so a row with seq 3 maps to row index 2.
            int rowIndex = seq - 1;
            if (null == extSubElement) {
                // Clearing the extra sub-element also clears its element on that row.
                this.getModel().setValue("extelement", null, rowIndex);
                return;
            }

            QFilter subIdFilter = new QFilter("subelement", "=", extSubElement.getLong("id"));
            // queryOne returns a single mapping; if no detail row links this sub-element,
            // extelement keeps its current value.
            DynamicObject elementDetail =  QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subIdFilter});
            if (null != elementDetail) {
                this.getModel().setValue("extelement", elementDetail.getLong("element.id"), rowIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // After a save or submit, keycol is redrawn so the view shows the value the model
            // holds after the operation.
            this.getView().updateView("keycol");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Upper-casing lets the switch below match field keys regardless of their letter case.
        String name = e.getProperty().getName().toUpperCase();
        // Only the first change's new value is read; just the MATERIAL branch uses it.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name){
            case "COSTTYPE":
                // A cost type change re-derives the currency from the new cost type.
                bindCurrency();
                break;
            case "MATERIAL":
                Util.ctrlVerAndAuxpty(this.getView());
                // 设置可委外业务控制
                setEableOutSource();
                DynamicObject costtype = (DynamicObject)this.getModel().getValue("costtype");
                // An empty cost type is passed as id 0; when the cost type does not use material
                // versions, matversion is hidden, and this branch never shows it again.
                if(!CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costtype)? 0L:costtype.getLong("id"))){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"matversion"});
                }
                effectDateEnable();
                // Clearing the material also clears the configured code and track number, because
                // those filter the material picker.
                if (newValue == null) {
                    this.getModel().setValue("configuredcode", null);
                    this.getModel().setValue("tracknumber", null);
                }
                break;
            case "ELEMENT":
                setDefaultSubElement(e);
                break;
            case "SUBELEMENT":
                setElement(e);
                break;
            case "EXTSUBELEMENT":
                setExtElement(e);
                break;
            case "CONFIGUREDCODE":
                // A configured code change updates both the material and the track number from it
                // before effect-date editability is rechecked.
                ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(), null);
                ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), null);
                effectDateEnable();
                break;
            case "TRACKNUMBER":
                // A track number change updates the configured code from it.
                ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), null);
                effectDateEnable();
                break;
            // These fields only affect whether the effect date can be edited.
            case "LOT":
            case "PROJECT":
            case "AUXPTY":
                effectDateEnable();
                break;
            case "PRICEEFFECTDATE":
                // The price effect date is copied into effectdate; this is the last case and needs
                // no break.
                this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 参数传递成本类型，则锁定成本类型
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The opener may pass a cost type under the custom key "CostType", which is separate from
        // the model field "costtype".
        Object costType = fsp.getCustomParam("CostType");
        if (costType != null) {
            this.getModel().setValue("costtype", costType);
            this.getView().setEnable(false, "costtype");
            // Currency and business control are derived explicitly here for the passed cost type.
            bindCurrency();
            // 设置可委外业务控制
            setEableOutSource();
            // Marking the data unchanged keeps these programmatic fills from counting as user
            // edits.
            this.getModel().setDataChanged(false);
        }
        Util.ctrlVerAndAuxpty(this.getView());

        // 计算成本类型隐藏工具栏
        if(costType != null && PriceCommon.isCalcCostType((String)costType)) {
            this.getView().setVisible(false,
                    new String[]{"bar_new", "bar_del", "bar_save",
                            "bar_modify","bar_submit", "bar_audit",
                            "bar_submitandnew"});
        }
        // The check uses the model's cost type, whether it came from the parameter or from the
        // loaded bill.
        DynamicObject costTypeDy = (DynamicObject)this.getModel().getValue("costtype");
        if(!CadEmptyUtils.isEmpty(costTypeDy) && !CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))){
            this.getView().setEnable(Boolean.FALSE, "matversion");
            BasedataEdit matversion = this.getView().getControl("matversion");
            // The version field is also made optional so that leaving it empty does not block
            // saving.
            matversion.setMustInput(false);
        }

        // The default element is applied on every bind, for new and existing bills alike.
        setDefaultElement();

        PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());


    }

    /**
     * 设置默认成本要素
     */
    private void setDefaultElement() {
        // Candidate elements are outsourcing-type elements with status "C" and enable "1".
        QFilter qFilter = new QFilter("type", QCP.equals, "005");
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("enable", QCP.equals, "1");
        List<Object> elementIds = QueryServiceHelper.queryPrimaryKeys("cad_element", qFilter.toArray(), null, -1);
        // An element is filled in only when exactly one candidate exists; with two or more the
        // field is left untouched.
        if (!CadEmptyUtils.isEmpty(elementIds) && elementIds.size() == 1) {
            this.getModel().setValue("element", elementIds.get(0));
        }
    }

    /**
     * 设置子要素
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {

        // The row index comes from the change, so the sub-element is set on the same entry row as
        // the element.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element", rowIndex);
        if (ele == null) {
            return;
        }
        long elementId = ele.getLong("id");

        QFilter qfElement = new QFilter("id", QCP.equals, elementId);
        // The element must exist, since its element type is read without a null check on the query
        // result.
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id",
                new QFilter[]{qfElement});
        long elementTypeId = dyElement.getLong("elementtype.id");

        qfElement = new QFilter("element", QCP.equals, elementId);
        QFilter qfElementType = new QFilter("elementtype", QCP.equals, elementTypeId);
        // Detail rows are limited to this element under its own element type, giving the candidate
        // sub-element ids.
        DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[]{qfElement, qfElementType});
        if (dyElementRelation == null) {
            return;
        }

        Set<Long> eleIds = new HashSet<>();
        for (DynamicObject subElement : dyElementRelation) {
            eleIds.add(subElement.getLong("subelement"));
        }

        // Among the candidates, the one flagged defaultvalue is chosen; if none is flagged, the
        // sub-element is left unchanged.
        QFilter qfDefault = new QFilter("defaultvalue", QCP.equals, true);
        QFilter qfSubElement = new QFilter("id", QCP.in, eleIds);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id",
                new QFilter[]{qfSubElement, qfDefault});
        if (dySubElement != null) {
            this.getView().getModel().setValue("subelement", dySubElement.getLong("id"), rowIndex);
        }
    }

    /**
     * 设置成本要素
     */
    private void setElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");

        QFilter qfSubElement = new QFilter("subelement", QCP.equals, subElementId);
        // Unlike setDefaultSubElement, the mapping here is looked up by sub-element alone, without
        // an element-type condition.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            // Init mode keeps the ELEMENT handler from replacing the chosen sub-element.
            this.getModel().beginInit();
            this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
            this.getModel().endInit();
            // The element cell on that row is redrawn explicitly after the value was set in init
            // mode.
            this.getView().updateView("element", rowIndex);
        }
    }

    // 绑定币别
    private void bindCurrency() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        // With no cost type the currency keeps its current value.
        if (costType == null) {
            return;
        }
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }

    // 设可委外
    private void setEableOutSource() {
        // businessctrl gets the localized "可委外" label only when a material is set and enables
        // outsourcing; otherwise it is cleared to null.
        Boolean enableOut = false;
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (material != null) {
            enableOut = material.getBoolean("enableoutsource");
        }
        this.getModel().setValue("businessctrl",
                enableOut ? ResManager.loadKDString("可委外", "OutSourcePriceEditPlugin_1",
                        "macc-cad-formplugin") : null);
    }

    /**
     * 获取成本要素的子要素
     */
    private Set<Long> getSubElement(long elementId) {
        // An empty set is returned when there is no cost type, when the cost type record is not
        // found, or when no detail rows match.
        Set<Long> subElementIds = new HashSet<>();
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return subElementIds;
        }
        Long costTypeId = costType.getLong("id");

        QFilter qfCostTypeId = new QFilter("id", QCP.equals, costTypeId);
        // The element type is taken from the cost type, not from the element; for element E under
        // a cost type of type T2, only detail rows with element E and type T2 count.
        DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id",
                new QFilter[]{qfCostTypeId});
        if (null == dyCostType) {
            return subElementIds;
        }
        long elementTypeId = dyCostType.getLong("elementtype.id");

        QFilter qfElement = new QFilter("element", QCP.equals, elementId);
        QFilter qfElementType = new QFilter("elementtype", QCP.equals, elementTypeId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail",
                "subelement.id", new QFilter[]{qfElement, qfElementType});
        if (elementDetail.size() == 0) {
            return subElementIds;
        } else {
            // Each matching detail row adds its sub-element id, and the set absorbs duplicates.
            for (DynamicObject ele : elementDetail) {
                subElementIds.add(ele.getLong("subelement.id"));
            }
            return subElementIds;
        }
    }
}
