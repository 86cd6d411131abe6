/* Stand-in for the host platform's API: a property of a data entity, known by its name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    default IDataEntityType getParent() {
        return null;
    }

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    /** The class of the values the property holds. */
    default Class<?> getPropertyType() {
        return Object.class;
    }
}
