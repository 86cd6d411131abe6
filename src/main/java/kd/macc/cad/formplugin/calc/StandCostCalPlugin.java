/*
 * Drives a form that sets up and launches a standard-cost roll-up. Before-F7 listeners narrow each
 * lookup (material, configured code, group standard, group, cost type, rule plan, BOM rule, route
 * rule) using the current cost type and row values. Field-change handlers fill defaults and each
 * row's matcalcprop. The "dochecking" and "calculate" operations run the validators in a fixed
 * order, pack the form into a StandCostCalcParam and open a check-list or progress form.
 * Page-cache keys "updateMatInfo" and "productOrgs", written in afterBindData and setProduceOrgs,
 * feed updateMatInfo, whose results are memoised in matPropertyMap for the life of the plugin
 * instance.
 */
package kd.macc.cad.formplugin.calc;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Implements ClickListener so that the LABELAP label can open the material filter dialog;
 * itemClick is overridden but adds nothing beyond the superclass.
 */
public class StandCostCalPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Used only to record exceptions raised while launching a calculation in doCalc.
     */
    protected final static Log logger = LogFactory.getLog(StandCostCalPlugin.class);

    /**
     * Key of the clickable label; click() compares the event source against it to open the
     * material filter form.
     */
    private static final String LABELAP = "labelap";
    private static final Long DEFAULT_BOMRULESETTINGID = 0L;//新bom设置/新工艺路线设置 中 默认不启用
    /**
     * Written into "routerule" by updateBomRouteRule when no cost type is selected, alongside the
     * BOM default above.
     */
    private static final Long DEFAULT_ROUTERULESETTINGID = 0L;

    /**
     * Per-instance cache of matcalcprop results, so repeated edits of the same material do not
     * re-query. In BOM-rule mode the key is the material masterid alone. Otherwise it is the
     * seven-part "@"-joined key built in updateMatInfo. Both key shapes share this one map.
     */
    private Map<String, String> matPropertyMap = Maps.newHashMap();

    /**
     * Registers toolbar and label listeners, then a before-F7 filter for each lookup field. Every
     * lambda reads the model when the lookup is opened, except configMat, which is captured once
     * here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("matgrouptbar", "mattbar", "toolbarap");
        this.addClickListeners(LABELAP);
        // Read once at registration, so the material lookup lambda below keeps using this captured
        // value rather than re-reading "configmat" each time the list opens.
        Boolean configMat = (Boolean) this.getModel().getValue("configmat");
        BasedataEdit mat = this.getControl("matnumber");
        mat.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // F7查询界面的开关，获取所有用户组织下的数据
            param.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            // A cost type is required before any material can be looked up; without one the lookup
            // is cancelled and a tip is shown.
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。",
                    "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Uses the configured code and track number of the currently focused matentry row. A
            // missing one is passed as 0L, so the helper receives both ids even when only one is
            // filled.
            int index = this.getModel().getEntryCurrentRowIndex("matentry");
            DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode", index);
            DynamicObject tracknumber = (DynamicObject)this.getModel().getValue("tracknumber", index);
            if (configuredcode != null || tracknumber != null) {
                Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"),
                    tracknumber == null ? 0L : tracknumber.getLong("id"));
                // An empty result adds no filter, so the list stays unrestricted instead of
                // becoming empty.
                if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                    filterParameter.getQFilters().add(new QFilter("id", "in", materialBySalOrder));
                }
            }

            // Only under app id "sca" does the list split on configproperties "2": when configmat
            // is on only those materials are offered, otherwise every other material.
            if("sca".equals(this.getView().getFormShowParameter().getAppId())) {
                // 配置组件/非配置组件 物料过滤
                if(configMat) {
                    filterParameter.getQFilters().add(new QFilter("configproperties", "=", "2"));
                } else {
                    filterParameter.getQFilters().add(new QFilter("configproperties", "!=", "2"));
                }
            }

        });

        BasedataEdit configuredCode = this.getControl("configuredcode");
        configuredCode.addBeforeF7SelectListener((evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。",
                    "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Narrows configured codes to those the helper links to the row's chosen material.
            // With no material, or an empty helper result, the list is left unrestricted.
            int index = getModel().getEntryCurrentRowIndex("matentry");
            DynamicObject matObj = (DynamicObject) this.getModel().getValue("matnumber", index);
            if (matObj != null) {
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParameter = parameter.getListFilterParameter();
                List<QFilter> qList = filterParameter.getQFilters();

                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qList.add(new QFilter("id", "in", configCodeIds));
                }
            }
        });

        BasedataEdit matgroupStd = this.getControl("matgroupstd");
        matgroupStd.addBeforeF7SelectListener((evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。",
                    "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Asks the "bd" master-data service for the group-standard ids usable by the cost
            // type's creating organisation, passing "bd_material" and TRUE as given. The returned
            // set becomes an id "in" filter.
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandardByOrgs",
                    new Object[] { "bd_material", createOrgIds, Boolean.TRUE });

            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
                    .getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        // 指定物料分类，物料分类数据过滤
        BasedataEdit matgroup = this.getControl("matgroup");
        matgroup.addBeforeF7SelectListener((evt) -> {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写成本类型。",
                        "StandCostCalPlugin_5", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // A material group needs both a cost type and a group standard, because the service
            // filter below is built from the standard's primary key and the cost type's creating
            // organisation.
            DynamicObject matgroupstd = (DynamicObject) this.getModel().getValue("matgroupstd");
            if (matgroupstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写物料分类标准。",
                        "StandCostCalPlugin_6", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }

            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            // Here the service returns a ready-made QFilter instead of an id set, and it is added
            // to the list filters directly.
            QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs",
                    new Object[] { "bd_material", createOrgIds, matgroupstd.getPkValue(), true });
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // Collects the groups already chosen on any matentry row so the same group cannot be
            // picked twice; rows without a group are skipped.
            List<Long> selectedMatGroups = new ArrayList<>();
            DynamicObjectCollection matinfos = this.getModel().getEntryEntity("matentry");
            for(int index = 0; index < matinfos.size(); index++) {
                DynamicObject rowobject = matinfos.get(index);
                DynamicObject matitem = (DynamicObject) rowobject.get("matgroup");
                if (matitem != null) {
                    selectedMatGroups.add(matitem.getLong("id"));
                }
            }
            qFilters.add(new QFilter("id", "not in", selectedMatGroups));
            // setCustomParams is called before setCustomParam so that "groupStandard" is added on
            // top of "useOrgs" rather than being replaced by it.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", matgroupstd.getPkValue());

            // 不执行Bos自带过滤
            listShowParameter.setF7ClickByFilter(false);
        });

        // 成本类型，成本类型过滤
        BasedataEdit costTypeEdit = this.getControl("costtype");
        costTypeEdit.addBeforeF7SelectListener( evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();

            // 非实际成本类别
            QFilter actualCostIdFilter = new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            // Excludes the actual-cost type, keeps only simulated types and adds the base-data
            // control filter only when the helper returns one.
            filters.add(actualCostIdFilter);

            // 模拟成本维护的成本类别
            QFilter typeFilter = new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue());
            filters.add(typeFilter);

            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }

        });

        // 卷算规划，根据成本类型过滤
        BasedataEdit rulePlanEdit = this.getControl("ruleplan");
        rulePlanEdit.addBeforeF7SelectListener( evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
               // DELRULEPLAN_ID is always in the list, so the fallback plan that updateRulePlan
               // writes is always selectable. Example: with no cost type chosen, the list holds
               // only that id.
               List<Long> ids = new ArrayList<>(10);
               ids.add(PriceRuleConstants.DELRULEPLAN_ID);
               long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
            // With a cost type, its enabled rule plans are added to the allowed ids.
            if (!CadEmptyUtils.isEmpty(costTypeId)) {
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.and("enable", "=", true);
                DynamicObjectCollection objects  = QueryServiceHelper.query("cad_calcruleplan", "id", new QFilter[]{filter});
                for (DynamicObject object : objects) {
                    ids.add(object.getLong("id"));
                }
            }
             filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });

        // 卷算取BOM规则，根据成本类型过滤
        BasedataEdit bomRule = this.getControl("bomrule");
        bomRule.addBeforeF7SelectListener( evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            // Allowed BOM rules are those enabled and tied either to the chosen cost type or to
            // costtype 0. The two QFilters passed in the array are both applied. With no cost
            // type, ids stays empty.
            List<Long> ids = new ArrayList<>(10);
            long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
            if (!CadEmptyUtils.isEmpty(costTypeId)) {
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.or(new QFilter("costtype", "=", 0L));
                QFilter statusFilter = new QFilter("enable", "=", true);
                DynamicObjectCollection objects  = QueryServiceHelper.query("cad_bomrulesetting", "id", new QFilter[]{filter, statusFilter});
                for (DynamicObject object : objects) {
                    ids.add(object.getLong("id"));
                }
            }
            filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });

        // 卷算取工艺路线规则，根据成本类型过滤
        BasedataEdit routeRule = this.getControl("routerule");
        // Route rules use the same rule as BOM rules: the chosen cost type or costtype 0, and
        // enabled only.
        routeRule.addBeforeF7SelectListener( evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<Long> ids = new ArrayList<>(10);
            long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
            if (!CadEmptyUtils.isEmpty(costTypeId)) {
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.or(new QFilter("costtype", "=", 0L));
                QFilter statusFilter = new QFilter("enable", "=", true);
                DynamicObjectCollection objects  = QueryServiceHelper.query("cad_routerulesetting", "id", new QFilter[]{filter, statusFilter});
                for (DynamicObject object : objects) {
                    ids.add(object.getLong("id"));
                }
            }
            filterParameter.getQFilters().add(new QFilter("id", "in", ids));
        });
    }

    /**
     * Sets the record-name controls from "issaverecord" before data is bound, so their visibility
     * matches the loaded value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setRecordNameEnable();
    }

    /**
     * Under app id "aca" the configuration fields are always hidden; otherwise the configured-code
     * and track-number columns follow "configmat".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, "configmat", "configuredcode", "tracknumber");
        } else {
            Boolean configMat = (Boolean) this.getModel().getValue("configmat");
            if(configMat != null && configMat) {
                this.getView().setVisible(true, "configuredcode", "tracknumber");
            } else {
                this.getView().setVisible(false,"configuredcode", "tracknumber");
            }
        }

        // The background parameter defaults to "1". It is kept in the page cache because
        // updateMatInfo only recomputes matcalcprop when this value is exactly "1".
        String updateMatInfo = CadBgParamUtils.getCadBgParamForString("updateMatInfo", "1");
        this.getPageCache().put("updateMatInfo", updateMatInfo);
    }

    /**
     * Opens the material filter form as a modal dialog. It passes the current user id and
     * registers a close callback under the action id "matfilter" for this plugin class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (LABELAP.equals(source.getKey())) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cad_stdcalcmatfilter");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "matfilter"));
            fsp.setCustomParam("user", RequestContext.get().getUserId());
            this.getView().showForm(fsp);
        }
    }

    /**
     * Only "dochecking" and "calculate" trigger work here. Each runs its own validators and, when
     * they pass, opens a form; any other operation key passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch(operateKey) {
            case "dochecking":
                doCheck();
                break;
            case "calculate":
                doCalc();
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    /**
     * Handles field edits using only the first ChangeData entry, taking both the new value and the
     * entry row index from it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        // Evaluated once before the switch, so each branch sees whether a BOM rule was selected at
        // the moment of this change.
        boolean isStartBomRouteRule = isStartBomRule();
        switch (key) {
            case "matnumber":
                // A new material first wipes the row's dependent fields and then recomputes
                // matcalcprop. The group cell stays editable only while the material is empty, so
                // a row holds either a material or a group.
                clearMatInfo(rowIndex);
                updateMatInfo(rowIndex);
                this.getView().setEnable(newValue == null, rowIndex, "matgroup");
                break;
            // Choosing a group locks the material-side cells of that row; clearing the group
            // unlocks them again.
            case "matgroup":
                this.getView().setEnable(Boolean.FALSE, rowIndex, "matnumber","auxprop","configuredcode","tracknumber",
                    "lot", "project");
                DynamicObject matgroup = (DynamicObject)newValue;
                if(matgroup == null) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "matnumber","auxprop","configuredcode","tracknumber",
                        "lot", "project");
                }
                break;
            case "configuredcode":
                // The material is filled from the configured code before matcalcprop is
                // recomputed, so updateMatInfo sees a material. In BOM-rule mode the recompute is
                // skipped for this field and the ones below.
                setMaterialByConfigCode(rowIndex);
                if (!isStartBomRouteRule) {
                    updateMatInfo(rowIndex);
                }
                break;
            case "tracknumber":
                if (!isStartBomRouteRule) {
                    updateMatInfo(rowIndex);
                }
                break;
            case "auxprop":
            case "lot":
            case "project":
                if (!isStartBomRouteRule) {
                    updateMatInfo(rowIndex);
                }
                break;
            // Order matters: updateBomRouteRule writes "bomrule" before setProduceOrgs calls
            // isStartBomRule, so the producing-organisation list reflects the newly defaulted
            // rule.
            case "costtype":
                updateRulePlan();
                updateBomRouteRule();
                setProduceOrgs();
                break;
            case "issaverecord":
                setRecordNameEnable();
                break;
            // Turning configmat on forces and locks iscalccurlevel to true; turning it off resets
            // it to false and unlocks it. In both cases every matentry row is deleted and the
            // "newentry" operation adds a blank row.
            case "configmat":
                Boolean configMat = (Boolean) this.getModel().getValue("configmat");
                if(configMat != null && configMat) {
                    this.getModel().setValue("iscalccurlevel", Boolean.TRUE);
                    this.getView().setEnable(Boolean.FALSE, "iscalccurlevel");
                    this.getView().setVisible(true, "configuredcode", "tracknumber");
                } else {
                    this.getModel().setValue("iscalccurlevel", Boolean.FALSE);
                    this.getView().setEnable(Boolean.TRUE, "iscalccurlevel");
                    this.getView().setVisible(false, "configuredcode", "tracknumber");
                }
                this.getModel().deleteEntryData("matentry");
                this.getView().invokeOperation("newentry", OperateOption.create());
                break;
            default:
                break;
        }
    }

    /**
     * Caches the producing organisations as JSON under "productOrgs" for updateMatInfo. This
     * happens only when a BOM rule is set or some row carries a track number or configured code;
     * otherwise any earlier cached list stays in place.
     */
    private void setProduceOrgs() {
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        Date calcdate = (Date) this.getModel().getValue("calcdate");
        boolean isStartBomRouteRule = isStartBomRule();
        if (isStartBomRouteRule || isTrackNumCal()) {
            List<Long> productOrgs = new ArrayList<>(10);
            // Under "aca" the list is the user's permitted organisations under the cost type's
            // creating organisation, with "04" passed as given; 0L is used when the cost type is
            // not found. Other apps ask StdCalculateHelper with the calc date.
            if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
                DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "createorg");
                productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
            } else {
                productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcdate));
            }
            this.getPageCache().put("productOrgs", SerializationUtils.toJsonString(productOrgs));
        }
    }

    /**
     * Picks the enabled default plan of the chosen cost type. With no cost type, or no such plan,
     * it falls back to PriceRuleConstants.DELRULEPLAN_ID, which the rule-plan lookup always
     * allows.
     */
    private void updateRulePlan() {
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            this.getModel().setValue("ruleplan", PriceRuleConstants.DELRULEPLAN_ID);

        } else {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and("enable", "=", true);
            filter.and("default", "=", true);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[]{filter});
            if (dynamicObject == null) {
                this.getModel().setValue("ruleplan", PriceRuleConstants.DELRULEPLAN_ID);
            } else {
                this.getModel().setValue("ruleplan", dynamicObject.getLong("id"));
            }
        }
    }

    /**
     * For each of the BOM and route rule it tries the enabled default rule of the cost type, then
     * the enabled default rule with costtype 0, then null. Example: cost type 7 has no default BOM
     * rule but a costtype-0 default exists, so that rule's id is written.
     */
    private void updateBomRouteRule() {
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            this.getModel().setValue("bomrule", DEFAULT_BOMRULESETTINGID);
            this.getModel().setValue("routerule", DEFAULT_ROUTERULESETTINGID);
        } else {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter defaultFilter = new QFilter("default", "=", true);
            DynamicObject bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            if (bomRule == null) {
                // 如果未匹配到，则默认取成本类型为空的 bom规则
                filter = new QFilter("costtype", "=", 0L);
                // The same enable and default filters are reused; only the cost type condition
                // changes to 0.
                bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            }
            if (bomRule == null) {
                this.getModel().setValue("bomrule", null);
            } else {
                this.getModel().setValue("bomrule", bomRule.getLong("id"));
            }

            // filter must be rebuilt for the cost type because the BOM fallback above may have
            // replaced it with the costtype 0 condition.
            filter = new QFilter("costtype", "=", costTypeId);
            DynamicObject routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            if (routeRule == null) {
                // 如果未匹配到，则默认取成本类型为空的 工艺路线规则
                filter = new QFilter("costtype", "=", 0L);
                routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{filter, enableFilter, defaultFilter});
            }
            if (routeRule == null) {
                this.getModel().setValue("routerule", null);
            } else{
                this.getModel().setValue("routerule", routeRule.getLong("id"));
            }
        }
    }

    /**
     * Resets the seven material-dependent cells of one row, so values chosen for a previous
     * material are not carried over to a new one.
     */
    private void clearMatInfo(int rowIndex) {
        this.getModel().setValue("matvers", null, rowIndex);
        this.getModel().setValue("auxprop", null, rowIndex);
        this.getModel().setValue("matcalcprop", null, rowIndex);
        this.getModel().setValue("configuredcode", null, rowIndex);
        this.getModel().setValue("tracknumber", null, rowIndex);
        this.getModel().setValue("lot", null, rowIndex);
        this.getModel().setValue("project", null, rowIndex);
    }

    /**
     * 根据配置号设置物料信息
     */
    private void setMaterialByConfigCode(int rowIndex) {
        // Runs only when the row has a configured code but no material. It takes the material from
        // the code's "material.id". The code is then written back so the row ends up holding both
        // the material and the chosen code after the material change.
        DynamicObject configuRedcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        if (configuRedcode == null) {
            return;
        }
        DynamicObject mat = (DynamicObject)getModel().getValue("matnumber",rowIndex);
        if (mat != null) {
            return;
        }
        Long material = configuRedcode.getLong("material.id");
        this.getModel().setValue("matnumber",material,rowIndex);
        this.getModel().setValue("configuredcode",configuRedcode.getLong("id"),rowIndex);
    }
    /**
     * 更新物料属性， 根据物料维度版本
     */
    private void updateMatInfo(int rowIndex) {
        // Any page-cache value other than "1", including a missing one, turns matcalcprop
        // recomputation off.
        String updateMatInfo = this.getPageCache().get("updateMatInfo");
        if(!"1".equals(updateMatInfo)) {
            return;
        }

        DynamicObject mat = (DynamicObject) this.getModel().getValue("matnumber", rowIndex);
        DynamicObject auxprop = (DynamicObject) this.getModel().getValue("auxprop", rowIndex);
        DynamicObject configuRedcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        DynamicObject trackNumber = (DynamicObject) this.getModel().getValue("tracknumber", rowIndex);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project", rowIndex);
        String lot  = (String)this.getModel().getValue("lot", rowIndex);
        // All row values are read first, but nothing is done for a row without a material, such as
        // a group-only row.
        if (mat == null) {
            return;
        }
        long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");

        boolean isStartBomRouteRule = isStartBomRule();
        // In BOM-rule mode the result depends only on the material masterid and the cached
        // producing organisations. If "productOrgs" has not been cached yet, the method returns
        // without touching matcalcprop.
        if (isStartBomRouteRule) {
            String attr = "";
            if(matPropertyMap.containsKey(mat.getString("masterid"))) {
                attr = matPropertyMap.get(mat.getString("masterid"));
            } else {
                String productOrgs = this.getPageCache().get("productOrgs");
                if (CadEmptyUtils.isEmpty(productOrgs)) {
                    return;
                }
                // The JSON list is passed untyped; getMatProduceInfo turns each element into a
                // Long through its string form.
                attr = getMatProduceInfo(SerializationUtils.fromJsonString(productOrgs, List.class), mat.getLong("masterid"));
                matPropertyMap.put(mat.getString("masterid"), attr);
            }
            this.getModel().setValue("matcalcprop", attr, rowIndex);
        } else {
            // 从卷算结果存储表《cad_bomsetting》 中，取之前的卷算结果
            String key = mat.getLong("masterid") + "@"
                + (auxprop == null ? "0" : auxprop.getLong("id")) + "@"
                + (configuRedcode == null ? "0" : configuRedcode.getLong("id")) + "@"
                + (trackNumber == null ? "0" : trackNumber.getLong("id")) + "@"
                + (project == null ? "0" : project.getLong("id")) + "@"
                + lot + "@" + costTypeId;
            String attr = "";
            // Example key: masterid 1001, no auxprop, configured code 55, no track number, no
            // project, null lot, cost type 7 gives "1001@0@55@0@0@null@7". A null lot appears as
            // the text "null".
            if(matPropertyMap.containsKey(key)) {
                attr = matPropertyMap.get(key);
            } else {
                // Looks up an enabled record with status "C" in cad_bomsetting for exactly this
                // material dimension combination, with 0L standing for each empty reference.
                QFilter filter = new QFilter("costtype", "=", costTypeId);
                filter.and(new QFilter("material", "=", mat.getLong("masterid")));
                filter.and(new QFilter("auxprop", "=", auxprop == null ? 0L : auxprop.getLong("id")));
                filter.and(new QFilter("configuredcode", "=", configuRedcode == null ? 0L : configuRedcode.getLong("id")));
                filter.and(new QFilter("tracknumber", "=", trackNumber == null ? 0L : trackNumber.getLong("id")));
                filter.and(new QFilter("project", "=", project == null ? 0L : project.getLong("id")));
                filter.and(new QFilter("lot", "=", lot));
                filter.and(new QFilter("enable", "=", Boolean.TRUE));
                filter.and(new QFilter("status", "=", "C"));
                DynamicObject matCalcProp = QueryServiceHelper.queryOne("cad_bomsetting", "matcalcprop", new QFilter[]{filter});
                if (matCalcProp == null) {//匹配不到卷算结果，默认取 B=外购
                    attr = "B";
                } else {
                    attr = matCalcProp.getString("matcalcprop");
                }
                matPropertyMap.put(key, attr);
            }
            // Only this branch calls updateView for the cell after setting it.
            this.getModel().setValue("matcalcprop", attr, rowIndex);
            this.getView().updateView("matcalcprop", rowIndex);
        }
    }

    /**
     * Converts the organisations to a Long set and queries produce info for the single material.
     * The first row whose materialattr is one of the four listed codes decides the letter; rows
     * with other values are skipped. A null DataSet or no match gives "B". The finally block
     * closes the DataSet on every return path.
     */
    private String getMatProduceInfo(List<Long> productOrgs, Long id) {
        Set<Long> productOrgSet = new HashSet<>(10);
        for(Object productOrg: productOrgs) {
            productOrgSet.add(Long.valueOf(productOrg.toString()));
        }
        DataSet matProduceInfo = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgSet, Collections.singleton(id));
        if (matProduceInfo == null) {
            return "B";
        }
        try {
            while (matProduceInfo.hasNext()) {
                Row row = matProduceInfo.next();
                String materialAttr = row.getString("materialattr");
                if ("10030".equals(materialAttr)) {
                    return "A";
                }
                if ("10040".equals(materialAttr)) {
                    return "B";
                }
                if ("10050".equals(materialAttr)) {
                    return "C";
                }
                if ("10020".equals(materialAttr)) {
                    return "D";
                }

            }
        } finally {
            matProduceInfo.close();
        }
        return "B";
    }

    /**
     * 执行卷算
     */
    private void doCalc() {
        // Validators run in a fixed order and stop at the first failure; each shows its own
        // notification. buildCalcParam is called only after all of them pass.
        if (!costTypeVilidator()) {
            return;
        }
        if(!calcDateVilidator()) {
            return;
        }

        if(!trackNumVilidator()) {
            return;
        }
        if (!configMatQtyVilidator()) {
            return;
        }
        // Read again here because its id keys the mutex below; costTypeVilidator has already
        // ensured it is not null.
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        try {
            // 根据卷算参数，构造卷算入参对象
            final StandCostCalcParam standCostCalcParam = buildCalcParam();

            // 指定范围且只算本层或按配置号卷算时只校验互斥，否则校验并占用互斥锁
            if (standCostCalcParam.getScopetype() != 0 && (standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isTrackCalc())) {
                // getScopetype is current here because buildCalcParam called setScopeType. The
                // check-only branch applies when the scope is specified and either only the
                // current level or configured-code tracking is calculated. Every other case checks
                // and acquires the "stdcalc" mutex for this one cost type id.
                String lockErr = CalcMutexHelper.checkXMutex("stdcalc", new HashSet<Long>(){{add(costtype.getLong("id"));}});
                if (StringUtils.isNotEmpty(lockErr)) {
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
            } else {
                String lockErr = CalcMutexHelper.checkAndRequireXMutex("stdcalc", new HashSet<Long>(){{add(costtype.getLong("id"));}});
                if (StringUtils.isNotEmpty(lockErr)) {
                    this.getView().showErrorNotification(lockErr);
                    return;
                }
            }


            // The progress form receives the whole StandCostCalcParam as a custom parameter and
            // opens floating over this form.
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("cad_taskprogresss");
            lsp.setCustomParam("calcParam", standCostCalcParam);
            lsp.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(lsp);
            // 延时，避免短时间内重复提交卷算
            Thread.sleep(5000);
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, is only logged; no notification
            // reaches the user from this path.
            logger.error("卷算异常", e);
        }

    }

    /**
     * 选中工艺路线规则、BOM规则 或者  选中成本类型 时
     */
    private boolean bomRouteRuleVilidator() {
        // With no BOM rule chosen there is nothing to check. Otherwise both rules must be present,
        // and each missing combination gets its own error message.
        if (!isStartBomRule()) {
            return Boolean.TRUE;
        }
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        DynamicObject routeRule = (DynamicObject) this.getModel().getValue("routerule");
        if (bomRule == null && routeRule == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，" +
                "“卷算取BOM规则”和“卷算取工艺路线规则”不能为空。",
                "StandCostCalPlugin_7", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }
        if (bomRule == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，" +
                "“卷算取BOM规则”不能为空。",
                "StandCostCalPlugin_8", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }
        if (routeRule == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("开启了启用新BOM设置/新工艺路线设置，" +
                "“卷算取工艺路线规则”不能为空。",
                "StandCostCalPlugin_9", "macc-cad-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Runs the same four validators as doCalc, then builds the same parameter object. checkType is
     * overridden from 1 to 2 and the legality-check list opens in a new main tab with calType
     * "cad_stdcalcnew".
     */
    private void doCheck() {
        if (!costTypeVilidator()) {
            return;
        }
        if(!calcDateVilidator()) {
            return;
        }

        if(!trackNumVilidator()) {
            return;
        }

        if (!configMatQtyVilidator()) {
            return;
        }

        // No mutex is checked or taken on this path, unlike doCalc.
        StandCostCalcParam standCostCalcParam = buildCalcParam();
        standCostCalcParam.setCheckType(2);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_checktasksetting");
        fsp.setCaption(ResManager.loadKDString("卷算合法性检查列表",
            "StandCostCalPlugin_2", "macc-cad-formplugin"));
        fsp.setCustomParam("calcParam", standCostCalcParam);
        fsp.setCustomParam("calType", "cad_stdcalcnew");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);

    }

    /**
     * Switching archiving off also resets "isautoreplacerecord" to false, so a hidden auto-replace
     * flag cannot reach buildCalcParam.
     */
    private void setRecordNameEnable() {
        Boolean isSave = (Boolean)this.getModel().getValue("issaverecord");
        if (isSave != null && isSave) {
            this.getView().setVisible(true, "recordname", "isautoreplacerecord");
            this.getView().setEnable(Boolean.TRUE, "recordname");
        } else {
            this.getModel().setValue("isautoreplacerecord", Boolean.FALSE);
            this.getView().setVisible(false, "recordname", "isautoreplacerecord");
            this.getView().setEnable(Boolean.FALSE, "recordname");
        }
    }

    /**
     * setScopeType runs first because scopetype is read on the next lines and again inside
     * isOnlyConfigCalc. The cost type is identified by its masterid string. BOM- and route-rule
     * flags simply mirror whether each rule is set, with 0L written for a missing rule id.
     */
    private StandCostCalcParam buildCalcParam() {
        setScopeType();
        StandCostCalcParam calcParam = new StandCostCalcParam();
        calcParam.setAppNum(this.getView().getFormShowParameter().getAppId());
        calcParam.setScopetype(Integer.parseInt(this.getModel().getValue("scopetype").toString()));
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        calcParam.setCostTypeId(costtype.getString("masterid"));
        Date calcdate = (Date) this.getModel().getValue("calcdate");
        calcParam.setCalcDate(calcdate);
        //长度由成本类型确定，不需要选择
        calcParam.setPriceprecision(costtype.getInt("currency.priceprecision"));
        calcParam.setCheckType(1);
        // These archive fields are copied as they stand; calcDateVilidator has already required a
        // non-blank record name when archiving is on.
        calcParam.setSaveRecord((Boolean) this.getModel().getValue("issaverecord"));
        calcParam.setRecordName((String) this.getModel().getValue("recordname"));
        calcParam.setAutoReplaceRecord((Boolean) this.getModel().getValue("isautoreplacerecord"));
        boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
        calcParam.setCalcCurLevel(iscalccurlevel);
        calcParam.setTrackCalc(isTrackNumCal());
        DynamicObject rulePlan = (DynamicObject) this.getModel().getValue("ruleplan");
        calcParam.setPriceRuleScheme(rulePlan == null ? 0L : rulePlan.getLong("id"));
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        calcParam.setBomRuleSetting(bomRule == null ? 0L : bomRule.getLong("id"));
        DynamicObject routeRule = (DynamicObject) this.getModel().getValue("routerule");
        calcParam.setRouteRuleSetting(routeRule == null ? 0L : routeRule.getLong("id"));
        calcParam.setStartBomRuleCalc(bomRule == null ? Boolean.FALSE : Boolean.TRUE);
        calcParam.setStartRouteRuleCalc(routeRule == null ? Boolean.FALSE : Boolean.TRUE);
        // 是否全配置号卷算
        calcParam.setOnlyConfigCalc(isOnlyConfigCalc());
        // 是否全非配置号卷算
        calcParam.setOnlyNoneConfigCalc(isOnlyNoneConfigCalc());
        DynamicObject matgroupstd = (DynamicObject) this.getModel().getValue("matgroupstd");
        calcParam.setMatGroupStd(matgroupstd == null ? 0L : matgroupstd.getLong("id"));
        calcParam.setMatEntryInfos(getMatEntryInfos());
        calcParam.setConfigMat((Boolean) this.getModel().getValue("configmat"));
        // Record count comes from a background parameter that defaults to 10.
        calcParam.setRecordCount(CadBgParamUtils.getCadParamForInt("recordCount", 10));
        return calcParam;
    }

    private List<String> getMatEntryInfos() {
        DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("matentry");
        List<String> matEntryInfos = new ArrayList<>(10);
        if(CadEmptyUtils.isEmpty(matEntrys)) {
            return matEntryInfos;
        }
        for (DynamicObject matEntry : matEntrys) {
            if(matEntry == null) {
                continue;
            }
            DynamicObject matitem = (DynamicObject) matEntry.get("matnumber");
            DynamicObject auxprop = matEntry.getDynamicObject("auxprop");
            DynamicObject configuredCode = matEntry.getDynamicObject("configuredcode");
            DynamicObject trackNumber = matEntry.getDynamicObject("tracknumber");
            DynamicObject project = matEntry.getDynamicObject("project");
            String lot = matEntry.getString("lot");
            String matcalcprop = matEntry.getString("matcalcprop") == null ? " " : matEntry.getString("matcalcprop");
            DynamicObject matgroup = matEntry.getDynamicObject("matgroup");
            // Unlike the lookup key in updateMatInfo, this uses the material's id rather than its
            // masterid.
            Long matId = matitem == null ? 0L : matitem.getLong("id");
            Long auxpropId = auxprop == null ? 0L : auxprop.getLong("id");
            Long configuredCodeId = configuredCode == null ? 0L : configuredCode.getLong("id");
            Long trackNumberId = trackNumber == null ? 0L : trackNumber.getLong("id");
            Long projectId = project == null ? 0L : project.getLong("id");
            Long matgroupId =  matgroup == null ? 0L : matgroup.getLong("id");
            String matInfo = matId + "@" + auxpropId + "@" + configuredCodeId + "@" + trackNumberId + "@" + projectId + "@" + lot + "@" + matcalcprop + "@" + matgroupId;
            matEntryInfos.add(matInfo);
        }
        return matEntryInfos;
    }

    /**
     * 根据物料分类、物料，设置卷算范围是全部，还是指定
     */
    private void setScopeType() {
        // Starts at 0 (all materials) and switches to 1 as soon as any row has a material or a
        // group; the loop stops at the first such row.
        this.getModel().setValue("scopetype", 0);
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for (DynamicObject dynamicObject : matentry) {
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(!CadEmptyUtils.isEmpty(material) || !CadEmptyUtils.isEmpty(matgroup)) {
                this.getModel().setValue("scopetype", 1);
                break;
            }
        }
    }

    /**
     *  只按配置号卷算
     */
    public Boolean isOnlyConfigCalc() {
        // False for scope 0. Otherwise true only if every row with a material or group also has a
        // configured code; rows with neither are ignored. Example: one row with material and code
        // 55 plus one group-only row gives false.
        int scopeType = this.getModel().getDataEntity().getInt("scopetype");
        if(scopeType == 0) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for (DynamicObject dynamicObject : matentry) {
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(!CadEmptyUtils.isEmpty(material) || !CadEmptyUtils.isEmpty(matgroup)) {
                long configuredcode = dynamicObject.getLong("configuredcode.id");
                if(CadEmptyUtils.isEmpty(configuredcode)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 只按非配置号卷算
     */
    public Boolean isOnlyNoneConfigCalc() {
        // Ignores scopetype, so an entry with no filled rows returns true. Any filled row carrying
        // a configured code makes it false.
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for (DynamicObject dynamicObject : matentry) {
            long material = dynamicObject.getLong("matnumber.masterid");
            long matgroup = dynamicObject.getLong("matgroup.id");
            if(!CadEmptyUtils.isEmpty(material) || !CadEmptyUtils.isEmpty(matgroup)) {
                long configuredcode = dynamicObject.getLong("configuredcode.id");
                if(!CadEmptyUtils.isEmpty(configuredcode)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * A missing cost type stops both check and calculate, since later steps read its id, masterid
     * and currency precision.
     */
    private boolean costTypeVilidator() {
        DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
        if (costtype == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“成本类型”不能为空。",
                "StandCostCalPlugin_3", "macc-cad-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 卷算日期，如果开启了存档，则档案名称不能为空
     */
    private boolean calcDateVilidator() {
        // Checks in order: a calc date is set; with archiving on, the record name is non-blank
        // after trimming; the name has no punctuation; and "only current level" needs at least one
        // row with a material or group.
        Date calcDate = (Date)this.getModel().getValue("calcdate");
        if (calcDate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“卷算日期”不能为空。",
                "StandCostCalPlugin_4", "macc-cad-formplugin"));
            return false;
        }

        Boolean isSave = (Boolean)this.getModel().getValue("issaverecord");
        if (isSave != null && isSave) {
            String recordName = ((String) this.getModel().getValue("recordname")).trim();
            if(CadEmptyUtils.isEmpty(recordName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("开启了存档，“档案名称”不能为空。",
                    "StandCostCalPlugin_10", "macc-cad-formplugin"));
                return false;
            }
        }

        if (isSave != null && isSave) {
            String recordName = ((String) this.getModel().getValue("recordname")).trim();
            // \p{P} strips every Unicode punctuation character, so any length change means
            // punctuation was present. Example: "cost-2" becomes "cost2" and is rejected.
            String recordNameStr = recordName.replaceAll("\\p{P}", "");
            if(recordName.length() != recordNameStr.length()) {
                this.getView().showErrorNotification(ResManager.loadKDString("“档案名称”存在特殊字符，请修改。",
                        "StandCostCalPlugin_11", "macc-cad-formplugin"));
                return false;
            }
        }

        boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        List<String> matIds = new ArrayList<>(5);
        // The loop stops at the first row with a material or group, because only whether at least
        // one such row exists matters below.
        for (DynamicObject matdetai : matentry) {
            if (matdetai.getString("matnumber") != null) {
                matIds.add(matdetai.getString("matnumber"));
                break;
            }
            if (matdetai.getString("matgroup") != null) {
                matIds.add(matdetai.getString("matnumber"));
                break;
            }
        }
        if (iscalccurlevel && matIds.size()<1) {
            this.getView().showErrorNotification(ResManager.loadKDString("未指定物料，不能只计算本层物料。",
                "StandCostCalPlugin_0", "macc-cad-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Applies only when some row carries a track number or configured code. Every row with a
     * material or group must then have one of the two. Example: one row with code 55 and another
     * with a bare material fails.
     */
    private boolean trackNumVilidator() {
        if(!isTrackNumCal()) {
            return true;
        }
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        Boolean isExistTrackIsNull = false;
        for (DynamicObject matdetai : matentry) {
            DynamicObject mat = matdetai.getDynamicObject("matnumber");
            DynamicObject matgroup = matdetai.getDynamicObject("matgroup");
            DynamicObject track = matdetai.getDynamicObject("tracknumber");
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");
            if ((mat != null || matgroup != null) && track == null && configured == null) {
                isExistTrackIsNull = true;
                break;
            }
        }
        if (isExistTrackIsNull) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前“成本类型”按配置号计算，" +
                    "请先移除非配置号维度的物料或物料分类，再进行操作。",
                "StandCostCalPlugin_14", "macc-cad-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Counts distinct non-zero configured-code ids across rows; duplicates count once. Exceeding
     * the background limit, default 200, shows a tip and blocks the operation.
     */
    private boolean configMatQtyVilidator() {
        if(!isTrackNumCal()) {
            return true;
        }
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        Set<Long> configIds = new HashSet<>(10);
        for (DynamicObject matdetai : matentry) {
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");
            if (configured == null || CadEmptyUtils.isEmpty(configured.getLong("id"))) {
                continue;
            }
            configIds.add(configured.getLong("id"));
        }
        int calcLimitSize = CadBgParamUtils.getCadParamForInt("calcLimitSizeForConfig", 200);
        if (configIds.size() > calcLimitSize) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前指定卷算的配置号超过%s个，请重新选择。",
                    "StandCostCalPlugin_15", "macc-cad-formplugin"), calcLimitSize));

            return false;
        }
        return true;
    }

    /**
     * True as soon as any row has a track number or a configured code; an empty entry gives false.
     */
    private boolean isTrackNumCal() {
        DynamicObjectCollection matentry = this.getModel().getEntryEntity("matentry");
        for (DynamicObject matdetai : matentry) {
            DynamicObject track = matdetai.getDynamicObject("tracknumber");
            DynamicObject configured = matdetai.getDynamicObject("configuredcode");
            if (track != null || configured != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the BOM rule decides this; the route rule is not consulted.
     */
    private Boolean isStartBomRule() {
        DynamicObject bomRule = (DynamicObject) this.getModel().getValue("bomrule");
        return bomRule == null ? Boolean.FALSE : Boolean.TRUE;
    }
}
