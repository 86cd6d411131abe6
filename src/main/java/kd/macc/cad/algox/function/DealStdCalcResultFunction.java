/*
 * Buffers a group's rows, then emits them again with virtual-part rows moved up and the parents'
 * cost rows for those parts dropped. The first pass indexes entries by result and entry id and
 * collects the keycol ids of virtual entries. The second pass needs all of this first, because a
 * parent entry may arrive after its child. A virtual entry for which parentOf finds no ancestor
 * keeps its rows unchanged.
 */
package kd.macc.cad.algox.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;

/**
 * Removes the virtual parts (material attribute "10020") from track number result rows (those of
 * StdCalcEliminateVirtualMatHelper.getCalcTrackResultFields): the cost rows of a virtual part's
 * entry move to the entry above it in the result's BOM tree (the nearest whose tree path starts
 * its own, not virtual), and that entry's cost row of the virtual part goes.
 */
public class DealStdCalcResultFunction extends GroupReduceFunction {
    private static final String VIRTUAL = "10020";
    private final RowMeta rowMeta;

    public DealStdCalcResultFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Map<String, Row> entries = new LinkedHashMap<>();
        Set<String> virtualKeycols = new HashSet<>();
        List<Row> all = new ArrayList<>();
        for (Row row : rows) {
            all.add(row);
            // The first row seen stands for its entry; keys join pid and id, so entries of
            // different results never mix.
            entries.putIfAbsent(row.getString("pid") + "@" + row.getString("id"), row);
            if (VIRTUAL.equals(row.getString("entrymaterialattr1"))) {
                virtualKeycols.add(row.getString("pid") + "@" + row.getLong("entrykeycolid1"));
            }
        }
        for (Row row : all) {
            // Drops a cost row that costs a virtual entry of the same result, since that part's
            // own cost rows are moved up in its place.
            if (virtualKeycols.contains(row.getString("pid") + "@" + row.getLong("subkeycolid1"))) {
                continue;
            }
            if (VIRTUAL.equals(row.getString("entrymaterialattr1"))) {
                Row parent = parentOf(row, entries.values());
                if (parent != null) {
                    // Cost fields stay as they were; the id and every entry* field come from the
                    // parent, so the row becomes one of the parent's cost rows.
                    Map<String, Object> moved = new LinkedHashMap<>(row.values());
                    moved.put("id", parent.get("id"));
                    parent.values().forEach((k, v) -> {
                        if (k.startsWith("entry")) {
                            moved.put(k, v);
                        }
                    });
                    row = new Row(moved);
                }
            }
            collector.collect(row);
        }
    }

    /**
     * Picks the longest non-virtual tree path of the same result that strictly prefixes the row's
     * path. For paths "A", "AB" and "ABC" with "AB" virtual, "ABC" goes to "A".
     */
    private static Row parentOf(Row row, Iterable<Row> entries) {
        String path = String.valueOf(row.getString("entrytreepath1"));
        Row parent = null;
        for (Row entry : entries) {
            String entryPath = String.valueOf(entry.getString("entrytreepath1"));
            if (entry.getString("pid").equals(row.getString("pid")) && !VIRTUAL.equals(entry.getString("entrymaterialattr1"))
                    && path.startsWith(entryPath) && path.length() > entryPath.length()
                    && (parent == null || entryPath.length() > parent.getString("entrytreepath1").length())) {
                parent = entry;
            }
        }
        return parent;
    }
}
