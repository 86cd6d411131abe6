package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Default cost elements of materials: rows of cad_matdefsubele (`org`, `material`, `element`,
 * `subelement`); a row without org holds for every org.
 */
public class ElementHelper {

    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        return getDefSubEles(orgId, materialIds, false);
    }

    /** Material -> {element, subelement}; with allOrgs, rows kept for every org count where the org has none. */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds, boolean allOrgs) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        if (allOrgs) {
            orgFilter.or(QFilter.isNull("org"));
        }
        Map<Long, Long[]> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_matdefsubele", "material,element,subelement,org",
                new QFilter[]{new QFilter("material", "in", materialIds), orgFilter}, "org desc")) {
            result.putIfAbsent(row.getLong("material"), new Long[]{row.getLong("element"), row.getLong("subelement")});
        }
        return result;
    }
}
