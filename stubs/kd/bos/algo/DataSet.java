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

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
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

    public DataSet copy() {
        return new DataSet(copyRows());
    }

    private List<Map<String, Object>> copyRows() {
        List<Map<String, Object>> copy = new ArrayList<>();
        rows.forEach(r -> copy.add(new LinkedHashMap<>(r)));
        return copy;
    }

    @Override
    public Iterator<Row> iterator() {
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
