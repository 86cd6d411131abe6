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
        return CollectServiceHelper.collectPlanBills(entityId, entityId, orgId, costCenterIds, manuOrgIds, appNum,
                costAccountId == 0L ? null : costAccountId, planSchemeId);
    }
}
