/* Stand-in for the host platform's API: copies data objects with their entry rows; references stay shared. */
package kd.bos.dataentity.entity;

import host.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeys;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeys) {
        this.clearPrimaryKeys = clearPrimaryKeys;
    }

    public Object clone(DynamicObject data) {
        DynamicObject copy = Store.copy(data);
        if (clearPrimaryKeys) {
            copy.values().remove("id");
            for (Object v : copy.values().values()) {
                if (v instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) v).forEach(row -> row.values().remove("id"));
                }
            }
        }
        return copy;
    }
}
