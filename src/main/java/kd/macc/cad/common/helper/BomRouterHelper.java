package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * What a material (bd_material) takes part in: material versions (isenablematerialversion),
 * auxiliary properties (isuseauxpty), production (enableproduct) and purchase (enablepur); and the
 * cost types the BOM and route settings are kept for.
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

    /** Cost types of the app (or of every app) the current user may use, by number. */
    public static DynamicObject[] getAllCostTypes(String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum).or(QFilter.isNull("appnum"))
                .and(CostTypeHelper.getCurrUserUsableCostTypeFilter());
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type", new QFilter[]{filter}, "number");
    }

    /** The control text of the material: what it is enabled for, production and/or purchase. */
    public static String getMatBizCtrl(DynamicObject material) {
        return bizCtrl(material.getBoolean("enableproduct"), material.getBoolean("enablepur"));
    }

    /** The control text per id (as text) of rows (id, enableproduct, enablepur); rows of one id add up. */
    public static Map<Object, String> getMatBizCtrl(DynamicObjectCollection rows) {
        Map<String, boolean[]> flags = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            boolean[] f = flags.computeIfAbsent(row.getString("id"), k -> new boolean[2]);
            f[0] |= row.getBoolean("enableproduct");
            f[1] |= row.getBoolean("enablepur");
        }
        Map<Object, String> texts = new LinkedHashMap<>();
        flags.forEach((id, f) -> texts.put(id, bizCtrl(f[0], f[1])));
        return texts;
    }

    private static String bizCtrl(boolean product, boolean purchase) {
        List<String> parts = new ArrayList<>();
        if (product) {
            parts.add(ResManager.loadKDString("生产", "BomRouterHelper_0", "macc-cad-common"));
        }
        if (purchase) {
            parts.add(ResManager.loadKDString("采购", "BomRouterHelper_1", "macc-cad-common"));
        }
        return String.join("、", parts);
    }
}
