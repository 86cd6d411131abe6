/* Stand-in for the host platform's API: a field that references base data of another entity. */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
