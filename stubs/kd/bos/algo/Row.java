/* Stand-in for the host platform's API: one row of a DataSet. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String field) {
        return Values.text(values.get(field));
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toLong(v);
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public Boolean getBoolean(String field) {
        return Values.toBool(values.get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.decimal(values.get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(values.get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
