/* Stand-in for the host platform's API: generator of unique ids (the store's id sequence). */
package kd.bos.id;

import host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
