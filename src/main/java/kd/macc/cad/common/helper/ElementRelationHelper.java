package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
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
        QFilter filter = CostTypeHelper.getScaCostType().and(typeFilter).and(CostTypeHelper.getCurrUserUsableCostTypeFilter());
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

    /** As getCostTypes, those of the type ("1" simulated, "0" actual). */
    public static DynamicObject[] getCostTypesBy(String type) {
        return load(new QFilter("type", "=", type));
    }

    public static Set<Object> getCostTypeIds(DynamicObject[] costTypes) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject costType : costTypes) {
            ids.add(costType.getPkValue());
        }
        return ids;
    }

    /** Materials (bd_material) the org may use. */
    public static List<Long> getMatIdsBy(long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId)})) {
            ids.add(material.getLong("id"));
        }
        return ids;
    }

    /** Conditions on the materials a cost type costs: those its creating org may use; the second argument narrows nothing. */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, Object other) {
        List<QFilter> filters = new ArrayList<>();
        if (costType != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_material", costType.getLong("createorg.id")));
        }
        return filters;
    }
}
