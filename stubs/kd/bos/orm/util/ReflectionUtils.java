/* Stand-in for the host platform's API: reflection helpers. */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
