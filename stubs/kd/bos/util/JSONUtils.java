/* Stand-in for the host platform's API: JSON text to objects. */
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
