/* Stand-in for the host platform's API: one value of a row of a filter condition. */
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
