/* Stand-in for the host platform's API: the columns a filter grid offers for an entity: its fields and entry fields from the metadata. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {
    /** One map per field: fieldName ("entry.field" for entry fields), caption, type (the scenario's field type), entryEntity (the entity or entry holding it). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            String prefix = entity == type ? "" : entity.getName() + ".";
            for (IDataEntityProperty p : entity.getFields().values()) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
                column.put("type", host.Meta.kind(type.getName(), prefix + p.getName()));
                column.put("entryEntity", entity.getName());
                out.add(column);
            }
        }
        return out;
    }
}
