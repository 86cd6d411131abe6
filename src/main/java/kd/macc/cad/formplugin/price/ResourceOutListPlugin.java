/*
 * Backs the list page of outsourced-resource standard rate records (entity cad_resourceout),
 * handling toolbar clicks, filter setup, dialog callbacks and several pricing and update actions.
 * The selected cost type id is the shared state: filter init, search clicks and getCacheCostType
 * write it to the page cache under "CostType", and almost every action reads it from there.
 * Purchase pricing runs in the request under a cost-type mutex, matching purchase prices to
 * resources through "material#version#auxiliary" keys and saving new or updated rate records. Auto
 * pricing runs as a progress task under a distributed lock, leaves its result map in the page
 * cache as "responseInfo", and closedCallBack reports it. Quick update first validates the
 * selection and reference state, then opens a modal.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * 外协资源标准费率价目表【列表】
 */
public class ResourceOutListPlugin extends AbstractListPlugin {

    /**
     * Shared logger for pricing results, reference analysis and service-call failures.
     */
    private static final Log logger = LogFactory.getLog(ResourceOutListPlugin.class);

    /**
     * Separator in the composite material keys built by getResToMatMap and used to split ids from
     * the purchase price map, e.g. "1001#0#5" for master id 1001, no version and auxiliary id 5.
     */
    public static final String SPLIT_1 = "#";

