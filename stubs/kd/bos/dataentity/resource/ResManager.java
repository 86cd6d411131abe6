/* Stand-in for the host platform's API: texts of the product; one language here, so a text is its default with its arguments filled in. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }
}
