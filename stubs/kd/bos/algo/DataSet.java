/* Stand-in for the host platform's API: rows in memory, with the operations the code calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int cursor;
    /** The fields of the rows, also when there are none; null: those of the first row. */
    private String[] fieldNames;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public DataSet(List<Map<String, Object>> rows, String[] fieldNames) {
        this.rows = rows;
        this.fieldNames = fieldNames;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames != null ? fieldNames
                : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]));
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** The rows meeting "field op value" (value a number, 'text' or a field); a null never meets it. */
    public DataSet filter(String expression) {
        // Only a single "field op value" comparison is read here, and anything else throws,
        // whereas the platform's filter also accepts compound expressions joined with and/or.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*")
                .matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read filter: " + expression);
        }
        String raw = m.group(3);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object left = row.get(m.group(1));
            Object right = raw.startsWith("'") ? raw.substring(1, raw.length() - 1)
                    : row.containsKey(raw) ? row.get(raw) : raw.replaceAll("[lL]$", "");
            if (left == null || right == null) {
                continue;
            }
            int c = host.Values.compare(left, right);
            String op = m.group(2);
            if ("=".equals(op) ? c == 0 : "!=".equals(op) || "<>".equals(op) ? c != 0 : ">".equals(op) ? c > 0
                    : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0) {
                out.add(row);
            }
        }
        return new DataSet(out, fieldNames);
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> copy = copyRows();
        Store.sort(copy, String.join(",", fields));
        return new DataSet(copy);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /** The rows without repeats. */
    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new java.util.LinkedHashSet<>(copyRows())), fieldNames);
    }

    public DataSet copy() {
        return new DataSet(copyRows(), fieldNames);
    }

    private List<Map<String, Object>> copyRows() {
        List<Map<String, Object>> copy = new ArrayList<>();
        rows.forEach(r -> copy.add(new LinkedHashMap<>(r)));
        return copy;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call wraps the stored rows afresh and leaves the cursor alone, so this stub can be
        // walked any number of times, whereas the platform's DataSet is consumed by one pass and
        // needs copy() before a second one.
        List<Row> list = new ArrayList<>();
        rows.forEach(r -> list.add(new Row(r)));
        return list.iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
