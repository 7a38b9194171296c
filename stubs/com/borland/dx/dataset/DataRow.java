// Stand-in for DataExpress: a detached row with some or all columns of a data set (a locate key, a copy of a row).
package com.borland.dx.dataset;

import java.util.Arrays;

public class DataRow extends ReadWriteRow {
    final Column[] columns;
    final Object[] values;

    public DataRow(DataSet dataSet) {
        this(dataSet.getColumns(), new Object[dataSet.getColumns().length]);
    }

    public DataRow(DataSet dataSet, String column) {
        this(dataSet, new String[] {column});
    }

    public DataRow(DataSet dataSet, String[] columns) {
        this(Arrays.stream(columns).map(dataSet::getColumn).toArray(Column[]::new), new Object[columns.length]);
    }

    DataRow(Column[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int indexOf(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getColumnName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Column hasColumn(String name) {
        int i = indexOf(name);
        return i < 0 ? null : columns[i];
    }

    @Override
    Object value(String name) {
        getColumn(name);
        return values[indexOf(name)];
    }

    @Override
    void setValue(String name, Object value) {
        values[indexOf(getColumn(name).getColumnName())] = Storage.convert(getColumn(name), value);
    }
}
