package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Rebuilds the calculation keys (keycol, keycolid) of the roll-up base data of a cost type: material
 * cost info, purchase prices and outsourcing prices, keyed by material, auxiliary property, track
 * number and configured code.
 */
public class CalcKeyUpdateHelper {
    private static final String[] ENTITIES = {"cad_matcostinfo", "cad_purprices", "cad_outsourceprice"};

    public static void updateKeyColByCostType(long costTypeId) {
        for (String entity : ENTITIES) {
            DynamicObject[] records = BusinessDataServiceHelper.load(entity,
                    "material,auxpty,tracknumber,configuredcode,keycol,keycolid",
                    new QFilter[]{new QFilter("costtype", "=", costTypeId)});
            for (DynamicObject record : records) {
                Map<String, Object> values = new HashMap<>(4);
                values.put("material", record.getLong("material.id"));
                values.put("auxproperty", record.getLong("auxpty.id"));
                values.put("tracknumber", record.getLong("tracknumber.id"));
                values.put("configuredcode", record.getLong("configuredcode.id"));
                Keycol keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                record.set("keycol", keycol.getKeycol());
                record.set("keycolid", keycol.getId());
            }
            if (records.length > 0) {
                SaveServiceHelper.update(records);
            }
        }
    }
}
