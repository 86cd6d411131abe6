package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

/**
 * Collects plan work quantity bills (cad_planwork) from the source bills of the collection
 * configurations; an entry collected before is skipped.
 */
public class WorkQtyCollectServiceHelper {

    public static Map<String, String> importWorkQtyCollect(long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                                           String appNum, String progressId) {
        return CollectServiceHelper.collect("cad_planwork", "cad_planwork", orgId, costCenterIds, manuOrgIds, appNum,
                (config, src, target, rule) -> {
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("sourcetype", "CONFIG");
                    target.set("srcbillid", src.getLong("id"));
                    target.set("srcentryid", src.getLong("entryId"));
                    return !CollectServiceHelper.collected("cad_planwork", "srcentryid", src.getLong("entryId"));
                });
    }
}
