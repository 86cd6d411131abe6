/* Stand-in for the host platform's API: entity types by name, from the scenario's metadata (else known by name only). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return host.Meta.type(entity);
    }

    /** An entity's operations: the scenario's bos_entityoperate records of the entity (key, type, name, opbiz). */
    public static List<Map<String, Object>> getDataEntityOperate(String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject op : Store.table("bos_entityoperate")) {
            if (entity != null && entity.equals(op.getString("entity"))) {
                out.add(new LinkedHashMap<>(op.values()));
            }
        }
        return out;
    }
}
