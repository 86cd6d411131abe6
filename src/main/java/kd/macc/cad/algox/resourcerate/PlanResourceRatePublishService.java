/*
 * Publishes a plan scheme's plan rates as price rows in a cost type's resource rate list. publish
 * first reads the scheme's enabled, unclosed entry to get its start and end periods, and expands
 * them into the ids of the periods between them. It then loads the plan rates of the org, cost
 * account and scheme in those periods. Each rate becomes one new price row, and all rows are saved
 * in one batch. The returned map tells the caller whether anything was saved.
 */
package kd.macc.cad.algox.resourcerate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Publishes the plan resource rates (cad_resourcplanrate) of a plan scheme's enabled, unlocked
 * period range to the resource rate price list (cad_resourcerate) of a cost type: one audited
 * price row per rate, in force over the rate's period.
 */
public class PlanResourceRatePublishService {
    /**
     * Price rule id stamped as pricerule on every row this service publishes.
     */
    private static final long PLAN_PRICE_RULE = 1938502639356500992L;

    /** "status", and "count" of rows published or "errMsg" when there is nothing to publish. */
    public static Map<String, Object> publish(Long orgId, Long costAccountId, Long planSchemeId, long costTypeId, String progressId) {
        Map<String, Object> result = new HashMap<>(4);
        // Only a scheme entry that is both enabled and not closed qualifies; queryOne gives one
        // such row, carrying its start and end period.
        QFilter range = new QFilter("id", "=", planSchemeId).and(new QFilter("entryentity.enabled", "=", "1"))
                .and(new QFilter("entryentity.close", "=", "0"));
        DynamicObject scheme = QueryServiceHelper.queryOne("cad_planscheme",
                "entryentity.startperiod startperiod,entryentity.endperiod endperiod", new QFilter[]{range});
        // With no qualifying entry the period list stays empty; otherwise it holds the ids of the
        // periods from the start period to the end period.
        List<Object> periods = scheme == null ? new ArrayList<>() : PeriodHelper.getStart2EndAllPeriodIds(
                BusinessDataServiceHelper.loadSingleFromCache(scheme.get("startperiod"), "bd_period"),
                BusinessDataServiceHelper.loadSingleFromCache(scheme.get("endperiod"), "bd_period"));
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("costaccount", "=", costAccountId))
                .and(new QFilter("planscheme", "=", planSchemeId)).and(new QFilter("period", "in", periods));
        List<DynamicObject> prices = new ArrayList<>();
        // Each loaded rate yields exactly one price row, so the count returned equals the number
        // of rates matched.
        for (DynamicObject rate : BusinessDataServiceHelper.load("cad_resourcplanrate", "*", new QFilter[]{filter})) {
            DynamicObject price = BusinessDataServiceHelper.newDynamicObject("cad_resourcerate");
            price.set("billno", rate.getString("billno"));
            price.set("costtype", BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype"));
            price.set("pricerule", PLAN_PRICE_RULE);
            price.set("costcenter", rate.get("costcenter"));
            price.set("resource", rate.get("resource"));
            price.set("price", rate.get("rate"));
            // The rate's own period bounds the price, from its begin date to its end date, so a
            // scheme spanning three periods can give one resource three consecutive price rows.
            price.set("effectdate", rate.getDynamicObject("period").getDate("begindate"));
            price.set("expdate", rate.getDynamicObject("period").getDate("enddate"));
            // The source bill id links each price row back to the plan rate it came from.
            price.set("srcbillid", rate.getPkValue());
            price.set("billstatus", "C");
            prices.add(price);
        }
        // An empty list means no rate matched; nothing is saved, and the false status carries a
        // localized message instead of a count.
        if (prices.isEmpty()) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", ResManager.loadKDString("没有可发布的计划费率。", "PlanResourceRatePublishService_0", "macc-cad-algox"));
            return result;
        }
        // All rows are saved in one call, after every row has been built.
        SaveServiceHelper.save(prices.toArray(new DynamicObject[0]));
        result.put("status", Boolean.TRUE);
        result.put("count", prices.size());
        return result;
    }
}
