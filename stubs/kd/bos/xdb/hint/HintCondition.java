/* Stand-in for the host platform's API: a condition that routes SQL to the shard holding the rows it names. */
package kd.bos.xdb.hint;

public class HintCondition {
    private final String field;
    private final String op;
    private final Object value;

    public HintCondition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
