/*
 * Stand-in for the host platform's API: JSON of data objects and plain objects. A data object
 * becomes its values, a reference {"id": ..., "_entity": ...}, an entry an array of rows; read
 * back it gives a data object of the binder's type. Plain objects go through their properties.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Printer;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private String entity;
    private Class<?> javaType;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.entity = binder.getType().getName();
    }

    public DcJsonSerializer(DomainModelBinder binder) {
    }

    /** Plain objects of the first of the types. */
    public DcJsonSerializer(List<IDataEntityType> types) {
        this.javaType = ((OrmUtils.ClassType) types.get(0)).getJavaType();
    }

    public void setIsLocaleValueFull(boolean full) {
    }

    public String serializeToString(Object value, Object context) {
        return JSON.toJSONString(plain(value, true), SerializerFeature.DisableCircularReferenceDetect);
    }

    public Object deserializeFromString(String json, Object context) {
        return Runner.record(entity, JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Map<String, Object> context) {
        return (Map<String, Object>) JSON.toJSON(value);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object context) {
        return new JSONObject(map).toJavaObject(javaType);
    }

    private static Object plain(Object v, boolean top) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(plain(r, true)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            if (!top) {
                map.put("id", o.getPkValue());
                map.put("_entity", o.getDataEntityType() == null ? "" : o.getDataEntityType().getName());
                return map;
            }
            o.values().forEach((k, x) -> map.put(k, plain(x, false)));
            return map;
        }
        return Printer.plain(v, false);
    }
}
