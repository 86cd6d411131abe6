/* Stand-in for the host platform's API: the caches of the host, in this JVM. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return DistributeSessionlessCache.INSTANCE;
    }

    public TempFileCache getTempFileCache() {
        return TempFileCache.INSTANCE;
    }
}
