/* Stand-in for the host platform's API: a join of two data sets being set up: keys, then the fields of the result ("name alias" allowed). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private final List<String[]> fields = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Fields of either side, the left one first where both have the name. */
    public JoinDataSet select(String[] names) {
        addFields(names, null);
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        addFields(leftNames, "L");
        addFields(rightNames, "R");
        return this;
    }

    /** Each "name [alias]" as {name, alias, side}; a null side: either. */
    private void addFields(String[] names, String side) {
        for (String name : names) {
            String[] words = name.trim().split("\\s+");
            fields.add(new String[]{words[0], words[words.length - 1], side});
        }
    }

    public DataSet finish() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : left.rows()) {
            boolean matched = false;
            for (Map<String, Object> r : right.rows()) {
                if (matches(l, r)) {
                    matched = true;
                    out.add(row(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(row(l, new LinkedHashMap<>()));
            }
        }
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        return new DataSet(out, names);
    }

    private boolean matches(Map<String, Object> l, Map<String, Object> r) {
        for (String[] key : keys) {
            Object a = l.get(key[0]);
            Object b = r.get(key[1]);
            if (a == null || b == null || !Values.same(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Object> row(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String[] f : fields) {
            boolean fromLeft = "L".equals(f[2]) || f[2] == null && l.containsKey(f[0]);
            row.put(f[1], fromLeft ? l.get(f[0]) : r.get(f[0]));
        }
        return row;
    }
}
