/*
 * Finds the materials classified under material groups. getClassifiedMaterialId can first widen
 * the groups to all their descendants, walking the `parent` links one level per query, and then
 * reads the classification rows of every group found. queryMaterialIdList reads the rows of the
 * given groups and standard only. Both keep each material once, in the order the rows come back.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material groups (bd_materialgroup, `parent`) and the classification of materials in them
 * (bd_materialgroupdetail: `material`, `group`, `standard`).
 */
public class MaterialGroupHelper {

    /** Materials classified under the groups by the standard; with subGroups also under their descendants. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean subGroups,
                                                    DynamicObject groupStd) {
        Set<Long> groupIds = new LinkedHashSet<>();
        groups.forEach(g -> groupIds.add(g.getLong("id")));
        Set<Long> level = groupIds;
        // Walks down one level of groups per query until a level brings no new group. For example,
        // groups {1} with children {2,3}, and 2 with child {4}, give {1,2,3,4}. Because add is
        // false for an id already collected, a cycle in the parent links still ends the loop.
        while (subGroups && !level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject g : QueryServiceHelper.query("bd_materialgroup", "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                if (groupIds.add(g.getLong("id"))) {
                    next.add(g.getLong("id"));
                }
            }
            level = next;
        }
        QFilter filter = new QFilter("group", "in", groupIds);
        // With no standard given, the material's classification under any standard counts.
        if (groupStd != null) {
            filter.and(new QFilter("standard", "=", groupStd.getLong("id")));
        }
        Set<Long> materialIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", new QFilter[]{filter})) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }

    /** Materials classified by the standard under the groups. */
    public static List<Long> queryMaterialIdList(Long standardId, List<Long> groupIds) {
        QFilter filter = new QFilter("standard", "=", standardId).and(new QFilter("group", "in", groupIds));
        Set<Long> materialIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", new QFilter[]{filter})) {
            materialIds.add(row.getLong("material"));
        }
        return new ArrayList<>(materialIds);
    }
}
