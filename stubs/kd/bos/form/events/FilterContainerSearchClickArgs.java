/* Stand-in for the host platform's API: raised when a user searches in a list's filter panel. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

/**
 * Wraps a search click, the current common filter and a new FilterModel. getFilterValue scans the
 * "customfilter" entries for a matching FieldName and returns that entry's first non-empty Value.
 */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent,
                                          Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    private final kd.bos.filter.FilterModel filterModel = new kd.bos.filter.FilterModel();

    public kd.bos.filter.FilterModel getFilterModel() {
        return filterModel;
    }

    /** The first value submitted for the field, or null. */
    public Object getFilterValue(String fieldName) {
        List<Map<String, List<Object>>> custom = searchClickEvent.getFilterValues().get("customfilter");
        for (Map<String, List<Object>> f : custom == null ? List.<Map<String, List<Object>>>of() : custom) {
            if (fieldName.equals(String.valueOf(f.get("FieldName").get(0))) && f.get("Value") != null && !f.get("Value").isEmpty()) {
                return f.get("Value").get(0);
            }
        }
        return null;
    }
}
