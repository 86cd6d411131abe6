/* Stand-in for the host platform's API: one typed SQL parameter. */
package kd.bos.db;

public class SqlParameter {
    private final String name;
    private final int type;
    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public SqlParameter(int type, Object value) {
        this(null, type, value);
    }

    public Object getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
