/*
 * Drives the list page of the outsourced product standard price entity "cad_outsourceprice". The
 * page-cache key "CostType" is shared state across the page. Filter initialisation seeds it from
 * the first cost type combo item, a filter search overwrites it, and toolbar checks, bill opening,
 * date display, auto pricing and quick update read it. Auto pricing holds a distributed lock per
 * cost type and runs the pricing service inside a progress task. The task hands its result map to
 * closedCallBack as JSON under "responseInfo". Quick update checks the selected rows before
 * opening one or two quick-apply tabs.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

public class OutSourcePriceListPlugin extends AbstractListPlugin {
    private final static Log logger = LogFactory.getLog(OutSourcePriceListPlugin.class);
    /**
     * Action id shared by the CloseCallBack built in doAutoPrice and the matching case in
     * closedCallBack; both sides must use this same constant for the pricing result to be handled.
     */
    private static final String closeBack_doPricing = "closeBack_doPricing";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar "bar_new" is what makes beforeItemClick and itemClick receive
        // its item clicks.
        this.addItemClickListeners("bar_new");
    }

    @Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
        // Upper-casing lets keys such as "tblnew" or "copy" match the upper-case cases below
        // regardless of how the item key is cased.
        String key = evt.getItemKey().toUpperCase();
        // 校验成本类型是否允许执行工具栏操作
        switch (key) {
            case "TBLNEW":
            case "TBLDEL":
            case "TBLSUBMIT":
            case "TBLUNSUBMIT":
            case "TBLCHECK":
            case "TBLUNAUDIT":
            case "COPY":

                String tip = ResManager.loadKDString("产品委外标准价目表", "OutSourcePriceListPlugin_0", "macc-cad-formplugin");
                // getCacheCostType falls back to the default cost type and caches it when the page
                // has none yet, so the check always gets the cost type the list is working with.
                PriceCommon.checkType(this.getView(), evt, getCacheCostType(), tip);
                break;
            default:
                break;
        }
    }

    @Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
        // When the lookup for the opened bill yields an empty id, the list's current cost type is
        // used instead.
        String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
        if (StringUtils.isEmpty(costTypeId))
            costTypeId = getCacheCostType();

        // The cost type id reaches the bill form as custom parameter "CostType"; for any cost type
        // the check below rejects, the form then opens in view status only.
        e.getParameter().setCustomParam("CostType", costTypeId);
        if (!PriceCommon.isSimulatedCostType(costTypeId))  // 如果不是模拟成本类型，则设置表单为只读状态。
            e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The cast assumes the list page was opened with a ListShowParameter; for a lookup (F7)
        // list the cost type filter and cache are left untouched.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 如果是lookUp界面下，不做过滤条件的设置。
        if (listShowParameter.isLookUp())
            return;

        // A cost type already in the cache wins over the combo default, so re-initialising the
        // filter keeps the user's earlier choice.
        String pageCacheCosttype = this.getPageCache().get("CostType");
        // 初始化时给过滤条件添加成本类型过滤条件
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only the first common filter column whose field starts with "costtype." is
            // rewritten; every path after this test ends the loop with break.
            if (!fieldName.startsWith("costtype."))
                continue;

            List<ComboItem> listcomitem = (List<ComboItem>) commonFilterColumn.getComboItems();
            // The old items are cleared before the lookup, so if no cost types come back the
            // column keeps an emptied item list and no default is set.
            listcomitem.clear();

            List<ComboItem> costTypes = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
            if (costTypes == null || costTypes.isEmpty()) {
                break;
            }

            commonFilterColumn.setComboItems(costTypes);
            // Example: combo items [A, B] with an empty cache give a mandatory filter defaulting
            // to A, and A is then written to the cache.
            ComboItem item = costTypes.get(0);
            commonFilterColumn.setDefaultValue(item.getValue());
            commonFilterColumn.setMustInput(true);
            if (CadEmptyUtils.isEmpty(pageCacheCosttype)) {
                pageCacheCosttype = item.getValue();
            }
            break;
        }

        //缓存中的数据不为空，才向缓存中赋值。
        if (pageCacheCosttype != null) {
            // A null value is not written, so the cache keeps whatever it held before.
            this.getPageCache().put("CostType", pageCacheCosttype);
        }
    }

    @Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            //只能过滤出指定业务应用的成本类型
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
        // The custom filter is preferred; the scheme filter is read only when no custom filter
        // list is present.
        if (filterValues.containsKey("customfilter") || filterValues.containsKey("schemefilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            customfilter = customfilter != null ? customfilter : filterValues.get("schemefilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }

            String pageCacheCosttype = null;
            // Each filter map carries parallel lists under "FieldName", "Value" and "Id", so index
            // j links a field to its value. A later cost type match overwrites an earlier one, so
            // the last one found wins. Example: FieldName ["costtype.id"] with Value ["100"]
            // caches "100".
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("costtype.id")) {
                        List<Object> listValue = map.get("Value");
                        pageCacheCosttype = (String) listValue.get(j);
                    } else if (listFieldName.get(j).equals("costtype.name")) {
                        // For the name field the id list is read under "Id" or, failing that,
                        // "id", and its first entry is taken; an empty list skips the field.
                        List<Object> ids = map.get("Id");
                        ids = ids == null ? map.get("id") : ids;
                        if (CadEmptyUtils.isEmpty(ids)) {
                            continue;
                        }

                        pageCacheCosttype = ids.get(0).toString();
                    }
                }
            }

            // When no cost type field was found, the cache keeps its previous cost type.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("CostType", pageCacheCosttype);
            }
        }
    }

    @Override
	public void setFilter(SetFilterEvent e) {

        // 过滤非模拟成本类型，不允许选择制造类型
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // In the "aca" app only records whose cost type has type "1" are listed.
            e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
        }

        List<QFilter> filters = e.getQFilters();
        //默认只展示未过期的价格
        PriceHelper.filterExpDate(filters);
        // Sorting by bill number, then cost type name, then element and sub-element numbers.
        String orderBy = "billno asc,costtype.name asc,entryentity.extelement.number asc,entryentity.extsubelement.number asc";
        e.setOrderBy(orderBy);
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // 给自定义的控件赋值
        this.setBusinessCtrl();
        //财务云
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            //如果是财务云的话，隐藏快速更新功能
            this.getView().setVisible(false, "quickupdate");
        }
        // Date columns are refreshed against the cost type currently cached, which may be null
        // before any filter has run.
        PriceHelper.updateDate((BillList) this.getControl("billlistap"), this.getPageCache().get("CostType"), "cad_outsourceprice");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            // The column's toString value is used as its field key. The first group is fixed in
            // place and the second group is hidden.
            switch (column.toString()) {
                case "costtype.name":
                case "billno":
                case "material.number":
                case "material.name":
                    column.setFixed(true);
                    break;
                case "businessctrl":
                case "matversion.name":
                case "auxpty":
                case "remark":
                    column.setVisible(0);
                default:
                    break;
            }

        }
        // Whether date columns are hidden depends on the cached cost type, read before any data is
        // bound.
        PriceHelper.hideDate(this.getPageCache().get("CostType"), args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype":
                // 权限是否维护
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_outsourceprice", "47156aff000000ac")) {
                    return;
                }
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Only the selected rows are handed to the sync view.
                Util.openSyncCostTypeView(this.getView(), "cad_outsourceprice", rows);
                break;
            case "autoprice":
                doAutoPrice();
                break;
            case "quickupdate":
                showQuickUpdateApply();
                break;
            default:
                break;
        }
    }

    // 获取缓存中的成本类型，如果缓存中没有，那么就选择默认的成本类型
    private String getCacheCostType() {
        // Once a default is found it is cached, so later calls return the same id without querying
        // again; when no cost type exists null is returned and nothing is cached.
        String id = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(id)) {
            id = getDefualtSelectCostType();
            if (StringUtils.isNotEmpty(id))
                this.getPageCache().put("CostType", id);
        }
        return id;
    }

    // 默认选中第一个成本类型(如果是多业务应用的，默认选择模拟成本类型第一个，如果是单应用的，就直接返回第一个成本类型)
    private String getDefualtSelectCostType() {
        Boolean isAca = "aca".equals(this.getView().getFormShowParameter().getAppId());
        // The "aca" app draws from getModeCostTypes, other apps from getCostTypes; the first
        // entry's id is returned as a string, or null when the array is empty or null.
        DynamicObject[] costTypes = isAca ? ElementRelationHelper.getModeCostTypes() : ElementRelationHelper.getCostTypes();
        if (costTypes == null || costTypes.length < 1) {
            return null;
        }
        return String.valueOf(costTypes[0].getLong("id"));
    }

    /**
     * 给自定义控件设置值
     */
    private void setBusinessCtrl() {
        // 获取当前单据ID
        BillList billList = (BillList) this.getControl("billlistap");
        // Every row of the list's current row collection is used, not only the selected ones.
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();

        // 获取单据是否可以委外
        Map<Object, String> busCtrl = getBusinessCtrl(rows);
        if (busCtrl == null)
            return;

        // i tracks the row's position in the grid, kept in step with the iteration order, so each
        // value lands in the cell of its own row.
        int i = 0;
        for (ListSelectedRow row : rows) {
            String id = row.getPrimaryKeyValue().toString();
            // Keys are compared as strings because getBusinessCtrl stores ids via getString("id");
            // rows whose material cannot outsource get no value.
            if (StringUtils.isNotEmpty(id) && busCtrl.containsKey(id)) {
                billList.setCellFieldValue("businessctrl", i, busCtrl.get(id));
            }
            i++;
        }
    }

    /**
     * 是否可委外
     */
    private Map<Object, String> getBusinessCtrl(ListSelectedRowCollection rows) {
        // Returns null for no rows, which makes setBusinessCtrl stop early.
        if (rows == null || rows.isEmpty()) {
            return null;
        }

        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        // One "in" query covers all row ids instead of one query per row.
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection outSourcePrice = QueryServiceHelper.query("cad_outsourceprice", "id,material.enableoutsource enableoutsource", new QFilter[]{filter});

        Map<Object, String> map = new HashMap<>();
        String val = ResManager.loadKDString("可委外", "OutSourcePriceListPlugin_1", "macc-cad-formplugin");
        for (DynamicObject source : outSourcePrice) {
            if (source == null) {
                continue;
            }
            // 此处请注意，属于物料的主组织可委外属性。
            if (source.getBoolean("enableoutsource")) {
                // Only rows whose material has enableoutsource set get an entry, all with the same
                // localized label.
                map.put(source.getString("id"), val);
            }
        }
        return map;
    }

    //自动取价
    private void doAutoPrice() {
        // Without a cached cost type the button does nothing; the id is parsed as a long, so it
        // must be numeric.
        String costtypeId = this.getPageCache().get("CostType");
        if (costtypeId != null) {
            long costType = Long.parseLong(costtypeId);
            DynamicObject object = CostTypeHelper.getCostType(costType, "type,name");
            if (object == null) {
                return;
            }
            // Cost types of type "0" are refused for auto pricing with a tip.
            if ("0".equals(object.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行自动取价。", "OutSourcePriceListPlugin_2", "macc-cad-formplugin"));
                return;
            }
            // The lock name embeds the cost type id (e.g. 100 gives
            // "AutoPricing_cad_outsourceprice_100"), so a second run on the same cost type is
            // refused while runs on other cost types proceed.
            DLock lock = DLock.create(("AutoPricing_cad_outsourceprice_" + costType), ResManager.loadKDString("产品委外标准价目表取价锁", "OutSourcePriceListPlugin_3", "macc-cad-formplugin"));
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本类型【%s】正在进行采购取价，请勿重复操作。", "OutSourcePriceListPlugin_11", "macc-cad-formplugin"), object.getString("name")));
                return;
            }

            // Organizations come from the cost type; the account list is passed to the service
            // empty.
            List<Long> orgList = CostTypeHelper.getOrgByCostType(costType);

            List<Long> accountList = new ArrayList<>(5);

            //进度条，异步调用取价服务
            String progressId = UUID.randomUUID().toString();
            // The same progressId names the progress display and is passed to the service as its
            // last argument.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("取价", "OutSourcePriceListPlugin_12", "macc-cad-formplugin"),
                    () -> {
                        // Prefilled map used by the catch branch; on success it is replaced by
                        // whatever the service returns.
                        Map<String, Object> result = new HashMap<>(16);
                        try {
                            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "AutoPricingService", "execute",
                                    new Object[]{"cad_outsourceprice", orgList, accountList, RequestContext.get().getCurrUserId(), costType, this.getView().getFormShowParameter().getAppId(), progressId});
                        } catch (Exception e) {
                            logger.error("调用微服务-取价报错：", e);
                            result.put("status", false);
                            result.put("existFailedCalcRule", false);
                            result.put("errMsg", e.getMessage());
                        } finally {
                            // The lock is taken before the task starts and released here whether
                            // the service returned or threw, so a later run can take it again.
                            if (lock != null) {
                                lock.close();
                            }
                        }
                        logger.info("取价，count：{}", result.get("count"));

                        // The result is handed to closedCallBack through the page cache as JSON.
                        // If the service threw, a failed status with the error message is stored instead.
                        this.getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                    },
                    new CloseCallBack(this.getClass().getName(), closeBack_doPricing));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate formOperate = (FormOperate) e.getSource();
        switch (formOperate.getOperateKey()) {
            case "updatestandcost":
            case "updateeffdate":
                // The child form opens only when checkOperation returns true for this operation,
                // entity and cached cost type.
                if (PriceHelper.checkOperation(e, this.getView(), "cad_outsourceprice", this.getPageCache().get("CostType"), formOperate.getOperateKey())) {
                    FormShowParameter parameter = new FormShowParameter();
                    // One block serves both operations; the operate key picks the target form and
                    // the callback id handled in closedCallBack.
                    parameter.setFormId("updatestandcost".equals(formOperate.getOperateKey()) ? "cad_updatestandcost" : "cad_seteffectdate");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);

                    Map<String, Object> map = new HashMap<>();
                    map.put("costtype", this.getPageCache().get("CostType"));
                    map.put("entityNum", "cad_outsourceprice");
                    // The child form receives the cached cost type, the entity number and the
                    // selected ids from the event.
                    map.put("ids", PriceHelper.getSelectIds(e));
                    parameter.setCustomParams(map);
                    parameter.setCloseCallBack(new CloseCallBack(this, "updatestandcost".equals(formOperate.getOperateKey()) ? "updateStandCostBack" : "updateEffDateBack"));
                    this.getView().showForm(parameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "updateStandCostBack":
            case "updateEffDateBack":
                // Closing either child form refreshes the list so updated costs or dates show.
                this.getView().invokeOperation("refresh");
                break;
            case closeBack_doPricing:

                // Closes the loading state before the result is examined.
                this.getView().hideLoading();

                BillList billList = (BillList) this.getControl("billlistap");
                String responseInfo = this.getPageCache().get("responseInfo");
                logger.info("取价，取价结果信息：{}", responseInfo);

                // Without a stored result no message is shown and the list is not refreshed.
                if (CadEmptyUtils.isEmpty(responseInfo))
                    return;

                Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(responseInfo, Map.class);
                // These unboxing casts need both flags in the map; the catch branch in doAutoPrice
                // sets both, so a successful service result must carry them too.
                boolean status = (boolean) resultMap.get("status");
                boolean existFailedCalcRule = (boolean) resultMap.get("existFailedCalcRule");

                if (!status) {
                    //自动取价发生未知错误
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("自动取价过程发生异常：%s。", "OutSourcePriceListPlugin_6", "macc-cad-formplugin"), resultMap.get("errMsg")));
                } else {
                    // A missing count is read as 0. Example: status true with count 12 shows the
                    // success message with 12, while count 0 shows the no-data message.
                    int count = resultMap.get("count") == null ? 0 : (int) resultMap.get("count");
                    if (count == 0) {
                        //没有任何数据源
                        this.getView().showSuccessNotification(ResManager.loadKDString("没有符合条件的数据。", "OutSourcePriceListPlugin_4", "macc-cad-formplugin"));
                    } else {
                        //成功引入数据
                        String tips = String.format(ResManager.loadKDString("成功引入%1$s条数据。", "OutSourcePriceListPlugin_5", "macc-cad-formplugin"), count);
                        this.getView().showSuccessNotification(tips);
                    }

                    //存在取价失败的规则
                    if (existFailedCalcRule) {
                        // When existFailedCalcRule is true the map must also hold
                        // "failedCalcRuleTips", since toString is called on it directly.
                        this.getView().showErrorNotification(resultMap.get("failedCalcRuleTips").toString());
                    }
                }

                // The list refreshes after both outcomes, including a failed run.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void showQuickUpdateApply() {
        // Without a cached cost type quick update does nothing; the type is then looked up to
        // refuse cost types of type "0".
        String costtypeId = this.getPageCache().get("CostType");
        if (StringUtils.isEmpty(costtypeId))
            return;
        DynamicObject costType = CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");

        if ("0".equals(costType.getString("type"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。", "OutSourcePriceListPlugin_7", "macc-cad-formplugin"));
            return;
        }

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no rows selected the method returns without any message.
        if (rows.isEmpty())
            return;

        List<Long> ids = new ArrayList<>(10);
        for (ListSelectedRow row : rows) {
            // The cast requires primary keys to be Long values.
            ids.add((Long) row.getPrimaryKeyValue());
        }

        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("id", "in", ids);
        // Compares how many selected rows have billstatus "C" with the number of distinct selected
        // ids. Example: 3 ids where only 2 have status "C" give 2 against 3, so the update is
        // refused.
        filters[1] = new QFilter("billstatus", "=", "C");
        Set<Long> newIds = new HashSet<>(ids);
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice", "costtype,material,tracknumber", filters);

        if (purPrices.size() != newIds.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("快速更新失败，存在未审核的产品委外标准价目表。", "OutSourcePriceListPlugin_8", "macc-cad-formplugin"));
            return;
        }

        // Each check returns material text only when it finds a conflict, and the first conflict
        // stops the update.
        String matInfo = getMulPriceRule(ids);
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则。", "OutSourcePriceListPlugin_9", "macc-cad-formplugin"), matInfo));
            return;
        }

        String mulMatKcInfo = getMulMatKcInfo(ids);
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”存在相同维度组合“物料+辅助属性+配置号+跟踪号”。", "OutSourcePriceListPlugin_10", "macc-cad-formplugin"), mulMatKcInfo));
            return;
        }

        // With the parameter set to "1", the selection is split into at most two tabs, and a tab
        // with no ids is not opened. Rows with a track
        // number above 0 go to the second tab and the rest to the first. For example, ids [1, 2,
        // 3] where only 2 has a track number give tabs [1, 3] and [2].
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if ("1".equals(isAttTargetCostType)) {
            QFilter idFil = new QFilter("id", "in", ids);
            QFilter trcakFilter = new QFilter("tracknumber", ">", 0L);
            DynamicObjectCollection purPriceObjs = QueryServiceHelper.query("cad_outsourceprice", "id", new QFilter[]{idFil, trcakFilter});
            List<Long> trackPriceIds = DynamicObjectHelper.getIdList(purPriceObjs, "id");

            // ids is changed in place, so after this it holds only rows without a track number
            // above 0.
            ids.removeAll(trackPriceIds);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The cost type for each tab is taken from the first audited row returned by the
            // query.
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "outSource");
            formShowParameter.setCustomParam("ids", ids);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // 直接调用view.showForm方法打开表单
            if (!ids.isEmpty())
                this.getView().showForm(formShowParameter);

            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "outSource");
            formShowParameter.setCustomParam("ids", trackPriceIds);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // 直接调用view.showForm方法打开表单
            if (!trackPriceIds.isEmpty())
                this.getView().showForm(formShowParameter);
        } else {
            // Without the split, all selected ids go to one quick-apply tab.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cad_quickapplyupdate");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("costtype", purPrices.get(0).getString("costtype"));
            formShowParameter.setCustomParam("sourcePage", "outSource");
            formShowParameter.setCustomParam("ids", ids);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // 直接调用view.showForm方法打开表单
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Groups the rows by keycolid and looks in groups of two or more rows for a differing
     * pricerule. It returns "number/name" of the first row that brings in a second rule, or null
     * when none differ. Example: keycolid 7 with rules 1 then 2 reports the second row's material.
     * With several conflicting groups, HashMap order decides which one is reported.
     */
    private String getMulPriceRule(List<Long> ids) {
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "in", ids);

        DynamicObjectCollection outSources = QueryServiceHelper.query("cad_outsourceprice", "keycolid,material.number materialnumber,material.name materialname,pricerule", filters);
        if (outSources.isEmpty()) {
            return null;
        }

        //根据辅助属性+配置+跟踪号，取价规则是否只有一个
        Map<Long, List<DynamicObject>> groups = new HashMap<>(outSources.size());
        for (DynamicObject outSource : outSources) {
            groups.computeIfAbsent(outSource.getLong("keycolid"), k -> new ArrayList<>()).add(outSource);
        }

        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            if (!CadEmptyUtils.isEmpty(group.getValue()) && group.getValue().size() >= 2) {
                Set<Long> ruleIds = new HashSet<>(group.getValue().size());
                for (DynamicObject value : group.getValue()) {
                    ruleIds.add(value.getLong("pricerule"));
                    if (ruleIds.size() > 1) {
                        //存在多种规则，报错。
                        return value.getString("materialnumber") + "/" + value.getString("materialname");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds rows whose keycol repeats one seen before and lists their materials as "number/name"
     * joined by "、". Returns "" when none repeat and null when the query is empty; the caller
     * treats both as no conflict.
     */
    private String getMulMatKcInfo(List<Long> ids) {
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "in", ids);

        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_outsourceprice", "keycol,material.number materialnumber,material.name materialname,pricerule", filters);
        if (purPrices.isEmpty()) {
            return null;
        }

        Set<String> existKeycols = new HashSet<>(10);
        Set<String> listedMats = new HashSet<>(10);
        String msg = "";
        // Example: keycols [a, a, b, b] for materials M1, M1, M2, M2 give "M1/name1、M2/name2". The
        // first row of each keycol only registers it; each repeat adds its material once.
        for (DynamicObject purPrice : purPrices) {
            String keycol = purPrice.getString("keycol");
            // add returns false for a keycol already seen, so only duplicates go past this test. A
            // material already listed in msg is not listed twice.
            if (existKeycols.add(keycol) || !listedMats.add(purPrice.getString("materialnumber"))) {
                continue;
            }
            // The first material starts the message and later ones are appended after the
            // separator.
            if (CadEmptyUtils.isEmpty(msg)) {
                msg = purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
            } else {
                msg = msg + "、" + purPrice.getString("materialnumber") + "/" + purPrice.getString("materialname");
            }
        }

        return msg;
    }
}
