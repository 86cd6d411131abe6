/*
 * Manages the cost-type filter of a list page and keeps the chosen cost type in the page cache
 * under "costtype". At filter setup, the first common filter column whose field starts with
 * "costtype." gets its options replaced by the cost types returned for the current app, and the
 * first option becomes the default. On search, the value is cached again: first from the scheme
 * filter, then from the custom filter, so the later write wins. Cost-type pickers are restricted
 * to type "1", and rows are sorted by cost type number and then by their own number.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RouteRuleSettingList extends AbstractListPlugin {

    public RouteRuleSettingList() {
    }

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tblnew", "tbldel", "tbldisable", "tblenable"});
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup (F7 selection) lists keep their filter columns as configured, so neither the
        // option replacement nor the cache write happens there.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String pageCacheCosttype = null;
        // The break at the end of the body stops the loop after the first matching column, whether
        // or not any cost types were found.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // The existing options are cleared before the new list is fetched, so when no cost
            // types come back the column is left with no options and only the tip is shown.
            listcomitem.clear();
            List<ComboItem> costTypes = getCostTypeComboItemList();
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                // The first option is both the default and the cached value, e.g. options for ids
                // 10 and 20 give a default of "10" and cache "10".
                ComboItem item = costTypes.get(0);
                commonFilterColumn.setDefaultValue(item.getValue());
                pageCacheCosttype = item.getValue();
            } else {
                // 提示没有可使用的成本类型
                this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "RouteRuleSettingList_0", "macc-cad-formplugin", new Object[0]));
            }
            break;
        }
        // The value stays null when no cost-type column exists or the list was empty, so an
        // earlier cached value is not overwritten.
        if (pageCacheCosttype != null) {
            this.getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Both the id and the name column get the same restriction: a custom filter on type "1",
        // plus the control filter from CostTypeHelper when one is returned.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(new QFilter("type", "=", "1"));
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
        // The scheme filter is handled first, so a cost type found in the custom filter below
        // overwrites the value schemeSearch cached.
        this.schemeSearch(filterValues);

        if (!filterValues.containsKey("customfilter")) {
            return;
        }
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        String pageCacheCosttype = null;
        boolean isCost = false;
        // An entry counts as the cost-type entry when any of its field names equals "costtype.id";
        // isCost is reset for each entry, so only that entry's names decide.
        for (Map<String, List<Object>> map : customfilter) {
            List<Object> names = map.get("FieldName");
            isCost = false;
            for (Object name : names) {
                if ("costtype.id".equals(String.valueOf(name))) {
                    isCost = true;
                    break;
                }
            }
            if (!isCost) {
                continue;
            }
            List<Object> vals = map.get("Value");
            // A cost-type entry with no value ends the method without caching, which leaves
            // whatever schemeSearch stored.
            if (vals == null || vals.isEmpty()) {
                return;
            }
            // Only the first chosen value is kept, e.g. values [5, 7] cache "5".
            pageCacheCosttype = String.valueOf(vals.get(0));
            break;
        }
        if (pageCacheCosttype != null) {
            this.getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    protected void schemeSearch(Map<String, List<Map<String, List<Object>>>> filterValues) {
        List<Map<String, List<Object>>> filterMapList = filterValues.get("schemefilter");
        if (CadEmptyUtils.isEmpty(filterMapList)) {
            return;
        }
        String pageCacheCosttype = null;
        // Only the first field name of each entry is compared, and the first Id is taken; there is
        // no break, so when several entries match, the last one is cached.
        for (Map<String, List<Object>> filterMap : filterMapList) {
            List<Object> fieldName = filterMap.get("FieldName");
            if (CadEmptyUtils.isEmpty(fieldName) || !"costtype.name".equals(fieldName.get(0))) {
                continue;
            }
            List<Object> ids = filterMap.get("Id");
            if (CadEmptyUtils.isEmpty(ids)) {
                continue;
            }
            pageCacheCosttype = ids.get(0).toString();
        }

        if (pageCacheCosttype != null) {
            this.getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("costtype.number asc,number asc");
    }

    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObject[] costTypes = BomRouterHelper.getAllCostTypes(appNum);
        // A null or empty result gives an empty list rather than null, which filterContainerInit
        // reports with its tip.
        if (costTypes != null && costTypes.length > 0) {
            List<DynamicObject> costTypeList = Arrays.asList(costTypes);
            // The order after this sort decides which cost type filterContainerInit makes the
            // default.
            CostTypeHelper.sortByType(costTypeList);
            for (DynamicObject costType : costTypeList) {
                if ("sca".equals(appNum) && CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
                    //sca应用下不取ACA成本类型
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                // Duplicates are skipped according to ComboItem equality, so a cost type returned
                // twice appears once.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        return acctItems;
    }
}
