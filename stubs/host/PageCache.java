/* Stand-in for the host platform's API: the page cache of one open form. */
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    /** The page caches of the open forms, by page id; background tasks reach them from other threads. */
    private static final Map<String, PageCache> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    public static PageCache of(String pageId) {
        return PAGES.computeIfAbsent(pageId, k -> new PageCache());
    }

    private String pageId;

    static void register(String pageId, PageCache cache) {
        cache.pageId = pageId;
        PAGES.put(pageId, cache);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    static void reset() {
        PAGES.clear();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }
}
