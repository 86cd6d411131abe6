/*
 * Stand-in for the host platform: the in-memory store of records per entity name, with the
 * query engine behind the query and data service helpers.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Holds records in static lists keyed by entity name, shared by all callers through synchronized
 * static methods. save gives ids from a counter to a record and its entry rows that lack one,
 * turns numeric ids in reference fields into reference objects, and stores a copy. select and
 * query test the QFilters against each combination of the entry rows that the fields or filters
 * read; query then drops repeated rows where filters reach entries that the fields do not, sorts
 * the rows and cuts them to top. snapshot copies all tables and restore puts a copy back, while
 * reset empties the tables and restarts the counter. toTables writes records into SQL tables over
 * the host connection and fromTables reads them back, so SQL run between the two calls sees and
 * changes the same data.
 */
public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 900000001L;

    static {
        DynamicObject.resolver = ref -> {
            Object id = ref.values().get("id");
            Object hint = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
            if (hint != null && TABLES.containsKey(hint)) {
                return find((String) hint, id);
            }
            for (List<DynamicObject> rows : TABLES.values()) {
                for (DynamicObject row : rows) {
                    if (row != ref && Values.same(row.values().get("id"), id)) {
                        return row;
                    }
                }
            }
            return null;
        };
    }

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        nextId = 900000001L;
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        TABLES.forEach((k, rows) -> {
            List<DynamicObject> copies = new ArrayList<>();
            rows.forEach(r -> copies.add(copy(r)));
            out.put(k, copies);
        });
        return out;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The id an unset reference to the entity reads: "" where its records have text ids, else 0. */
    public static Object emptyId(String entity) {
        List<DynamicObject> rows = TABLES.get(entity);
        return rows != null && !rows.isEmpty() && rows.get(0).getPkValue() instanceof String ? "" : (Object) 0L;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject row : table(entity)) {
            if (Values.same(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** Saves a record: new ids for it and its entry rows; a copy replaces a stored one with its id. */
    public static synchronized DynamicObject save(String entity, DynamicObject record) {
        giveId(record);
        for (Object v : record.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveId);
            }
        }
        toRefs(entity, record, "");
        DynamicObject stored = copy(record);
        List<DynamicObject> rows = table(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).getPkValue(), record.getPkValue())) {
                rows.set(i, stored);
                return record;
            }
        }
        rows.add(stored);
        return record;
    }

    /** A new id for a record or entry row that has none. */
    private static void giveId(DynamicObject o) {
        if (Long.valueOf(0L).equals(Values.key(o.values().get("id")))) {
            o.set("id", newId());
        }
    }

    /**
     * Ids held by reference fields of the scenario's metadata become references, and numbers held
     * by its decimal fields BigDecimals, as the host loads them.
     */
    private static void toRefs(String entity, DynamicObject record, String prefix) {
        for (Map.Entry<String, Object> e : record.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    toRefs(entity, row, e.getKey() + ".");
                }
                continue;
            }
            if (e.getValue() instanceof Number && "decimal".equals(Meta.kind(entity, prefix + e.getKey()))) {
                e.setValue(Values.decimal(e.getValue()));
            }
            String base = Meta.base(entity, prefix + e.getKey());
            if (base != null && e.getValue() instanceof Number && ((Number) e.getValue()).longValue() != 0L) {
                DynamicObject ref = new DynamicObject(new DynamicObjectType(base));
                ref.set("id", e.getValue());
                e.setValue(ref);
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        List<DynamicObject> rows = table(entity);
        int before = rows.size();
        rows.removeIf(r -> Values.in(r.getPkValue(), ids));
        return before - rows.size();
    }

    /** Records of the entity that meet every filter (each record counted once). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        Set<String> entries = entries(entity, Arrays.asList(), filters);
        for (DynamicObject record : table(entity)) {
            for (Function<String, Object> getter : flatten(record, entries)) {
                if (matches(getter, filters)) {
                    out.add(record);
                    break;
                }
            }
        }
        return out;
    }

    public static boolean matches(Function<String, Object> getter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(getter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One selected field: the path it reads and the name it has in the result. */
    public static final class Field {
        public final String path;
        public final String alias;

        Field(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Field> fields(String selectFields) {
        List<Field> out = new ArrayList<>();
        for (String raw : selectFields.split(",")) {
            String s = raw.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            out.add(new Field(words[0], alias));
        }
        return out;
    }

    /**
     * Runs a query: one row per record, or per entry row when a field or filter reads an entry.
     * Each row maps the field aliases to plain values (a reference gives its id).
     */
    public static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters,
                                                  String orderBy, int top) {
        List<Field> fields = fields(selectFields);
        if (fields.size() == 1 && "*".equals(fields.get(0).path)) {
            fields.clear();
            for (DynamicObject record : table(entity)) {
                for (Map.Entry<String, Object> e : record.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)
                            && fields.stream().noneMatch(f -> f.path.equals(e.getKey()))) {
                        fields.add(new Field(e.getKey(), e.getKey()));
                    }
                }
            }
        }
        List<Field> hidden = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String key = part.trim().split("\\s+")[0];
                if (!key.isEmpty() && fields.stream().noneMatch(f -> f.alias.equals(key))) {
                    hidden.add(new Field(key, key));
                }
            }
        }
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f.path));
        Set<String> selectedEntries = entries(entity, paths, null);
        Set<String> allEntries = entries(entity, paths, filters);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject record : table(entity)) {
            Set<String> seen = new LinkedHashSet<>();
            for (Function<String, Object> getter : flatten(record, allEntries)) {
                if (!matches(getter, filters)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Field f : fields) {
                    row.put(f.alias, Values.plain(getter.apply(f.path)));
                }
                for (Field f : hidden) {
                    row.putIfAbsent(f.alias, Values.plain(getter.apply(f.path)));
                }
                if (!selectedEntries.containsAll(allEntries) && !seen.add(row.toString())) {
                    continue;
                }
                out.add(row);
            }
        }
        sort(out, orderBy);
        for (Map<String, Object> row : out) {
            hidden.forEach(f -> row.remove(f.alias));
        }
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(a.get(key), b.get(key));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Set<String> entries(String entity, List<String> paths, QFilter[] filters) {
        Set<String> heads = new LinkedHashSet<>();
        for (String p : paths) {
            heads.add(p.split("\\.")[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, heads);
            }
        }
        Set<String> out = new LinkedHashSet<>();
        for (DynamicObject record : table(entity)) {
            for (String h : heads) {
                if (record.values().get(h) instanceof DynamicObjectCollection) {
                    out.add(h);
                }
            }
        }
        Set<String> nested = new LinkedHashSet<>();
        for (String p : paths) {
            String[] parts = p.split("\\.");
            if (parts.length > 2 && out.contains(parts[0])) {
                for (DynamicObject record : table(entity)) {
                    Object rows = record.values().get(parts[0]);
                    for (Object row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<>()) {
                        if (((DynamicObject) row).values().get(parts[1]) instanceof DynamicObjectCollection) {
                            nested.add(parts[0] + "." + parts[1]);
                        }
                    }
                }
            }
        }
        // the rows of a multi-valued field of a referenced record that a filter reads (ref.field.x)
        List<String> read = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                properties(f, read);
            }
        }
        for (String p : read) {
            String[] parts = p.split("\\.");
            for (DynamicObject record : parts.length > 2 ? table(entity) : new ArrayList<DynamicObject>()) {
                Object ref = record.values().get(parts[0]);
                if (ref instanceof DynamicObject && ((DynamicObject) ref).get(parts[1]) instanceof DynamicObjectCollection) {
                    nested.add(parts[0] + "." + parts[1]);
                }
            }
        }
        out.addAll(nested);
        return out;
    }

    private static void properties(QFilter f, List<String> out) {
        if (f != null) {
            out.add(f.getProperty());
            f.getNests(true).forEach(n -> properties(n.getFilter(), out));
        }
    }

    private static void collect(QFilter f, Set<String> heads) {
        if (f == null) {
            return;
        }
        heads.add(f.getProperty().split("\\.")[0]);
        f.getNests(true).forEach(n -> collect(n.getFilter(), heads));
    }

    /** Getters over a record, one per combination of rows of the named entries. */
    private static List<Function<String, Object>> flatten(DynamicObject record, Set<String> entries) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (String entry : entries) {
            Object v = record.values().get(entry);
            int dot = entry.indexOf('.');
            if (!(v instanceof DynamicObjectCollection) && dot < 0) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                Object rows = dot < 0 ? v : combo.containsKey(entry.substring(0, dot))
                        ? combo.get(entry.substring(0, dot)).values().get(entry.substring(dot + 1)) : record.get(entry);
                if (!(rows instanceof DynamicObjectCollection)) {
                    next.add(combo);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            combos = next;
        }
        List<Function<String, Object>> out = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            out.add(path -> {
                int dot = path.indexOf('.');
                int second = dot > 0 ? path.indexOf('.', dot + 1) : -1;
                if (second > 0 && combo.containsKey(path.substring(0, second))) {
                    return combo.get(path.substring(0, second)).get(path.substring(second + 1));
                }
                if (dot > 0 && combo.containsKey(path.substring(0, dot))) {
                    return combo.get(path.substring(0, dot)).get(path.substring(dot + 1));
                }
                if (combo.containsKey(path)) {
                    return combo.get(path).getPkValue();
                }
                return record.get(path);
            });
        }
        return out;
    }

    /** A copy of a record: own values and entry rows copied, references shared. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject out = new DynamicObject(record.getDataEntityType());
        record.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), out);
                src.forEach(r -> rows.add(copy(r)));
                out.values().put(k, rows);
            } else {
                out.values().put(k, v);
            }
        });
        return out;
    }

    /** Writes the records and entry rows of the tables the scenario's metadata names into those tables, for given SQL to read. */
    public static synchronized void toTables() {
        for (Meta.Table t : Meta.tables()) {
            Set<String> columns = columns(t.name);
            if (columns == null) {
                continue;
            }
            run("delete from " + t.name, new ArrayList<>());
            for (Object[] r : rows(t)) {
                DynamicObject row = (DynamicObject) r[1];
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                Map<String, Object> all = new LinkedHashMap<>();
                all.put(t.idColumn(), row.getPkValue());
                if (t.parentColumn() != null) {
                    all.put(t.parentColumn(), r[0]);
                }
                t.columns.forEach((field, column) -> all.put(column, Values.plain(row.get(field))));
                all.forEach((column, v) -> {
                    if (columns.contains(column.toLowerCase())) {
                        names.add(column);
                        values.add(v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
                    }
                });
                run("insert into " + t.name + " (" + String.join(",", names) + ") values ("
                        + String.join(",", java.util.Collections.nCopies(names.size(), "?")) + ")", values);
            }
        }
    }

    /** Takes the rows of the tables the scenario's metadata names back into the records: gone rows go, changed values change, new rows come. */
    public static synchronized void fromTables() {
        for (Meta.Table t : Meta.tables()) {
            if (columns(t.name) == null) {
                continue;
            }
            Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
            try (java.sql.Statement st = Host.connection().createStatement(); java.sql.ResultSet rs = st.executeQuery("select * from " + t.name)) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    byId.put(Values.key(row.get(t.idColumn())), row);
                }
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            for (Object[] r : rows(t)) {
                Map<String, Object> values = byId.remove(Values.key(((DynamicObject) r[1]).getPkValue()));
                if (values == null) {
                    ((List<?>) r[2]).remove(r[1]);
                } else {
                    fill(t, (DynamicObject) r[1], values);
                }
            }
            for (Map<String, Object> values : byId.values()) {
                DynamicObject row = null;
                if (t.entry.isEmpty()) {
                    row = new DynamicObject(new DynamicObjectType(t.entity));
                    table(t.entity).add(row);
                }
                for (DynamicObject holder : holders(t)) {
                    if (row == null && Values.same(holder.getPkValue(), values.get(t.parentColumn()))) {
                        row = holder.getDynamicObjectCollection(t.entry).addNew();
                    }
                }
                if (row != null) {
                    row.set("id", values.get(t.idColumn()));
                    fill(t, row, values);
                }
            }
            table(t.entity).forEach(record -> toRefs(t.entity, record, ""));
        }
    }

    private static void fill(Meta.Table t, DynamicObject row, Map<String, Object> values) {
        t.columns.forEach((field, column) -> {
            Object v = values.get(column.toLowerCase());
            if (values.containsKey(column.toLowerCase()) && !Values.same(row.get(field), v)) {
                row.set(field, v);
            }
        });
    }

    /** The records, or the entry rows that hold the rows of the table's entry. */
    private static List<DynamicObject> holders(Meta.Table t) {
        String parent = Meta.parent(t.entity, t.entry);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : table(t.entity)) {
            Object rows = parent == null ? null : record.values().get(parent);
            if (parent == null) {
                out.add(record);
            } else if (rows instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) rows);
            }
        }
        return out;
    }

    /** The table's rows: {id of the holder, the record or row, the list that holds it}. */
    private static List<Object[]> rows(Meta.Table t) {
        List<Object[]> out = new ArrayList<>();
        if (t.entry.isEmpty()) {
            table(t.entity).forEach(record -> out.add(new Object[]{null, record, table(t.entity)}));
            return out;
        }
        for (DynamicObject holder : holders(t)) {
            Object rows = holder.values().get(t.entry);
            if (rows instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) rows).forEach(row -> out.add(new Object[]{holder.getPkValue(), row, rows}));
            }
        }
        return out;
    }

    /** The lower-case column names of a table; null when there is no such table. */
    private static Set<String> columns(String table) {
        try (java.sql.ResultSet rs = Host.connection().getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            Set<String> out = new LinkedHashSet<>();
            while (rs.next()) {
                out.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            return out.isEmpty() ? null : out;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(String sql, List<Object> params) {
        try (java.sql.PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.execute();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns query rows into data objects of a plain type. */
    public static DynamicObjectCollection toObjects(String entity, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            row.forEach(o.values()::put);
            out.add(o);
        }
        return out;
    }
}
