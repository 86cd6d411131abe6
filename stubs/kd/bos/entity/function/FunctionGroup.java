/* Stand-in for the host platform's API: a group of the expression functions (Math, String, ...). */
package kd.bos.entity.function;

public class FunctionGroup {
    private final String id;

    public FunctionGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
