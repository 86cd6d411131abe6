package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
        if (rule == null || StringUtils.isEmpty(rule.getString("level_con")) && StringUtils.isEmpty(rule.getString("level_order"))) {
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

    /**
     * The newest price per material key (material#version#auxpty) of the purchase contracts
     * and orders, source by source in the order of the rule's priorities (level 1 first; a source
     * with no level is not read): a later source only fills the keys the earlier ones lack. Each
     * value carries the price and, as data source, the source entity. A resource rule (a run with a
     * target entity) also gives the run its subelement, element, calc basis and resource unit.
     */
    public static Map<String, PurPriceParamDto> getMatPriceMap(PurPriceParamDto param) {
        DynamicObject rule = getSinglePurPricingRule(param);
        Map<String, String> sources = new TreeMap<>();
        if (StringUtils.isNotEmpty(rule.getString("level_con"))) {
            sources.put(rule.getString("level_con"), "conm_purcontract");
        }
        if (StringUtils.isNotEmpty(rule.getString("level_order"))) {
            sources.put(rule.getString("level_order"), "pm_purorderbill");
        }
        Map<String, PurPriceParamDto> prices = new HashMap<>(16);
        for (String source : sources.values()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(source, "biztime, billentry.material as material,"
                    + " billentry.matversion as matversion, billentry.auxpty as auxpty, billentry.price as price",
                    null, "biztime desc");
            for (DynamicObject row : rows) {
                String key = row.getLong("material") + "#" + row.getLong("matversion") + "#" + row.getLong("auxpty");
                if (row.getLong("material") != 0L && !prices.containsKey(key)) {
                    PurPriceParamDto price = new PurPriceParamDto();
                    price.setCurrMatPrice(row.getBigDecimal("price"));
                    price.setCurrDataSrc(source);
                    prices.put(key, price);
                }
            }
        }
        if (param.getTargetEntity() != null) {
            param.setSubelementId(rule.getLong("subelement.id"));
            param.setElementId(rule.getLong("element.id"));
            param.setCalcbasis(rule.getString("calcbasis"));
            param.setResourceUnit(rule.getLong("resourceunit.id"));
        }
        return prices;
    }
}
