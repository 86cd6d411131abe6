package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Locks on data (cost types, cost accounts) per kind of work ("update", "stdcalc", ...), held as
 * cad_calcmutex records: `group`, `dataid`, `user`.
 */
public class CalcMutexHelper {

    /** Takes the locks of all the ids, or none of them: the error text when one is held. */
    public static synchronized String checkAndRequireXMutexAll(String group, Set<Long> ids) {
        String err = held(group, ids, false);
        if (err.isEmpty()) {
            lock(group, ids);
        }
        return err;
    }

    public static synchronized String checkAndRequireXMutex(String group, Set<Long> ids) {
        return checkAndRequireXMutexAll(group, ids);
    }

    /** The error text when a lock of the ids is held, else empty; takes none. */
    public static synchronized String checkXMutex(String group, Set<Long> ids) {
        return held(group, ids, false);
    }

    /** As checkAndRequireXMutexAll, but locks the current user holds already pass. */
    public static synchronized String enableReentrant(String group, Set<Long> ids) {
        String err = held(group, ids, true);
        if (err.isEmpty()) {
            releaseXMutex(group, ids);
            lock(group, ids);
        }
        return err;
    }

    public static synchronized void releaseXMutex(String group, Set<Long> ids) {
        QFilter filter = new QFilter("group", "=", group).and(new QFilter("dataid", "in", ids));
        DeleteServiceHelper.delete("cad_calcmutex", new QFilter[]{filter});
    }

    private static String held(String group, Set<Long> ids, boolean ownPass) {
        QFilter filter = new QFilter("group", "=", group).and(new QFilter("dataid", "in", ids));
        if (ownPass) {
            filter.and(new QFilter("user", "!=", RequestContext.get().getCurrUserId()));
        }
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcmutex", "dataid", new QFilter[]{filter})) {
            DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache(row.get("dataid"), "cad_costtype");
            names.add(costType == null ? row.getString("dataid") : costType.getString("name"));
        }
        return names.isEmpty() ? "" : String.format(ResManager.loadKDString("“%1$s”正在执行“%2$s”，请稍后再试。",
                "CalcMutexHelper_0", "macc-cad-algox"), String.join("、", names), group);
    }

    private static void lock(String group, Set<Long> ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_calcmutex");
            row.set("group", group);
            row.set("dataid", id);
            row.set("user", RequestContext.get().getCurrUserId());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
