/* Stand-in for the host platform's API: a column of a list's filter scheme, with its options and default compare type. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultCompareType;

    public SchemeFilterColumn() {
        super(null);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultCompareType(String defaultCompareType) {
        this.defaultCompareType = defaultCompareType;
    }
}
