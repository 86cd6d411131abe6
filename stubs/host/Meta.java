/*
 * Stand-in for the host platform: the entity metadata of a run, from the scenario's "meta":
 * {"<entity>": {"name": "<caption>", "fields": {"<key>": {"type": "text|decimal|long|integer|
 * boolean|date|combo|basedata|mulbasedata|user|itemclasstype", "name": "<caption>", "base":
 * "<entity>", "must": true, "ext": true}}, "entries": {"<entry>": {"name": ..., "fields": ...}}}}.
 * A field may also be given by its type alone. An entity without metadata has no fields.
 */
package host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    /** The scenario's type name of each field, by entity, field key ("entry.field" for entry fields). */
    private static final Map<String, Map<String, String>> KINDS = new LinkedHashMap<>();
    /** Default values of fields ("default" in a field's spec), by entity, field key ("entry.field" for entry fields). */
    private static final Map<String, Map<String, Object>> DEFAULTS = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> BASES = new LinkedHashMap<>();

    private Meta() {
    }

    public static void reset() {
        TYPES.clear();
        KINDS.clear();
        DEFAULTS.clear();
        BASES.clear();
    }

    /** The entity a reference field of the scenario's metadata points at ("entry.field" for an entry field); else null. */
    public static String base(String entity, String field) {
        return BASES.getOrDefault(entity, new LinkedHashMap<>()).get(field);
    }

    /** Whether the scenario gives the entity's metadata. */
    public static boolean has(String entity) {
        return TYPES.containsKey(entity);
    }

    public static MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        return t != null ? t : new MainEntityType(entity);
    }

    /** The fields of an entity or entry of that name; none without metadata. */
    public static kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties(String name) {
        for (MainEntityType t : TYPES.values()) {
            EntityType found = t.getAllEntities().get(name);
            if (found != null) {
                return found.getProperties();
            }
        }
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
    }

    /** The scenario's type name of a field of the entity ("entry.field" for an entry field). */
    public static String kind(String entity, String field) {
        return KINDS.getOrDefault(entity, new LinkedHashMap<>()).get(field);
    }

    /** The default values of the fields of an entry ("" for the main entity's own fields). */
    public static Map<String, Object> defaults(String entity, String entry) {
        Map<String, Object> out = new LinkedHashMap<>();
        String prefix = entry.isEmpty() ? "" : entry + ".";
        DEFAULTS.getOrDefault(entity, new LinkedHashMap<>()).forEach((k, v) -> {
            if (k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0) {
                out.put(k.substring(prefix.length()), v);
            }
        });
        return out;
    }

    public static void load(JSONObject meta) {
        for (String entity : meta.keySet()) {
            JSONObject def = meta.getJSONObject(entity);
            MainEntityType type = new MainEntityType(entity);
            fill(entity, type, def, "");
            JSONObject entries = def.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    EntityType entry = new EntityType(key);
                    fill(entity, entry, entries.getJSONObject(key), key + ".");
                    type.entries().put(key, entry);
                }
            }
            TYPES.put(entity, type);
        }
    }

    private static void fill(String entity, EntityType type, JSONObject def, String prefix) {
        type.setDisplayName(new LocaleString(def.getString("name")));
        JSONObject fields = def.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof String ? (String) spec : f.getString("type") == null ? "text" : f.getString("type");
            DynamicProperty p = property(kind, f);
            p.setName(key);
            p.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
            p.setParent(type);
            p.setExtend(f.getBooleanValue("ext"));
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(f.getBooleanValue("must"));
            }
            type.getFields().put(key, p);
            KINDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(prefix + key, kind);
            if (p instanceof BasedataProp) {
                BASES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(prefix + key, ((BasedataProp) p).getBaseEntityId());
            }
            if (f.containsKey("default")) {
                DEFAULTS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(prefix + key, f.get("default"));
            }
        }
    }

    private static DynamicProperty property(String kind, JSONObject f) {
        FieldProp p;
        switch (kind) {
            case "decimal":
                p = new DecimalProp();
                p.setPropertyType(BigDecimal.class);
                return p;
            case "long":
                p = new LongProp();
                p.setPropertyType(Long.class);
                return p;
            case "integer":
                p = new FieldProp();
                p.setPropertyType(Integer.class);
                return p;
            case "boolean":
                p = new FieldProp();
                p.setPropertyType(Boolean.class);
                return p;
            case "date":
                p = new FieldProp();
                p.setPropertyType(Date.class);
                return p;
            case "basedata":
            case "user":
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId("user".equals(kind) ? "bos_user" : f.getString("base"));
                b.setPropertyType(DynamicObject.class);
                return b;
            case "mulbasedata":
                p = new MulBasedataProp();
                p.setPropertyType(DynamicObjectCollection.class);
                return p;
            case "itemclasstype":
                p = new ItemClassTypeProp();
                p.setPropertyType(String.class);
                return p;
            default:
                p = new FieldProp();
                p.setPropertyType(String.class);
                return p;
        }
    }
}
