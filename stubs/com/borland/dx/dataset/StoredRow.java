// Stand-in for DataExpress: one stored row seen as a row (for filters, load and edit listeners); writes run no listener.
package com.borland.dx.dataset;

final class StoredRow extends ReadWriteRow {
    private final Storage storage;
    private final Storage.Row row;

    StoredRow(Storage storage, Storage.Row row) {
        this.storage = storage;
        this.row = row;
    }

    @Override
    public Column hasColumn(String name) {
        return storage.column(name);
    }

    @Override
    Object value(String name) {
        return storage.value(row, name);
    }

    @Override
    void setValue(String name, Object value) {
        row.values[storage.indexOf(getColumn(name).getColumnName())] = Storage.convert(getColumn(name), value);
    }
}
