/*
 * Helpers for the list plug-ins: reading picked cost center ids from a search's custom filters,
 * narrowed to one accounting org by a query of bos_costcenter, and writing id sets as SQL lists.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared helpers of the list plug-ins.
 */
public class CadUtils {

    /**
     * The ids a user picked in the named filter of a search. With an org (not 0) only the cost
     * centers of that org are kept.
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String fieldName,
                                                             Long orgId) {
        List<Long> ids = new ArrayList<>();
        // Without a customfilter entry the result is an empty list.
        List<Map<String, List<Object>>> custom = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (custom == null) {
            return ids;
        }
        for (Map<String, List<Object>> filter : custom) {
            List<Object> names = filter.get("FieldName");
            // Only filters whose first FieldName matches and that carry a Value list are read; ids
            // from several matching filters add up.
            if (names == null || names.isEmpty() || !fieldName.equals(String.valueOf(names.get(0)))
                    || filter.get("Value") == null) {
                continue;
            }
            for (Object value : filter.get("Value")) {
                // Blank values are skipped; the rest must parse as longs.
                if (!CadEmptyUtils.isEmpty(String.valueOf(value))) {
                    ids.add(Long.parseLong(String.valueOf(value)));
                }
            }
        }
        // A null or 0 org, or no picked ids, returns the picked ids unfiltered.
        if (CadEmptyUtils.isEmpty(orgId) || ids.isEmpty()) {
            return ids;
        }
        List<Long> ofOrg = new ArrayList<>();
        // Keeps the ids whose cost center has this accountorg, so ids of other orgs drop out.
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("accountorg", "=", orgId));
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{filter})) {
            ofOrg.add(costCenter.getLong("id"));
        }
        return ofOrg;
    }

    /** The ids as a SQL list: "(1,2,3)". */
    public static String setToSql(Set<Long> ids) {
        // Joins the ids in the set's iteration order; an empty set gives "()".
        return ids.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",", "(", ")"));
    }
}
