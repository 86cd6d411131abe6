package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Calculation dimensions of a material (bd_material): its auxiliary property counts only where the
 * material uses auxiliary properties (isuseauxpty) and one of them affects cost
 * (auxptyentry.isaffectprice).
 */
public class CalcDimenHelper {

    /** The auxiliary property's id as costing keeps it (material and property as objects or ids); 0 where it does not count. */
    public static Long getAffectAuxpty(Object material, Object auxpty) {
        Object materialId = material instanceof DynamicObject ? ((DynamicObject) material).getPkValue() : material;
        Object auxptyId = auxpty instanceof DynamicObject ? ((DynamicObject) auxpty).getPkValue() : auxpty;
        if (CadEmptyUtils.isEmpty(materialId) || CadEmptyUtils.isEmpty(auxptyId)) {
            return 0L;
        }
        QFilter filter = new QFilter("id", "=", materialId).and(new QFilter("isuseauxpty", "=", Boolean.TRUE))
                .and(new QFilter("auxptyentry.isaffectprice", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("bd_material", new QFilter[]{filter}) ? Long.valueOf(auxptyId.toString()) : 0L;
    }
}
