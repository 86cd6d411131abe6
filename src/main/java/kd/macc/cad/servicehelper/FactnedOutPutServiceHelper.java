/*
 * Collects completed output bills from source entries through CollectServiceHelper.collect,
 * filling each target as an inner completion with status C that is linked to its source entry.
 */
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * Collects completed output bills (cad_factnedoutputbill) from the internal systems' source
 * bills: sourcebill the source entry; an entry collected before is skipped.
 */
public class FactnedOutPutServiceHelper {

    public static Map<String, String> importCompletion(Object periodId, Long orgId, List<Long> costCenterIds,
                                                       List<Long> manuOrgIds, String appNum, String progressId) {
        return CollectServiceHelper.collect("cad_factnedoutputbill", CollectObjectEnum.FACTNED_OUT.getObj(), orgId,
                costCenterIds, manuOrgIds, appNum, (config, src, target, rule) -> {
                    // The bill number joins the source number and the entry id: source bill MO-7
                    // with entry 42 gives "MO-7-42".
                    target.set("billno", src.getString("billno") + "-" + src.getLong("entryId"));
                    target.set("completetype", "INNER");
                    target.set("sourcebill", src.getLong("entryId"));
                    target.set("billstatus", "C");
                    // The fields are set first, but when the exists check is true this returns
                    // false, so collect neither saves nor counts that target.
                    return !CollectServiceHelper.collected("cad_factnedoutputbill", "sourcebill", src.getLong("entryId"));
                });
    }
}
