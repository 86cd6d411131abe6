/* Stand-in for the host platform's API: JSON (de)serialisation used by the sign-in layer. */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
