package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * Collects plan work quantity bills (cad_planwork) from the source bills of the collection
 * configurations, under the org's main cost account, its first enabled plan scheme and the first
 * period of the scheme's last enabled range; an entry collected before is skipped.
 */
public class WorkQtyCollectServiceHelper {

    public static Map<String, String> importWorkQtyCollect(long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                                           String appNum, String progressId) {
        Long costAccountId = CostAccountHelper.getMainCostAccount(orgId, appNum);
        List<Long> schemes = PlanFeeAllocHelper.getPlanEnableSchemeList(costAccountId);
        Long planSchemeId = schemes.isEmpty() ? null : schemes.get(0);
        return CollectServiceHelper.collectPlanBills("cad_planwork", "cad_planwork", orgId, costCenterIds, manuOrgIds,
                appNum, costAccountId, planSchemeId);
    }
}
