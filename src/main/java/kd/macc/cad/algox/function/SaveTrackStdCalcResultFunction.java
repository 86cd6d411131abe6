package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.calc.helper.StdCalcEliminateVirtualMatHelper;

/**
 * Saves track number result rows (entry and cost row fields as StdCalcEliminateVirtualMatHelper
 * gives them, quantities and amounts summed) as the entries of their results
 * (cad_trackstdcalcresult), under the sharding hint of the cost type and date: each entry once with
 * its id, each cost row as a new sub-entry, its price the amount over the quantity at the price
 * precision. The entries a result held before are replaced. It collects the rows saved.
 */
public class SaveTrackStdCalcResultFunction extends GroupReduceFunction {
    private final RowMeta rowMeta;
    private final Long costTypeId;
    private final int priceprecision;
    private final Date calcDate;

    public SaveTrackStdCalcResultFunction(RowMeta rowMeta, Long costTypeId, int priceprecision, Date calcDate) {
        this.rowMeta = rowMeta;
        this.costTypeId = costTypeId;
        this.priceprecision = priceprecision;
        this.calcDate = calcDate;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        // result id -> entry id -> the entry's cost rows
        Map<Long, Map<Long, List<Row>>> resultRows = new LinkedHashMap<>();
        for (Row row : rows) {
            resultRows.computeIfAbsent(row.getLong("pid"), p -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getLong("id"), p -> new ArrayList<>()).add(row);
            collector.collect(row);
        }
        if (resultRows.isEmpty()) {
            return;
        }
        DynamicObject[] results = BusinessDataServiceHelper.load(resultRows.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("cad_trackstdcalcresult"));
        for (DynamicObject result : results) {
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (Map.Entry<Long, List<Row>> entryRows : resultRows.get(result.getLong("id")).entrySet()) {
                DynamicObject entry = entries.addNew();
                entry.set("id", entryRows.getKey());
                for (String field : StdCalcEliminateVirtualMatHelper.ENTRY_FIELDS) {
                    entry.set("entry" + field, entryRows.getValue().get(0).get("entry" + field + "1"));
                }
                DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
                for (Row row : entryRows.getValue()) {
                    DynamicObject sub = subs.addNew();
                    sub.set("id", ID.genLongId());
                    for (String field : StdCalcEliminateVirtualMatHelper.SUB_FIELDS) {
                        sub.set(field, row.get(field + "1"));
                    }
                    BigDecimal qty = row.getBigDecimal("qty1") == null ? BigDecimal.ZERO : row.getBigDecimal("qty1");
                    BigDecimal amount = row.getBigDecimal("stdprice1") == null ? BigDecimal.ZERO : row.getBigDecimal("stdprice1");
                    sub.set("qty", qty);
                    sub.set("price", qty.signum() == 0 ? row.getBigDecimal("price1") : amount.divide(qty, priceprecision, RoundingMode.HALF_UP));
                    sub.set("stdprice", amount);
                }
            }
        }
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
                new HintCondition("fcosttypeid", "=", costTypeId), new HintCondition("fcalcdate", "=", calcDate))) {
            SaveServiceHelper.save(results);
        }
    }
}
