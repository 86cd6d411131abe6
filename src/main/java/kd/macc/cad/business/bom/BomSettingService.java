/*
 * Sets one material calculation property on a batch of cost BOM settings and derives the roll-down
 * flag from it.
 */
package kd.macc.cad.business.bom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost BOM settings (cad_bomsetting).
 */
public class BomSettingService {

    /** Sets the settings' calculation property (matcalcprop); all but "B" roll down (isdowncalc). */
    public static void updateMatCalcProp(List<Long> settingIds, String matCalcProp) {
        DynamicObject[] settings = BusinessDataServiceHelper.load("cad_bomsetting", "matcalcprop,isdowncalc",
                new QFilter[]{new QFilter("id", "in", settingIds)});
        for (DynamicObject setting : settings) {
            setting.set("matcalcprop", matCalcProp);
            // Only the property "B" turns roll-down off; any other value, null included, turns it
            // on.
            setting.set("isdowncalc", !"B".equals(matCalcProp));
        }
        // Ids with no settings record are simply absent from the loaded array and are not touched.
        SaveServiceHelper.update(settings);
    }
}
