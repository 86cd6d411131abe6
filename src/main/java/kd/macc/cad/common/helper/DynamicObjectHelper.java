package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Data objects passed between forms as text.
 */
public class DynamicObjectHelper {

    /**
     * A data object from its JSON text: nested objects become referenced objects, arrays of
     * objects entry rows; null for blank text.
     */
    public static DynamicObject fromDynamicString(String text, DynamicObjectType type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return toObject(JSON.parseObject(text), type);
    }

    private static DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = toObject((JSONObject) v, new DynamicObjectType(e.getKey()));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()), object);
                for (Object row : (JSONArray) v) {
                    rows.add(toObject(row instanceof JSONObject ? (JSONObject) row : new JSONObject(), rows.getDynamicObjectType()));
                }
                v = rows;
            }
            object.set(e.getKey(), v);
        }
        return object;
    }

    /** The values of a long field of the rows, in row order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** The rows as options: value = id, caption = name. */
    public static List<kd.bos.form.field.ComboItem> toComboItem(DynamicObjectCollection rows) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }

    /** The values of a field of the rows, in row order. */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }

    /** The values of a long field of the rows, without repeats. */
    public static java.util.Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        return new java.util.LinkedHashSet<>(getIdList(rows, field));
    }
}
