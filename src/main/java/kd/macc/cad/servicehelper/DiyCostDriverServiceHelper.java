package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

/**
 * Collects custom cost driver value bills (the given entity) of a cost account from the source
 * bills of the collection configurations; an entry collected before is skipped.
 */
public class DiyCostDriverServiceHelper {

    public static Map<String, String> importDiyCostDriver(long orgId, long costAccountId, List<Long> costCenterIds,
                                                          List<Long> manuOrgIds, String appNum, String progressId, String entityId) {
        return CollectServiceHelper.collect(entityId, entityId, orgId, costCenterIds, manuOrgIds, appNum,
                (config, src, target, rule) -> {
                    target.set("costaccount", costAccountId == 0L ? null : costAccountId);
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("sourcetype", "CONFIG");
                    target.set("srcbillid", src.getLong("id"));
                    target.set("srcentryid", src.getLong("entryId"));
                    return !CollectServiceHelper.collected(entityId, "srcentryid", src.getLong("entryId"));
                });
    }
}
