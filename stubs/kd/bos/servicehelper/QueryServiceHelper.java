/* Stand-in for the host platform's API: queries answered from the host's in-memory store. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
                                                int top) {
        return Store.toObjects(entity, Store.query(entity, fields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy, int top) {
        List<Map<String, Object>> rows = Store.query(entity, fields, filters, orderBy, top);
        return new DataSet(rows, Store.fields(fields).stream().map(f -> f.alias).toArray(String[]::new));
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new java.util.ArrayList<>();
        for (Map<String, Object> row : Store.query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
