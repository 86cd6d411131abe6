/*
 * Keeps the cost type filter of the automatic-execution rule settings list in step with the page
 * cache key "costtype", the same key the edit plugin reads from its parent view. When the filter
 * panel is built, the first common filter column on a costtype field gets combo items for type "1"
 * cost types, and its chosen default is cached. On each search, the scheme filter is read first
 * and the custom filter second, and each can overwrite the cached id. Cost type lookups in the
 * filter panel are limited to type "1", matching the combo list.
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 核算自动执行参数
 */
public class AutoExecRuleSettingListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(AutoExecRuleSettingListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("syncosttype");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 列表过滤成本类型
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the method returns before touching the filter columns or the cache.
        Long costTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("costTypeId");
        if (listShowParameter.isLookUp()) {
            return;
        }
        String pageCacheCosttype = this.getPageCache().get("costtype");
        // Only the first column whose field starts with "costtype." is handled. The loop breaks
        // after it whether or not any cost types were found.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Old combo items are cleared first, so when no cost types exist the column is left
            // with no options and only the tip is shown.
            listcomitem.clear();
            List<ComboItem> costTypes = getCostTypeComboItemList();
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
                ComboItem item = costTypes.get(0);
                String value = "0";
                // On the first load the default is the caller's costTypeId, or else the first
                // item. Once a value is cached, the cached value is used.
                if (pageCacheCosttype == null) {
                    value = costTypeId == null ? item.getValue() : String.valueOf(costTypeId);
                } else {
                    value = pageCacheCosttype;
                }
                commonFilterColumn.setDefaultValue(value);
                // The chosen default is kept so it is written to the cache below. For example,
                // with no cached value and costTypeId 100, the cached value becomes "100".
                pageCacheCosttype = value;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "AutoExecRuleSettingListPlugin_0", "macc-cad-formplugin", new Object[0]));
            }
            break;
        }
        // If no cost type column matched, an existing cached value is just written back unchanged.
        if (pageCacheCosttype != null) {
            this.getPageCache().put("costtype", pageCacheCosttype);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // 记录成本类型
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // The scheme filter is handled first, so a cost type found in the custom filter overwrites
        // it in the cache.
        schemeSearch(filterValues);
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter != null && !customfilter.isEmpty()) {
                String pageCacheCosttype = null;
                for (Map<String, List<Object>> map : customfilter) {
                    List<Object> names = map.get("FieldName");
                    boolean isCost = false;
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
                    // An entry for costtype.id with no values ends the whole method, which leaves
                    // the cached value from schemeSearch or earlier in place.
                    if (vals == null || vals.isEmpty()) {
                        return;
                    }
                    // Only the first selected value is cached.
                    pageCacheCosttype = String.valueOf(vals.get(0));
                    break;
                }
                if (pageCacheCosttype != null) {
                    this.getPageCache().put("costtype", pageCacheCosttype);
                }
            }
        }
    }

    protected void schemeSearch(Map<String, List<Map<String, List<Object>>>> filterValues) {
        List<Map<String, List<Object>>> filterMapList = filterValues.get("schemefilter");
        if (CadEmptyUtils.isEmpty(filterMapList)) {
            return;
        }
        String pageCacheCosttype = null;
        // The loop does not break, so when several scheme entries name costtype.name, the last one
        // with a non-empty Id list wins.
        for (Map<String, List<Object>> filterMap : filterMapList) {
            List<Object> fieldName = filterMap.get("FieldName");
            if (CadEmptyUtils.isEmpty(fieldName) || !"costtype.name".equals(fieldName.get(0))) {
                continue;
            }
            // The field is the cost type name, so the id is taken from the entry's "Id" list
            // instead of its displayed value.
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

    protected List<ComboItem> getCostTypeComboItemList() {
        List<ComboItem> acctItems = new ArrayList();
        this.getView().getFormShowParameter().getAppId();
        // Type "1" is the same type the filter-panel lookup is limited to below.
        DynamicObject[] costTypes = ElementRelationHelper.getCostTypesBy("1");
        if (costTypes != null && costTypes.length > 0) {
            List<DynamicObject> costTypeList = Arrays.asList(costTypes);
            // The list is sorted before items are built, so the combo order, and the first-item
            // default in filterContainerInit, follow this sort.
            CostTypeHelper.sortByType(costTypeList);
            for (DynamicObject costType : costTypeList) {
                // The cost type whose id equals CommonConstant.ACA_COST_TYPE_ID is never offered.
                if (CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        // An empty list, not null, is returned when no cost types are found.
        return acctItems;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Both the id and the name field for the cost type get the type "1" filter, so either form
        // of the lookup offers the same cost types as the combo.
        if ("costtype.id".equals(field) || "costtype.name".equals(field)) {
            e.addCustomQFilter(new QFilter("type", "=", "1"));
        }
    }
}
