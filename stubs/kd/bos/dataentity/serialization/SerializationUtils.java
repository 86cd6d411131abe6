/* Stand-in for the host platform's API: JSON and Base64 (de)serialisation. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    /** A data object is written as its properties, a reference as the referenced object's. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (out, object, name, type, features) -> out.write(((DynamicObject) object).values()));
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
    }

    /** A map is read as plain Java maps and lists, as the host's serializer gives them. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == java.util.Map.class || type == java.util.HashMap.class) {
            return (T) plain(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        if (v instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.List<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        return v;
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** Java serialisation of the value as Base64 text. */
    public static String serializeToBase64(Object value) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
