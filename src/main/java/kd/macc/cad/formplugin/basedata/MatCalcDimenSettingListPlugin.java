/*
 * Limits the cost-type filter of this list to cost types whose type is "1", both in the common
 * filter combo and in F7 lookups opened from the filter panel. It also remembers the chosen cost
 * type id in the page cache when a search runs. filterContainerInit rebuilds the combo items for
 * every column under costtype, but does nothing when the list is opened as a lookup.
 * filterContainerSearchClick reads the customfilter values and writes the last "costtype.id" value
 * it finds under the "costtype" cache key.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 设置成本计算维度列表
 */
public class MatCalcDimenSettingListPlugin extends AbstractListPlugin {

    /**
     * Holds the args of the last non-lookup filterContainerInit call; it stays null when the list
     * is opened as a lookup.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // 判断是否是F7查找调用，是的话直接返回
        if (listShowParameter.isLookUp()) {
            // Returning here also skips super.filterContainerInit, so a lookup list keeps its
            // filter columns unchanged.
            return;
        }
        this.filterContainerInitArgs = args;
        List<FilterColumn> customFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = customFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // The cast requires every common filter column to be a CommonFilterColumn; any other
            // type throws ClassCastException.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 成本类型
            if (fieldName.startsWith(String.format("%s.", "costtype"))) {
                resetCostType(commonFilterColumn);
            }

        }
        super.filterContainerInit(args);
    }


    /**
     * Queries cad_costtype for type "1" sorted by number, and turns each row into one combo item
     * with the name as caption and the id as value. It replaces the column's existing items; if no
     * row matches, the combo is left empty.
     */
    private void resetCostType(CommonFilterColumn commonFilterColumn) {
        QFilter filter = new QFilter("type", "=", "1");
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_costtype", "id,name,number",
                new QFilter[]{filter}, "number asc");
        // 50 is only the initial capacity; more rows still fit.
        List<ComboItem> items = new ArrayList<ComboItem>(50);
        for (DynamicObject col : cols) {
            String id = col.getString("id");
            String name = col.getString("name");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(id);
            items.add(item);
        }
        commonFilterColumn.setComboItems(items);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // Uses the same prefix test as filterContainerInit, so the F7 list shows the same cost
        // types as the combo.
        if (field.startsWith(String.format("%s.", "costtype"))) {
            e.addCustomQFilter(new QFilter("type", "=", "1"));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        String pageCacheCosttype;
        List<Map<String, List<Object>>> customfilter;

        if (filterValues.containsKey("customfilter")) {
            customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            pageCacheCosttype = null;
            // FieldName and Value are parallel lists indexed by j. Later entries overwrite earlier
            // ones, so the last "costtype.id" wins; for example, FieldName ["costtype.id"] with
            // Value ["123"] caches "123".
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                if (listValue == null || listValue.size() == 0) {
                    continue;
                }
                List<Object> listFieldName = map.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if ("costtype.id".equals(listFieldName.get(j))) {
                        // The selected value must be a String, or the cast fails.
                        pageCacheCosttype = (String) listValue.get(j);
                    }
                }
            }
            // If no cost type was chosen, the previously cached value is kept.
            if (pageCacheCosttype != null) {
                getPageCache().put("costtype", pageCacheCosttype);
            }

        }
    }
}
