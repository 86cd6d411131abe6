package kd.macc.cad.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Exclusive locks of allocation tasks, one per cost account and task name, kept in the shared
 * cache under the key "&lt;cost account id&gt;&lt;name&gt;" (e.g. "1001basicImport"). The check and
 * the put of a key run under a lock shared by all servers, so that only one of them takes it.
 */
public class SimpleMutexHelper {
    private static final String LOCK = "cad_simplemutex_";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /** Takes the lock; returns an error text when it is held already, else "". */
    public static synchronized String mfgCheckAndRequireXMutex(String name, Long costAccountId) {
        if (!take(costAccountId + name, name)) {
            return ResManager.loadKDString("当前成本账簿正在执行相同的操作，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
        }
        return "";
    }

    /** Takes the lock of a plan scheme's task; returns an error text when it is held already, else "". */
    public static synchronized String planmfgCheckAndRequireXMutex(String name, Long planSchemeId) {
        if (!take(planSchemeId + name, name)) {
            return ResManager.loadKDString("当前计划方案正在执行相同的操作，请稍后再试。", "SimpleMutexHelper_1", "macc-cad-common");
        }
        return "";
    }

    /** Puts the key in the shared cache unless it is there already; false when it was. */
    private static boolean take(String key, String name) {
        try (DLock lock = DLock.create(LOCK + key, name)) {
            lock.lock();
            if (cache().get(key) != null) {
                return false;
            }
            cache().put(key, name);
            return true;
        }
    }

    public static synchronized void releaseXMutex(String name, String key) {
        cache().remove(key);
    }
}
