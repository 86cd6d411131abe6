/*
 * List for cost element to subject type mappings. The cost type filter offers only cost types of
 * type 1, sorted by number, and its selector in the filter area is held to the same type. On
 * search, the chosen cost type id is stored in the page cache under "costtype", where the edit
 * plugin reads it from its parent view to prefill new records.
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

public class CostElementSubjectTypeList extends AbstractListPlugin {

    protected FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode the method returns before super.filterContainerInit, so the base setup
        // does not run.
        if (listShowParameter.isLookUp()) {
            return;
        }
        filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            //成本类型
            if (fieldName.startsWith(String.format("%s.", "costtype"))) {
                resetCostType(commonFilterColumn);
            }
        }
        super.filterContainerInit(args);
    }

    private void resetCostType(CommonFilterColumn commonFilterColumn) {
        // Type 1 here matches the condition added to the filter's selector, so the combo and the
        // selector offer the same cost types.
        QFilter filter = new QFilter("type", "=", "1");
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_costtype", "id,name,number",
                new QFilter[]{filter},
                "number asc");
        List<ComboItem> items = new ArrayList(50);
        for (DynamicObject col : cols) {
            // The id is read as a string so the combo value compares equal to the string ids in
            // the search values.
            String id = col.getString("id");
            String name = col.getString("name");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(id);
            items.add(item);
        }
        commonFilterColumn.setComboItems(items);
    }

    /**
     * F7过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if (field.startsWith(String.format("%s.", "costtype"))) {
            //成本类型过滤条件
            e.addCustomQFilter(new QFilter("type", "=", "1"));
        }

    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // The base handling runs first, before the cost type is cached.
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        String pageCacheCosttype = null;
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            // An empty custom filter returns early and leaves any earlier cached cost type in
            // place.
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> listValue = map.get("Value");
                // Entries with no value are skipped, so clearing the cost type does not clear the
                // cache.
                if (listValue == null || listValue.size() == 0) {
                    continue;
                }

                List<Object> listFieldName = map.get("FieldName");
                // Field names and values are paired by index; if several entries name costtype.id,
                // the last one wins.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if ("costtype.id".equals(listFieldName.get(j))) {
                        pageCacheCosttype = (String) listValue.get(j);
                    }
                }
            }
            // Only a found cost type overwrites the cache; otherwise the previous value stays.
            if (pageCacheCosttype != null) {
                this.getPageCache().put("costtype", pageCacheCosttype);
            }
        }
    }
}
