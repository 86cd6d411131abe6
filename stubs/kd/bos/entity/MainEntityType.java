/* Stand-in for the host platform's API: the type of a main entity (bill or base data), with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity itself (under its own name) and its entries. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }

    public Map<String, EntityType> entries() {
        return entries;
    }

    /** A field of the main entity or, failing that, of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty p = entity.getFields().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
