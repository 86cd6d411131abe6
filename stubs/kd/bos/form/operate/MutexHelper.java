/* Stand-in for the host platform's API: operation locks on data; a held lock is a record of the host store's "bos_mutex" table (`entity`, `dataid`, `opkey`, `user`), so a scenario can start with one held. */
package kd.bos.form.operate;

import host.Store;
import host.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MutexHelper {
    private static boolean locks(DynamicObject row, String entity, String dataId, String opKey) {
        return Values.same(row.get("entity"), entity) && Values.same(row.get("dataid"), dataId)
                && Values.same(row.get("opkey"), opKey);
    }

    private static DynamicObject held(String entity, Object dataId, String opKey) {
        for (DynamicObject row : Store.table("bos_mutex")) {
            if (locks(row, entity, String.valueOf(dataId), opKey)) {
                return row;
            }
        }
        return null;
    }

    /** Whether the current user may take the lock: nobody else holds it. */
    public static synchronized boolean enableReentrant(String entity, String dataId, String opKey) {
        DynamicObject row = held(entity, dataId, opKey);
        return row == null || Values.same(row.get("user"), RequestContext.get().getCurrUserId());
    }

    /** Takes the lock; false, with the reason, when another user holds it. */
    public static synchronized boolean require(String entity, Object dataId, String opKey, boolean strict,
                                               StringBuilder error) {
        if (!enableReentrant(entity, String.valueOf(dataId), opKey)) {
            error.append(entity).append(' ').append(dataId).append(' ').append(opKey);
            return false;
        }
        if (held(entity, dataId, opKey) == null) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("bos_mutex"));
            row.set("entity", entity);
            row.set("dataid", String.valueOf(dataId));
            row.set("opkey", opKey);
            row.set("user", RequestContext.get().getCurrUserId());
            Store.save("bos_mutex", row);
        }
        return true;
    }

    public static synchronized void release(String entity, String opKey, String dataId) {
        Store.table("bos_mutex").removeIf(row -> locks(row, entity, dataId, opKey));
    }
}
