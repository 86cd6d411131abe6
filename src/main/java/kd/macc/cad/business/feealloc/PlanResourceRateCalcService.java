/*
 * Calculates plan resource rates period by period, driven by the keys of the param's
 * calculation-period map. For each period it sets that period on the param, clears the scope's
 * earlier rates, sums plan fees per cost center and plan quantities per center and resource, then
 * divides fees by quantity. The param is shared state: scope(param) is rebuilt after each
 * setPeriod, so the deletes and queries use the scope with that period set. New rate bills of
 * every period go into one list that is saved in a single call at the end.
 */
package kd.macc.cad.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * Plan resource rates (cad_resourcplanrate) of a plan scheme, per period of the param: the plan
 * fees of a cost center (its audited plan fee bills and what confirmed plan non-production and
 * auxiliary allocations put on it) over the plan resource quantity of the center (cad_planresource)
 * give the rate of each of its resources. The rates calculated before for the scope are replaced.
 */
public class PlanResourceRateCalcService extends AbstractMfgFeeAllocService {

    /**
     * Returns a localized message with the number of rate bills built across all periods; when no
     * center qualifies, the count is 0.
     */
    public String resourceRateCalc(MfgFeeAllocImportParam param, String progressId) {
        List<DynamicObject> rates = new ArrayList<>();
        for (Long periodId : param.getCalcPeriodMap().keySet()) {
            param.setPeriod(periodId);
            // The delete runs for every period even when no new rate results for it, so that scope
            // is left empty.
            DeleteServiceHelper.delete("cad_resourcplanrate", new QFilter[]{scope(param)});
            Map<Long, BigDecimal> fees = new LinkedHashMap<>();
            for (DynamicObject fee : QueryServiceHelper.query("cad_planfeebill", "costcenter,totalamount amount",
                    new QFilter[]{scope(param), new QFilter("billstatus", "=", "C")})) {
                // merge sums the bills of one center; bills of 600 and 400 on the same center give
                // 1000.
                fees.merge(fee.getLong("costcenter"), fee.getBigDecimal("amount"), BigDecimal::add);
            }
            // Entry amounts of confirmed plan allocations are added to the totals of each entry's
            // own cost center, on top of the audited fee bills.
            for (String entity : new String[]{"cad_plannonprodalloc", "cad_planauxprodalloc"}) {
                for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.costcenter costcenter,entryentity.amount amount",
                        new QFilter[]{scope(param), new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())})) {
                    fees.merge(row.getLong("costcenter"), row.getBigDecimal("amount"), BigDecimal::add);
                }
            }
            // Nested map of center to resource to summed quantity; LinkedHashMap keeps query
            // order, so bills are built in that order.
            Map<Long, Map<Long, BigDecimal>> qtys = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_planresource", "costcenter,resource,qty", new QFilter[]{scope(param)})) {
                qtys.computeIfAbsent(row.getLong("costcenter"), k -> new LinkedHashMap<>())
                        .merge(row.getLong("resource"), row.getBigDecimal("qty"), BigDecimal::add);
            }
            qtys.forEach((center, resources) -> {
                BigDecimal total = resources.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                // A center with no fees, or with quantities summing to zero, gets no rate; this
                // also keeps the division below from dividing by zero.
                if (!fees.containsKey(center) || total.signum() == 0) {
                    return;
                }
                // Rate to 6 places: fees 1000 over quantities 30 and 70 (total 100) give
                // 10.000000, and amounts 300.00 and 700.00.
                BigDecimal rate = fees.get(center).divide(total, 6, RoundingMode.HALF_UP);
                resources.forEach((resource, qty) -> {
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_resourcplanrate");
                    // billno joins the period, center and resource ids, so there is one bill per
                    // combination and period.
                    bill.set("billno", "RPR-" + periodId + "-" + center + "-" + resource);
                    bill.set("org", ref("bos_org", param.getOrg()));
                    bill.set("costaccount", ref("cal_bd_costaccount", param.getCostaccount()));
                    bill.set("period", ref("bd_period", periodId));
                    bill.set("planscheme", ref("cad_planscheme", param.getPlanscheme()));
                    bill.set("costcenter", ref("bos_costcenter", center));
                    bill.set("resource", ref("bd_resource", resource));
                    bill.set("appnum", param.getAppnum());
                    bill.set("qty", qty);
                    // Amounts are rounded separately, so their sum can differ from the center's
                    // fee: 1000 over three resources of qty 1 gives rate 333.333333 and amounts
                    // 333.33 each, 999.99 in all.
                    bill.set("amount", rate.multiply(qty).setScale(2, RoundingMode.HALF_UP));
                    bill.set("rate", rate);
                    // Rates are saved already audited, the same status "C" the fee bills are
                    // filtered on.
                    bill.set("billstatus", "C");
                    rates.add(bill);
                });
            });
        }
        SaveServiceHelper.save(rates.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("计算完成，生成%s条计划费率。", "PlanResourceRateCalcService_0", "macc-cad-business"), rates.size());
    }
}
