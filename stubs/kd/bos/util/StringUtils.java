/* Stand-in for the host platform's API: text checks, as in kd.bos.dataentity.utils. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    /** The parts of the text between the separators; empty parts are left out only when asked. */
    public static String[] split(String text, boolean ignoreEmpty, char separator) {
        java.util.List<String> parts = new java.util.ArrayList<>(java.util.Arrays.asList(text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)));
        if (ignoreEmpty) {
            parts.removeIf(String::isEmpty);
        }
        return parts.toArray(new String[0]);
    }
}
