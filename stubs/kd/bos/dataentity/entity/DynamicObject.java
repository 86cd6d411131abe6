/*
 * Stand-in for the host platform's API: a data object holding values by property name. A dotted
 * name reads through references; a reference that holds only its id is resolved from the store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    /** Set by the host: finds the stored record a bare reference points at. */
    public static Function<DynamicObject, DynamicObject> resolver = ref -> null;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Whether the object's record is in the host's store (it was loaded or has been saved). */
    public DataEntityState getDataEntityState() {
        // The state is worked out on each call by looking up the type name and primary key in the
        // host's store, so an object counts as from the database whenever a stored record has its
        // id, even if that object was built in memory. The platform's data object keeps its own
        // state instead.
        return new DataEntityState(type != null && host.Store.find(type.getName(), getPkValue()) != null);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            if (!values.containsKey(name) && name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
                return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
            }
            if (!values.containsKey(name) && values.containsKey("id") && !"id".equals(name)) {
                DynamicObject full = resolver.apply(this);
                if (full != null && full != this) {
                    return full.get(name);
                }
            }
            if (!values.containsKey(name) && type != null && host.Meta.holdsRows(type.getName(), name)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
                values.put(name, rows);
                return rows;
            }
            if (!values.containsKey(name) && type != null) {
                Object def = host.Meta.defaultOf(type.getName(), name);
                return def != null ? def : host.Meta.emptyOf(type.getName(), name);
            }
            // an empty field reads as the host gives it ("" for text, 0 for a decimal)
            return values.get(name) == null && type != null ? host.Meta.emptyOf(type.getName(), name) : values.get(name);
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head == null && "id".equals(rest)) {
            return values.get(name.substring(0, dot) + "_id");
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (head != null && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getString(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /**
     * In this stub the index follows the order in which values were first put into this object's
     * map, so it depends on which fields were set first. On the platform the index is the
     * property's position in the entity type.
     */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        DynamicObjectType base = ref == null ? null : values.get(ref) instanceof DynamicObject ? ((DynamicObject) values.get(ref)).getDataEntityType()
                : type == null ? null : host.Meta.properties(type.getName()).stream().filter(p -> p.getName().equals(ref)
                && p instanceof kd.bos.entity.property.BasedataProp).map(p -> new DynamicObjectType(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()))
                .findFirst().orElse(null);
        if (base != null) {
            // "<reference>_id" sets the reference to the record with that id
            DynamicObject target = new DynamicObject(base);
            target.set("id", Values.key(value));
            values.put(ref, Values.key(value).equals(0L) ? null : target);
            return;
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return Values.text(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.decimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.text(v));
    }

    @Override
    public String toString() {
        return host.Printer.json(this);
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public boolean getBoolean(int index) {
        return Values.toBool(get(index));
    }
}
