/* Stand-in for the host platform's API: an entity type (main entity or entry) with its fields, from the scenario's metadata. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType implements IDataEntityType {
    private LocaleString displayName;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getExtendName() {
        return getName();
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = fields.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection out = new DataEntityPropertyCollection();
        out.addAll(fields.values());
        return out;
    }
}
