/*
 * Drives the list page of material standard purchase price bills (entity cad_purprices) for one
 * cost type, which is held in the page cache under "CostType". The filter handlers set that cost
 * type, and most actions read it. Toolbar clicks either open modal or tab forms whose close
 * callbacks refresh the list, or run one of three paths that build prices. The first copies
 * audited material cost info from another cost type. The second builds bills from purchase pricing
 * rules while holding a mutex on the cost type. The third calls a remote auto-pricing service
 * inside a progress task under a distributed lock, and passes the outcome back to closedCallBack
 * through the page cache key "responseInfo".
 */
package kd.macc.cad.formplugin.price;

import com.google.common.collect.Lists;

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
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.dto.PurPriceParamDto;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.PurPricingRuleHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * @Description 物料标准价目表
 */
public class PurPriceListPlugin extends AbstractListPlugin implements ICloseCallBack {

    /**
     * Shared by the import, pricing and auto-pricing paths to log results and errors.
     */
    Log logger = LogFactory.getLog(PurPriceListPlugin.class);
    /**
     * Type code for a material subelement. In copied entries it feeds the base amount that rate
     * rows multiply, and in an existing bill a row with this code gets the full purchase price
     * instead of a rate share.
     */
    public static final String ELEMENTTYPE_MATERIAL = "001";
    /**
     * Type code for material-fee elements and subelements. isMaterialEntry accepts it along with
     * the material code, and setOutPurchaseEntry loads the rate-calculated subelements by it.
     */
    public static final String ELEMENTTYPE_MATERIALFEE = "002";
    /**
     * Separator inside material keys such as "1001#2002#0". The code splits them as material id,
     * version id and auxiliary property id, and getMatAndPurPriceMap builds its keys in the same
     * order so lookups match.
     */
    public static final String SPLIT_1 = "#";
    /**
     * Close-callback action id that links the auto-pricing progress task to the result handling in
     * closedCallBack.
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks under the toolbar "bar_new" reach beforeItemClick and itemClick only after
        // this registration.
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Keys are upper-cased before matching, so the cases below match toolbar keys written in
        // any letter case.
        String key = evt.getItemKey().toUpperCase();
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "TBLCOPY":
                String tip = ResManager.loadKDString("物料标准价目表", "PurPriceListPlugin_40", "macc-cad-formplugin", new Object[0]);
                // Create, delete, submit, unsubmit, audit, unaudit and copy are all checked
                // against the cached cost type. The event is handed over so the check can act on
                // the click.
                PriceCommon.checkType(getView(), evt, getCacheCostType(), tip);
                break;
            case "SYNCOSTTYPE":
                // Syncing to another cost type is checked against the current user's and org's
                // permission on this entity before itemClick opens the sync view.
                PriceCommon.isSynCostPermission(this.getView(), evt, RequestContext.getOrCreate().getCurrUserId(), RequestContext.get().getOrgId(), "cad_purprices");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Fills the business-control column from each row's material after binding, because that
        // column is not read straight from the bill.
        updateRateBusinessCtrl();

        // Quick update is hidden when the list runs inside the aca app.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, new String[]{"quickupdate"});
        }
        // Date columns are adjusted for the cost type cached by the filter handlers.
        PriceHelper.updateDate((BillList)this.getControl("billlistap"), this.getPageCache().get("CostType"), "cad_purprices");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            // Columns are matched by their string form. Code, cost type and material columns stay
            // fixed when scrolling, while version, auxiliary property, business control and remark
            // start hidden.
            switch (column.toString()) {
                case "costtype.name":
                case "billno":
                case "material.number":
                case "material.name":
                    column.setFixed(true);
                    break;
                case "matversion.name":
                case "auxpty":
                case "businessctrl":
                case "remark":
                    column.setVisible(0);
                    break;
                default:
                    break;
            }
        }
        // Date columns are hidden or kept according to the cached cost type.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), o);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys are compared case-sensitively here, unlike in beforeItemClick, which upper-cases
        // them.
        switch (evt.getItemKey()) {
            case "importfromcostinfo":
                // The import, sync and rate-setting actions share one permission item check and
                // stop silently when it fails. The other actions do their own checks further down.
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices", "47156aff000000ac")) {
                    return;
                }
                showImportForm();
                break;
            case "syncosttype":
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices", "47156aff000000ac")) {
                    return;
                }
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // The selected rows are passed on, so the sync view works on the user's current
                // selection.
                Util.openSyncCostTypeView(this.getView(), "cad_purprices", rows);
                break;
            case "stdratesetting":
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_purprices", "47156aff000000ac")) {
                    return;
                }
                // Opens the standard rate settings for the cached cost type. Closing that form
                // with "save" refreshes the list.
                showForm(this.getView(),"cad_stdratesetting",this.getPageCache().get("CostType"));
                break;
            case "quickupdate":
                showQuickUpdateApply();
                break;
            case "purpricingrule":
                showPurPricingRule();
                break;
            case "purpricing":
                doPurPricing();
                break;
            case "autoprice":
                // Auto pricing runs in the background and reports back through the
                // closeBack_doPricing callback.
                doAutoPrice();
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The bill's own cost type is preferred. The cached one is used only when none comes back
        // for the bill.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId)) {
            costTypeId = getCacheCostType();
        }
        // The chosen cost type reaches the bill form as the custom parameter "CostType".
        e.getParameter().setCustomParam("CostType", costTypeId);

        // Bills of cost types that are not simulated open read-only.
        if (!PriceCommon.isSimulatedCostType(costTypeId)) {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists keep their default filter and leave the cached cost type untouched.
        if (listShowParameter.isLookUp()) {
            return;
        }

        // Starts from the cached value so an earlier choice survives. The first combo item is
        // taken only when the cache is empty.
        String pageCacheCosttype = this.getPageCache().get("CostType");
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first cost type filter column is rebuilt, because the break below ends the
            // loop after it.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Existing items are cleared before the app's cost types are loaded, so a null or
            // empty list leaves the column with no choices.
            listcomitem.clear();
            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setDefaultValue(item.getValue());
                // The cost type filter becomes mandatory, with the first item as default, so the
                // list always has a cost type to filter on.
                commonFilterColumn.setMustInput(true);
                if (CadEmptyUtils.isEmpty(pageCacheCosttype)) {
                    pageCacheCosttype = item.getValue();
                }
            }
            break;
        }
        // A null value is not written, so a value already in the cache is not removed.
        if (pageCacheCosttype != null) {
            this.getPageCache().put("CostType", pageCacheCosttype);
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // The id field and the name field of cost type get the same restriction.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            // Limits the cost type picker to cost types of the current app, plus the base-data
            // control filter when one exists.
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
        // Values come from the custom filter first and fall back to the scheme filter when the
        // custom one is absent.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;

            // Scans every filter row. The FieldName, Value and Id lists run in parallel by index,
            // and the last cost type match wins.
            for(int i = 0; i < customfilter.size(); ++i) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listFieldName = map.get("FieldName");
                for(int j = 0; j < listFieldName.size(); ++j) {
                    if (listFieldName.get(j).equals("costtype.id")) {
                        List<Object> listValue = map.get("Value");
                        // For the id field, the cost type id is the value at the same index as the
                        // field name.
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        List<Object> ids = map.get("Id");
                        // The name field carries the chosen id under "Id", or under "id" when "Id"
                        // is absent. Only the first id is taken.
                        ids = ids == null ? map.get("id") : ids;
                        if (!CadEmptyUtils.isEmpty(ids)) {
                            pageCacheCosttype = ids.get(0).toString();
                        }
                    }
                }
            }
            // A search that names no cost type leaves the cached cost type as it was.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // aca 应用下核算成本不能使用该功能
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // In the aca app, only cost types whose type is "1" are listed.
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }
        // 过滤失效的数据
        List<QFilter> filters = e.getQFilters();
        // Adds the expiry-date filter so that expired bills are left out.
        PriceHelper.filterExpDate(filters);
        // 底表等于0的价目不显示
        filters.add(new QFilter("entryentity.price","!=", BigDecimal.ZERO));
        // Sorted by bill number, then by cost type name.
        e.setOrderBy("billno asc,costtype.name asc");
    }

    /**
     * Returns the cached cost type and fills the cache with the default on first use. Returns null
     * or empty only when no default cost type is found.
     */
    private String getCacheCostType() {
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id)) {
                this.getPageCache().put("CostType", id);
            }
        }
        return id;
    }

    private String getDefualtSelectCostType() {
        // The aca app picks from the mode cost types and other apps from all cost types. The first
        // one found becomes the default.
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        DynamicObject[] costTypes = isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        // A null or empty array gives null, which getCacheCostType does not cache.
        return null != costTypes && costTypes.length >= 1 ? String.valueOf(costTypes[0].getLong("id")) : null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each action id below was set on a CloseCallBack in this class when the child form or
        // progress task was opened.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "importFromCostInfo":
                // The import form returns the chosen source cost type. When it closes without one,
                // nothing is imported or refreshed.
                DynamicObject costType = (DynamicObject)closedCallBackEvent.getReturnData();
                if (costType != null) {
                    importFromCostInfo(costType);
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "stdRateSetting_Update":
                // Rate setting refreshes the list only when the form returns "save".
                if (closedCallBackEvent.getReturnData() != null && "save".equals(closedCallBackEvent.getReturnData().toString())) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "purPricingRule":
                String res = (String) closedCallBackEvent.getReturnData();
                if (res != null && res.equals("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("采购取价规则保存成功。", "PurPriceListPlugin_14", "macc-cad-formplugin", new Object[0]));
                }
                break;
            case "updateStandCostBack":
            case "updateEffDateBack":
                this.getView().invokeOperation("refresh");
                break;
            case closeBack_doPricing:
                // Removes the loading mask, then reads the JSON that the background task stored
                // under "responseInfo".
                this.getView().hideLoading();
                BillList billList = (BillList)this.getControl("billlistap");
                String responseInfo = this.getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}",responseInfo);
                // When no result is stored, the handler returns without a message or a refresh.
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                // The exception path in doAutoPrice stores status, existFailedCalcRule and errMsg.
                // Service results are read for the same keys plus count and failedCalcRuleTips.
                Map<String,Object> result = (Map<String,Object>) SerializationUtils.fromJsonString(responseInfo, Map.class);
                boolean status = (boolean) result.get("status");
                boolean existFailedCalcRule = (boolean) result.get("existFailedCalcRule");
                if (!status) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("自动取价过程发生异常：%s。", "PurPriceListPlugin_39", "macc-cad-formplugin", new Object[0]),result.get("errMsg")));
                } else {
                    // A missing count is treated as 0, which shows the no-matching-data message.
                    // For example, count 12 shows that 12 rows were brought in.
                    int count = result.get("count") == null ? 0 : (int) result.get("count");
                    if (count == 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。", "PurPriceListPlugin_34", "macc-cad-formplugin", new Object[0]));
                    } else {
                        String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。", "PurPriceListPlugin_35", "macc-cad-formplugin", new Object[0]),count);
                        this.getView().showSuccessNotification(tips);
                    }
                    // Failed calculation rules are reported as an error in addition to the success
                    // message.
                    if (existFailedCalcRule) {
                        this.getView().showErrorNotification(result.get("failedCalcRuleTips").toString());
                    }
                }
                // The list is refreshed after either outcome.
                this.getView().invokeOperation("refresh");
            default:
                break;
        }

    }

    /**
     * Copies audited material cost info of the chosen source cost type into new price bills of the
     * cached current cost type.
     */
    private void importFromCostInfo(DynamicObject costtype) {
        String currentCostTypePrimaryKey = getCacheCostType();
        DynamicObject currentCostType = BusinessDataServiceHelper.loadSingle(currentCostTypePrimaryKey, "cad_costtype");
        // Only audited cost info (status "C") of the source cost type supplies candidate
        // materials. The set drops duplicate materials.
        DynamicObjectCollection costInfos = QueryServiceHelper.query("cad_matcostinfo", "material",
                new QFilter[]{new QFilter("costtype","=",costtype.get("id")),
                        new QFilter("status","=","C")});
        Set<Long> materials = costInfos.stream().map(e1 -> e1.getLong("material")).collect(Collectors.toSet());
        Iterator<Long> iterator = materials.iterator();
        // Each material is checked separately, which costs two queries per material.
        while (iterator.hasNext()) {
            Long materialId = iterator.next();
            if (!isVerifyPass(materialId, currentCostType)) {
                iterator.remove();
            }
        }

        // When no material passes, a business exception stops the import. Its message names the
        // source cost type's number and name.
        if (materials.size() == 0) {
            String msg = String.format(
                    ResManager.loadKDString("成本类型“%1$s/%2$s”下的物料成本信息未获取到外购件信息。",
                            "PurPriceListPlugin_23", "macc-cad-formplugin", new Object[0]),
                    costtype.get("number"), costtype.get("name"));
            logger.info(msg);
            throw new KDBizException(msg);
        }
        List<DynamicObject> outPurchases = new ArrayList<>(10);
        // Full objects are loaded because entry element, subelement and standard cost are copied
        // into the new bills.
        String selectProp = "costtype,material,matversion,auxpty,entryentity.element,entryentity.subelement,entryentity.standardcost";
        DynamicObject[] materialCosts = BusinessDataServiceHelper.load("cad_matcostinfo",
                selectProp,
                new QFilter[]{new QFilter("material","in",materials),
                        new QFilter("costtype","=",costtype.get("id")),
                        new QFilter("status","=","C")});
        for (DynamicObject materialCost : materialCosts) {
            // One new bill is made per cost-info record. Currency comes from the source cost type,
            // while the cost type set on the bill is the current one.
            DynamicObject outPurchaseBill = BusinessDataServiceHelper
                    .newDynamicObject("cad_purprices");
            outPurchaseBill.set("costtype", currentCostType);
            outPurchaseBill.set("currency", materialCost.get("costtype.currency"));
            // Effective and expiry dates take the default range from DateUtils.
            outPurchaseBill.set("effectdate", DateUtils.getDefaultEffectDate());
            outPurchaseBill.set("expdate", DateUtils.getDeFaultExpDate());
            outPurchaseBill.set("material", materialCost.get("material"));
            outPurchaseBill.set("matversion", materialCost.get("matversion"));
            outPurchaseBill.set("auxpty", materialCost.get("auxpty"));
            // Marks the bill as manually sourced.
            outPurchaseBill.set("datasrc", "manual");
            setOutPurchaseEntry(outPurchaseBill, materialCost);
            fillBaseInfo(outPurchaseBill);
            outPurchases.add(outPurchaseBill);
        }

        try {
            // Bill numbers are fetched in one batch and assigned only when there is one number per
            // bill. A failure is logged and the save still runs.
            List<String> purPriceBillNo = CodeRuleServiceHelper.getNumbers("cad_purprices", outPurchases);
            int count = 0;
            if (purPriceBillNo.size() == outPurchases.size()) {
                for (DynamicObject outPurchase : outPurchases) {
                    outPurchase.set("billno", purPriceBillNo.get(count++));
                }
            }
        } catch (Exception e) {
            logger.error("批量获取编号异常,请检查编号规则", e);
        }

        // Saves through the entity's save operation. A failed result is shown to the user with its
        // details.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_purprices",
                outPurchases.toArray(new DynamicObject[0]), OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("引入成功", "PurPriceListPlugin_19", "macc-cad-formplugin", new Object[0]));
        } else {
            getView().showOperationResult(operationResult);
        }
    }

    /**
     * Builds the new bill's entries from one cost-info record and sets the bill's total amount.
     */
    private void setOutPurchaseEntry(DynamicObject outPurchaseBill, DynamicObject materialCost) {
        // amount sums every added row price, while materialAmount sums only rows with a material
        // subelement type and is the base for rate rows.
        BigDecimal amount = new BigDecimal("0");
        BigDecimal materialAmount = new BigDecimal("0");
        DynamicObjectCollection costinfo_entryentity = materialCost.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection outpurchase_entryentity = outPurchaseBill.getDynamicObjectCollection("entryentity");
        // Checked on all source entries before the copy loop, including entries that
        // isMaterialEntry later skips.
        boolean isexists = isExistSubEleByMat(costinfo_entryentity);
        for (DynamicObject entry : costinfo_entryentity) {
            // Only material and material-fee entries that are not calculated from material cost
            // are copied, with their standard cost as the price.
            if (isMaterialEntry(entry)) {
                DynamicObject dObj = outpurchase_entryentity.addNew();
                dObj.set("element", entry.get("element"));
                dObj.set("subelement", entry.get("subelement"));
                dObj.set("price", entry.get("standardcost"));
                if (ELEMENTTYPE_MATERIAL.equals(entry.getString("subelement.type"))) {
                    materialAmount = materialAmount.add(entry.getBigDecimal("standardcost"));
                }
                amount = amount.add(entry.getBigDecimal("standardcost"));
            }
        }

        // When the source has a rate-calculated subelement, rate rows are rebuilt from every
        // fee-type subelement flagged for that calculation, rather than copied.
        if (isexists) {
            QFilter typeFilter = new QFilter("type", "=", ELEMENTTYPE_MATERIALFEE);
            QFilter caclFilter = new QFilter("supmaterielcount", "=", '1');
            DynamicObject[] subelements = BusinessDataServiceHelper.load("cad_subelement", "number,type,supmaterielcount", new QFilter[]{typeFilter, caclFilter});
            // One element of fee type is shared by all the added rows.
            DynamicObject element = BusinessDataServiceHelper.loadSingle("cad_element", "number,type", new QFilter[]{typeFilter});

            for(int i = 0; i < subelements.length; ++i) {
                DynamicObject dObj = outpurchase_entryentity.addNew();
                dObj.set("element", element);
                dObj.set("subelement", subelements[i]);
                BigDecimal rate = this.getStdRate(subelements[i]);
                // Price is the material amount times the rate over 100. For example, material
                // amount 200 and rate 5 give 200 × 5 / 100 = 10.
                dObj.set("price", materialAmount.multiply(rate).divide(new BigDecimal("100")));
                dObj.set("rate", rate);
                // Rate rows add to the total, so one material row of 200 plus that rate row gives
                // an amount of 210.
                amount = amount.add(dObj.getBigDecimal("price"));
            }
        }
        outPurchaseBill.set("amount", amount);
    }

    /**
     * Reads a subelement's standard rate under the cached cost type from the rate settings.
     * Returns 0 when no setting matches, which makes the derived price 0.
     */
    private BigDecimal getStdRate(DynamicObject subelement) {
        String currentType = getCacheCostType();
        QFilter typeFilter = new QFilter("costtype", "=",
                Long.parseLong(currentType));
        QFilter subEleFilter = new QFilter("entryentity.subelement", "=", subelement.getPkValue());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_stdratesetting",
                "entryentity.stdrate", new QFilter[]{typeFilter, subEleFilter});
        return dynamicObject != null ? dynamicObject.getBigDecimal("entryentity.stdrate") : new BigDecimal("0");
    }

    /**
     * Returns true as soon as any entry's subelement is flagged to be calculated from material
     * cost.
     */
    private boolean isExistSubEleByMat(DynamicObjectCollection costinfo_entryentity) {
        for (DynamicObject ele : costinfo_entryentity) {
            DynamicObject subelement = ele.getDynamicObject("subelement");
            if (subelement.getBoolean("supmaterielcount")) {
                return true;
            }
        }
        return false;
    }

    /**
     * New bills start in status "A", with the current user and time as creator and creation time.
     */
    private void fillBaseInfo(DynamicObject outPurchaseBill) {
        outPurchaseBill.set("billstatus", "A");
        outPurchaseBill.set("creator", RequestContext.get().getUserId());
        outPurchaseBill.set("createtime", new Date());
    }

    /**
     * Accepts an entry only when its element type and subelement type are both material or
     * material fee, and its subelement is not calculated from material cost. Rate-calculated rows
     * are rebuilt by setOutPurchaseEntry instead.
     */
    private boolean isMaterialEntry(DynamicObject entry) {
        List<String> types = Lists.newArrayList(new String[]{
                ELEMENTTYPE_MATERIAL, ELEMENTTYPE_MATERIALFEE});
        String elementType = entry.getString("element.type");
        String subelementType = entry.getString("subelement.type");
        boolean calcByMatCost = entry.getBoolean("subelement.supmaterielcount");
        if (!types.contains(elementType) || !types.contains(subelementType) || calcByMatCost) {
            return false;
        }
        return true;
    }

    /**
     * A material passes only when it is enabled for both production and purchase and has no cost
     * BOM setting under the current cost type.
     */
    private boolean isVerifyPass(Long materialId, DynamicObject costtype) {
        QFilter idFilter = new QFilter("id", "=", materialId);
        QFilter materialFilter = new QFilter("material", "=", materialId);
        QFilter typeFilter = new QFilter("costtype", "=",
                costtype.get("id"));
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "enableproduct,enablepur",
                new QFilter[]{idFilter});
        boolean exists = QueryServiceHelper.exists("cad_bomsetting",
                new QFilter[]{materialFilter,typeFilter});
        if (!material.getBoolean("enableproduct") || !material.getBoolean("enablepur") || exists) {
            return false;
        }
        return true;
    }

    /**
     * Writes the purchase-enabled label into the businessctrl column of each row whose material
     * can be purchased.
     */
    private void updateRateBusinessCtrl() {
        // 获取当前列表数据的比率
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Long, BigDecimal> rate = getRate(rows);
        // 获取当前列表数据的采购控制
        Map<Long, String> businessCtrl = getBusinessCtrl(rows);
        // Both lookups return null only when the list has no rows, so nothing is written then.
        if (rate == null || businessCtrl == null) {
            return;
        }
        // i counts row positions in list order, so each label lands on the row whose key was
        // looked up.
        int i = 0;
        for (ListSelectedRow row : rows) {
            // Rows with no map entry keep their current cell value.
            String enablepur = businessCtrl.get(row.getPrimaryKeyValue());
            if (StringUtils.isNotEmpty(enablepur)) {
                billList.setCellFieldValue("businessctrl", i, enablepur);
            }
            i++;
        }
    }

    /**
     * Maps each entry id of the given bills to its rate. Returns null when there are no rows.
     */
    private Map<Long, BigDecimal> getRate(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices", "entryentity.id,entryentity.rate", new QFilter[]{filter});
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject pur : purPrice) {
            map.put(pur.getLong("entryentity.id"), pur.getBigDecimal("entryentity.rate"));
        }
        return map;
    }

    /**
     * Maps bill id to the localized purchase-enabled label, only for bills whose material allows
     * purchase.
     */
    private Map<Long, String> getBusinessCtrl(ListSelectedRowCollection rows) {
        if (rows == null || rows.size() == 0) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices", "id,material.enablepur enablepur", new QFilter[]{filter});
        Map<Long, String> map = new HashMap<>();
        String val =ResManager.loadKDString("可采购","PurPriceListPlugin_20","macc-cad-formplugin");
        for (DynamicObject pur : purPrice) {
            if (pur != null && pur.getBoolean("enablepur")) {
                map.put(pur.getLong("id"),val);
            }
        }
        return map;
    }

    /**
     * 校验是否单据中的物料存在【成本BOM设置】中向下卷算未关闭
     * @param purPrices 物料标准价目数据
     * @return true 存在 false 不存在
     */
    private boolean isDownCalc(DynamicObjectCollection purPrices) {
        // A null collection is treated as a match, just like a found setting.
        if (purPrices == null) {
            return true;
        }
        // 查询对应物料中【成本BOM设置】中向下卷算未关闭的数据
        Long costTypeId = purPrices.get(0).getLong("costtype");
        // Materials are collected into a set, while the cost type is taken from the first bill
        // alone.
        Set<Long> materialIds = new HashSet<>(10);
        purPrices.forEach(p -> materialIds.add(p.getLong("material")));
        logger.info(String.format("参数：成本类型%1$s,物料%2$s", costTypeId, materialIds));
        String selectedFields = "material.number AS matNumber";
        // Only audited, enabled cost BOM settings of that cost type with down-rolling calculation
        // turned on are counted.
        QFilter[] filters = new QFilter[]{
                new QFilter("costtype", "=", costTypeId)
                , new QFilter("isdowncalc", "=", Boolean.TRUE)
                , new QFilter("material", "in", materialIds)
                , new QFilter("status", "=", "C")
                , new QFilter("enable", "=", Boolean.TRUE)
        };
        DynamicObjectCollection bomSetting = QueryServiceHelper.query("cad_bomsetting", selectedFields, filters);
        if (CadEmptyUtils.isEmpty(bomSetting)) {
            return false;
        }

        // Each number is prefixed with "、", and substring(1) cuts the leading one. For example,
        // A01 and A02 give "A01、A02".
        StringBuilder sg = new StringBuilder();
        for (DynamicObject bomSet : bomSetting) {
            sg.append("、");
            sg.append(bomSet.getString("matNumber"));
        }
        if (sg.length() == 0) {
            return false;
        }
        // The tip lists the blocking material numbers before the method returns true.
        getView().showTipNotification(String.format(
                ResManager.loadKDString("更新失败，物料%s的成本BOM设置的向下卷算未关闭。",
                        "PurPriceListPlugin_22", "macc-cad-formplugin", new Object[0]), sg.substring(1)));
        return true;
    }

    /**
     * 得到多种取价规则的组信息
     */
    private String getMulPriceRule(List<Long> ids) {
        // Bills that share a keycolid value form a group. Only groups of two or more are checked.
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "keycolid,material.number materialnumber,material.name materialname,pricerule", filters);
        if (purPrices.isEmpty()) {
            return null;
        }
        Map<Long, List<DynamicObject>> groups = new HashMap<>(purPrices.size());
        for (DynamicObject purPrice : purPrices) {
            groups.computeIfAbsent(purPrice.getLong("keycolid"), p -> new ArrayList<>()).add(purPrice);
        }
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            if (CadEmptyUtils.isEmpty(group.getValue()) || group.getValue().size() < 2) {
                continue;
            }
            Set<Long> ruleIds = new HashSet<>(group.getValue().size());
            for (DynamicObject value : group.getValue()) {
                ruleIds.add(value.getLong("pricerule"));
                // The first group that shows a second distinct rule returns the current material
                // as "number/name". Groups come from a HashMap, so which group is checked first is
                // not fixed.
                if (ruleIds.size() > 1) {
                    return value.getString("materialnumber") + "/" + value.getString("materialname");
                }
            }
        }
        // null means every group uses a single rule.
        return null;
    }

    /**
     * 判断是否存在相同维度组合“物料+辅助属性+配置号+跟踪号”
     * @return 物料信息
     */
    private String getMulMatKcInfo(List<Long> ids) {
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "keycol,material.number materialnumber,material.name materialname,pricerule", filters);
        if (purPrices.isEmpty()) {
            return null;
        }
        // existKeycols records the first bill for each keycol, so any later bill with the same
        // keycol is a duplicate.
        Set<String> existKeycols = new HashSet<>(10);
        Set<String> listedMats = new HashSet<>(10);
        String msg = "";
        for (DynamicObject purPrice : purPrices) {
            String keycol = purPrice.getString("keycol");
            if (existKeycols.add(keycol)) {
                continue;
            }
            // A set check keeps a material from being listed twice.
            if (!listedMats.add(purPrice.getString("materialnumber"))) {
                continue;
            }
            // Materials are joined as "number/name" separated by "、". An empty string means there
            // are no duplicates.
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
            } else {
                msg += "、" + purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
            }
        }
        return msg;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Operations are identified by the operate key of the FormOperate source.
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "updatestandcost":
            case "updateeffdate":
                // The modal form opens only when the price helper's check passes. It receives the
                // cached cost type, this entity and the selected ids.
                if (PriceHelper.checkOperation(e, this.getView(), "cad_purprices", this.getPageCache().get("CostType"), operateKey)) {
                    FormShowParameter parameter = new FormShowParameter();
                    // updatestandcost opens cad_updatestandcost and updateeffdate opens
                    // cad_seteffectdate. Each uses its own callback id, and both callbacks refresh
                    // the list.
                    parameter.setFormId("updatestandcost".equals(operateKey) ? "cad_updatestandcost" :  "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String,Object> map = new HashMap<>();
                    map.put("costtype", this.getPageCache().get("CostType"));
                    map.put("entityNum", "cad_purprices");
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(operateKey) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    private void showImportForm() {
        Long costtypeId = Long.valueOf(this.getPageCache().get("CostType"));
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "type", new QFilter[]{new QFilter("id", "=", costtypeId)});
        // Cost types with the calculating property cannot be edited by hand, so only a tip is
        // shown.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本属性的成本类型，不支持手工编辑。请通过成本更新操作更新物料标准价目表。", "PurPriceListPlugin_25", "macc-cad-formplugin", new Object[0]));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_importmatcostinfo");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The import form receives the current cost type and hands the chosen source cost type
            // to closedCallBack under "importFromCostInfo".
            formShowParameter.setCustomParam("costType", this.getPageCache().get("CostType"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "importFromCostInfo"));
            this.getView().showForm(formShowParameter);
        }
    }

    private void showQuickUpdateApply() {
        String costtypeId = this.getPageCache().get("CostType");
        DynamicObject costType = CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");
        // Type "0" marks an accounting cost type here, and that type cannot be quick-updated.
        if ("0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。", "PurPriceListPlugin_10", "macc-cad-formplugin"));
        } else {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // With no selection, only a tip is shown.
            if (rows != null && !rows.isEmpty()) {
                List<Long> ids = new ArrayList<>(10);
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
                // 只做正常数据验证
                List<QFilter> statusEnableQf = new ArrayList<>(16);
                statusEnableQf.add(new QFilter("id", "in", ids));
                statusEnableQf.add(new QFilter("billstatus", "=", "C"));

                Set<Long> newIds = new HashSet<>(ids);
                DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "costtype,material,tracknumber", statusEnableQf.toArray(new QFilter[0]));
                // The selected ids are compared with the audited bills found. Fewer audited bills
                // means part of the selection is not audited, and nothing opens.
                if (purPrices.size() != newIds.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("快速更新失败，存在未审核的物料标准价目表。",
                            "PurPriceListPlugin_37", "macc-cad-formplugin"));
                    return;
                }
                // 获得多种取价规则的组信息
                String matInfo = this.getMulPriceRule(ids);
                if (!CadEmptyUtils.isEmpty(matInfo)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则，请重选。",
                                    "PurPriceListPlugin_27", "macc-cad-formplugin"),
                            matInfo));
                    return;
                }
                // 判断是否存在相同维度组合“物料+辅助属性+配置号+跟踪号”
                String mulMatKcInfo = this.getMulMatKcInfo(ids);
                if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("快速更新失败，“%s”存在相同维度组合“物料+辅助属性+配置号+跟踪号”。", "PurPriceListPlugin_38", "macc-cad-formplugin"),
                            mulMatKcInfo));
                    return;
                }
                // 参数[是否按跟踪号挂接目标成本类型]=是时，跟踪号为0与不为0的数据分别打开快速更新；否则取全部数据
                String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
                if ("1".equals(isAttTargetCostType)) {
                    QFilter idFilter = new QFilter("id", "in", ids);
                    QFilter trcakFilter = new QFilter("tracknumber",">",0L);
                    // Bills with a track number above 0 are found by query. After removeAll, ids
                    // keeps only the rest of the selection.
                    DynamicObjectCollection purPriceObjs = QueryServiceHelper.query("cad_purprices", "id", new QFilter[]{idFilter, trcakFilter});
                    // 得到跟踪号不为0的价目表id数据
                    List<Long> trackPriceIds = DynamicObjectHelper.getIdList(purPriceObjs, "id");
                    //得到跟踪号为0的价目表id数据
                    ids.removeAll(trackPriceIds);

                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("cad_quickapplyupdate");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Both tabs take the cost type of the first audited bill found.
                    formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                    formShowParameter.setCustomParam("sourcePage", "purPrice");
                    formShowParameter.setCustomParam("ids",ids);
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    // Each tab opens only when its id list is not empty, so a selection of only
                    // one kind opens a single tab.
                    if (!ids.isEmpty()) {
                        this.getView().showForm(formShowParameter);
                    }
                    // 组装参数显示表单
                    formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("cad_quickapplyupdate");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                    formShowParameter.setCustomParam("sourcePage", "purPrice");
                    formShowParameter.setCustomParam("ids",trackPriceIds);
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    if (!trackPriceIds.isEmpty()) {
                        this.getView().showForm(formShowParameter);
                    }

                } else {
                    // Otherwise all the selected ids go to a single quick-update tab.
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("cad_quickapplyupdate");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
                    formShowParameter.setCustomParam("sourcePage", "purPrice");
                    formShowParameter.setCustomParam("ids",ids);
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    this.getView().showForm(formShowParameter);
                }
                return;

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurPriceListPlugin_36", "macc-cad-formplugin"));
            }
        }
    }

    private void showPurPricingRule() {
        // An empty cached cost type has already shown a tip in getCurrCostTypeId.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        // 只有模拟成本类型可设置取价规则
        boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId));
        if (!isAnalog) {
            this.getView().showTipNotification(ResManager.loadKDString("核算成本类型不能设置取价规则。", "PurPriceListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return;
        }
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("cad_purpricingrule");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The rule form receives the cost type. Returning "success" makes the purPricingRule
        // callback show a saved message.
        fsp.setCustomParam("costtype", costTypeId);
        fsp.setCloseCallBack(new CloseCallBack(this, "purPricingRule"));
        this.getView().showForm(fsp);
    }


    private void doAutoPrice() {
        // Does nothing when no cost type is cached.
        String costtypeId = this.getPageCache().get("CostType");
        if (costtypeId != null) {
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(costType, "type,name");
            // An unknown cost type ends the action silently.
            if (object == null) {
                return;
            }
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。", "PurPriceListPlugin_32", "macc-cad-formplugin"));
            } else {

                // 上锁
                DLock lock = DLock.create("AutoPricing_cad_purprices_" + costType, ResManager.loadKDString("物料标准价目表取价锁", "PurPriceListPlugin_5",
                        "macc-cad-formplugin", new Object[0]));
                // tryLock does not wait. If another auto-pricing run of the same cost type holds
                // the lock, the user gets an error naming the cost type.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    this.getView().showErrorNotification(String.format(
                            ResManager
                            .loadKDString("成本类型【%s】正在进行采购取价，请勿重复操作。", "PurPriceListPlugin_6", "macc-cad-formplugin", new Object[0])
                            ,object.getString("name")));
                    return;
                }

                // The service receives the cost type's orgs and an empty account list.
                List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);
                List<Long> accountList = new ArrayList<>(5);

                // A fresh progress id lets the progress form and the service follow this one run.
                String progressId = UUID.randomUUID().toString();
                // The lambda runs as the progress task and releases the lock in its finally block.
                // The lock is therefore held until the service call ends, not until this method
                // returns.
                ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("取价", "PurPriceListPlugin_4", "macc-cad-formplugin", new Object[0]),
                        () -> {
                            // 返回结果
                            Map<String,Object> result = new HashMap<>(16);
                            // If the service throws, a failed status with the error message is
                            // stored as JSON.
                            try {
                                // Arguments are passed in this order: entity, orgs, accounts,
                                // user, cost type id, app id and progress id.
                                result = (Map) DispatchServiceHelper.invokeBizService("macc", "cad",
                                        "AutoPricingService", "execute",
                                        new Object[]{"cad_purprices", orgList, accountList, RequestContext.get().getCurrUserId(), costType, this.getView().getFormShowParameter().getAppId(),progressId});
                            } catch (Exception exception) {
                                logger.error("调用微服务-取价报错：", exception);
                                result.put("status", false);
                                result.put("existFailedCalcRule", false);
                                result.put("errMsg", exception.getMessage());
                            } finally {
                                if (lock != null) {
                                    lock.close();
                                }
                            }
                            logger.info("取价，count：{}", result.get("count"));
                            // Either the service's map or the failure map is stored as JSON for
                            // closedCallBack, which reads it when the progress form closes.
                            this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                        },new CloseCallBack(this.getClass().getName(),closeBack_doPricing));
            }
        }
    }

    private void doPurPricing() {
        // Creates or updates price bills from the purchase prices that the pricing rules find for
        // the cached cost type.
        String costTypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costTypeId)) {
            return;
        }
        PurPriceParamDto param = wrapCommonParam(Long.valueOf(costTypeId));
        // checkData has the view in param and decides whether to go on. A failed check ends the
        // method here.
        boolean isPass = PurPricingRuleHelper.checkData(param);
        if (!isPass) {
            return;
        }

        // An exclusive "pricing" mutex on the cost type keeps two pricing runs apart. A non-empty
        // message means the mutex is held, and the message is shown as an error.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex("pricing", Collections.singleton(param.getCostTypeId()));
        if (StringUtils.isNotEmpty(lockErr)) {
            this.getView().showErrorNotification(lockErr);
            return;
        }

        // The finally block releases the mutex on every path once it is taken, including the early
        // return when no prices are found.
        try {
            // Keys look like "1001#2002#0": material id, version id and auxiliary property id
            // joined by "#".
            Map<String, PurPriceParamDto> matWithPriceMap = PurPricingRuleHelper.getMatPriceMap(param);

            if (matWithPriceMap == null || matWithPriceMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前采购取价规则未查询到采购合同或采购订单数据。", "PurPriceListPlugin_3", "macc-cad-formplugin", new Object[0]));
                return;
            }
            Set<String> matSet = matWithPriceMap.keySet();

            Set<Long> matIds = new HashSet<>(10);
            // Only the material id is taken for the bill lookup. For example, "1001#2002#0" gives
            // 1001.
            for (String matValue : matSet) {
                String[] matValueArr = matValue.split(SPLIT_1);
                matIds.add(Long.valueOf(matValueArr[0]));
            }

            // Currency, rates and element maps are loaded once for all materials before the loop.
            wrapPurPriceParam(param, matIds);

            // Existing bills of this cost type are keyed the same way, so a key match means the
            // bill is updated rather than created.
            Map<String, DynamicObject> matAndPurPriceMap = getMatAndPurPriceMap(costTypeId, matIds);
            List<DynamicObject> purPriceList = new ArrayList<>(10);
            for (Map.Entry<String, PurPriceParamDto> matWithPrice : matWithPriceMap.entrySet()) {
                DynamicObject purPrice = null;
                String matKey = matWithPrice.getKey();
                PurPriceParamDto purPriceParam = matWithPrice.getValue();
                String[] matArr = matKey.split(SPLIT_1);
                // The shared param is overwritten for each key, so generateNewPurPrice and
                // updatePurPriceByMatPrice read the values of the current iteration.
                param.setCurrMatId(Long.valueOf(matArr[0]));
                param.setMatVersionId(Long.valueOf(matArr[1]));
                param.setAuxptyId(Long.valueOf(matArr[2]));
                param.setCurrMatPrice(purPriceParam.getCurrMatPrice());
                param.setCurrDataSrc(purPriceParam.getCurrDataSrc());
                boolean isExistPurPrice = matAndPurPriceMap.containsKey(matKey);
                if (!isExistPurPrice) {
                    purPrice = generateNewPurPrice(param);
                } else {
                    purPrice = matAndPurPriceMap.get(matKey);
                    updatePurPriceByMatPrice(purPrice, param);
                }
                // Every created or updated bill is stamped with source, auditor, audit time and
                // audited status.
                fillBillInfo(purPrice, param);
                purPriceList.add(purPrice);
            }
            if (!purPriceList.isEmpty()) {
                // Only objects returned by the save count as saved. Their ids are recorded as
                // changed calculation data under operation key "doprice".
                Object[] result = SaveServiceHelper.save(purPriceList.toArray(new DynamicObject[0]));
                List<Object> successPks = new ArrayList<>(16);
                for (Object obj : result) {
                    if (obj instanceof DynamicObject) {
                        successPks.add(((DynamicObject) obj).getPkValue());
                    }
                }
                String opKey = "doprice";
                logger.info("当前实体：{}通过操作{}变更数据条数：{}", "cad_purprices", opKey, successPks.size());
                if (successPks.size() > 0) {
                    int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_purprices", successPks, opKey);
                    logger.info("保存实体：{}变更记录成功条数：{}", "cad_purprices", size);
                }
                this.getView().invokeOperation("refresh");
            }
            // The latest-prices message follows the save and refresh.
            this.getView().showSuccessNotification(ResManager.loadKDString("已取价到最新数据。", "PurPriceListPlugin_9", "macc-cad-formplugin", new Object[0]));
        } finally {
            CalcMutexHelper.releaseXMutex("pricing", Collections.singleton(param.getCostTypeId()));
        }
    }

    /**
     * Stamps the data source, auditor, audit time and audited status "C" on a bill before it is
     * saved.
     */
    private void fillBillInfo(DynamicObject purPrice, PurPriceParamDto param) {
        purPrice.set("datasrc", param.getCurrDataSrc());
        purPrice.set("auditor", param.getUserId());
        purPrice.set("auditdate", param.getCurrTime());
        purPrice.set("billstatus", "C");
    }

    /**
     * Sets the common parameters: cost type, current user, one timestamp shared by all bills in
     * the run, the rule entity and the view.
     */
    private PurPriceParamDto wrapCommonParam(Long costTypeId) {
        PurPriceParamDto param = new PurPriceParamDto();
        param.setCostTypeId(costTypeId);
        param.setUserId(RequestContext.getOrCreate().getCurrUserId());
        param.setCurrTime(new Date());
        param.setEntity("cad_purpricingrule");
        param.setView(this.getView());
        return param;
    }

    /**
     * Loads lookups once per run: cost type currency, subelement to standard rate, material to
     * default subelement, and subelement to element.
     */
    private void wrapPurPriceParam(PurPriceParamDto param, Set<Long> matIds) {
        Long currencyId = PurPricingRuleHelper.getCostTypeCurrency(param.getCostTypeId());
        param.setCurrencyId(currencyId);

        Map<Long, BigDecimal> subEleAndStdRateMap = Util.getRateInfo(param.getCostTypeId());
        param.setSubEleAndStdRateMap(subEleAndStdRateMap);

        Map<Long, Long> matDefSubEleMap = ElementRelationHelper.getMatDefSubEle(param.getCostTypeId(), matIds);
        param.setMatDefSubEleMap(matDefSubEleMap);

        Map<Long, Long> purPriceSubEleAndEleMap = Util.getDefaulSupCalInfo();
        param.setPurPriceSubEleAndEleMap(purPriceSubEleAndEleMap);
    }

    /**
     * Creates a numbered bill for the material key held in param. Rate rows come first, then one
     * default material row.
     */
    private DynamicObject generateNewPurPrice(PurPriceParamDto param) {
        DynamicObject purPrice = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        String billno = CodeRuleServiceHelper.getNumber("cad_purprices", purPrice, "");
        purPrice.set("billno", billno);
        purPrice.set("costtype", param.getCostTypeId());
        purPrice.set("currency", param.getCurrencyId());
        purPrice.set("material", param.getCurrMatId());
        purPrice.set("matversion", param.getMatVersionId());
        purPrice.set("auxpty", param.getAuxptyId());
        purPrice.set("creator", param.getUserId());
        purPrice.set("createtime", param.getCurrTime());
        purPrice.set("effectdate", TimeUtils.getDefaultEffectDate());
        purPrice.set("expdate", TimeUtils.getDeFaultExpDate());

        int seq = 1;
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection rows = purPrice.getDynamicObjectCollection("entryentity");
        // 1、先遍历比率表
        Map<Long, BigDecimal> subEleAndStdRateMap = param.getSubEleAndStdRateMap();
        Map<Long, Long> purPriceSubEleAndEleMap = param.getPurPriceSubEleAndEleMap();
        for (Map.Entry<Long, BigDecimal> subEleAndStdRate : subEleAndStdRateMap.entrySet()) {
            BigDecimal rate = subEleAndStdRate.getValue();
            // A rate of 0 or below adds no row.
            if (rate.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            DynamicObject row = rows.addNew();
            Long subEleId = subEleAndStdRate.getKey();
            // seq starts at 1 and increases with each row, so the default row always comes last.
            row.set("seq", seq++);
            row.set("subelement", subEleId);
            row.set("element", purPriceSubEleAndEleMap.get(subEleId));
            row.set("rate", subEleAndStdRateMap.get(subEleId));
            // Price is the material price times rate/100. For example, price 50 and rate 10 give
            // 50 × 0.1 = 5.
            row.set("price", param.getCurrMatPrice().multiply(row.getBigDecimal("rate").divide(new BigDecimal(100))));
            amount = amount.add(row.getBigDecimal("price"));
        }
        // 2、后取默认分录，取底表的物料就行；
        DynamicObject row = rows.addNew();
        // The default row uses the material's default subelement and takes the full price. With
        // one rate row of 5, the bill amount becomes 5 + 50 = 55.
        Map<Long, Long> matDefSubEleMap = param.getMatDefSubEleMap();
        row.set("seq", seq++);
        row.set("subelement", matDefSubEleMap.get(param.getCurrMatId()));
        // The element follows from the subelement through the same map used for the rate rows.
        row.set("element", purPriceSubEleAndEleMap.get(row.getLong("subelement")));
        row.set("price", param.getCurrMatPrice());
        amount = amount.add(row.getBigDecimal("price"));

        purPrice.set("amount", amount);
        return purPrice;
    }

    /**
     * Reprices an existing bill against the new purchase price and rebuilds its total from all
     * rows.
     */
    private void updatePurPriceByMatPrice(DynamicObject purPrice, PurPriceParamDto param) {
        DynamicObjectCollection rows = purPrice.getDynamicObjectCollection("entryentity");
        BigDecimal currMatPrice = param.getCurrMatPrice();
        BigDecimal amount = BigDecimal.ZERO;
        Long matId = purPrice.getLong("material.id");
        Map<Long, Long> matDefSubEleMap = param.getMatDefSubEleMap();
        Long defSubEleId = matDefSubEleMap.get(matId);

        boolean isExistTargetMat = false;

        // 逐行更新分录价格
        for (DynamicObject row : rows) {
            DynamicObject subelement = row.getDynamicObject("subelement");
            String type = subelement.getString("type");
            // Any row whose subelement is not of material type counts as a rate row. For example,
            // rate 8 and new price 100 give a price of 8.
            if (!ELEMENTTYPE_MATERIAL.equals(type)) {
                BigDecimal rate = row.getBigDecimal("rate").divide(new BigDecimal(100));
                row.set("price", rate.multiply(currMatPrice));
            } else if (subelement.getLong("id") == defSubEleId){
                row.set("price", currMatPrice);
                isExistTargetMat = true;
            }
            amount = amount.add(row.getBigDecimal("price"));
        }

        // 若底表中没有目标物料的数据，则必须增加一行
        if (!isExistTargetMat) {
            DynamicObject newMatRow = rows.addNew();
            // The added row takes seq equal to the new row count, which places it last.
            newMatRow.set("seq", rows.size());
            newMatRow.set("subelement", defSubEleId);
            newMatRow.set("element", param.getPurPriceSubEleAndEleMap().get(defSubEleId));
            newMatRow.set("price", currMatPrice);
            amount = amount.add(currMatPrice);
        }

        purPrice.set("amount", amount);
    }

    /**
     * 获取成本类型下按物料、物料版本、辅助属性分组的价目表记录
     */
    private Map<String, DynamicObject> getMatAndPurPriceMap(String costTypeId, Set<Long> matIds) {
        // Loads every bill of the cost type for the given materials, whatever their status.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("material", "in", matIds));
        qfList.add(new QFilter("costtype", "=", Long.valueOf(costTypeId)));
        List<Object> purPriceIds = QueryServiceHelper.queryPrimaryKeys("cad_purprices", qfList.toArray(new QFilter[0]), null, -1);
        // Full objects are loaded so their entries can be repriced and saved.
        DynamicObject[] purPrices = BusinessDataServiceHelper.load(purPriceIds.toArray(), EntityMetadataCache.getDataEntityType("cad_purprices"));
        Map<String, DynamicObject> matAndPurPriceIdMap = new HashMap<>(16);
        if (purPrices == null || purPrices.length < 1) {
            return matAndPurPriceIdMap;
        }
        for (int i = 0; i < purPrices.length; i++) {
            DynamicObject purPrice = purPrices[i];
            StringBuilder matKey = new StringBuilder();
            // Keys are built as "materialId#versionId#auxptyId" to match the pricing rule keys.
            // When two bills share a key, the later one in load order replaces the earlier one.
            matKey.append(purPrice.getLong("material.id")).append(SPLIT_1)
                    .append(purPrice.getLong("matversion.id")).append(SPLIT_1).append(purPrice.getLong("auxpty.id"));
            matAndPurPriceIdMap.put(matKey.toString(), purPrice);
        }
        return matAndPurPriceIdMap;
    }

    /**
     * 获取当前成本类型id
     */
    private String getCurrCostTypeId() {
        // Returns "" after showing a tip when the cache is empty, so callers test the result with
        // isEmpty.
        String costTypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costTypeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "PurPriceListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return "";
        }
        return costTypeId;
    }

    /**
     * Opens the given form modally for the cost type. Its callback "stdRateSetting_Update"
     * refreshes the list when the form returns "save".
     */
    private void showForm(IFormView view, String entityName, String costtypeId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("costtype",costtypeId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"stdRateSetting_Update"));
        view.showForm(formShowParameter);
    }
}
