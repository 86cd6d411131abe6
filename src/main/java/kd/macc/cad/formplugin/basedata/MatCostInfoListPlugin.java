/*
 * List plugin for the material cost information list (cad_matcostinfo). The filter panel's cost
 * type combo is filled from CostTypeHelper, and the chosen cost type id is kept in the page cache
 * under "costtype". That cached id is read by setFilter to decide whether effect/expiry date
 * filtering applies, and by the key-column upgrade after the user confirms. Toolbar items open the
 * multi-level (down) or standard cost (up) report for the selected rows. Another toolbar item
 * rewrites effect and expiry dates of four price entities to day start in one new transaction.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyUpdateHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class MatCostInfoListPlugin extends AbstractListPlugin {

    /**
     * Used only by setFilter to log the filter list before and after it is rewritten.
     */
    private static final Log logger = LogFactory.getLog(MatCostInfoListPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbl_mulevel":
            case "tbl_stdcost":
                dealTblStdCost(itemKey);
                break;
            case "updatepriceeffexpdate":
                updateEffDate();
                break;
            default:
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);

        // 设置成本类型的过滤条件
        String field = e.getFieldName();
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(this.getView()));

            // 基础资料管控过滤
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                e.getQfilters().add(baseDataFilter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Builds the cost type combo for the common filter and records its default in the page
        // cache, so setFilter has a cost type on the first load.
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the combo keeps its configured items and nothing is written to the page
        // cache.
        if (listShowParameter.isLookUp()) {
            return;
        }

        String pageCacheCosttype = null;
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first column whose field starts with "costtype." is handled; the break
            // below stops the loop after it.
            if (fieldName.startsWith("costtype.")) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // Existing items are cleared before refilling. If no cost types come back, the
                // combo stays empty and no default is set.
                listcomitem.clear();
                List<ComboItem> costTypes = this.getCostTypeComboItemList();
                if (costTypes != null && !costTypes.isEmpty()) {
                    commonFilterColumn.setComboItems(costTypes);
                    // 默认取第一个成本类型
                    ComboItem item = costTypes.get(0);
                    // Example: if the helper returns cost types with ids A and B in that order, A
                    // becomes the default and is cached.
                    commonFilterColumn.setDefaultValue(item.getValue());
                    pageCacheCosttype = item.getValue();
                }

                break;
            }
        }
        if (pageCacheCosttype != null) {
            this.getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            String pageCacheCosttype = null;
            // Each custom filter entry holds parallel "FieldName" and "Value" lists; index j in
            // one matches index j in the other.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                if (listValue == null || listValue.size() == 0) {
                    continue;
                }
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    // If several entries name costtype.id, the last one scanned wins.
                    if (listFieldName.get(j).equals("costtype.id")) {
                        pageCacheCosttype = (String) listValue.get(j);
                    }
                }
            }

            // When no cost type value is found, the previously cached cost type stays in place.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("costtype", pageCacheCosttype);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();
        logger.info("处理前e.getQFilters():{}", filters.toString());

        // This runs for every cost type. For a cost type that is not in type "0" mode, the user's
        // expiry date range is simply dropped from the query.
        Map<String, Date> dateMap = removeDateFilter(filters);
        // 判断当前成本类型的核算类型
        boolean isCostType = isCostTypeMode(this.getCacheCostType());
        if (isCostType) { // 按生效失效日期过滤
            setEffectDateFilter(filters, dateMap);
        }

        // The two conditions are joined with OR, so a row stays when either
        // entryentity.standardcost or entryentity.stepamt is non-zero.
        QFilter zeroFilter = new QFilter("entryentity.standardcost", "!=", BigDecimal.ZERO);
        zeroFilter.or(new QFilter("entryentity.stepamt", "!=", BigDecimal.ZERO));
        filters.add(zeroFilter);

        logger.info("处理后e.getQFilters():{}", e.getQFilters().toString());

        // 列表多字段排序
        e.setOrderBy("costtype,material.number,matversion,auxpty");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {

        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "currency.name":
                    column.setFixed(true);
                    break;
                case "material.number":
                    column.setFixed(true);
                    break;
                case "material.name":
                    column.setFixed(true);
                    break;
                case "matversion.name":
                    column.setVisible(0);
                    break;
                case "auxpty":
                    column.setVisible(0);
                    break;
                case "remark":
                    column.setVisible(0);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Turns the cost types visible to this view into combo items, with the name as caption and the
     * id string as value.
     */
    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList<>();
        DynamicObject[] costTypes = CostTypeHelper.getCostType(this.getView());
        if (costTypes != null && costTypes.length > 0) {
            for (DynamicObject costType : costTypes) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                // The contains check skips an item that equals one already added, so a cost type
                // returned twice is listed once.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        return acctItems;
    }

    /**
     * Returns null, not an empty set, when nothing is selected; dealTblStdCost relies on that null
     * to show its tip. A HashSet collapses duplicate primary keys.
     */
    private Set<Object> getSelectedRowPk() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if ((null == selectedRows) || (selectedRows.size() < 1)) {
            return null;
        }

        Set<Object> pkIdSet = new HashSet<>(4);
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            Object pkId = selectedRow.getPrimaryKeyValue();
            pkIdSet.add(pkId);
        }
        return pkIdSet;
    }

    /**
     * Collects the material and dimension values of the selected rows and passes them as report
     * filters. The multi-level key opens cad_matstdcostdown and the other key opens
     * cad_matstdcostup, each in a new main tab.
     */
    private void dealTblStdCost(String itemKey) {
        Set<Object> pkIdSet = getSelectedRowPk();
        if (pkIdSet == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MatCostInfoListPlugin_0", "macc-cad-formplugin"));
            return;
        }

        // The "id in" filter uses the selected primary keys. If none of them load, the method
        // returns quietly without a tip.
        DynamicObject[] matCostDynArr = BusinessDataServiceHelper.load("cad_matcostinfo",
                "costtype,material,configuredcode,tracknumber,project,auxpty,lot", new QFilter[]{new QFilter("id", "in", pkIdSet)});
        if ((null == matCostDynArr) || (matCostDynArr.length < 1)) {
            return;
        }

        // 物料
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // 配置编码
        DynamicObjectCollection configuredCodes = new DynamicObjectCollection();
        // 跟踪号
        DynamicObjectCollection trackNumbers = new DynamicObjectCollection();
        // 项目号
        DynamicObjectCollection projects = new DynamicObjectCollection();
        // 辅助属性
        String auxptys = "";
        // 批次号
        String lots = "";
        // Material is added for every row. Configured code, track number and project are added
        // only when present, so these collections can be shorter than the material one.
        for (DynamicObject dyn : matCostDynArr) {
            collection.add(dyn.getDynamicObject("material"));
            if (dyn.getDynamicObject("configuredcode") != null) {
                configuredCodes.add(dyn.getDynamicObject("configuredcode"));
            }
            if (dyn.getDynamicObject("tracknumber") != null) {
                trackNumbers.add(dyn.getDynamicObject("tracknumber"));
            }
            if (dyn.getDynamicObject("project") != null) {
                projects.add(dyn.getDynamicObject("project"));
            }

            // Auxiliary property ids are joined with commas. Example: rows with ids 11 and 22 give
            // "11,22".
            if (dyn.getDynamicObject("auxpty") != null) {
                long auxptyId = dyn.getDynamicObject("auxpty").getLong("id");
                if (CadEmptyUtils.isEmpty(auxptys)) {
                    auxptys = String.valueOf(auxptyId);
                } else if (!CadEmptyUtils.isEmpty(auxptyId)) {
                    auxptys = auxptys + "," + auxptyId;
                }
            }

            // Lot numbers are joined the same way. Example: lots "L1", "L2" give "L1,L2". The
            // first row's lot is taken as-is even when it is empty.
            String lot = dyn.getString("lot");
            if (CadEmptyUtils.isEmpty(lots)) {
                lots = lot;
            } else if (!CadEmptyUtils.isEmpty(lot)) {
                lots = lots + "," + lot;
            }
        }

        // 打开向上查询或者向下查询报表
        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // Cost type and currency come only from the first loaded row, and the search date is the
        // current server time.
        filterInfo.addFilterItem("costtype", matCostDynArr[0].getDynamicObject("costtype").getPkValue());
        filterInfo.addFilterItem("currency", matCostDynArr[0].getLong("costtype.currency.masterid"));
        filterInfo.addFilterItem("searchdate", TimeServiceHelper.now());
        // The down report takes the key "materials", while the up report takes "material". The
        // other five filter keys are the same for both reports.
        if ("tbl_mulevel".equals(itemKey)) {
            filterInfo.addFilterItem("materials", collection);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lots);
            showParameter.setFormId("cad_matstdcostdown");
        } else {
            filterInfo.addFilterItem("material", collection);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lots);
            showParameter.setFormId("cad_matstdcostup");
        }
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 按生效、失效日期与查询日期区间的重叠关系追加过滤条件
     */
    private void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap) {
        if (dateMap.isEmpty()) {
            return;
        }

        // 开始时间
        Date startDate = dateMap.get("startDate");
        // 结束日期
        Date endDate = DateUtils.getLastSecond(dateMap.get("endDate"),  1);

        // 生效日期 < startDate <= 失效日期
        QFilter dateFilter1 = new QFilter("effectdate", "<", startDate)
                .and(new QFilter("expdate", ">=", startDate));
        // 失效日期 > startDate & 生效日期 <= startDate
        QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate)
                .and(new QFilter("expdate", ">", startDate));
        // startDate <= 生效日期 < endDate
        QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate)
                .and(new QFilter("effectdate", "<", endDate));
        // 生效日期 > startDate & 生效日期 <= endDate
        QFilter dateFilter4 = new QFilter("effectdate", ">", startDate)
                .and(new QFilter("effectdate", "<=", endDate));
        // The four ORed ranges reduce to two cases. The first: the record starts on or before
        // startDate and has not expired by it (dateFilter1, dateFilter2). The second: the record
        // starts between startDate and the adjusted endDate (dateFilter3, dateFilter4). Example
        // with range S..E: a record effective before S and expiring after S matches the first
        // case. A record effective between S and E matches the second. A record that expired
        // before S, or becomes effective after E, matches neither.
        filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
    }

    /**
     * Falls back to "0" when nothing is cached, so the Long.parseLong calls in isCostTypeMode and
     * confirmCallBack get a number instead of an empty string.
     */
    private String getCacheCostType() {
        String id = this.getPageCache().get("costtype");
        if (StringUtils.isEmpty(id)) {
            return "0";
        }
        return id;
    }

    /**
     * True only when a cad_costtype record with this id has type "0". For the "0" fallback id this
     * depends on whether such a record exists.
     */
    private boolean isCostTypeMode(String costTypeId) {
        QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(costTypeId));
        filter.and("type", QCP.equals, "0");

        return QueryServiceHelper.exists("cad_costtype", new QFilter[]{filter});
    }

    /**
     * Flattens each filter through recombine and removes every piece on "expdate", collecting its
     * value as a Date. All other pieces are kept in the order met. The caller's list is then
     * replaced in place, so the change is seen through the event's filter list.
     */
    private Map<String, Date> removeDateFilter(List<QFilter> filters) {
        Map<String, Date> result = new HashMap(8);
        List<Date> dates = new ArrayList(4);
        List<QFilter> newFilters = new ArrayList(filters.size());
        for (QFilter filter : filters) {
            for (QFilter fs : filter.recombine()) {
                if ("expdate".equals(fs.getProperty())) {
                    dates.add((Date) fs.getValue());
                } else {
                    newFilters.add(fs);
                }
            }
        }
        // The second-to-last collected date becomes the start and the last becomes the end.
        // Example: pieces expdate >= D1 and expdate <= D2 give start D1 and end D2. With one or no
        // expdate piece the map stays empty.
        if (dates.size() > 1) {
            result.put("startDate", dates.get(dates.size() - 2));
            result.put("endDate", dates.get(dates.size() - 1));
        }

        filters.clear();
        filters.addAll(newFilters);
        return result;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("updatekeycol".equals(operateKey)) {
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
            String confirmTip = ResManager.loadKDString("该操作将会升级当前成本类型下相关的卷算基础资料，初次升级耗时可能较长，确认升级吗？",
                    "MatCostInfoListPlugin_1", "macc-cad-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                if (!MessageBoxResult.Yes.equals(e.getResult())) {
                    return;
                }
                String cacheCostType = getCacheCostType();
                // 按当前成本类型升级
                CalcKeyUpdateHelper.updateKeyColByCostType(Long.parseLong(cacheCostType));
                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。",
                        "MatCostInfoListPlugin_2", "macc-cad-formplugin"));
                break;
        }
    }

    /**
     * Runs all four entity passes inside one transaction from TX.requiresNew, which the
     * try-with-resources block closes at the end. The success notice is shown only after every
     * pass returns.
     */
    private void updateEffDate() {
        try (TXHandle tx = TX.requiresNew()) {
            // Only records whose cost type has type "1" are touched, and each pass also skips
            // records whose price rule is that entity's manual rule.
            QFilter costTypeFilter = new QFilter("costtype.type", "=", "1");
            // 采购价格
            QFilter ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.PUR_MANUALLY_ID);
            DynamicObjectCollection prices = QueryServiceHelper.query("cad_purprices", "costtype.name,costtype.type,id",
                    new QFilter[] {costTypeFilter, ruleFilter});
            List<Long> puriceIds = DynamicObjectHelper.getIdList(prices, "id");
            // The ids are loaded and saved in batches of at most 10000, which keeps each "id in"
            // list and each loaded array bounded.
            Lists.partition(puriceIds, 10000).forEach(puriceIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_purprices", "effectdate,expdate",
                        new QFilter[]{new QFilter("id", QCP.in, puriceIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    // A record whose expiry equals DateUtils.getDeFaultExpDate() keeps that
                    // expiry, and only its effect date is moved to day start. Any other expiry is
                    // moved to day start as well.
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            // 委外加工费
            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTPRI_MANUALLY_ID);
            DynamicObjectCollection outPrices = QueryServiceHelper.query("cad_outsourceprice", "id",
                    new QFilter[] {costTypeFilter, ruleFilter});
            List<Long> outPriceIds = DynamicObjectHelper.getIdList(outPrices, "id");
            Lists.partition(outPriceIds, 10000).forEach(outPriceIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_outsourceprice", "effectdate,expdate",
                        new QFilter[]{new QFilter("id", QCP.in, outPriceIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            // 外部资源提供方加工费
            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
            DynamicObjectCollection resourceOuts = QueryServiceHelper.query("cad_resourceout", "id",
                    new QFilter[] {costTypeFilter, ruleFilter});
            List<Long> resourceOutIds = DynamicObjectHelper.getIdList(resourceOuts, "id");
            Lists.partition(resourceOutIds, 10000).forEach(resourceOutIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourceout", "effectdate,expdate",
                        new QFilter[]{new QFilter("id", QCP.in, resourceOutIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            // 自制资源加工费
            ruleFilter = new QFilter("pricerule", "!=", PriceRuleConstants.SELFRES_MANUALLY_ID);
            DynamicObjectCollection resourceRates = QueryServiceHelper.query("cad_resourcerate", "id",
                    new QFilter[] {costTypeFilter, ruleFilter});
            List<Long> resourceRateIds = DynamicObjectHelper.getIdList(resourceRates, "id");
            Lists.partition(resourceRateIds, 10000).forEach(resourceRateIdList -> {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_resourcerate", "effectdate,expdate",
                        new QFilter[]{new QFilter("id", QCP.in, resourceRateIdList)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date effectdate = dynamicObject.getDate("effectdate");
                    Date expdate = dynamicObject.getDate("expdate");
                    if (DateUtils.getDeFaultExpDate().equals(expdate)) {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                    } else {
                        dynamicObject.set("effectdate", DateUtils.getDayStartTime(effectdate));
                        dynamicObject.set("expdate", DateUtils.getDayStartTime(expdate));
                    }
                }
                SaveServiceHelper.update(dynamicObjects);
            });

            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。",
                    "MatCostInfoListPlugin_2", "macc-cad-formplugin"));
        }
    }
}
