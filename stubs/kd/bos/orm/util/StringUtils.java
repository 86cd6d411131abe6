/* Stand-in for the host platform's API: text checks, as in kd.bos.dataentity.utils. */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    /** Null or empty text. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /** The last part of a path or url. */
    public static String getFilename(String path) {
        return path == null ? null : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
