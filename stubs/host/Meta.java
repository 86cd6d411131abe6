/*
 * Stand-in for the host platform: the entity metadata of a run, from the scenario's "meta":
 * {"<entity>": {"name": "<caption>", "fields": {"<key>": {"type": "text|decimal|long|integer|
 * boolean|date|combo|basedata|mulbasedata|user|itemclasstype", "name": "<caption>", "base":
 * "<entity>", "must": true, "ext": true}}, "entries": {"<entry>": {"name": ..., "fields": ...}}}}.
 * An entry with "parent": "<entry>" is a sub-entry whose rows live in the rows of that (earlier
 * listed) entry. "billStatus": "<field>" makes the entity a bill with that status field;
 * "listFilter": {"<field>": "<caption>"} gives the fields of its list's filter panel.
 * A field may also be given by its type alone. An entity without metadata has no fields.
 * "table": "<table>" on the entity or an entry names the database table that holds its records or
 * rows (an "entryentity" is held by t_<entity>entry unless named), keyed by fid (an entry's by fid
 * and fentryid, a sub-entry's by fentryid and fdetailid);
 * "columns": {"<field>": "<column>"} gives the columns of its fields.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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
    /** The fields of the list filter of an entity ("listFilter": {"<field>": "<caption>"}). */
    private static final Map<String, Map<String, String>> LIST_FILTERS = new LinkedHashMap<>();
    /** The entry whose rows hold a sub-entry's rows ("parent" of an entry), by entity. */
    private static final Map<String, Map<String, String>> PARENTS = new LinkedHashMap<>();
    /** The tables that hold records or entry rows, in the order of the scenario's metadata. */
    private static final List<Table> TABLES = new ArrayList<>();

    /** A table of an entity's records ("" for entry) or of an entry's rows, with the columns of its fields. */
    public static final class Table {
        public final String name;
        public final String entity;
        public final String entry;
        public final Map<String, String> columns = new LinkedHashMap<>();

        Table(String name, String entity, String entry, JSONObject columns) {
            this.name = name;
            this.entity = entity;
            this.entry = entry;
            if (columns != null) {
                columns.forEach((k, v) -> this.columns.put(k, String.valueOf(v)));
            }
        }

        /** The column of the record's or row's id. */
        public String idColumn() {
            return entry.isEmpty() ? "fid" : parent(entity, entry) == null ? "fentryid" : "fdetailid";
        }

        /** The column of the id of the record or entry row that holds the row; null for a record. */
        public String parentColumn() {
            return entry.isEmpty() ? null : parent(entity, entry) == null ? "fid" : "fentryid";
        }
    }
    /** Fields that a form shows in a text edit control, by entity: text fields where the metadata has no word on them. */
    private static final Map<String, java.util.Set<String>> TEXTS = new LinkedHashMap<>();

    private Meta() {
    }

    public static void reset() {
        TYPES.clear();
        KINDS.clear();
        DEFAULTS.clear();
        BASES.clear();
        PARENTS.clear();
        LIST_FILTERS.clear();
        TABLES.clear();
        TEXTS.clear();
    }

    /** A field of the entity that a form shows in a text edit control. */
    public static void text(String entity, String field) {
        TEXTS.computeIfAbsent(entity, k -> new java.util.HashSet<>()).add(field);
    }

    public static List<Table> tables() {
        return TABLES;
    }

    private static void table(String entity, String entry, JSONObject def) {
        String name = def.getString("table");
        if (name == null && "entryentity".equals(entry)) {
            name = "t_" + entity + "entry";
        }
        if (name != null) {
            TABLES.add(new Table(name, entity, entry, def.getJSONObject("columns")));
        }
    }

    /** The reference fields of the entity and its entries (by field key) with the entities they point at. */
    public static Map<String, String> bases(String entity) {
        Map<String, String> out = new LinkedHashMap<>();
        BASES.getOrDefault(entity, new LinkedHashMap<>()).forEach((k, v) -> out.putIfAbsent(k.substring(k.indexOf('.') + 1), v));
        return out;
    }

    /** The entity a reference field of the scenario's metadata points at ("entry.field" for an entry field); else null. */
    public static String base(String entity, String field) {
        return BASES.getOrDefault(entity, new LinkedHashMap<>()).get(field);
    }

    /** The list filter fields of an entity with their captions; none without. */
    public static Map<String, String> listFilter(String entity) {
        return LIST_FILTERS.getOrDefault(entity, new LinkedHashMap<>());
    }

    /** The default value of a field of the entity or entry of that name; null when it has none. */
    public static Object defaultOf(String name, String field) {
        for (Map.Entry<String, Map<String, Object>> e : DEFAULTS.entrySet()) {
            Object v = e.getValue().get(e.getKey().equals(name) ? field : name + "." + field);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** What an unset field of the entity or entry of that name reads: "" for text, 0 for a decimal, a reference's empty id for "<reference>_id"; else null. */
    public static Object emptyOf(String name, String field) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : properties(name)) {
            if (p.getName().equals(field)) {
                return p instanceof DecimalProp ? BigDecimal.ZERO : p instanceof FieldProp && ((FieldProp) p).getPropertyType() == String.class ? "" : null;
            }
            if (p instanceof BasedataProp && field.equals(p.getName() + "_id")) {
                return Store.emptyId(((BasedataProp) p).getBaseEntityId());
            }
        }
        return TEXTS.getOrDefault(name, java.util.Set.of()).contains(field) ? "" : null;
    }

    /** Whether a property of the entity or entry of that name holds rows (a sub-entry in an entry's rows). */
    public static boolean holdsRows(String name, String property) {
        return properties(name).stream().anyMatch(p -> p.getName().equals(property) && !(p instanceof FieldProp)
                && p instanceof DynamicProperty && ((DynamicProperty) p).getPropertyType() == DynamicObjectCollection.class);
    }

    /** The entry whose rows hold the rows of a sub-entry; null for an entry of the entity itself. */
    public static String parent(String entity, String entry) {
        return PARENTS.getOrDefault(entity, new LinkedHashMap<>()).get(entry);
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
            MainEntityType type = def.getString("billStatus") == null ? new MainEntityType(entity)
                    : new kd.bos.entity.BillEntityType(entity, def.getString("billStatus"));
            fill(entity, type, def, "");
            table(entity, "", def);
            JSONObject entries = def.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    EntityType entry = new kd.bos.entity.EntryType(key);
                    fill(entity, entry, entries.getJSONObject(key), key + ".");
                    table(entity, key, entries.getJSONObject(key));
                    type.entries().put(key, entry);
                    String parent = entries.getJSONObject(key).getString("parent");
                    if (parent != null) {
                        PARENTS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key, parent);
                        DynamicProperty rows = new DynamicProperty();
                        rows.setName(key);
                        rows.setPropertyType(DynamicObjectCollection.class);
                        type.entries().get(parent).getFields().put(key, rows);
                    }
                }
            }
            TYPES.put(entity, type);
            JSONObject listFilter = def.getJSONObject("listFilter");
            if (listFilter != null) {
                listFilter.forEach((k, v) -> LIST_FILTERS.computeIfAbsent(entity, x -> new LinkedHashMap<>()).put(k, String.valueOf(v)));
            }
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
            if (p instanceof BasedataProp || "mulbasedata".equals(kind) && f.getString("base") != null) {
                BASES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(prefix + key,
                        p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : f.getString("base"));
            }
            if (f.containsKey("default")) {
                DEFAULTS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(prefix + key, f.get("default"));
                if (p instanceof FieldProp) {
                    ((FieldProp) p).setDefValue(f.get("default"));
                }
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
