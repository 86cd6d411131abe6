/* Stand-in for the host platform's API: deletes records of the host's store straight away (no operation plug-ins). */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(kd.bos.entity.MainEntityType type, Object[] pks) {
        return delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.select(entity, filters)) {
            ids.add(o.getPkValue());
        }
        Store.delete(entity, ids);
        Host.print("deleted " + entity + " " + ids);
        return ids.size();
    }
}
