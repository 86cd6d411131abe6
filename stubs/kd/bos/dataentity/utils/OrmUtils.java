/* Stand-in for the host platform's API: copies of data objects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A copy of the object: its values, its entry rows when asked, and without ids when asked (a new record). */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean withEntries, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        source.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                if (withEntries) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                    ((DynamicObjectCollection) v).forEach(r -> rows.add((DynamicObject) clone(r, r.getDataEntityType(), true, clearPk)));
                    copy.values().put(k, rows);
                }
            } else if (!(clearPk && "id".equals(k))) {
                copy.values().put(k, v);
            }
        });
        return copy;
    }

    /** A copy of the object of its own type. */
    public static Object clone(DynamicObject source, boolean withEntries, boolean clearPk) {
        return clone(source, source.getDataEntityType(), withEntries, clearPk);
    }
}
