/*
 * inproCal computes, for one period, each cost object's share of work in process. It sums
 * work-in-process quantities per cost object for the org and cost account, and completed
 * quantities per cost object from the org's output bills of the period. It then deletes earlier
 * results of the same source type and saves one row per work-in-process cost object whose total is
 * nonzero. The row's value is work in process divided by work in process plus completed, at four
 * decimals. A localized message with the row count is returned.
 */
package kd.macc.cad.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * In-process allocation standard values (cad_inproallocstdval) of a period: for each cost object
 * with work in process (sca_wipbalance) the ratio of that quantity to it plus the quantity
 * completed in the period (cad_factnedoutputbill rows). Values of the same source calculated
 * before for the org, cost account and period are replaced.
 */
public class InproAlloStdValListHelper {

    public static String inproCal(Long org, Long costAccount, Long period, String flag) {
        Map<Long, BigDecimal> wip = new LinkedHashMap<>();
        // Work-in-process rows are selected by org and cost account, and several rows of one cost
        // object are added together.
        for (DynamicObject row : QueryServiceHelper.query("sca_wipbalance", "costobject,qty", new QFilter[]{
                new QFilter("org", "=", org), new QFilter("costaccount", "=", costAccount)})) {
            wip.merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        Map<Long, BigDecimal> done = new LinkedHashMap<>();
        // The output bill's entry rows of one cost object are summed into a single completed
        // quantity.
        for (DynamicObject row : QueryServiceHelper.query("cad_factnedoutputbill", "entryentity.costobject costobject,entryentity.qty qty",
                new QFilter[]{new QFilter("org", "=", org), new QFilter("period", "=", period)})) {
            done.merge(row.getLong("costobject"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        // flag must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException before anything is deleted.
        Integer sourceType = Integer.valueOf(flag);
        // Only rows of this source type are removed; other source types of the same org, cost
        // account and period stay.
        DeleteServiceHelper.delete("cad_inproallocstdval", new QFilter[]{new QFilter("org", "=", org),
                new QFilter("costaccount", "=", costAccount), new QFilter("period", "=", period), new QFilter("sourcetype", "=", sourceType)});
        List<DynamicObject> values = new ArrayList<>();
        // Iteration runs over work-in-process cost objects only, so a cost object with completed
        // output but no work in process gets no row.
        wip.forEach((costObject, qty) -> {
            BigDecimal all = qty.add(done.getOrDefault(costObject, BigDecimal.ZERO));
            // A zero total, for example work in process 5 and completed -5, or both 0, is skipped
            // so that divide cannot throw ArithmeticException.
            if (all.signum() == 0) {
                return;
            }
            DynamicObject value = BusinessDataServiceHelper.newDynamicObject("cad_inproallocstdval");
            value.set("org", ref("bos_org", org));
            value.set("costaccount", ref("cal_bd_costaccount", costAccount));
            value.set("period", ref("bd_period", period));
            value.set("costobject", ref("cad_costobject", costObject));
            value.set("calmethod", "0");
            // Example: work in process 30 and completed 70 give 30/100 = 0.3000; work in process 1
            // and completed 2 give 0.3333 with HALF_UP at four places.
            value.set("allocvalue", qty.divide(all, 4, RoundingMode.HALF_UP));
            value.set("sourcetype", sourceType);
            values.add(value);
        });
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        return String.format(ResManager.loadKDString("计算完成，生成%s条在产品分配标准值。", "InproAlloStdValListHelper_0", "macc-cad-business"),
                values.size());
    }

    /**
     * Builds a bare reference object holding only the id, so the record itself is never loaded.
     */
    private static DynamicObject ref(String entity, Object id) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }
}
