package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;

/**
 * The storage cost rows (storagecostentry) of a confirmation bill: the stock (cal_balance: `org`,
 * `costaccount`, `warehouse`, `material`, `baseunit`, `auxpty`, `qty`) of the cost accounts that
 * use the target cost type, valued per material cost row at the old and the new price.
 */
public class StorCostProcessor {

    public void genStorageCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
        DynamicObjectCollection entry = establishedBill.getDynamicObjectCollection("storagecostentry");
        entry.clear();
        Map<String, List<DynamicObject>> costRows = costRows(establishedBill);
        for (DynamicObject stock : balances("cal_balance", "warehouse,material,baseunit", updateBill)) {
            for (DynamicObject cost : costRows.getOrDefault(stock.getString("material") + "@" + stock.getLong("auxpty"),
                    Collections.emptyList())) {
                DynamicObject row = entry.addNew();
                row.set("accountorg", MaterialCostProcessor.ref("bos_org", stock.getLong("org")));
                row.set("costaccount", MaterialCostProcessor.ref("cal_bd_costaccount", stock.getLong("costaccount")));
                row.set("warehouse", MaterialCostProcessor.ref("bd_warehouse", stock.getLong("warehouse")));
                row.set("stormaterial", cost.get("material"));
                row.set("storbaseunit", MaterialCostProcessor.ref("bd_measureunits", stock.getLong("baseunit")));
                row.set("storauxprop", cost.get("auxprop"));
                row.set("storkeycolid", cost.get("keycolid"));
                row.set("storelement", cost.get("element"));
                row.set("storsubelement", cost.get("subelement"));
                row.set("storoldprice", cost.get("oldprice"));
                row.set("stornewprice", cost.get("newprice"));
                BigDecimal qty = stock.getBigDecimal("qty");
                row.set("qty", qty);
                row.set("oldcost", qty.multiply(cost.getBigDecimal("oldprice")));
                row.set("newcost", qty.multiply(cost.getBigDecimal("newprice")));
                row.set("diffcost", qty.multiply(cost.getBigDecimal("diffprice")));
            }
        }
    }

    /** The material cost rows of the bill by "material id@aux property id". */
    static Map<String, List<DynamicObject>> costRows(DynamicObject establishedBill) {
        Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();
        for (DynamicObject cost : establishedBill.getDynamicObjectCollection("costupdateentry")) {
            rows.computeIfAbsent(cost.getLong("material.id") + "@" + cost.getLong("auxprop.id"), k -> new ArrayList<>())
                    .add(cost);
        }
        return rows;
    }

    /** Rows of a balance entity for the cost accounts that use the target cost type. */
    static List<DynamicObject> balances(String entity, String fields, DynamicObject updateBill) {
        QFilter filter = new QFilter("costaccount", "in", CostTypeHelper.getCostAcctIdSetFromCostType(
                Collections.singleton(updateBill.getLong("targetcosttype.id"))));
        return QueryServiceHelper.query(entity, "org,costaccount,auxpty,qty," + fields, new QFilter[]{filter});
    }
}
