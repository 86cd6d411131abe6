package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.PurPriceParamDto;

/**
 * Purchase pricing rules: one record per cost type and user in the rule entity of the run
 * (`costtype`, `user`, the priorities `level_con` of contracts and `level_order` of orders).
 */
public class PurPricingRuleHelper {

    /** Whether the user has a rule for the cost type with a priority set; otherwise tells him. */
    public static boolean checkData(PurPriceParamDto param) {
        DynamicObject rule = getSinglePurPricingRule(param);
        if (rule == null || rule.getString("level_con") == null && rule.getString("level_order") == null) {
            param.getView().showTipNotification(ResManager.loadKDString("请先设置取价规则。",
                    "PurPricingRuleHelper_0", "macc-cad-common"));
            return false;
        }
        return true;
    }

    public static DynamicObject getSinglePurPricingRule(PurPriceParamDto param) {
        QFilter filter = new QFilter("costtype", "=", param.getCostTypeId()).and(new QFilter("user", "=", param.getUserId()));
        return BusinessDataServiceHelper.loadSingle(param.getEntity(), "*", new QFilter[]{filter});
    }

    public static Long getCostTypeCurrency(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "currency",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        return costType == null ? null : costType.getLong("currency");
    }

    /** The material ids: the first part of each key split by the separator. */
    public static Set<Long> splitMatIds(Map<String, PurPriceParamDto> matWithPriceMap, String separator) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String key : matWithPriceMap.keySet()) {
            ids.add(Long.valueOf(key.split(separator)[0]));
        }
        return ids;
    }
}