    /**
     * Action id that ties the auto-pricing progress task's close callback to the result handling
     * in closedCallBack.
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";

    /**
     * Registers this plugin for clicks on items of the bar_new toolbar, so beforeItemClick and
     * itemClick receive them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }

    /**
     * Keys are upper-cased before matching, so "tblnew" and "TBLNEW" take the same branch. For the
     * listed edit-style items, PriceCommon.checkType gets the event, the cached cost type and a
     * label. SYNCOSTTYPE is matched only so it falls through without a check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
          case "TBLNEW":
          case "TBLDEL":
          case "TBLSUBMIT":
          case "TBLUNSUBMIT":
          case "TBLCHECK":
          case "TBLUNAUDIT":
          case "TBLCOPY":
            String tip = ResManager.loadKDString("外协资源标准费率价目表", "ResourceOutListPlugin_18", "macc-cad-formplugin");
            // getCacheCostType may pick and cache a default cost type here when none is cached
            // yet.
            PriceCommon.checkType(this.getView(), evt, getCacheCostType(), tip);
            break;
          case "SYNCOSTTYPE":
            break;
        }

    }

    /**
     * Dispatches toolbar item keys to the action methods below; unknown keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
          case "syncosttype":
            // The sync dialog opens only when the current user holds the given permission item on
            // cad_resourceout; otherwise the click returns without any message from this method.
            if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_resourceout",
                "47156aff000000ac")) {
                return;
            }
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // The currently selected list rows are passed as they are; an empty selection is not
            // rejected here.
            Util.openSyncCostTypeView(getView(), "cad_resourceout", rows);
            break;
          case "purpricingrule":
            // 采购取价规则
            showPurPricingRule();
            break;
          case "purpricing":
            // 采购取价
            doPurPricing();
            break;
          case "quickupdate":
            showQuickUpdateApply();
            break;
          case "autoprice":
            // 自动取价
            doAutoPrice();
            break;
          case "updateexpdate":
            // 升级到最新
            updateExpdate();
            break;
          default:
            break;
        }
    }

    /**
     * Routes dialog and task results by action id. The two update dialogs and auto pricing end
     * with a list refresh; the rule dialog and quick update only show a notification.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "purPricingRule":
                // The pricing-rule dialog returns the string "success" on save; null or any other
                // value shows nothing.
                String res = (String) closedCallBackEvent.getReturnData();
                if (res != null) {
                    if (res.equals("success")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("采购取价规则保存成功。", "ResourceOutListPlugin_1", "macc-cad-formplugin"));

                    }
                }
                break;
            case "updateStandCostBack":
            case "updateEffDateBack":
                this.getView().invokeOperation("refresh");
                break;
            case "closedcallback_quickupdate":
                // Quick update returns a map with "result" and "msg"; a missing map or missing
                // result ends silently, and any result other than "success" is shown as an error
                // with the returned message.
                HashMap<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
                if (null == returnData) {
                    return;
                }
                Object result = returnData.get("result");
                if (null == result) {
                    return;
                }
                String msg = (String)returnData.get("msg");
                if ("success".equals(String.valueOf(result))) {
                    this.getView().showSuccessNotification(msg);
                } else {
                    this.getView().showErrorNotification(msg);
                }
                break;
            // The progress task has written its result JSON to the page cache before this callback
            // runs, so the loading mask is hidden first and then the cached map is read back.
            case closeBack_doPricing:
                this.getView().hideLoading();
                BillList billList = getControl("billlistap");
                String responseInfo = getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}", responseInfo);
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                Map<String, Object> resultMap = SerializationUtils.fromJsonString(responseInfo, Map.class);
                // "status" and "existFailedCalcRule" are read as Booleans; the task's catch block
                // sets both, so a failed service call still yields a readable map.
                boolean status = (Boolean) resultMap.get("status");
                boolean existFailedCalcRule = (Boolean) resultMap.get("existFailedCalcRule");
                if (!status) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("自动取价过程发生异常：%s。", "ResourceOutListPlugin_21", "macc-cad-formplugin"),
                            resultMap.get("errMsg")));
                } else {
                    // A missing count counts as 0. For example count 12 gives the message that 12
                    // records were imported; 0 gives the "no matching data" message.
                    int count = resultMap.get("count") == null ? 0 : (int) resultMap.get("count");
                    if (count == 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。", "ResourceOutListPlugin_16", "macc-cad-formplugin"));
                    } else {
                        String tips =String.format(ResManager.loadKDString("成功引入%1$s条数据。", "ResourceOutListPlugin_17", "macc-cad-formplugin"), count);
                        this.getView().showSuccessNotification(tips);
                    }
                    // Failed calculation-rule tips are shown in addition to the success message,
                    // so one run can show both.
                    if (existFailedCalcRule) {
                        this.getView().showErrorNotification(resultMap.get("failedCalcRuleTips").toString());
                    }
                }
                // Refresh runs after any non-empty result, failed or successful.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * 快速更新
     */
    private void showQuickUpdateApply() {
        // Quick update checks, in order: a cost type exists and is not type "0", at least one row
        // is selected, every selected record has status "C", some resource needs updating, no
        // resource group carries two price rules, and no duplicate dimension combination exists.
        // Only when all pass does it open the cad_quickapplyupdate_md modal with the analysis
        // results.
        String costtypeId = getCacheCostType();
        if (CadEmptyUtils.isEmpty(costtypeId)) {
            logger.info("无法获取到成本类型。");
            return;
        }
        Long costTypeId = Long.parseLong(costtypeId);

        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "type");
        if (null != costType) {
            // Type "0" is the cost type the message calls accounting cost; such cost types are
            // rejected. A missing cost type record skips this check.
            if ("0".equals(costType.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。", "ResourceOutListPlugin_2", "macc-cad-formplugin"));
                return;
            }
        }

        List<Long> ids = getSelectedIds();

        if (CollectionUtils.isEmpty(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条外协资源标准费率价目表记录执行快速更新。", "ResourceOutListPlugin_3", "macc-cad-formplugin"));
            return;
        }

        // One query gives both the resource ids of the selection and the bill numbers of records
        // not in status "C".
        Map<String, Set<Object>> resultMap = getResourcesByIds(ids);
        // Any selected record not in status "C" blocks the whole update, and all offending bill
        // numbers are listed in one message.
        if (!CadEmptyUtils.isEmpty(resultMap.get("billNos"))) {
            String content = String.format(ResManager.loadKDString("以下单据未审核，请重新选择，单据编号为：%s。", "ResourceOutListPlugin_4", "macc-cad-formplugin"), resultMap.get("billNos"));
            this.getView().showMessage(ResManager.loadKDString("单据状态校验未通过。", "ResourceOutListPlugin_5", "macc-cad-formplugin"), content, MessageTypes.Default);
            return;
        }
        // 查询被工艺路线、成本bom等引用的资源（排除数据集是A类型和启用状态的才算被引用了）
        Map<String, Set<Object>> resMap = getResourcesByNoRefAndMaterialsForResourcesByRef(costTypeId, resultMap.get("resIds"));

        // Both keys are always present on success because
        // getResourcesByNoRefAndMaterialsForResourcesByRef puts them before returning; it throws
        // instead of returning a partial map.
        if (resMap.get("matForResByRef").isEmpty() && resMap.get("resourcesByNoRef").isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要更新的资源，无需更新。", "ResourceOutListPlugin_6", "macc-cad-formplugin"));
            return;
        }

        // Returns the resource label of a group with conflicting price rules, or null when every
        // group is consistent.
        String matInfo = getMulPriceRule(ids);
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则，请重选。", "ResourceOutListPlugin_19",
                            "macc-cad-formplugin"),
                    matInfo));
            return;
        }
        // Returns an empty string when there are no duplicates, so the isEmpty check covers both
        // null and "".
        String mulMatKcInfo = getMulMatKcInfo(ids);
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("快速更新失败，“%s”存在相同维度组合“资源+物料+辅助属性”。", "ResourceOutListPlugin_20",
                            "macc-cad-formplugin"),
                    mulMatKcInfo));
            return;
        }

        // The modal receives the cost type, the selected ids, the materials of referenced
        // resources and the unreferenced resources; its close action id is handled in
        // closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_quickapplyupdate_md");
        formShowParameter.setCloseCallBack(
                new CloseCallBack(this.getClass().getName(), "closedcallback_quickupdate"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("costtype", costtypeId);
        formShowParameter.setCustomParam("sourcePage", "resource");
        formShowParameter.setCustomParam("resourceformid", "cad_resourceout");
        formShowParameter.setCustomParam("ids", ids);
        formShowParameter.setCustomParam("resourceMatIds", resMap.get("matForResByRef"));
        formShowParameter.setCustomParam("resourcesByNoRef", resMap.get("resourcesByNoRef"));
        // This page sends an empty set for the auxiliary-property parameter.
        formShowParameter.setCustomParam("resourceMatByUseAuxp", new HashSet<>(1));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查询资源标准费率对应的资源是否被工艺路线/成本bom引用，以及返回未被实际引用的物料
     * 
     * @param costType:成本类型
     * @param resIds:被外协费率维护引用的所有资源id
     * @return Map<String, Set<Object>>: resourcesByNoRef：未被引用的资源id，matForResByRef：实际被引用了的资源对应的物料id
     */
    private Map<String, Set<Object>> getResourcesByNoRefAndMaterialsForResourcesByRef(Long costType, Set<Object> resIds) {
        // Splits the selected resources into those that are referenced and those that are not.
        // Referenced resources are removed from resIds and their materials collected; the
        // remaining set, further reduced by isOnlyRefByNotAType, is returned as
        // "resourcesByNoRef". The passed-in set is modified in place and returned as that value.
        Map<String, Set<Object>> resMap = new HashMap<>(16);

        Set<Object> materialsForResourcesByRef = new HashSet<>(10);

        Set<String> resources = new HashSet<>(10);
        Set<String> routerByRef = new HashSet<>(10);
        Set<String> bomByRef = new HashSet<>(10);

        // All four DataSets are declared outside the try so the finally block can close whichever
        // ones were opened.
        DataSet routers = null, routerSettings = null, bomSettings = null, materialsByNotUseAuxpty = null;
        try {
            // Routers of process type "A" whose activity entries use any selected resource; each
            // row is one router-resource pair.
            QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "in", resIds);
            QFilter processTypeFilter = new QFilter("processtype", "=", "A");
            // 查询当前选中的资源直接被工艺路线分录直接引用的情况
            routers = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_router",
                    "cad_router", "id as routerid,processentry.actentryentity.actresource as resource,processentry.actentryentity.actresource.number as resourcenumber",
                    new QFilter[] {routerFilter,processTypeFilter}, null);

            // Router settings of this cost type with router type "A" and status "C" supply the
            // materials that each router serves.
            QFilter costTypeFilter = new QFilter("costtype", "=", costType);
            QFilter routerTypeFilter = new QFilter("routertype", "=", "A");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // 查询工艺路线的设置
            routerSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_routersetting",
                    "cad_routersetting", "router,router.number as routernumber,materialentry.material as material,materialentry.material.number as matnumber",
                    new QFilter[] {costTypeFilter,routerTypeFilter,statusFilter}, null);
            // Only BOM settings with status "C" and isdowncalc "1" count as references.
            QFilter isdowncalcFilter = new QFilter("isdowncalc", "=", "1");
            // 查询成本bom被引用情况，只要启用状态和参与下层核算的
            bomSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_bomsetting",
                    "cad_bomsetting", "bom,bom.number bomnumber,material,material.number as matnumber",
                    new QFilter[] {costTypeFilter, statusFilter, isdowncalcFilter}, null);

            // 已审核且启用的物料
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Materials with status "C" that are enabled; isuseauxpty is fetched for the join
            // output but is not filtered on.
            materialsByNotUseAuxpty = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#bd_material",
                    "bd_material", "number as matnumber,masterid as materialid,isuseauxpty",
                    new QFilter[] {statusFilter,enableFilter}, null);

            // The left join to settings is followed by inner joins on material, so a router
            // survives only when it has a setting whose material also has a qualifying BOM setting
            // and is an enabled material. Example: resource R used by router X, X set up for
            // material M, M with a BOM setting, gives one row (R, M).
            routers = routers.join(routerSettings, JoinType.LEFT).on("routerid", "router")
                    .select(new String[] {"resource","resourcenumber","routernumber","material","matnumber"}).finish()
                    .join(bomSettings, JoinType.INNER).on("material", "material")
                    .select(new String[] {"resource","resourcenumber","routernumber","bomnumber","material","matnumber"}).finish()
                    .join(materialsByNotUseAuxpty, JoinType.INNER).on("material", "materialid")
                    .select(new String[] {"resource","resourcenumber","routernumber","bomnumber","material","matnumber","isuseauxpty"}).finish();

            // Each surviving row marks its resource as referenced and records its material; router
            // and BOM numbers are collected only for the log.
            while (routers.hasNext()) {
                Row row = routers.next();
                if (null == row.getString("resourcenumber")) {
                    continue;
                }
                // 当前选中的资源，在工艺路线/成本bom被引用，就把它从resIds里面去掉
                if (resIds.contains(row.getLong("resource"))) {
                    // Removing here shrinks resIds, so the later loop only examines resources that
                    // did not survive the joins.
                    resIds.remove(row.getLong("resource"));
                }
                // Materials are collected per row, so a resource used for several materials adds
                // each of them.
                materialsForResourcesByRef.add(row.getLong("material"));
                resources.add(row.getString("resourcenumber"));
                routerByRef.add(row.getString("routernumber"));
                bomByRef.add(row.getString("bomnumber"));
            }

            // 当前成本类型下已审核的工艺路线设置对应的工艺路线id
            List<Long> routerIds = new ArrayList<>(10);
            // Router ids of this cost type's settings with status "C", with no router-type filter,
            // feed the per-resource checks below.
            DynamicObjectCollection routerEntrys = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[] {costTypeFilter,statusFilter});
            for (DynamicObject router:routerEntrys) {
                routerIds.add(router.getLong("router"));
            }
            // Uses the iterator's remove so the set can shrink while it is being walked; a plain
            // for-each with resIds.remove would throw.
            Iterator<Object> resIdIterator = resIds.iterator();
            while (resIdIterator.hasNext()) {
                Object resId = resIdIterator.next();
                if (isOnlyRefByNotAType(routerIds, resId)) {
                    resIdIterator.remove();
                }
            }

            // Whatever is left was neither found by the joins nor referenced only by non-"A"
            // routers.
            resMap.put("resourcesByNoRef", resIds);
            // 实际被引用了的资源id对应的物料
            resMap.put("matForResByRef", materialsForResourcesByRef);
            logger.info("资源快速更新-未被引用的资源：" + resIds);
            logger.info("资源快速更新-已被引用的资源：" + resources + "，引用的工艺路线：" + routerByRef + "，引用的成本BOM及成本BOM设置：" + bomByRef);
        } catch (Exception e) {
            logger.error("外协资源标准费率价目表快速更新-获取被引用的资源失败，失败原因：", e);
            // Any failure is logged and rethrown unchecked, so the caller never sees a half-filled
            // map.
            throw new RuntimeException(e);
        } finally {
            // Closes all four DataSets whether or not the query succeeded.
            DataSetUtils.colse(new DataSet[] {routers, routerSettings, bomSettings, materialsByNotUseAuxpty});
        }

        return resMap;
    }

    /**
     * 外协资源在工艺路线中：是否只被B/C类型的工艺路线引用，且不被A类型的工艺路线引用
     * 
     * @param routerIds：当前成本类型下已审核的工艺路线设置对应的工艺路线id
     * @param resId：当前选中的资源id
     * @return：true只被B/C类型的工艺路线引用，且不被A类型的工艺路线引用；false，不被B/C类型的工艺路线引用，或被A类型的工艺路线引用
     */
    private boolean isOnlyRefByNotAType(List<Long> routerIds, Object resId) {
        // Both checks are limited to the routers in routerIds that contain the resource in an
        // activity entry; resId arrives as Object and is parsed through its string form.
        QFilter idFilter = new QFilter("id", "in", routerIds);
        QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "=", Long.parseLong(resId.toString()));
        QFilter processAFilter = new QFilter("processtype", "=", "A");
        QFilter processBCFilter = new QFilter("processtype", "!=", "A");

        // Two existence queries, one for type "A" routers and one for any other type.
        boolean existsA = QueryServiceHelper.exists("cad_router",
                new QFilter[] {idFilter, routerFilter, processAFilter});
        boolean existsBC = QueryServiceHelper.exists("cad_router",
                new QFilter[] {idFilter, routerFilter, processBCFilter});
        // True only for a resource used by some non-"A" router and by no "A" router; no use at all
        // gives false, as does any "A" use.
        if (!existsA && existsBC) {
            return true;
        }
        return false;
    }

    /**
     * 根据选中的id，获取对应的资源id
     * 
     * @param ids ：所有被选中的ids
     * @return resIds：被选中的资源，billNos:单据状态不是已审核的单据号
     */
    private Map<String, Set<Object>> getResourcesByIds(List<Long> ids) {
        // Queries the selected records by id and returns "resIds" with their distinct resources
        // and "billNos" with records whose billstatus is not "C".
        Map<String, Set<Object>> resMap = new HashMap<>(4);
        DynamicObjectCollection resourceDyoCol = QueryServiceHelper.query("cad_resourceout",
                "resource.id,billstatus,billno", new QFilter[] {new QFilter("id", "in", ids)});
        Set<Object> resIds = new HashSet<>(ids.size());
        Set<Object> billNoIds = new HashSet<>(ids.size());
        resourceDyoCol.forEach(dyo -> {
            resIds.add(dyo.get("resource.id"));
            // Any status other than "C", including null, puts the bill number into the blocking
            // list.
            if (!"C".equals(dyo.getString("billstatus"))) {
                billNoIds.add(dyo.getString("billno"));
            }
        });
        resMap.put("resIds", resIds);
        resMap.put("billNos", billNoIds);
        return resMap;
    }

    /**
     * 获取当前选中的行id
     *
     * @return 返回当前选中的ids
     */
    private List<Long> getSelectedIds() {
        // Returns an empty list, never null, when nothing is selected.
        List<Long> ids = new ArrayList<>(10);
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (!CollectionUtils.isEmpty(rows)) {
            // Primary keys are parsed from their string form, so each must be numeric.
            rows.forEach(row -> ids.add(Long.parseLong(row.getPrimaryKeyValue().toString())));
        }
        return ids;
    }

    /**
     * 获取当前成本类型id
     */
    private String getCurrCostTypeId() {
        // Unlike getCacheCostType, this does not fall back to a default; it shows a tip and
        // returns "" so callers can stop.
        String costTypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "ResourceOutListPlugin_7", "macc-cad-formplugin"));
            return "";
        }

        return costTypeId;
    }

    /**
     * 采购取价
     */
    private void doPurPricing() {
        // Purchase pricing needs a cached cost type, a cost type with isuseversion set, rule data
        // that passes PurPricingRuleHelper.checkData and the "pricing_res" mutex. It then matches
        // purchase prices to resources by material key and creates or updates one rate record per
        // matched entry.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        // 成本类型需启用 isuseversion 才能进行采购取价
        DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(costTypeId),
                "cad_costtype");
        // A cost type missing from the cache is not rejected here; only a loaded one without
        // isuseversion stops pricing.
        if (costType != null && !costType.getBoolean("isuseversion")) {
            this.getView().showErrorNotification(ResManager.loadKDString("成本类型未启用“卷算不按物料版本计算”，不能进行采购取价，请检查。", "ResourceOutListPlugin_8", "macc-cad-formplugin"));
            return;
        }

        // The same param object is carried through all later steps and is changed per material
        // inside the loop.
        PurPriceParamDto param = this.wrapCommonParam(Long.valueOf(costTypeId));

        // 参数检查
        boolean isPass = PurPricingRuleHelper.checkData(param);
        // checkData returns false to stop; no message is shown by this method in that case.
        if (!isPass) {
            return;
        }

        // A non-empty string means another run holds the mutex for this cost type; the text is
        // shown and nothing is locked.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        try {
            // Every path after the lock is inside this try, so the early returns below still reach
            // the release in finally.
            Map<String, PurPriceParamDto> matWithPriceMap = PurPricingRuleHelper.getMatPriceMap(param);

            if (null == matWithPriceMap || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "ResourceOutListPlugin_9", "macc-cad-formplugin"));
                return;
            }

            // 物料id集合
            Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, SPLIT_1);

            // 获取计价规则(当前单据只有一条规则)
            DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);

            // null means no usable resource material field or a failed query; an empty map means
            // no resource matched. The two get different messages.
            Map<String, Long> resMatMap = getResToMatMap(ruleRes, matIds);

            // null comes from a rule without a resource material field or a failed resource query
            // in getResToMatMap; an empty map means no resource matched.
            if (null == resMatMap) {

                this.getView().showTipNotification(ResManager.loadKDString("采购取价规则下，在“资源对应物料字段”中请选择相应的物料字段。", "ResourceOutListPlugin_10", "macc-cad-formplugin"));
                return;
            }

            if (resMatMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceOutListPlugin_11", "macc-cad-formplugin"));
                return;
            }

            // 获取当前资源标准费率
            Map<Long, DynamicObject> resRateMap = getResRateMap(param, resMatMap);

            // Keys not found in resMatMap, or mapped to resource id 0, are skipped, so only
            // matched entries produce records.
            List<DynamicObject> resRateList = new ArrayList<>(10);
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {

                String matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                // Copies this entry's price and data source into the shared param, because
                // generateNewResRate, updateCurrResRateByMatPrice and fillBillInfo all read them
                // from param rather than from the entry.
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());

                // The lookup only hits when the price map's keys follow the same
                // "material#version#auxiliary" layout that getResToMatMap builds.
                Long resId = resMatMap.get(matKey);
                // A resource with an existing rate for this cost type gets its detail fields
                // overwritten; otherwise a new record is built.
                if (null != resId && resId.longValue() != 0L) {
                    DynamicObject currResRate = resRateMap.get(resId);
                    if (currResRate == null) {
                        // 物料对应的资源标准费率不存在时，创建新的资源标准费率
                        currResRate = this.generateNewResRate(param, resId);
                    }
                    else {
                        // 物料对应的资源标准费率存在时，按照物料的新价格更新明细数据
                        this.updateCurrResRateByMatPrice(currResRate, param);
                    }
                    // Runs for both new and existing records, setting data source, auditor, audit
                    // date and status "C".
                    this.fillBillInfo(currResRate, param);
                    resRateList.add(currResRate);
                }
            }

            // 保存更新后的资源标准费率
            if (!resRateList.isEmpty()) {
                // Only entries the save returns as DynamicObject are counted as successful.
                Object[] result = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));
                List<Object> successPks = new ArrayList<>(16);
                // The successful keys are recorded as calculation data changes under the "doprice"
                // operation key, and only when at least one save succeeded.
                for (Object obj:result) {
                    if (obj instanceof DynamicObject) {
                        successPks.add(((DynamicObject) obj).getPkValue());
                    }
                }
                String opKey = "doprice";
                logger.info("当前实体：cad_resourceout通过操作" + opKey + "变更数据条数：" + successPks.size());
                // The success message and refresh follow any non-empty save attempt, even if no
                // record was saved.
                if (successPks.size() > 0) {
                    int size =  RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourceout", successPks, opKey);
                    logger.info("保存实体：cad_resourceout变更记录成功条数：" + size);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。", "ResourceOutListPlugin_12", "macc-cad-formplugin"));
                this.getView().invokeOperation("refresh");
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceOutListPlugin_11", "macc-cad-formplugin"));
            }
        } finally {
            // Releases the same cost-type mutex taken above, on every path out of the try.
            CalcMutexHelper.releaseXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * 补全单据信息
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param) {
        // Runs after generateNewResRate, so the "A" status it sets is replaced by "C" and new
        // records are saved already audited.
        resRate.set("datasrc", param.getCurrDataSrc());
        resRate.set("auditor", param.getUserId());
        resRate.set("auditdate", param.getCurrTime());
        resRate.set("billstatus", "C");
    }

    /**
     * 设置明细表字段信息
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param) {
        // Element and subelement come from the pricing parameters, overwriting any existing values
        // on an updated record.
        resRate.set("subelement", param.getSubelementId());
        resRate.set("element", param.getElementId());

        resRate.set("calcbasis", param.getCalcbasis());
        resRate.set("resourceunit", param.getResourceUnit());
        // The basis is read back after being set, so the branch follows the parameter value.
        String calcbasis = resRate.getString("calcbasis");
        // Basis "001" puts the price in qty and zeroes amount; "002" or "003" put it in amount and
        // zero qty. Any other basis leaves both fields untouched. Example: price 8.50 with basis
        // "002" gives amount 8.50, qty 0.
        if ("001".equals(calcbasis)) {
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        }
        else if ("002".equals(calcbasis) || "003".equals(calcbasis)) {
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * 根据物料的价格，更新对应的资源标准费率信息
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param) {
        // 获取明细表信息
        setDetailInfo(resRate, param);
    }

    /**
     * 生成新的资源标准费率
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId) {
        // New records are built on the target entity from wrapCommonParam, cad_resourceout, for
        // the given resource.
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());

        // The bill number comes from the entity's code rule, evaluated against the freshly created
        // object.
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(), resRate, "");
        resRate.set("billno", billno);
        resRate.set("costtype", param.getCostTypeId());
        resRate.set("currency", param.getCurrencyId());
        // "A" is only an interim status; fillBillInfo sets "C" before saving.
        resRate.set("billstatus", "A");

        // 获取明细表信息
        resRate.set("resource", resId);
        setDetailInfo(resRate, param);

        // Creator and creation time share the user and timestamp taken once in wrapCommonParam, so
        // every record of one run gets the same time.
        resRate.set("creator", param.getUserId());
        resRate.set("createtime", param.getCurrTime());

        return resRate;
    }

    /**
     * 根据计价规则，获取物料键和资源id的映射
     *
     * @param ruleRes 计价规则。
     * @param matIds 物料id集合。
     * @return 物料键（物料#版本#辅助属性）和资源id的映射。
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds) {

        // The rule names which fields on mpdm_resources hold the material, version and auxiliary
        // property; only the material field is required.
        String matField = ruleRes.getString("res_mat");
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");

        // A rule with no resource material field yields null, which the caller reports by asking
        // for the material field.
        if (StringUtils.isEmpty(matField)) {
            return null;
        }

        // The material field is selected as its masterid under the field's own name, so
        // res.getLong(matField) later returns the master id that the price map uses.
        StringBuilder resFields = new StringBuilder("id");
        resFields.append(",").append(matField).append(".masterid").append(" AS ").append(matField);
        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }
        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }

        // Limits the query to resources with status "C", enabled and whose material master id is
        // in matIds.
        QFilter resQF = this.getMpdmQf(matField, matIds);

        DynamicObjectCollection resources = null;
        try {
            // A field name in the rule that the query cannot resolve surfaces as a
            // RuntimeException here.
            resources = QueryServiceHelper.query("mpdm_resources", resFields.toString(), new QFilter[] {resQF});
        }
        catch (RuntimeException e) {
            // A failed query returns null, the same value as a missing material field, so the
            // caller shows the "choose a material field" tip.
            logger.error("结构转换错误：", e);
            return null;
        }

        // If two resources produce the same key, the later one overwrites the earlier, so each key
        // maps to exactly one resource.
        Map<String, Long> resMatMap = new HashMap<>(16);
        if (null != resources) {
            resources.forEach(res -> {
                StringBuilder matKey = new StringBuilder();
                // Missing version or auxiliary fields are written as 0 so the key always has three
                // parts; material 1001 with auxiliary 5 and no version field gives "1001#0#5".
                matKey.append(res.getLong(matField)).append(SPLIT_1)
                    .append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0L).append(SPLIT_1)
                    .append(StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField) : 0L);

                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }
        return resMatMap;
    }

    /**
     * 获取过滤条件
     *
     * @param matField 资源上的物料字段
     * @param matIds 物料id集合
     */
    protected QFilter getMpdmQf(String matField, Set<Long> matIds) {

        // Protected, so subclasses can change which resources are candidates; the default keeps
        // status "C", enabled, and material master id in matIds.
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", true));
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));

        return resQF;
    }

    /**
     * 获取当前资源标准费率信息
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param, Map<String, Long> resMatMap) {
        // Loads every rate of this cost type for any resource in the material map, keyed by
        // resource id.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=", param.getCostTypeId()));
        qfList.add(new QFilter("resource", "in", resMatMap.values()));

        // Fetches primary keys first and then loads full objects, because the records are modified
        // and saved later.
        List<Object> resRateIds =
            QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(), qfList.toArray(new QFilter[] {}), null, -1);

        // 按主键批量加载标准费率单据
        DynamicObject[] resRates = BusinessDataServiceHelper.load(resRateIds.toArray(),
            EntityMetadataCache.getDataEntityType(param.getTargetEntity()));

        // Returns an empty map when nothing matches, so every matched resource then gets a new
        // record.
        Map<Long, DynamicObject> resAndResRateMap = new HashMap<>(16);
        if (null != resRates && resRates.length > 0) {
            for (int i = 0; i < resRates.length; i++) {
                // When one resource has several rate records in this cost type, the last one
                // loaded wins and only it is updated.
                resAndResRateMap.put(resRates[i].getLong("resource.id"), resRates[i]);
            }
        }
        return resAndResRateMap;
    }

    /**
     * 封装公共参数对象。
     *
     * @return 采购取价公共参数对象。
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        // The param carries the cost type, user, timestamp, rule entity, target entity and view
        // into the helper calls.
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        param.setUserId(RequestContext.get().getCurrUserId());
        param.setCurrTime(new Date());
        // The rule entity is cad_purpricingrule_res and the target entity is cad_resourceout; the
        // helpers and getResRateMap use these.
        param.setEntity("cad_purpricingrule_res");
        param.setTargetEntity("cad_resourceout");
        param.setView(this.getView());

        // 获取本位币
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        // The currency is the cost type's currency and is only written on newly generated records.
        param.setCurrencyId(currencyId);

        return param;
    }

    /**
     * 显示采购取价规则
     */
    private void showPurPricingRule() {
        // Opens the pricing-rule bill for the cached cost type; it is refused when
        // BomRouterHelper.isAnalogCostType returns false.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。", "ResourceOutListPlugin_13", "macc-cad-formplugin"));
            return;
        }

        // The modal's close action id "purPricingRule" is what closedCallBack uses to show the
        // save notification.
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule_res");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costtype", costTypeId);
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));

        this.getView().showForm(fsp);
    }

    /**
     * Passes the record's own cost type to the bill form, falling back to the cached list cost
     * type, and opens the bill view-only when that cost type is not simulated.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 根据单据主键获取成本类型
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        // A record without a resolvable cost type, such as a new one, takes the list's cached cost
        // type.
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);

        // 如果选择的成本类型不是模拟成本，则单据都设置成查看状态
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            // Non-simulated cost types always open the bill in view mode, whatever operation the
            // user started.
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Fills the first common filter column whose field starts with "costtype." with the allowed
     * cost types, makes it required and defaults it to the first item. In lookup mode nothing is
     * changed.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }

        // An already cached cost type is kept; the first combo item is used only when the cache is
        // empty.
        String pageCacheCosttype = this.getPageCache().get("CostType");
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Non-cost-type columns are skipped; the break at the end means only the first
            // matching column is filled.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Existing items are cleared before the new list is set, so the column shows only this
            // app's cost types.
            listcomitem.clear();
            // 获取可选的成本类型列表
            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setDefaultValue(item.getValue());
                commonFilterColumn.setMustInput(true);
                if (CadEmptyUtils.isEmpty(pageCacheCosttype)) {
                    pageCacheCosttype = item.getValue();
                }
            }
           // Stops after the first cost-type column whether or not any cost types were found.
           break;

        }

        // Writes back the cached or default value, leaving the cache alone when neither exists.
        if (pageCacheCosttype != null) {
            this.getPageCache().put("CostType", pageCacheCosttype);
        }
    }

    /**
     * Pins the cost type name, bill number, resource number and resource name columns, matching by
     * each column's string form, then passes the cached cost type to PriceHelper.hideDate.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column:listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "billno":
                    column.setFixed(true);
                    break;
                case "resource.number":
                    column.setFixed(true);
                    break;
                case "resource.name":
                    column.setFixed(true);
                    break;
                default:
                    break;
            }
        }

        PriceHelper.hideDate(this.getPageCache().get("CostType"), args);
    }

    /**
     * Limits the cost-type F7 picker to the ids from PriceCommon.getCostTypes for the current app;
     * when that list is empty it falls back to CostTypeHelper's app-based filter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);

        String field = e.getFieldName();
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {

            DynamicObjectCollection costTypes =
                PriceCommon.getCostTypes(AppIdHelper.getCurAppNum(getView()));

            // 成本类型
            if (!CadEmptyUtils.isEmpty(costTypes)) {
                Set<Long> costTypeIds = new HashSet<>(16);
                costTypes.forEach(s -> costTypeIds.add(s.getLong("id")));
                e.addCustomQFilter(new QFilter("id", "in", costTypeIds));
            }
            else {
                e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(getView()));
            }
        }
    }

    /**
     * Reads the cost type chosen in the filter panel and caches it under "CostType" for later
     * actions.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            // The custom filter takes priority; the scheme filter is used only when no custom
            // filter list exists.
            customfilter = customfilter == null ? filterValues.get("schemefilter") : customfilter;
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;
            // Each filter entry lists field names with matching values; when several cost-type
            // fields appear, the last one read wins.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    // For "costtype.id", the value at the same index as the field name is taken.
                    if (listFieldName.get(j).equals("costtype.id") && !CadEmptyUtils.isEmpty(listValue)) {
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        // For "costtype.name", the chosen id comes from the "Id" list, or "id"
                        // when "Id" is missing, and only its first element is used.
                        List<Object> ids = map.get("Id");
                        ids = ids == null ? map.get("id") : ids;
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            pageCacheCosttype = ids.get(0).toString();
                        }
                    }
                }
            }

            // When no cost-type field was present, the cached cost type stays as it was.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    /**
     * Adds the list query filters, limiting the aca app to cost types of type "1", then applies
     * PriceHelper's expiry-date filter and a fixed sort order.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        List<QFilter> filters = e.getQFilters();

        PriceHelper.filterExpDate(filters);

        // Sorts by resource number, then element name, then subelement name.
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");
    }

    /**
     * 获取缓存的成本类型
     */
    private String getCacheCostType() {
        // When nothing is cached, the first cost type from ElementRelationHelper is chosen and
        // cached, so later reads return the same id.
        String id = getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    /**
     * 获取默认选中的成本类型
     */
    private String getDefualtSelectCostType() {
        // Returns null when there are no cost types, which leaves the cache untouched.
        DynamicObject[] costTypes = ElementRelationHelper.getCostTypes();
        if (costTypes == null || costTypes.length < 1) {
            return null;
        }
        // Uses the first array element, so the default follows the order that
        // ElementRelationHelper returns.
        return String.valueOf(costTypes[0].getLong("id"));
    }

    /**
     * In the aca app the quick update button is hidden; PriceHelper.updateDate then gets the list
     * control and the cached cost type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[] {"quickupdate"});
        }
        PriceHelper.updateDate(this.getControl("billlistap"), this.getPageCache().get("CostType"), "cad_resourceout");
    }

    /**
     * 自动取价
     */
    private void doAutoPrice() {
        // Does nothing when no cost type is cached. Otherwise it rejects type "0" cost types,
        // takes a per-cost-type distributed lock and starts the pricing service as a progress task
        // whose result comes back through closeBack_doPricing.
        String costtypeId = this.getPageCache().get("CostType");
        if(costtypeId !=null){
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(costType,"type");
            if (object == null) {
                logger.info("无法获取到成本类型。");
                return;
            }
            // Type "0" cost types, which the message calls accounting cost, cannot be auto-priced.
            if("0".equals(object.getString("type"))){
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。", "ResourceOutListPlugin_14", "macc-cad-formplugin"));
                return;
            }
            // 分布式锁，防止同一成本类型重复取价
            DLock lock = DLock.create("AutoPricing_cad_resourceout_" + costType, ResManager.loadKDString("外协资源标准费率价目表取价锁","ResourceOutListPlugin_22", "macc-cad-formplugin"));
            // tryLock does not wait; if another session holds the lock for this cost type, the
            // user gets an error naming the cost type and nothing starts.
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "成本类型【%s】正在进行采购取价，请勿重复操作。",
                                "ResourceOutListPlugin_23", "macc-cad-formplugin"),object.getString("name")));
                return;
            }
            // The organisations come from the cost type; the account list is passed empty.
            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
            List<Long> accountList = new ArrayList<>(5);
            //生成进度条ID
            String progressId = UUID.randomUUID().toString();
            // A fresh UUID identifies this run's progress display and is also passed to the
            // service.
            ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("取价", "ResourceOutListPlugin_15", "macc-cad-formplugin"), () -> {
                Map<String, Object> result = new HashMap<>(16);
                try {
                    // The service receives the entity, organisations, accounts, user, cost type,
                    // app id and progress id, and returns the result map that closedCallBack
                    // reads.
                    result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "AutoPricingService",
                            "execute",
                            new Object[] {"cad_resourceout", orgList, accountList, RequestContext.get().getCurrUserId(),
                                    costType, this.getView().getFormShowParameter().getAppId(), progressId});
                } catch (Exception e) {
                    // On failure the result is filled with status false, existFailedCalcRule false
                    // and the error text, which closedCallBack shows as an exception tip.
                    logger.error("调用微服务-取价报错：", e);
                    result.put("status", false);
                    result.put("existFailedCalcRule", false);
                    result.put("errMsg", e.getMessage());
                } finally {
                    // The lock is closed in the task's finally, so it is held until the service
                    // call ends, not just until this method returns.
                    if (lock != null) {
                        lock.close();
                    }
                }
                logger.info("取价，count：{}", result.get("count"));
                // The result map is serialised to the page cache, the only channel to the close
                // callback.
                getPageCache().put("responseInfo",SerializationUtils.toJsonString(result));
            }, new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }
    }

    /**
     * For "updatestandcost" and "updateeffdate", once PriceHelper.checkOperation passes, it opens
     * the matching modal with the cost type, entity number and selected ids; other operations pass
     * through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                if (PriceHelper.checkOperation(e, this.getView(), "cad_resourceout",this.getPageCache().get("CostType"), operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    // The operation key picks both the form (cad_updatestandcost or
                    // cad_seteffectdate) and, below, the close action id.
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String,Object> map = new HashMap<>();
                    map.put("costtype",this.getPageCache().get("CostType"));
                    map.put("entityNum","cad_resourceout");
                    map.put("ids",PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    // Either close action id makes closedCallBack refresh the list.
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Groups the selected records by material, auxiliary property and resource. It returns
     * "number/name" of the first resource found whose group holds two or more different price
     * rules; the answer is null when none does or nothing was found.
     */
    private String getMulPriceRule(List<Long> ids) {
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourceout",
            "material,auxpty,resource,resource.number resourcenumber,resource.name resourcename,pricerule", filters);

        if (resOutPrices.isEmpty()) {
            return null;
        }
        // Keys join the three ids with "@", e.g. "1001@5@300"; null fields become "null" and still
        // group together.
        Map<String, List<DynamicObject>> groups = new HashMap<>(resOutPrices.size());
        for (DynamicObject resOutPrice : resOutPrices) {
            String key = resOutPrice.getString("material") + "@" + resOutPrice.getString("auxpty") + "@"
                + resOutPrice.getString("resource");
            groups.computeIfAbsent(key, p -> new ArrayList<>()).add(resOutPrice);
        }

        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // Single-record groups cannot conflict and are skipped.
            if (!CadEmptyUtils.isEmpty(group.getValue()) && group.getValue().size() >= 2) {
                Set<Long> ruleIds = new HashSet<>(group.getValue().size());
                for (DynamicObject value : group.getValue()) {
                    ruleIds.add(value.getLong("pricerule"));
                    // Stops at the second distinct rule id, so at most one conflicting resource is
                    // reported even if several exist.
                    if (ruleIds.size() > 1) {
                        return value.getString("resourcenumber") + "/" + value.getString("resourcename");
                    }
                }
            }
        }

        // null here and for an empty query both mean no conflict, which the caller treats as
        // passing.
        return null;
    }

    /**
     * Finds selected records that share the same route, process sequence, operation number and
     * resource, and returns the "number/name" labels of their resources joined with "、". Each
     * resource is listed once; the result is "" when there are no duplicates.
     */
    private String getMulMatKcInfo(List<Long> ids) {
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourceout",
            "material,auxpty,route,processseq,operationno,resource,resource.number resourcenumber,resource.name resourcename,pricerule", filters);

        if (resOutPrices.isEmpty()) {
            return null;
        }
        Set<String> existMats = new HashSet<>(10);
        Set<String> listedRes = new HashSet<>(10);
        String msg = "";
        for (DynamicObject resOutPrice : resOutPrices) {
            // Two records conflict only when all four parts match; the material and auxiliary
            // property are not part of this key.
            String key = resOutPrice.getString("route") + "@" + resOutPrice.getString("processseq") + "@"
                + resOutPrice.getString("operationno") + "@" + resOutPrice.getString("resource");
            // The first record with a key is skipped because the set add succeeds; a later
            // duplicate is listed only if its resource number has not been listed yet.
            if (existMats.add(key) || !listedRes.add(resOutPrice.getString("resourcenumber"))) {
                continue;
            }
            // The first label starts the message and later ones are appended after the separator,
            // so there is no leading separator.
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
                continue;
            }
            // Example: duplicates for resources R1 and R2 give "R1/name1、R2/name2".
            msg += "、" + resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
        }
        return msg;
    }

    /**
     * Ends the validity of matching records at the start of today: records whose price rule is not
     * PriceRuleConstants.OUTRES_MANUALLY_ID, which have no route, and which are in effect now.
     */
    private void updateExpdate() {

        QFilter filter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
        // A route counts as missing when it is null or 0.
        QFilter routeFilter = new QFilter("route", "is null", null);
        routeFilter.or(new QFilter("route", "=", 0L));
        // In effect means effectdate is at or before now and expdate is after now.
        QFilter dateFilter = new QFilter("effectdate", "<=", new Date());
        dateFilter.and(new QFilter("expdate", ">", new Date()));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourceout", "expdate",
            new QFilter[] { filter, routeFilter, dateFilter });

        if(CadEmptyUtils.isEmpty(dynamicObjects))
        {
            this.getView().showTipNotification(ResManager.loadKDString("没有可升级的数据。", "ResourceOutListPlugin_25", "macc-cad-formplugin"));
            return;
        }

        // Example: run at 10:30 today, a record ending in the future gets expdate 00:00 today, so
        // it no longer passes the expdate-after-now check.
        Date dayStartTime = DateUtils.getDayStartTime(new Date());
        for (DynamicObject dynamicObject:dynamicObjects) {
            dynamicObject.set("expdate", dayStartTime);
        }

        // All loaded records are updated in one call, and the success tip shows whatever the
        // update returns.
        SaveServiceHelper.update(dynamicObjects);

        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "ResourceOutListPlugin_24", "macc-cad-formplugin"));
    }
}
