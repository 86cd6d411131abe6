package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * The plan resource service of the cad app: collects plan resource bills (cad_planresource) of a
 * cost account and plan scheme, in the first period of the scheme's last enabled range, from the
 * source bills of the collection configurations; an entry collected before is skipped.
 */
public class PlanResourceServiceHelper {

    public static Map<String, String> importPlanResource(Long orgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds,
                                                         List<Long> manuOrgIds, String appId, String progressId) {
        List<Long> periods = PlanFeeAllocHelper.getPlanLastEnablePeriods(planSchemeId);
        return CollectServiceHelper.collect("cad_planresource", CollectObjectEnum.PLAN_RESOURCE.getObj(), orgId, costCenterIds,
                manuOrgIds, appId, (config, src, target, rule) -> {
                    target.set("costaccount", costAccountId);
                    target.set("planscheme", planSchemeId);
                    target.set("period", periods.isEmpty() ? null : periods.get(0));
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("sourcetype", "CONFIG");
                    target.set("srcbillid", src.getLong("id"));
                    target.set("srcentryid", src.getLong("entryId"));
                    return !CollectServiceHelper.collected("cad_planresource", "srcentryid", src.getLong("entryId"));
                });
    }
}
