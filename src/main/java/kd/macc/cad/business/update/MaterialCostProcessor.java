/*
 * Builds the material cost rows of a confirmation bill from the cost records valid at this moment.
 * Records are read once for the source cost type into newprice, then once for the target cost type
 * into oldprice. Both reads share one map from a "keycol@element@subelement" key to its row, so
 * the second read fills the rows the first one made and adds rows only for keys it lacks. The
 * price difference is worked out only after both reads are done.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The material cost rows (costupdateentry) of a confirmation bill: per key column, element and
 * subelement, the current audited cost (cad_matcostinfo) of the target cost type (old price) and
 * of the source cost type (new price), and their difference.
 */
public class MaterialCostProcessor {

    public void genCostInfo(DynamicObject updateBill, DynamicObject establishedBill, Map<Long, String> relatedKeyColMap) {
        DynamicObjectCollection entry = establishedBill.getDynamicObjectCollection("costupdateentry");
        // The rows are rebuilt from nothing on each run, because the key map starts empty and any
        // kept row would sit beside a new row for the same key.
        entry.clear();
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        readPrices(updateBill.getLong("srccosttype.id"), relatedKeyColMap, "newprice", rows, entry);
        // This must run after the source read: a key found only here gets a new row whose newprice
        // stays at the zero set when the row was made.
        readPrices(updateBill.getLong("targetcosttype.id"), relatedKeyColMap, "oldprice", rows, entry);
        for (DynamicObject row : entry) {
            // Gives newprice minus oldprice, so new 12.50 and old 10.00 give 2.50, and a key found
            // only in the target with old 10.00 gives -10.00.
            row.set("diffprice", row.getBigDecimal("newprice").subtract(row.getBigDecimal("oldprice")));
        }
    }

    private static void readPrices(long costTypeId, Map<Long, String> keyCols, String field,
                                   Map<String, DynamicObject> rows, DynamicObjectCollection entry) {
        Date now = TimeServiceHelper.now();
        // A record counts only when its status is "C" and now lies in [effectdate, expdate).
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter("keycolid", "in", keyCols.keySet()))
                .and(new QFilter("status", "=", "C")).and(new QFilter("effectdate", "<=", now))
                .and(new QFilter("expdate", ">", now));
        for (DynamicObject cost : QueryServiceHelper.query("cad_matcostinfo", "keycolid,material,auxpty,"
                + "entryentity.element element,entryentity.subelement subelement,entryentity.standardcost standardcost",
                new QFilter[]{filter})) {
            // The query selects entryentity fields, so each result row pairs a record with one of
            // its entry lines, and the key tells those rows apart by element and subelement.
            String key = cost.getString("keycolid") + "@" + cost.getString("element") + "@" + cost.getString("subelement");
            DynamicObject row = rows.get(key);
            if (row == null) {
                // The material, aux property and srctype of a row come from the first record that
                // makes its key.
                row = entry.addNew();
                row.set("material", ref("bd_material", cost.getLong("material")));
                row.set("auxprop", ref("bd_flexauxprop", cost.getLong("auxpty")));
                row.set("keycolid", ref("cad_keycol", cost.getLong("keycolid")));
                row.set("element", ref("cad_element", cost.getLong("element")));
                row.set("subelement", ref("cad_subelement", cost.getLong("subelement")));
                row.set("oldprice", BigDecimal.ZERO);
                row.set("newprice", BigDecimal.ZERO);
                row.set("srctype", keyCols.get(cost.getLong("keycolid")));
                rows.put(key, row);
            }
            // A later record with the same key in the same read overwrites the price set earlier.
            row.set(field, cost.getBigDecimal("standardcost"));
        }
    }

    /** The stored record, or a bare reference when it is not stored; null for id 0. */
    static DynamicObject ref(String entity, long id) {
        // An id of 0 marks an empty field, and the row field is then set to null.
        if (id == 0L) {
            return null;
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        // When the cache has nothing for the id, an object of that entity type that carries only
        // the id is returned.
        if (found == null) {
            found = new DynamicObject(new DynamicObjectType(entity));
            found.set("id", id);
        }
        return found;
    }
}
