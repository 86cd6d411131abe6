/* Stand-in for the host platform's API: copies of data objects, and the types of plain objects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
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

    /** The type of plain objects of a Java class. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new ClassType(type);
    }

    /** A data entity type standing for a Java class. */
    public static final class ClassType implements IDataEntityType {
        private final Class<?> javaType;

        ClassType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public Class<?> getJavaType() {
            return javaType;
        }

        @Override
        public String getName() {
            return javaType.getSimpleName();
        }

        @Override
        public String getExtendName() {
            return getName();
        }
    }
}
