/* Stand-in for the host platform's API: loads records from the host's store as copies; changes last once saved. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** A new record of the entity, with the default values of the scenario's metadata. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject record = new DynamicObject(new kd.bos.entity.MainEntityType(entity));
        record.values().putAll(host.Meta.defaults(entity, ""));
        return record;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject found = Store.find(entity, pk);
        return found == null ? null : Store.copy(found);
    }

    /**
     * The fields argument is ignored, and the whole record is copied. The platform loads only the
     * properties it lists.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * No cache is kept in this stub: this and the other FromCache loads read the store afresh on
     * each call. The platform may answer them from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored here too, so each row is a full copy of the record, not one
     * with only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.select(entity, filters)) {
            out.add(Store.copy(row));
        }
        for (int i = orderBy == null ? -1 : orderBy.split(",").length - 1; i >= 0; i--) {
            String[] words = orderBy.split(",")[i].trim().split("\\s+");
            java.util.Comparator<DynamicObject> c = (a, b) -> host.Values.compare(a.get(words[0]), b.get(words[0]));
            out.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject found = loadSingle(pk, type.getName());
            if (found != null) {
                out.add(found);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(load(entity, fields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, new DynamicObjectType(entity)));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] rows) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    /**
     * References already resolve from the store when they are read; a reference set by its id
     * ("<field>_id") becomes the reference itself.
     */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (DynamicObject row : rows) {
            for (Map.Entry<String, Object> e : new ArrayList<>(row.values().entrySet())) {
                if (e.getKey().endsWith("_id") && e.getValue() != null) {
                    DynamicObject ref = new DynamicObject(new DynamicObjectType(""));
                    ref.set("id", e.getValue());
                    row.set(e.getKey().substring(0, e.getKey().length() - 3), ref);
                }
            }
        }
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
