package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * What a material (bd_material) takes part in: material versions (isenablematerialversion) and
 * auxiliary properties (isuseauxpty).
 */
public class BomRouterHelper {

    public static boolean isEnableMatversion(DynamicObject material) {
        return material != null && material.getBoolean("isenablematerialversion");
    }

    public static boolean isEnableAuxprop(DynamicObject material) {
        return material != null && material.getBoolean("isuseauxpty");
    }

    /** Whether the material's auxiliary property may be entered: the material uses auxiliary properties. */
    public static boolean enableAuxNotEffCost(DynamicObject material) {
        return isEnableAuxprop(material);
    }

    /** Whether the cost type is a simulated (standard) one. */
    public static boolean isAnalogCostType(Long costTypeId) {
        return QueryServiceHelper.exists("cad_costtype", new QFilter[]{new QFilter("id", "=", costTypeId),
                new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue())});
    }
}
