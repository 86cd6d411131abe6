/* Stand-in for the host platform's API: a common filter column: its options, defaults, and the values a user submitted. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultValue;
    private List<Object> defaultValues;
    /** The values submitted for each field name, set by the host on a search. */
    private Map<String, List<Object>> commonFilters = new HashMap<>();

    public CommonFilterColumn() {
        super(null);
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultValues = null;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        setDefaultValues(java.util.Arrays.asList(defaultValues));
    }

    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = defaultValues == null ? null : new ArrayList<>(defaultValues);
        this.defaultValue = null;
    }

    public void setCommonFilters(Map<String, List<Object>> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
