package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.util.ReflectionUtils;

/**
 * Reads and edits the values a user submits in a list's filter panel.
 */
public class ClickEventHelper {

    /**
     * The values submitted for the column's field, read from the column's "commonFilters" map;
     * null when nothing was submitted for it.
     */
    public static Object getSelectValue(Class<?> type, Object column) {
        Map<String, List<Object>> values = getCommonFilters(type, column);
        return values == null ? null : values.get(((FilterColumn) column).getFieldName());
    }

    /** The values submitted in the filter panel, by field name (the column's "commonFilters" map); null when none. */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Object>> getCommonFilters(Class<?> type, Object column) {
        try {
            Field field = ReflectionUtils.findField(type, "commonFilters");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return (Map<String, List<Object>>) field.get(column);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Drops the submitted custom filter of the field from the search. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> custom = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (custom == null) {
            return;
        }
        Iterator<Map<String, List<Object>>> iterator = custom.iterator();
        while (iterator.hasNext()) {
            List<Object> names = iterator.next().get("FieldName");
            if (names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)))) {
                iterator.remove();
            }
        }
    }
}
