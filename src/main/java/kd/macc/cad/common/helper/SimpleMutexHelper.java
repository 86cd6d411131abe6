package kd.macc.cad.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;

/**
 * Exclusive locks of allocation tasks, one per cost account and task name, kept in the shared
 * cache under the key "&lt;cost account id&gt;&lt;name&gt;" (e.g. "1001basicImport").
 */
public class SimpleMutexHelper {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /** Takes the lock; returns an error text when it is held already, else "". */
    public static synchronized String mfgCheckAndRequireXMutex(String name, Long costAccountId) {
        String key = costAccountId + name;
        if (cache().get(key) != null) {
            return ResManager.loadKDString("当前成本账簿正在执行相同的操作，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
        }
        cache().put(key, name);
        return "";
    }

    /** Takes the lock of a plan scheme's task; returns an error text when it is held already, else "". */
    public static synchronized String planmfgCheckAndRequireXMutex(String name, Long planSchemeId) {
        String key = planSchemeId + name;
        if (cache().get(key) != null) {
            return ResManager.loadKDString("当前计划方案正在执行相同的操作，请稍后再试。", "SimpleMutexHelper_1", "macc-cad-common");
        }
        cache().put(key, name);
        return "";
    }

    public static synchronized void releaseXMutex(String name, String key) {
        cache().remove(key);
    }
}
