/* Stand-in for the host platform's API: the model of a filter panel: the values selected per field. */
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterModel {
    private final Map<String, Object> selectedValues = new LinkedHashMap<>();

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
