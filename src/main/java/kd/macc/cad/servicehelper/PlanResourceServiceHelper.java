package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * The plan resource service of the cad app: collects plan resource bills (cad_planresource) of a
 * cost account and plan scheme, in the first period of the scheme's last enabled range, from the
 * source bills of the collection configurations; an entry collected before is skipped.
 */
public class PlanResourceServiceHelper {

    public static Map<String, String> importPlanResource(Long orgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds,
                                                         List<Long> manuOrgIds, String appId, String progressId) {
        return CollectServiceHelper.collectPlanBills("cad_planresource", CollectObjectEnum.PLAN_RESOURCE.getObj(), orgId,
                costCenterIds, manuOrgIds, appId, costAccountId, planSchemeId);
    }
}
