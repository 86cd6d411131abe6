/* Stand-in for the host platform's API: the type of a data object, known by its entity name. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The fields the scenario's metadata gives this entity or entry. */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return host.Meta.properties(name);
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
