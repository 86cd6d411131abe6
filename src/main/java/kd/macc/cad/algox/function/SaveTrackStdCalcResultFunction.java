package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Saves track number result rows (entry and cost row fields as StdCalcEliminateVirtualMatHelper
 * gives them, quantities and amounts summed) into the result tables of the cost type and date:
 * each entry once into t_cad_trackcalcentry, each cost row into t_cad_trackcalcsubentry with a new
 * id, its price the amount over the quantity at the price precision. It collects the rows saved.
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
        List<Object[]> entries = new ArrayList<>();
        List<Object[]> subs = new ArrayList<>();
        Set<Long> entryIds = new HashSet<>();
        for (Row row : rows) {
            if (entryIds.add(row.getLong("id"))) {
                entries.add(new Object[]{row.getLong("pid"), row.getLong("id"), row.getLong("entrymaterial1"),
                        row.getString("entrykeycol1"), row.getLong("entrykeycolid1"), row.getString("entrytreepath1"),
                        row.getInteger("entrylevel1"), row.getString("entrymaterialattr1")});
            }
            BigDecimal qty = row.getBigDecimal("qty1") == null ? BigDecimal.ZERO : row.getBigDecimal("qty1");
            BigDecimal amount = row.getBigDecimal("stdprice1") == null ? BigDecimal.ZERO : row.getBigDecimal("stdprice1");
            subs.add(new Object[]{row.getLong("id"), ID.genLongId(), row.getLong("resource1"), row.getLong("element1"),
                    row.getLong("subelement1"), row.getLong("submaterial1"), row.getString("subkeycol1"),
                    row.getLong("subkeycolid1"), row.getString("datatype1"), qty,
                    qty.signum() == 0 ? row.getBigDecimal("price1") : amount.divide(qty, priceprecision, RoundingMode.HALF_UP), amount});
            collector.collect(row);
        }
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
                new HintCondition("fcosttypeid", "=", costTypeId), new HintCondition("fcalcdate", "=", calcDate))) {
            if (!entries.isEmpty()) {
                DB.executeBatch(DBRoute.of("cal"), "INSERT INTO t_cad_trackcalcentry (fid, fentryid, fmaterialid, fkeycol, "
                        + "fkeycolid, ftreepath, flevel, fmaterialattr) VALUES (?,?,?,?,?,?,?,?)", entries);
                DB.executeBatch(DBRoute.of("cal"), "INSERT INTO t_cad_trackcalcsubentry (fentryid, fdetailid, fresourceid, "
                        + "felementid, fsubelementid, fsubmaterialid, fsubkeycol, fsubkeycolid, fdatatype, fqty, fprice, fstdprice) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", subs);
            }
        }
    }
}
