package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The production cost rows (productentry) of a confirmation bill: the materials in process
 * (sca_wipbalance: `org`, `costaccount`, `costobject`, `submaterial`, `auxpty`, `qty`) of the cost
 * accounts that use the target cost type, valued per material cost row at the old and the new
 * price.
 */
public class ProdCostProcessor {

    public void genProCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
        DynamicObjectCollection entry = establishedBill.getDynamicObjectCollection("productentry");
        entry.clear();
        Map<String, List<DynamicObject>> costRows = StorCostProcessor.costRows(establishedBill);
        for (DynamicObject wip : StorCostProcessor.balances("sca_wipbalance", "costobject,submaterial", updateBill)) {
            for (DynamicObject cost : costRows.getOrDefault(wip.getString("submaterial") + "@" + wip.getLong("auxpty"),
                    Collections.emptyList())) {
                DynamicObject row = entry.addNew();
                row.set("proorg", MaterialCostProcessor.ref("bos_org", wip.getLong("org")));
                row.set("procostaccount", MaterialCostProcessor.ref("cal_bd_costaccount", wip.getLong("costaccount")));
                row.set("procostobject", MaterialCostProcessor.ref("cad_costobject", wip.getLong("costobject")));
                row.set("prosubmaterial", cost.get("material"));
                row.set("proauxpty", cost.get("auxprop"));
                row.set("proelement", cost.get("element"));
                row.set("prosubelement", cost.get("subelement"));
                row.set("prooldprice", cost.get("oldprice"));
                row.set("pronewprice", cost.get("newprice"));
                BigDecimal qty = wip.getBigDecimal("qty");
                row.set("proqty", qty);
                row.set("prooldcost", qty.multiply(cost.getBigDecimal("oldprice")));
                row.set("pronewcost", qty.multiply(cost.getBigDecimal("newprice")));
                row.set("prodiffcost", qty.multiply(cost.getBigDecimal("diffprice")));
            }
        }
    }
}
