/* Stand-in for the host platform's API: a data set being grouped; finish() gives one row per group with the group fields and the sums. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] fields;

    GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    private final List<String> sums = new ArrayList<>();

    /** The field is summed over each group's rows (as decimals). */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                for (String f : fields) {
                    g.put(f, row.get(f));
                }
                return g;
            });
            for (String f : sums) {
                java.math.BigDecimal v = host.Values.decimal(row.get(f));
                java.math.BigDecimal total = (java.math.BigDecimal) group.getOrDefault(f, java.math.BigDecimal.ZERO);
                group.put(f, v == null ? total : total.add(v));
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
