/* Stand-in for the host platform's API: generator of unique ids (the store's id sequence). */
package kd.bos.id;

import host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
