/* Stand-in for the host platform's API: the page cache of one open form. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    java.util.Map<String, String> getAll();

    /** The page id of the form the cache belongs to. */
    String getPageId();

    /** Values are shared at once here; nothing to send. */
    default void saveChanges() {
    }
}
