/* Stand-in for the host platform's API: the filter values a report is queried with. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public void addFilterItem(String key, Object value, String compareType) {
        items.put(key, value);
    }

    public Map<String, Object> getItems() {
        return items;
    }
}
