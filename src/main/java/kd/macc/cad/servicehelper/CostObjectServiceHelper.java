package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Creates cost objects (cad_costobject) from the source bills of the collection configurations,
 * by the cost-object rules of the cost centers: probill the source entry (one that has a cost
 * object already makes none), method and type of the rule, number and name from the rule's
 * number extension.
 */
public class CostObjectServiceHelper {

    public static Map<String, String> importCostObject(Object periodId, Long orgId, List<Long> costCenterIds,
                                                       List<Long> manuOrgIds, String appNum, String progressId) {
        return CollectServiceHelper.collect("cad_costobject", CollectObjectEnum.COST_OBJECT.getObj(), orgId,
                costCenterIds, manuOrgIds, appNum, (config, src, target, rule) -> {
                    if (CollectServiceHelper.collected("cad_costobject", "probill", src.getLong("entryId"))) {
                        return false;
                    }
                    target.set("costcenter", BusinessDataServiceHelper.loadSingle(target.get("costcenter"), "bos_costcenter"));
                    target.set("material", BusinessDataServiceHelper.loadSingle(target.get("material"), "bd_material"));
                    target.set("probill", src.getLong("entryId"));
                    target.set("srcbillnumber", src.getString("billno"));
                    target.set("costobjectrule", rule.getPkValue());
                    target.set("biztype", rule.getString("biztype"));
                    target.set("sotype", rule.getString("sotype"));
                    target.set("bizstatus", "A");
                    target.set("billstatus", "C");
                    String[] names = CostObjectHelper.getCostObjectName(target, rule.getString("rulenumberext"));
                    target.set("billno", names[0]);
                    target.set("name", names[1]);
                    return true;
                });
    }
}
