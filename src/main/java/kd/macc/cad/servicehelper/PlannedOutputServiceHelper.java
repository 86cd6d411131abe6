/*
 * Collects planned output bills from source entries through CollectServiceHelper.collect; the
 * filler stamps each target with source "3", status C and its source entry, and skips entries
 * already collected.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * Collects planned output bills (cad_plannedoutputbill) from the internal systems' source bills:
 * source "3", sourcebill the source entry; an entry collected before is skipped.
 */
public class PlannedOutputServiceHelper {

    public static Map<String, String> importPlannedOut(Long orgId, List<Long> costCenterIds, Object periodId,
                                                       List<Long> manuOrgIds, String appNum, String progressId) {
        return CollectServiceHelper.collect("cad_plannedoutputbill", CollectObjectEnum.PLAN_OUT.getObj(), orgId,
                costCenterIds, manuOrgIds, appNum, (config, src, target, rule) -> {
                    // The accounting org copies the org that the engine put on the target.
                    target.set("accountorg", target.get("org"));
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("source", "3");
                    target.set("sourcebill", src.getLong("entryId"));
                    target.set("billstatus", "C");
                    // Returning false keeps an already-collected entry out of the save and out of
                    // the report's target count; collect runs this only when the cost center has a
                    // rule.
                    return !CollectServiceHelper.collected("cad_plannedoutputbill", "sourcebill", src.getLong("entryId"));
                });
    }
}
