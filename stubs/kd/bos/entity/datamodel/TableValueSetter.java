/* Stand-in for the host platform's API: rows of values for several fields, to create entry rows at once. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(java.util.Arrays.asList(fields));
    }

    /** Sets the field's value on the rows with these indexes, adding the field and rows as needed. */
    public void set(String field, Object value, int... rowIndexes) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        int f = fields.indexOf(field);
        for (int r : rowIndexes) {
            while (rows.size() <= r) {
                rows.add(new Object[fields.size()]);
            }
            if (rows.get(r).length < fields.size()) {
                rows.set(r, java.util.Arrays.copyOf(rows.get(r), fields.size()));
            }
            rows.get(r)[f] = value;
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
