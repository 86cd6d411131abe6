package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * Cost types and the cost elements they use.
 */
public class ElementRelationHelper {

    /** Enabled, audited cost types of the standard-cost app the current org may use, by number. */
    public static DynamicObject[] getCostTypes() {
        return load(null);
    }

    /** As getCostTypes, the simulated ones only. */
    public static DynamicObject[] getModeCostTypes() {
        return load(new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue()));
    }

    private static DynamicObject[] load(QFilter typeFilter) {
        QFilter filter = CostTypeHelper.getScaCostType().and(new QFilter("enable", "=", Boolean.TRUE))
                .and(new QFilter("status", "=", "C")).and(typeFilter).and(CostTypeHelper.getCtrlBaseDataFilter());
        return BusinessDataServiceHelper.load("cad_costtype", "id,number,name,type", new QFilter[]{filter}, "number");
    }

    /** Material -> its default subelement under the first org using the cost type. */
    public static Map<Long, Long> getMatDefSubEle(Long costTypeId, Set<Long> materialIds) {
        Map<Long, Long> result = new HashMap<>();
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
        if (orgIds.isEmpty()) {
            return result;
        }
        ElementHelper.getDefSubEles(orgIds.get(0), materialIds, true).forEach((mat, ele) -> result.put(mat, ele[1]));
        return result;
    }
}
