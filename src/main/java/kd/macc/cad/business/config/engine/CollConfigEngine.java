/*
 * Turns source bill rows into new target objects, following collection configurations. buildEngine
 * gathers the cost-calculation dimension ids of the cost-object rules and loads the org's
 * configurations for the target entity and those dimensions. getTargetDynamicObject then queries
 * each configuration's source bill through sourceRows and copies every mapped field into a fresh
 * target object. Results go into a TransferResult keyed by configuration, and the report's source
 * count grows by the rows read. All fields are fixed at construction and are read by every later
 * call.
 */
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;

/**
 * The collection engine: reads the source bills that the collection configurations of a scope
 * (org, production orgs, cost centers, target bill, cost-object rules) point at, and makes one
 * target object per source entry row through the configuration's field map. A source row holds
 * id, billno and entryId, and every mapped source field under its target field's name; the
 * mapped costcenter and manuorg limit the rows to the scope.
 */
public class CollConfigEngine {
    private final Long orgId;
    /**
     * Null means manuorg mappings add no filter; a non-null array limits source rows to these ids.
     */
    private final Long[] manuOrgIds;
    /**
     * Null means costcenter mappings add no filter; a non-null array limits source rows to these
     * cost centers.
     */
    private final Long[] costCenterIds;
    private final String entityId;
    private final List<DynamicObject> configs;

    private CollConfigEngine(Long orgId, Long[] manuOrgIds, Long[] costCenterIds, String entityId,
                             List<DynamicObject> configs) {
        this.orgId = orgId;
        this.manuOrgIds = manuOrgIds;
        this.costCenterIds = costCenterIds;
        this.entityId = entityId;
        this.configs = configs;
    }

    public static CollConfigEngine buildEngine(Long orgId, Object periodId, Object costAccountId, Long[] manuOrgIds,
                                               Long[] costCenterIds, String entityId,
                                               Map<String, DynamicObject> objRules, String appId) {
        // Rules sharing a dimension give one id. An empty rules map passes an empty set, which
        // getCollConfigs still applies, because it skips the dimension filter only on null.
        Set<Long> dimensionIds = new HashSet<>();
        for (DynamicObject rule : objRules.values()) {
            dimensionIds.add(rule.getLong("costcalcdimension.id"));
        }
        return new CollConfigEngine(orgId, manuOrgIds, costCenterIds, entityId,
                CommonCollConfigService.getCollConfigs(orgId, null, dimensionIds, entityId, appId));
    }

    public TransferResult getTargetDynamicObject(CollectReport report, Object startDate, Object endDate) {
        TransferResult result = new TransferResult();
        for (DynamicObject config : configs) {
            // The linked map keeps source rows in query order, each source row mapped to the
            // target object made from it.
            Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObject src : sourceRows(config)) {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityId);
                // The engine's org is set first, so a mapping whose cost field is org would
                // overwrite it.
                target.set("org", orgId);
                for (DynamicObject map : config.getDynamicObjectCollection("fieldmapentity")) {
                    // sourceRows selected each source path under its cost field's name as alias,
                    // so one key both reads the source value and names the target field.
                    target.set(map.getString("costfield"), src.get(map.getString("costfield")));
                }
                rows.put(src, target);
            }
            // The count accumulates across configurations; for example, 3 rows from one and 5 from
            // another add 8 to whatever the report already held.
            report.setSourceCount(report.getSourceCount() + rows.size());
            result.getConfigSrcAndTargetBillMap().put(config, rows);
        }
        return result;
    }

    private DynamicObjectCollection sourceRows(DynamicObject config) {
        String entry = config.getString("sourceentry");
        // id and billno are always selected; entryId is added only when the configuration names a
        // source entry.
        StringBuilder fields = new StringBuilder("id,billno");
        if (entry != null) {
            fields.append(',').append(entry).append(".id entryId");
        }
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject map : config.getDynamicObjectCollection("fieldmapentity")) {
            String costField = map.getString("costfield");
            String srcField = map.getString("sourcefield");
            // Each source path gets its cost field as alias; for example, cost field qty from
            // source field entry.qty appends ",entry.qty qty".
            fields.append(',').append(srcField).append(' ').append(costField);
            // Only costcenter and manuorg mappings filter, and only when the engine holds ids for
            // them; with neither, the query has no filter and reads every row of the source bill.
            if ("costcenter".equals(costField) && costCenterIds != null) {
                filters.add(new QFilter(srcField, "in", Arrays.asList(costCenterIds)));
            } else if ("manuorg".equals(costField) && manuOrgIds != null) {
                filters.add(new QFilter(srcField, "in", Arrays.asList(manuOrgIds)));
            }
        }
        // The configuration's source bill id names the entity that is queried.
        return QueryServiceHelper.query(config.getString("sourcebill.id"), fields.toString(),
                filters.toArray(new QFilter[0]));
    }
}
