/* Stand-in for the host platform's API: the page cache of an open form, reached by its page id (from any thread). */
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;

public class PageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = host.PageCache.of(pageId);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
