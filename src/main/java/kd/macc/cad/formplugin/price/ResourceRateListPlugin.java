/*
 * Maintains the self-made resource standard rate price list (cad_resourcerate) from its list view,
 * with every action scoped to the cost type held in the page cache under "CostType". That cache
 * entry is seeded in filterContainerInit, replaced on each filter search, read by the toolbar
 * actions, date helpers and sub-forms, and falls back to a default cost type in getCacheCostType.
 * Purchase pricing runs in-process: it resolves materials with prices, maps them to resources,
 * then updates or creates one rate per resource and saves them as audited under a per-cost-type
 * mutex. Auto pricing runs as a progress task holding a distributed lock, writes its result map as
 * JSON to the page cache, and closedCallBack reads that JSON when the progress form closes.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.price.ResourceRateAutoService;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * desc: 自制资源标准费率价目表List插件
 */
public class ResourceRateListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(ResourceRateListPlugin.class);
    /**
     * Separator for material keys of the form material#version#auxproperty; getResToMatMap builds
     * keys with it and doPurPricing looks them up with keys from the price map, so both sides must
     * use the same format.
     */
    public static final String SPLIT_1 = "#";

    /**
     * Action id of the progress form's close callback; closedCallBack matches on it to read the
     * pricing result that the background task left in the page cache.
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is upper-cased, so these cases match whatever case the toolbar uses; itemClick,
        // by contrast, compares the raw lower-case keys.
        String key = evt.getItemKey().toUpperCase();

        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "TBLCOPY":
                String tip = ResManager.loadKDString("自制资源标准费率价目表", "ResourceRateListPlugin_16", "macc-cad-formplugin", new Object[0]);
                // The check receives the cost type resolved by getCacheCostType, which may fall
                // back to the first available cost type and cache it when the filter has not set
                // one yet.
                PriceCommon.checkType(getView(), evt, getCacheCostType(), tip);
                break;

            // No pre-check here; the permission check for cost type sync happens in itemClick.
            case "SYNCOSTTYPE":
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype":
                // Without this permission item on cad_resourcerate the click is ignored silently,
                // with no message.
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_resourcerate", "47156aff000000ac")) {
                    return;
                }
                // The rows currently selected in the list are handed to the sync view.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_resourcerate", rows);
                break;

            case "autopricing":
                autoPricing();
                break;

            case "purpricingrule":
                showPurPricingRule();
                break;

            case "purpricing":
                doPurPricing();
                break;

            default:
                break;
        }
    }

    /**
     * Purchase pricing: builds the shared parameter, validates it, locks the cost type, maps
     * material prices to resources, writes each price onto the resource's existing rate or a new
     * one, saves all rates as audited, records the change and refreshes the list.
     */
    private void doPurPricing() {
        String costTypeId = this.getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        // On a failed check nothing is locked yet, so returning here needs no cleanup.
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if (!isPass) {
            return;
        }

        // 按成本类型加互斥
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        // A non-empty message means the mutex was not obtained; returning before the try keeps the
        // finally block from releasing a mutex this call never held.
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        // Every return inside this block, including the tip returns, passes through finally, so
        // the mutex is always released once acquired.
        try {
            // Keys are material keys in the SPLIT_1 format that resMatMap is looked up with; each
            // value carries that material's current price and data source.
            Map<String, PurPriceParamDto> matWithPriceMap = PurPricingRuleHelper.getMatPriceMap(param);
            if (matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "ResourceRateListPlugin_17", "macc-cad-formplugin", new Object[0]));
                return;
            }

            // The material ids derived from the keys limit the resource query to resources
            // referencing these materials.
            Set<Long> matIds = PurPricingRuleHelper.splitMatIds(matWithPriceMap, SPLIT_1);

            // 获取“采购取价规则自制资源标准费率参数页签”中“资源对应物料字段”标识字段
            DynamicObject ruleRes = PurPricingRuleHelper.getSinglePurPricingRule(param);

            // 根据自制资源基本档案中的字段设置查询资源
            // 规则：取物料、物料版本、辅助属性三个字段值关联查询，多个符合条件的资源后面的覆盖掉前面
            Map<String, Long> resMatMap = getResToMatMap(ruleRes, matIds);

            // 查询资源失败
            if (resMatMap == null) {
                // Null covers two cases: the rule names no material field, or the resource query
                // threw; both end with this tip.
                this.getView().showTipNotification(ResManager.loadKDString("采购取价规则中，“资源对应物料字段”请选择相应的物料字段。", "ResourceRateListPlugin_18", "macc-cad-formplugin", new Object[0]));
                return;
            } else if (resMatMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19", "macc-cad-formplugin", new Object[0]));
                return;
            }

            // 获取自制资源标准费率- 根据条件（核算成本类型 && 资源）;费率根据资源去重
            Map<Long, DynamicObject> resRateMap = getResRateMap(param, resMatMap);

            // Collects one rate object per priced material that resolves to a resource.
            List<DynamicObject> resRateList = new ArrayList<>(10);
            DynamicObject currResRate;
            String matKey;
            Long resId;
            // param is reused as the per-material carrier: its current price and data source are
            // overwritten before each resource is handled, because setDetailInfo and fillBillInfo
            // read them from param, so this order must hold.
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());

                // The key must match in all three parts; for example a resource key "1001#0#0"
                // does not match a price key "1001#5#0", and that material is skipped.
                resId = resMatMap.get(matKey);
                if(resId == null || resId == 0L) {
                    continue;
                }

                // Rates come from getResRateMap, keyed by resource id, so an existing rate is
                // updated in place instead of being duplicated.
                currResRate = resRateMap.get(resId);
                if (currResRate == null) {
                    // 该资源尚无费率，新建
                    currResRate = generateNewResRate(param, resId);
                } else {
                    updateCurrResRateByMatPrice(currResRate, param);
                }

                // Applied to new and existing rates alike, so every saved rate ends up with status
                // "C" and the current user as auditor.
                fillBillInfo(currResRate, param);
                resRateList.add(currResRate);
            }

            if (!resRateList.isEmpty()) {
                // Every saved rate is tagged with the manual self-made resource price rule,
                // whatever rule it carried before.
                for(DynamicObject object : resRateList) {
                    // 价格规则
                    object.set("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
                    object.set("pricerule_id", PriceRuleConstants.SELFRES_MANUALLY_ID);
                }

                // The returned array is scanned for DynamicObject entries, and only their primary
                // keys are treated as saved.
                Object[] result = SaveServiceHelper.save(resRateList.toArray(new DynamicObject[0]));

                // 记录变更记录
                List<Object> successPks = new ArrayList<>(16);
                for(Object obj : result) {
                    if(obj instanceof DynamicObject) {
                        successPks.add(((DynamicObject) obj).getPkValue());
                    }
                }

                // "doprice" tags the change records so they can be told apart from changes made by
                // other operations.
                String opKey = "doprice";
                logger.info("当前实体：cad_resourcerate通过操作" + opKey + "变更数据条数：" + successPks.size());
                if (successPks.size() > 0) {
                    // Change recording is skipped when no object came back from the save.
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_resourcerate", successPks, opKey);
                    logger.info("保存实体：cad_resourcerate变更记录成功条数：" + size);
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。", "ResourceRateListPlugin_20", "macc-cad-formplugin", new Object[0]));
                // Refreshing reloads the list so the saved prices show.
                this.getView().invokeOperation("refresh");
            } else {
                // Reached when every material key failed to resolve to a resource in the loop
                // above.
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到物料对应的资源。", "ResourceRateListPlugin_19", "macc-cad-formplugin", new Object[0]));
            }

        } finally {
            // 释放互斥
            CalcMutexHelper.releaseXMutex("pricing_res", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * Stamps the data source, auditor and audit time from param and sets status "C", so priced
     * rates are saved directly as audited.
     */
    private void fillBillInfo(DynamicObject resRate, PurPriceParamDto param) {
        resRate.set("datasrc", param.getCurrDataSrc());
        resRate.set("auditor", param.getUserId());
        resRate.set("auditdate", param.getCurrTime());
        resRate.set("billstatus", "C");
    }

    /**
     * Only the detail fields are overwritten; bill number, cost type, currency, resource and
     * creator of the existing rate stay as they were.
     */
    private void updateCurrResRateByMatPrice(DynamicObject resRate, PurPriceParamDto param) {
        setDetailInfo(resRate, param);
    }

    /**
     * Creates a rate of the target entity with a bill number from the code rule and the cost
     * type's currency; status "A" set here is later replaced by "C" in fillBillInfo.
     */
    private DynamicObject generateNewResRate(PurPriceParamDto param, Long resId) {
        DynamicObject resRate = BusinessDataServiceHelper.newDynamicObject(param.getTargetEntity());
        String billno = CodeRuleServiceHelper.getNumber(param.getTargetEntity(), resRate, "");
        resRate.set("billno", billno);
        resRate.set("costtype", param.getCostTypeId());
        resRate.set("currency", param.getCurrencyId());
        resRate.set("billstatus", "A");

        // 资源
        resRate.set("resource", resId);
        setDetailInfo(resRate, param);

        resRate.set("creator", param.getUserId());
        resRate.set("createtime", param.getCurrTime());

        return resRate;
    }

    /**
     * Copies the element, sub-element, calculation basis and resource unit from param, then places
     * the current price according to that basis.
     */
    private void setDetailInfo(DynamicObject resRate, PurPriceParamDto param) {
        // 二级要素
        resRate.set("subelement", param.getSubelementId());
        // 一级要素
        resRate.set("element", param.getElementId());
        // 计算基础
        resRate.set("calcbasis", param.getCalcbasis());
        resRate.set("resourceunit", param.getResourceUnit());

        // 费率（计算基础：001-数量）
        String calcbasis = resRate.getString("calcbasis");
        // Example: basis "001" with price 12.5 gives qty 12.5 and amount 0; basis "002" or "003"
        // gives amount 12.5 and qty 0; any other basis leaves both fields unchanged.
        if ("001".equals(calcbasis)) {
            resRate.set("qty", param.getCurrMatPrice());
            resRate.set("amount", BigDecimal.ZERO);
        } else if ("002".equals(calcbasis) || "003".equals(calcbasis)) {
            resRate.set("amount", param.getCurrMatPrice());
            resRate.set("qty", BigDecimal.ZERO);
        }
    }

    /**
     * Finds rates of the cost type whose resource is among the mapped resources, first as primary
     * keys and then as full objects, because they are edited and saved later; if several rates
     * share a resource, the last one loaded wins.
     */
    private Map<Long, DynamicObject> getResRateMap(PurPriceParamDto param, Map<String, Long> resMatMap) {
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("costtype", "=",param.getCostTypeId() ));
        qfList.add(new QFilter("resource", "in", resMatMap.values()));
        List<Object> resRateIds = QueryServiceHelper.queryPrimaryKeys(param.getTargetEntity(), qfList.toArray(new QFilter[] {}),
                null, -1);

        DynamicObject[] resRates = BusinessDataServiceHelper.load(resRateIds.toArray(), EntityMetadataCache.getDataEntityType(param.getTargetEntity()));
        // Stays empty when no rate exists yet, which makes every resource get a new rate.
        Map<Long, DynamicObject> resAndResRateMap = new HashMap<>(16);
        if (resRates != null && resRates.length > 0) {
            for (int i = 0; i < resRates.length; i++) {
                resAndResRateMap.put(resRates[i].getLong("resource.id"), resRates[i]);
            }
        }
        return resAndResRateMap;
    }

    /**
     * Builds the parameter shared by the whole pricing run: rule entity, target entity, user, one
     * timestamp used for both creation and audit, view, and the cost type's currency.
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        // The user id comes from the request context as a string and is parsed to Long here.
        param.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        param.setCurrTime(new Date());
        param.setEntity("cad_purpricingrule_res");
        param.setTargetEntity("cad_resourcerate");
        param.setView(this.getView());

        // 币别－所选核算成本类型的币别
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);

        return param;
    }

    /**
     * 根据自制资源基本档案中的字段设置查询资源
     */
    private Map<String, Long> getResToMatMap(DynamicObject ruleRes, Set<Long> matIds) {
        // The rule names which resource fields hold the material, material version and auxiliary
        // property; only the material field is required.
        String matField = ruleRes.getString("res_mat");
        String matVerField = ruleRes.getString("res_matversion");
        String matAuxptyField = ruleRes.getString("res_auxpty");

        // Without a material field no key can be built, so null is returned rather than an
        // empty map. The caller treats null and empty differently.
        if (StringUtils.isEmpty(matField)) {
            return null;
        }

        // The material is selected as its master id under an alias equal to the field name, so
        // res.getLong(matField) yields the master id; a field x becomes "id,x.masterid AS x".
        StringBuilder resFields = new StringBuilder("id");
        resFields.append(",").append(matField).append(".masterid AS ").append(matField);

        if (StringUtils.isNotEmpty(matVerField)) {
            resFields.append(",").append(matVerField);
        }

        if (StringUtils.isNotEmpty(matAuxptyField)) {
            resFields.append(",").append(matAuxptyField);
        }

        // Only audited, enabled resources whose material master id is among the priced materials
        // are fetched.
        QFilter resQF = getMpdmQf(matField, matIds);

        DynamicObjectCollection resources = null;
        // Any runtime failure of the query is logged and turned into null, which the caller
        // reports as a missing material field setting.
        try {
            resources = QueryServiceHelper.query("mpdm_resources", resFields.toString(), new QFilter[] {resQF});
        } catch (RuntimeException e) {
            logger.error("结果转化失败：", e);
            return null;
        }

        Map<String, Long> resMatMap = new HashMap<>(16);
        if (resources != null) {
            // Keys use 0 for parts the rule does not name; material 1001, no version field and
            // auxiliary property 7 give "1001#0#7".
            resources.forEach(res -> {
                StringBuilder matKey = new StringBuilder();
                matKey.append(res.getLong(matField)).append(SPLIT_1)
                        .append(StringUtils.isNotEmpty(matVerField) ? res.getLong(matVerField) : 0L)
                        .append(SPLIT_1)
                        .append(StringUtils.isNotEmpty(matAuxptyField) ? res.getLong(matAuxptyField) : 0L);
                resMatMap.put(matKey.toString(), res.getLong("id"));
            });
        }

        return resMatMap;
    }

    /**
     * Overridable resource filter: status "C", enabled, and the material master id in the given
     * set.
     */
    protected QFilter getMpdmQf(String matField, Set<Long> matIds) {
        QFilter resQF = new QFilter("status", "=", "C");
        resQF.and(new QFilter("enable", "=", true));
        resQF.and(new QFilter(matField + ".masterid", "in", matIds));

        return resQF;
    }

    /**
     * Opens the purchase pricing rule form as a modal, passing the cost type; this is only allowed
     * for simulated cost types.
     */
    private void showPurPricingRule() {
        String costTypeId = this.getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }

        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。", "ResourceRateListPlugin_21", "macc-cad-formplugin", new Object[0]));
            return;
        }

        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule_res");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costtype", costTypeId);
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(fsp);
    }

    /**
     * Reads the cached cost type without any fallback; on an empty value it shows a tip and
     * returns "", which the callers check before continuing.
     */
    private String getCurrCostTypeId() {
        String costTypeId = getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "ResourceRateListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return "";
        }
        return costTypeId;
    }

    /**
     * Auto pricing: checks the cost type, rejects unsupported rules when several cost accounts
     * exist under "sca", takes a per-cost-type lock and runs the pricing in a progress task.
     */
    private void autoPricing() {
        // 获取核算成本类型
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        long costType = Long.parseLong(costTypeId);
        DynamicObject object = CostTypeHelper.getCostType(costType, "type,name");
        if (object == null) {
            return;
        }
        // Only cost types of type "1" may be auto-priced; any other type gets the tip below.
        if(!"1".equals(object.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。","ResourceRateListPlugin_9","macc-cad-formplugin",new Object[0]));
            return;
        }

        // sca下检测成本类型使用的取价规则
        String appId = this.getView().getFormShowParameter().getAppId();

        if("sca".equals(appId)) {
            //获取标准成本核算账簿
            Set<Long> costAccountIds = CostTypeHelper.getCostAccountIds(costType, appId);
            //多套账簿时提示不支持的取价规则
            if (!CadEmptyUtils.isEmpty(costAccountIds)
                &&costAccountIds.size()>1
            ){
                // Looks for enabled rule plans of this cost type whose self-made resource entries
                // use one of the two rules not supported with several cost accounts.
                String fields = "id,name,number,costtype,selfresourceentry.seresrule as rule,selfresourceentry.seresrule.name as rulename";
                QFilter filter=new QFilter("costtype","=",costType);
                filter.and(new QFilter("enable","=",true));
                List<Long> ruleIds= Arrays.asList(PriceRuleConstants.SELFRES_RATE_ID,PriceRuleConstants.SELFRES_PLANRESOURCERATE_ID);
                filter.and(new QFilter("selfresourceentry.seresrule","in",ruleIds));
                DynamicObjectCollection calPlanRules = QueryServiceHelper.query("cad_calcruleplan", fields, filter.toArray(), null);
                for(DynamicObject calPlanRule : calPlanRules){
                    String tips = String.format(ResManager.loadKDString( "取价失败。成本类型对应多套成本账簿时，不支持使用取价规则：%s。", "ResourceRateListPlugin_8", "macc-cad-formplugin", new Object[0]), calPlanRule.getString("rulename"));
                    this.getView().showTipNotification(tips);
                }
                // A tip is shown per matching plan, and pricing stops if at least one was found.
                if (!calPlanRules.isEmpty()) {
                    return;
                }
            }
        }

        // The lock name includes the cost type, so pricing on different cost types can run at the
        // same time while a second run on the same one is refused.
        DLock lock = DLock.create("AutoPricing_cad_resourcerate" + "_" + costType,ResManager.loadKDString("自制资源标准费率价目表取价锁","ResourceRateListPlugin_3","macc-cad-formplugin",new Object[0]));
        // tryLock does not wait; a lock held elsewhere ends the action with an error naming the
        // cost type.
        boolean isLocked = lock.tryLock();
        if(!isLocked) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本类型【%s】正在进行采购取价，请勿重复操作。","ResourceRateListPlugin_4","macc-cad-formplugin",new Object[0]), object.getString("name")));
            return;
        }
        // A background parameter picks the route: 1, also the default, calls the dispatched
        // service; any other value runs the pricing service locally.
        int resourceRateForIPrice = CadBgParamUtils.getCadParamForInt("resourceRateForIPrice", 1);
        if (1 == resourceRateForIPrice) {
            // 组织
            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
            // The account list is passed empty to the service.
            List<Long> accountList = new ArrayList<>(5);

            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("取价", "ResourceRateListPlugin_1", "macc-cad-formplugin", new Object[0]),
                    () -> {
                        Map<String,Object> result = new HashMap<>(16);
                        try {
                            // The service receives the target entity, orgs, accounts, user, cost
                            // type, app id and progress id, and returns a result map.
                            result = (Map<String,Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "AutoPricingService", "execute", new Object[]{
                                    "cad_resourcerate", orgList, accountList, RequestContext.get().getCurrUserId(), costType, this.getView().getFormShowParameter().getAppId(), progressId
                            });
                        } catch (Exception e) {
                            // On failure the result stays an empty map, so the callback treats the
                            // run as unsuccessful.
                            logger.error("调用微服务-取价报错：", e);
                        } finally {
                            if (lock != null) {
                                // The lock taken in autoPricing is released here, inside the task,
                                // whether the call succeeds or fails.
                                lock.close();
                            }
                        }

                        logger.info("取价，count：{}", result.get("count"));
                        // The result is stored as JSON in the page cache because closedCallBack,
                        // not this task, reports it to the user.
                        getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    },
                    new CloseCallBack(this.getClass().getName(), closeBack_doPricing)
            );

        } else {
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("取价", "ResourceRateListPlugin_1", "macc-cad-formplugin", new Object[0]),
                    () -> {
                        Map<String, Object> result = new HashMap<>(16);
                        try {
                            // The local route takes the app id and cost type directly and returns
                            // a map of the same shape.
                            result = ResourceRateAutoService.autoImportRateResource(appId, Long.parseLong(costTypeId), progressId);
                        } catch (Exception e) {
                            logger.error("取价报错：", e);
                        } finally {
                            if (lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}", result.get("count"));
                        getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    },
                    new CloseCallBack(this.getClass().getName(), closeBack_doPricing)
            );
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The cost type comes from the bill being opened and falls back to the cached list cost
        // type; bills of non-simulated cost types open as view-only.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        e.getParameter().setCustomParam("CostType", costTypeId);
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // In lookup mode the filter is left as is and the cache is not seeded.
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<ComboItem> costTypes;
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first cost type filter column is handled; the loop breaks after it.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Items are cleared first, so an app without cost types leaves the filter empty.
            listcomitem.clear();
            costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes == null || costTypes.isEmpty()) {
                break;
            }
            commonFilterColumn.setComboItems(costTypes);
            ComboItem item = costTypes.get(0);
            // The first cost type becomes the default and the filter becomes mandatory, so a
            // search always has a cost type.
            commonFilterColumn.setDefaultValue(item.getValue());
            commonFilterColumn.setMustInput(true);
            // Seeds the cache so toolbar actions have a cost type before the first search; an
            // existing value is kept.
            if (CadEmptyUtils.isEmpty(getPageCache().get("CostType"))) {
                getPageCache().put("CostType", item.getValue());
            }
            break;
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        List<IListColumn> listColumns = args.getListColumns();
        // Cost type, bill number and resource number and name stay fixed while scrolling
        // horizontally.
        for (IListColumn column : listColumns) {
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
        // Date columns are shown or hidden according to the cached cost type.
        PriceHelper.hideDate(getPageCache().get("CostType"), args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // F7 selection for the cost type filter is limited to the app's cost types plus the base
        // data control filter when one exists.
        String field = e.getFieldName();
        if ("costtype.id".equals(field)
                || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Takes the chosen cost type from the search and stores it in the page cache that the
        // other handlers read.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            // The custom filter wins when both are present; the scheme filter is used only when it
            // is absent.
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;
            // If several entries name a cost type, the last one processed wins.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    // Values line up with field names by index, so value j belongs to field j.
                    if (listFieldName.get(j).equals("costtype.id")&&!CadEmptyUtils.isEmpty(listValue)) {
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        // For the name field the id list is read under "Id" or "id", and its first
                        // id is used.
                        List<Object> ids = map.get("Id");
                        ids = ids != null ? ids : map.get("id");
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            pageCacheCosttype = ids.get(0).toString();
                        }
                    }
                }
            }
            if (pageCacheCosttype != null) {
                getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The "aca" app lists only cost types of type "1".
        if("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }

        List<QFilter> filters = e.getQFilters();
        // Expired rows are handled by the shared date filter, and the list is sorted by resource,
        // then element and sub-element name.
        PriceHelper.filterExpDate(filters);
        //默认排序
        e.setOrderBy("resource.number asc,element.name asc,subelement.name asc");
    }

    /**
     * Returns the cached cost type, falling back to the default; the fallback is cached only when
     * non-empty, so the result can be null.
     */
    private String getCacheCostType() {
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            // 无默认成本类型时不写缓存
            if (StringUtils.isNotEmpty(id)) {
                getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    /**
     * "aca" takes the first mode cost type, other apps the first general cost type; null when none
     * exists.
     */
    private String getDefualtSelectCostType() {
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        DynamicObject[] costTypes = isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        if (costTypes == null || costTypes.length < 1) {
            return null;
        }
        return String.valueOf(costTypes[0].getLong("id"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Quick update is hidden in the "aca" app.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, "quickupdate");
        }

        // Date display for the list is updated using the cached cost type.
        PriceHelper.updateDate((BillList) this.getControl("billlistap"), getPageCache().get("CostType"), "cad_resourcerate");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both operations open a modal with the cost type, entity and selected ids once the check
        // passes; for example "updateeffdate" opens "cad_seteffectdate" with callback
        // "updateEffDateBack".
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                //检查操作是否允许
                if (PriceHelper.checkOperation(e, this.getView(), "cad_resourcerate", getPageCache().get("CostType"), operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", getPageCache().get("CostType"));
                    map.put("entityNum", "cad_resourcerate");
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // The two update callbacks only refresh; the pricing callback turns the stored result into
        // messages.
        switch (actionId) {
            case "updateStandCostBack":
            case "updateEffDateBack":
                this.getView().invokeOperation("refresh");
                break;

            case closeBack_doPricing:
                // Clears the loading mask left by the progress task.
                this.getView().hideLoading();

                BillList billList = (BillList) this.getControl("billlistap");
                String responseInfo = getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}", responseInfo);
                // Without a stored result it returns without showing a message or refreshing.
                if(CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                Map<String,Object> result = SerializationUtils.fromJsonString(responseInfo, Map.class);
                boolean existFailedCalcRule = false;
                // The failed-rule flag is optional and stays false when absent.
                if(result.get("existFailedCalcRule") != null){
                    existFailedCalcRule = (Boolean)result.get("existFailedCalcRule");
                }
                // Only a status of exactly Boolean true counts as success; a missing status falls
                // into the error branch.
                boolean status = Boolean.TRUE.equals(result.get("status"));
                if (!status) {
                    Object errorMsg = result.get("errMsg");
                    this.getView().showTipNotification(String.valueOf(errorMsg));
                } else {
                    Object tipMsg = result.get("tip");
                    // Count 0 means prices did not change; count 3 gives a three-record success
                    // message, shown as a tip with the extra text appended when a non-empty "tip"
                    // is present.
                    int count = result.get("count") == null ? 0 : (Integer) result.get("count");
                    if (count == 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("取价完成，价格未发生变动，无需更新。", "ResourceRateListPlugin_22", "macc-cad-formplugin", new Object[0]));
                    } else {
                        String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。", "ResourceRateListPlugin_11", "macc-cad-formplugin", new Object[0]), count);
                        if (tipMsg != null && !CadEmptyUtils.isEmpty(String.valueOf(tipMsg))) {
                            this.getView().showTipNotification(tips + tipMsg);
                        } else {
                            this.getView().showSuccessNotification(tips);
                        }
                    }
                    if(existFailedCalcRule){
                        // Failed rule notes are shown as an error after the success message.
                        this.getView().showErrorNotification(result.get("failedCalcRuleTips").toString());
                    }
                }
                // Reached after both success and failure, so the list always reloads once a stored
                // result exists.
                this.getView().invokeOperation("refresh");
                break;
        }

    }
}
