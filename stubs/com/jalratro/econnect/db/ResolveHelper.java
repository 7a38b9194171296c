// Stand-in for the econnect framework's resolver: writes a delta into its table (and removes a document with its child tables).
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResolveHelper {
    public Connection db;
    public String table;
    public String[] childTables;
    /** Kept as given; the resolver has one way of writing. */
    public int option;
    /** Key values written into inserted records, and used to find the rows of updates and deletes. */
    public HashMap<String, Object> foreignKeyValues;

    /**
     * Inserts, updates and deletes the delta's records in the table. Only the table's columns are
     * written; a row is found by the primary key, from foreignKeyValues or else from the old record,
     * and an update or delete that finds no row fails.
     */
    public void save(DeltaRecordSet delta) throws Exception {
        List<String> columns = columns(table);
        List<String> key = primaryKey(table);
        for (int i = 0; i < delta.recordCount(); i++) {
            Record now = delta.getNewRecord(i);
            if (delta.getState(i) == DeltaRecordSet.INSERTED) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String column : columns) {
                    Object value = fixed(column) ? foreignKeyValues.get(column) : now.hasField(column) ? now.getField(column).getValue() : null;
                    if (value != null) {
                        values.put(column, value);
                    }
                }
                write("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", new ArrayList<>(values.values()));
                continue;
            }
            Record old = delta.getOldRecord(i);
            List<Object> params = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            for (String column : columns) {
                if (delta.getState(i) == DeltaRecordSet.MODIFIED && !fixed(column) && now.hasField(column)) {
                    sets.add(column + " = ?");
                    params.add(now.getField(column).getValue());
                }
            }
            List<String> where = new ArrayList<>();
            for (String column : key) {
                where.add(column + " = ?");
                params.add(fixed(column) ? foreignKeyValues.get(column) : old.getField(column).getValue());
            }
            String sql = delta.getState(i) == DeltaRecordSet.DELETED ? "DELETE FROM " + table
                    : sets.isEmpty() ? null : "UPDATE " + table + " SET " + String.join(", ", sets);
            if (sql != null && write(sql + " WHERE " + String.join(" AND ", where), params) == 0) {
                throw new IllegalStateException("表[" + table + "]中记录" + params.subList(params.size() - key.size(), params.size()) + "不存在");
            }
        }
    }

    /** Deletes the row of the key (its primary key values in order) and the child tables' rows of it. */
    public void removeByKey(Object key) throws Exception {
        Object[] values = key instanceof Object[] ? (Object[]) key : new Object[] {key};
        List<String> names = primaryKey(table).subList(0, values.length);
        List<String> where = new ArrayList<>();
        for (String name : names) {
            where.add(name + " = ?");
        }
        List<String> tables = new ArrayList<>(childTables == null ? List.of() : List.of(childTables));
        tables.add(table);
        for (String t : tables) {
            write("DELETE FROM " + t + " WHERE " + String.join(" AND ", where), List.of(values));
        }
    }

    private boolean fixed(String column) {
        return foreignKeyValues != null && foreignKeyValues.containsKey(column);
    }

    private int write(String sql, List<Object> params) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }

    private List<String> columns(String name) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + name + " WHERE 1 = 0"); ResultSet rs = ps.executeQuery()) {
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i).toUpperCase());
            }
            return columns;
        }
    }

    /** The primary key columns in key order. */
    private List<String> primaryKey(String name) throws Exception {
        TreeMap<Integer, String> key = new TreeMap<>();
        try (ResultSet rs = db.getMetaData().getPrimaryKeys(null, null, name)) {
            while (rs.next()) {
                key.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        if (key.isEmpty()) {
            throw new IllegalStateException("表[" + name + "]没有主键");
        }
        return new ArrayList<>(key.values());
    }
}
