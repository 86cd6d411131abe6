/*
 * Stand-in for the host platform's API: SQL, run with its parameters on the host's in-memory H2 database.
 * The tables that the scenario's metadata names hold the store's records while it runs.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.algo.DataSet;

/**
 * Routes and algorithm keys are ignored in this stub, and all SQL runs on the host's single H2
 * connection, unlike the platform, which sends it to the database of the given route.
 */
public class DB {
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i]);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.toTables();
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            bind(ps, params);
            boolean rs = ps.execute();
            Host.print("sql " + ps.getUpdateCount());
            Store.fromTables();
            return rs;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Store.toTables();
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            int total = 0;
            for (int c : counts) {
                total += c;
            }
            Host.print("sql " + total);
            Store.fromTables();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Store.toTables();
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static long genLongId(String table) {
        return Store.newId();
    }
}
