// Stand-in host helper: the one base of the ERP's document homes: a header table, its line tables, a key, a number and a state column.
package host;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document is one header row and the rows of its line tables that carry the header's key columns.
 * Record sets come in the order header, lines (as the constructor names them). A key is an Object[]
 * of the key columns' values (or one value); a String given for a key column that is not the number
 * column stands for the number column, so that a document is found by its code as well as by its id.
 * add keys the new document by the key's non-null parts, else the header's values, and fills the rest:
 * the number column (unless the key gives it) with a new number from SYS_REF_NUMBER, another column
 * with the session's OWNER_ID when the number is part of the key (documents numbered per unit), else
 * with a new id. Lines get the header's key columns, and new ids for their empty primary key columns.
 * The actions set the state column: confirm CF, check CK, post PS, execute EX, receive RV, suspend SP,
 * resume CF, abolish AB (a new document ED); suspend and resume set the flag SUSPENDED (T, F) instead
 * where the table has one. Only columns the table has are written. A document may hang its lines on
 * a link column of its header other than its key (a contract's PSC_NUM): add draws it as a number
 * when the header has none, and the lines carry it.
 */
public abstract class DocumentHome {
    private static final Map<String, String> STATES = Map.of("add", "ED", "confirm", "CF", "check", "CK", "post", "PS",
            "execute", "EX", "receive", "RV", "suspend", "SP", "resume", "CF", "abolish", "AB");

    private interface Work {
        void run() throws Exception;
    }

    private final String table;
    private final String[] lineTables;
    private final String[] keyColumns;
    private final String numberColumn;
    private final String stateColumn;
    private final String linkColumn;

    protected DocumentHome(String table, String[] lineTables, String[] keyColumns, String numberColumn, String stateColumn) {
        this(table, lineTables, keyColumns, numberColumn, stateColumn, null);
    }

    protected DocumentHome(String table, String[] lineTables, String[] keyColumns, String numberColumn, String stateColumn,
            String linkColumn) {
        this.table = table;
        this.lineTables = lineTables;
        this.keyColumns = keyColumns;
        this.numberColumn = numberColumn;
        this.stateColumn = stateColumn;
        this.linkColumn = linkColumn;
    }

    public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) {
        return call(errMsg, () -> data.value = load(null));
    }

    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        return call(errMsg, () -> data.value = load(find(key)));
    }

    public boolean add(Object key, DeltaRecordSet[] deltas, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) {
        return call(errMsg, () -> {
            Record header = null;
            for (int i = 0; deltas[0] != null && i < deltas[0].recordCount() && header == null; i++) {
                header = deltas[0].getState(i) == DeltaRecordSet.INSERTED ? deltas[0].getNewRecord(i) : null;
            }
            if (header == null) {
                throw new IllegalArgumentException("单据[" + table + "]没有表头");
            }
            Object[] parts = parts(key);
            boolean numbered = Arrays.asList(keyColumns).contains(numberColumn);
            Map<String, Object> keys = new LinkedHashMap<>();
            for (int i = 0; i < keyColumns.length; i++) {
                String column = keyColumns[i];
                Object value = i < parts.length ? parts[i] : null;
                if (value == null && !column.equals(numberColumn) && header.hasField(column)) {
                    value = header.getField(column).getValue();
                }
                if (value == null && column.equals(numberColumn)) {
                    value = number(column, keys);
                } else if (value == null) {
                    value = numbered ? WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                            : nextValue(table + "." + column, BigDecimal.ZERO, table, column);
                }
                keys.put(column, value);
            }
            Map<String, Object> fixed = new LinkedHashMap<>(keys);
            if (stateColumn != null && (!header.hasField(stateColumn) || header.getField(stateColumn).isNull())) {
                fixed.put(stateColumn, STATES.get("add"));
            }
            Map<String, Object> lineKeys = new LinkedHashMap<>(keys);
            if (linkColumn != null) {
                Object link = header.hasField(linkColumn) ? header.getField(linkColumn).getValue() : null;
                lineKeys.put(linkColumn, link != null ? link : number(linkColumn, keys));
                fixed.put(linkColumn, lineKeys.get(linkColumn));
            }
            insert(table, header, fixed);
            saveLines(deltas, lineKeys);
            newKey.value = keys.values().toArray();
        });
    }

    public boolean modify(Object key, DeltaRecordSet[] deltas, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) {
        return call(errMsg, () -> {
            Map<String, Object> keys = find(key);
            DeltaRecordSet delta = deltas[0];
            for (int i = 0; delta != null && i < delta.recordCount(); i++) {
                if (delta.getState(i) == DeltaRecordSet.MODIFIED) {
                    update(table, delta.getNewRecord(i), keys, keys.keySet());
                }
            }
            saveLines(deltas, lineKeys(keys));
            newKey.value = keys.values().toArray();
        });
    }

    public boolean confirm(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "confirm", errMsg);
    }

    public boolean check(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "check", errMsg);
    }

    public boolean post(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "post", errMsg);
    }

    public boolean execute(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "execute", errMsg);
    }

    public boolean receive(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "receive", errMsg);
    }

    public boolean suspend(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "suspend", errMsg);
    }

    public boolean resume(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "resume", errMsg);
    }

    public boolean abolish(Object key, Object options, VariantHolder<String> errMsg) {
        return setState(key, "abolish", errMsg);
    }

    private boolean setState(Object key, String action, VariantHolder<String> errMsg) {
        return call(errMsg, () -> {
            Map<String, Object> keys = find(key);
            if ((action.equals("suspend") || action.equals("resume")) && columns(table).contains("SUSPENDED")) {
                write("UPDATE " + table + " SET SUSPENDED = ?", List.of(action.equals("suspend") ? "T" : "F"), where(table, keys));
            } else if (stateColumn != null) {
                write("UPDATE " + table + " SET " + stateColumn + " = ?", List.of(STATES.get(action)), where(table, keys));
            }
        });
    }

    /** A new document number of the column (the prefix is its name without _NUM), drawn per unit (the key's first part). */
    private static String number(String column, Map<String, Object> keys) throws Exception {
        Object unit = keys.isEmpty() ? null : keys.values().iterator().next();
        BigDecimal unitId = unit instanceof BigDecimal ? (BigDecimal) unit : BigDecimal.ZERO;
        return String.format("%s%08d", column.replaceAll("_NUM$", ""), nextValue(column, unitId, null, null).longValue());
    }

    /** The key with the header's link column, which finds the lines. */
    private Map<String, Object> lineKeys(Map<String, Object> keys) throws Exception {
        if (linkColumn == null) {
            return keys;
        }
        Map<String, Object> all = new LinkedHashMap<>(keys);
        all.put(linkColumn, query(table, linkColumn, where(table, keys)).getRecord(0).getField(linkColumn).getValue());
        return all;
    }

    /** The next value of a reference number (per unit); an id counter starts from the column's largest value. */
    public static BigDecimal nextValue(String name, BigDecimal unitId, String table, String column) throws Exception {
        Connection c = TxUnit.getConnection();
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE SYS_REF_NUMBER SET LAST_NUM = LAST_NUM + 1 WHERE REF_NUM_ID = ? AND UNIT_ID = ?")) {
            up.setString(1, name);
            up.setBigDecimal(2, unitId);
            if (up.executeUpdate() == 0) {
                String start = table == null ? "1" : "COALESCE((SELECT MAX(" + column + ") FROM " + table + "), 0) + 1";
                try (PreparedStatement in = c.prepareStatement(
                        "INSERT INTO SYS_REF_NUMBER (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (?, ?, " + start + ")")) {
                    in.setString(1, name);
                    in.setBigDecimal(2, unitId);
                    in.executeUpdate();
                }
            }
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT LAST_NUM FROM SYS_REF_NUMBER WHERE REF_NUM_ID = ? AND UNIT_ID = ?")) {
            ps.setString(1, name);
            ps.setBigDecimal(2, unitId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBigDecimal(1);
            }
        }
    }

    private boolean call(VariantHolder<String> errMsg, Work work) {
        try {
            work.run();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    private static Object[] parts(Object key) {
        return key == null ? new Object[0] : key instanceof Object[] ? (Object[]) key : new Object[] {key};
    }

    /** The stored key of the document the key names, or an error when there is none. */
    private Map<String, Object> find(Object key) throws Exception {
        Object[] parts = parts(key);
        Map<String, Object> given = new LinkedHashMap<>();
        for (int i = 0; i < parts.length && i < keyColumns.length; i++) {
            boolean code = parts[i] instanceof String && numberColumn != null && !keyColumns[i].equals(numberColumn);
            given.put(code ? numberColumn : keyColumns[i], parts[i]);
        }
        RecordSet found = query(table, String.join(", ", keyColumns), where(table, given));
        if (found.recordCount() == 0) {
            throw new Exception("单据[" + table + "," + Arrays.toString(parts) + "]不存在");
        }
        Map<String, Object> keys = new LinkedHashMap<>();
        for (String column : keyColumns) {
            keys.put(column, found.getRecord(0).getField(column).getValue());
        }
        return keys;
    }

    /** The header and line record sets of the document (empty ones for null keys). */
    private RecordSet[] load(Map<String, Object> keys) throws Exception {
        RecordSet[] sets = new RecordSet[lineTables.length + 1];
        for (int i = 0; i < sets.length; i++) {
            String name = i == 0 ? table : lineTables[i - 1];
            sets[i] = keys == null ? query(name, "*", condition("1 = 0")) : query(name, "*", where(name, i == 0 ? keys : lineKeys(keys)));
        }
        return sets;
    }

    /** Stores the line deltas: inserts with the header's key and new ids, updates and deletes by the old rows. */
    private void saveLines(DeltaRecordSet[] deltas, Map<String, Object> keys) throws Exception {
        for (int t = 0; t < lineTables.length && t + 1 < deltas.length; t++) {
            DeltaRecordSet delta = deltas[t + 1];
            String line = lineTables[t];
            for (int i = 0; delta != null && i < delta.recordCount(); i++) {
                if (delta.getState(i) == DeltaRecordSet.INSERTED) {
                    Map<String, Object> fixed = new LinkedHashMap<>();
                    List<String> columns = columns(line);
                    keys.forEach((k, v) -> {
                        if (columns.contains(k)) {
                            fixed.put(k, v);
                        }
                    });
                    for (String pk : primaryKey(line)) {
                        Record rec = delta.getNewRecord(i);
                        if (!fixed.containsKey(pk) && (!rec.hasField(pk) || rec.getField(pk).isNull())) {
                            fixed.put(pk, nextValue(line + "." + pk, BigDecimal.ZERO, line, pk));
                        }
                    }
                    insert(line, delta.getNewRecord(i), fixed);
                } else {
                    Record old = delta.getOldRecord(i);
                    Map<String, Object> identity = new LinkedHashMap<>();
                    List<String> pk = primaryKey(line);
                    for (String column : columns(line)) {
                        if ((pk.isEmpty() || pk.contains(column)) && old.hasField(column)) {
                            identity.put(column, old.getField(column).getValue());
                        }
                    }
                    if (delta.getState(i) == DeltaRecordSet.MODIFIED) {
                        update(line, delta.getNewRecord(i), identity, pk);
                    } else {
                        write("DELETE FROM " + line, List.of(), where(line, identity));
                    }
                }
            }
        }
    }

    private void insert(String name, Record record, Map<String, Object> fixed) throws Exception {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns(name)) {
            Object value = fixed.containsKey(column) ? fixed.get(column)
                    : record.hasField(column) ? record.getField(column).getValue() : null;
            if (value != null) {
                names.add(column);
                values.add(value);
            }
        }
        write("INSERT INTO " + name + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", values, condition(""));
    }

    /** Sets the record's columns but the key columns on the rows the identity names (a line without a key: by its old values). */
    private void update(String name, Record record, Map<String, Object> identity, Collection<String> key) throws Exception {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns(name)) {
            if (record.hasField(column) && !key.contains(column)) {
                sets.add(column + " = ?");
                values.add(record.getField(column).getValue());
            }
        }
        if (!sets.isEmpty()) {
            write("UPDATE " + name + " SET " + String.join(", ", sets), values, where(name, identity));
        }
    }

    /** A condition: its SQL text after WHERE (empty: no WHERE) and its values. */
    private static Object[] condition(String sql, Object... values) {
        return new Object[] {sql, Arrays.asList(values)};
    }

    /** The condition on the columns of the map the table has (null values as IS NULL). */
    private static Object[] where(String name, Map<String, Object> values) throws Exception {
        List<String> terms = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<String> columns = columns(name);
        values.forEach((column, value) -> {
            if (columns.contains(column)) {
                terms.add(value == null ? column + " IS NULL" : column + " = ?");
                if (value != null) {
                    params.add(value);
                }
            }
        });
        return condition(terms.isEmpty() ? "1 = 0" : String.join(" AND ", terms), params.toArray());
    }

    private static RecordSet query(String name, String select, Object[] where) throws Exception {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(
                "SELECT " + select + " FROM " + name + " WHERE " + where[0])) {
            bind(ps, 1, (List<?>) where[1]);
            RecordSet set = new RecordSet();
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), set);
            return set;
        }
    }

    private static void write(String sql, List<?> values, Object[] where) throws Exception {
        String text = ((String) where[0]).isEmpty() ? sql : sql + " WHERE " + where[0];
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(text)) {
            bind(ps, bind(ps, 1, values), (List<?>) where[1]);
            ps.executeUpdate();
        }
    }

    private static int bind(PreparedStatement ps, int from, List<?> values) throws Exception {
        for (Object value : values) {
            ps.setObject(from++, value);
        }
        return from;
    }

    private static List<String> columns(String name) throws Exception {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT * FROM " + name + " WHERE 1 = 0");
                ResultSet rs = ps.executeQuery()) {
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i).toUpperCase());
            }
            return columns;
        }
    }

    private static List<String> primaryKey(String name) throws Exception {
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = TxUnit.getConnection().getMetaData().getPrimaryKeys(null, null, name)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        return columns;
    }
}
