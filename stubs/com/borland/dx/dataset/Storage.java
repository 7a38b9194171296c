// Stand-in for DataExpress: the rows and columns a StorageDataSet and its views share, with the baseline of its changes.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class Storage {
    static final class Row {
        final long id;
        Object[] values;

        Row(long id, Object[] values) {
            this.id = id;
            this.values = values;
        }
    }

    Column[] columns = new Column[0];
    final List<Row> rows = new ArrayList<>();
    /** The values of each row at the last load, empty or mergeChanges, by internal row id. */
    final LinkedHashMap<Long, Object[]> baseline = new LinkedHashMap<>();
    private long nextId = 1;
    /** Bumped whenever the rows shown may differ: insert, delete, post, load, filter, sort. */
    int version;
    boolean eventsEnabled = true;
    boolean editable = true;
    boolean enableInsert = true;
    boolean enableDelete = true;
    final LinkedHashMap<String, SortDescriptor> indexes = new LinkedHashMap<>();
    final List<EditListener> editListeners = new ArrayList<>();
    final List<DataChangeListener> dataChangeListeners = new ArrayList<>();
    final List<LoadRowListener> loadRowListeners = new ArrayList<>();
    final List<RowFilterListener> rowFilterListeners = new ArrayList<>();
    /** Columns whose validate is running, and those written again meanwhile (that value stays). */
    final Set<Column> validating = new HashSet<>();
    final Set<Column> overridden = new HashSet<>();

    void setColumns(Column[] columns) {
        this.columns = columns.clone();
        rows.clear();
        baseline.clear();
        version++;
    }

    void addColumn(Column column) {
        columns = Arrays.copyOf(columns, columns.length + 1);
        columns[columns.length - 1] = column;
        for (Row row : rows) {
            row.values = Arrays.copyOf(row.values, columns.length);
        }
        baseline.replaceAll((id, values) -> Arrays.copyOf(values, columns.length));
        version++;
    }

    int indexOf(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getColumnName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    Column column(String name) {
        int i = indexOf(name);
        return i < 0 ? null : columns[i];
    }

    Row newRow(Object[] values) {
        return new Row(nextId++, values == null ? new Object[columns.length] : values);
    }

    Object raw(Row row, String name) {
        int i = indexOf(name);
        return i < 0 ? null : row.values[i];
    }

    /** The stored value; a null value of a pick-list column shows its pick row's value. */
    Object value(Row row, String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new DataSetException("列[" + name + "]不存在");
        }
        Object value = row.values[i];
        PickListDescriptor pickList = columns[i].getPickList();
        return value == null && pickList != null ? pickList.lookup(this, row) : value;
    }

    boolean accepts(Row row) {
        RowFilterResponse response = new RowFilterResponse();
        for (RowFilterListener listener : List.copyOf(rowFilterListeners)) {
            listener.filterRow(new StoredRow(this, row), response);
            if (!response.accepted) {
                return false;
            }
        }
        return true;
    }

    Comparator<Row> order() {
        SortDescriptor sort = null;
        for (SortDescriptor index : indexes.values()) {
            sort = index;
        }
        return sort == null ? null : sort.comparator(this);
    }

    void snapshot() {
        baseline.clear();
        for (Row row : rows) {
            baseline.put(row.id, row.values.clone());
        }
    }

    /** 0 unchanged, 1 inserted, 2 modified since the baseline. */
    int status(Row row) {
        Object[] old = baseline.get(row.id);
        if (old == null) {
            return 1;
        }
        for (int i = 0; i < old.length; i++) {
            if (!same(old[i], row.values[i])) {
                return 2;
            }
        }
        return 0;
    }

    /** The value in the column's type: text for STRING, BigDecimal for BIGDECIMAL ("" is null). */
    static Object convert(Column column, Object value) {
        if (value == null) {
            return null;
        }
        switch (column.getDataType()) {
            case Variant.BIGDECIMAL:
                return number(value);
            case Variant.STRING:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            default:
                return value;
        }
    }

    static BigDecimal number(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** Equal values; numbers by value, whatever their scale. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return number(a).compareTo(number(b)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }
}
