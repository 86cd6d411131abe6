/* Stand-in for the host platform's API: database ids, from the host store's id sequence. */
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
