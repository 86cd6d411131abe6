package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * Collects custom cost driver value bills (the given entity) of a cost account from the source
 * bills of the collection configurations, under the account's first enabled plan scheme and the
 * first period of the scheme's last enabled range; an entry collected before is skipped.
 */
public class DiyCostDriverServiceHelper {

    public static Map<String, String> importDiyCostDriver(long orgId, long costAccountId, List<Long> costCenterIds,
                                                          List<Long> manuOrgIds, String appNum, String progressId, String entityId) {
        List<Long> schemes = PlanFeeAllocHelper.getPlanEnableSchemeList(costAccountId);
        Long planSchemeId = schemes.isEmpty() ? null : schemes.get(0);
        List<Long> periods = PlanFeeAllocHelper.getPlanLastEnablePeriods(planSchemeId);
        return CollectServiceHelper.collect(entityId, entityId, orgId, costCenterIds, manuOrgIds, appNum,
                (config, src, target, rule) -> {
                    target.set("costaccount", costAccountId == 0L ? null : costAccountId);
                    target.set("planscheme", planSchemeId);
                    target.set("period", periods.isEmpty() ? null : periods.get(0));
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("sourcetype", "CONFIG");
                    target.set("srcbillid", src.getLong("id"));
                    target.set("srcentryid", src.getLong("entryId"));
                    return !CollectServiceHelper.collected(entityId, "srcentryid", src.getLong("entryId"));
                });
    }
}
