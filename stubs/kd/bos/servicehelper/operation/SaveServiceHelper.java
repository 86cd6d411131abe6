/* Stand-in for the host platform's API: saves data objects straight into the host's store (no operation plug-ins). */
package kd.bos.servicehelper.operation;

import host.Host;
import host.Printer;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            String entity = o.getDataEntityType().getName();
            Store.save(entity, o);
            Host.print("saved " + entity + " " + o.getPkValue() + " " + Printer.json(o));
        }
        return objects;
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
