// Stand-in for DataExpress: an in-memory data set: columns, rows, change tracking, filters, indexes, views.
package com.borland.dx.dataset;

import java.util.List;
import java.util.Map;

public class StorageDataSet extends DataSet {

    public StorageDataSet() {
        super(new Storage());
    }

    @Override
    boolean filtered() {
        return true;
    }

    /** Defines the columns; the rows go. */
    public void setColumns(Column[] columns) {
        s.setColumns(columns);
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
    }

    /**
     * An empty body here; in DataExpress open() opens the data set, loading rows through its
     * provider when one is set.
     */
    public void open() {
    }

    public void setEditable(boolean editable) {
        s.editable = editable;
    }

    /** Also binds code-made inserts; empty() ignores it. */
    public void setEnableInsert(boolean enable) {
        s.enableInsert = enable;
    }

    public void setEnableDelete(boolean enable) {
        s.enableDelete = enable;
    }

    /** Off, no navigation or data change listener hears anything; on again, they hear that the data changed. */
    public void enableDataSetEvents(boolean enable) {
        s.eventsEnabled = enable;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
    }

    public void addEditListener(EditListener listener) {
        s.editListeners.add(listener);
    }

    public void addLoadRowListener(LoadRowListener listener) {
        s.loadRowListeners.add(listener);
    }

    public void addRowFilterListener(RowFilterListener listener) {
        s.rowFilterListeners.add(listener);
    }

    /** Orders the rows by the index's keys; the index added last gives the order. No listener hears of it. */
    public void addIndex(SortDescriptor index, Object unused) {
        s.indexes.remove(index.indexName);
        s.indexes.put(index.indexName, index);
        s.version++;
    }

    public void dropIndex(SortDescriptor index, Object unused) {
        s.indexes.remove(index.indexName);
        s.version++;
    }

    /** Adds a column after the others; the rows keep their values and have none in it. */
    public void addColumn(Column column) {
        s.addColumn(column);
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
    }

    /**
     * Appends rows as loaded: unchanged rows of the baseline. Each is made with new DataRow(this)
     * and seen by the LoadRowListeners; no edit or column listener runs.
     */
    public void loadRows(List<DataRow> loaded) {
        for (DataRow row : loaded) {
            Storage.Row stored = s.newRow(row.values.clone());
            for (LoadRowListener l : List.copyOf(s.loadRowListeners)) {
                l.loadRow(0, new StoredRow(s, stored));
            }
            s.rows.add(stored);
            s.baseline.put(stored.id, stored.values.clone());
        }
        s.version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
        if (getRow() < 0) {
            first();
        }
    }

    /** Removes every row, with no change left to track; the enable switches do not apply. */
    public void empty() {
        attach(s);
        s.rows.clear();
        s.baseline.clear();
        s.version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
        fireNavigated();
    }

    /** Goes back to the rows of the last load, empty or mergeChanges. */
    public void reset() {
        attach(s);
        s.rows.clear();
        for (Map.Entry<Long, Object[]> old : s.baseline.entrySet()) {
            s.rows.add(new Storage.Row(old.getKey(), old.getValue().clone()));
        }
        s.version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
        first();
    }

    /** Makes the rows as they are now the baseline of the changes. */
    public void mergeChanges(boolean unused) {
        // Always posts pending edits, ignoring the argument, while in DataExpress postEdits
        // decides whether they are posted first.
        post();
        s.snapshot();
    }

    /** Shows in the view the rows deleted since the baseline, with their values and internal row ids. */
    public void getDeletedRows(DataSetView view) {
        Storage deleted = new Storage();
        deleted.columns = s.columns.clone();
        for (Map.Entry<Long, Object[]> old : s.baseline.entrySet()) {
            if (s.rows.stream().noneMatch(row -> row.id == old.getKey())) {
                deleted.rows.add(new Storage.Row(old.getKey(), old.getValue().clone()));
            }
        }
        view.attach(deleted);
    }

    /** A view of the same rows with a cursor of its own; it shows the rows the filters hide too. */
    public DataSetView cloneDataSetView() {
        DataSetView view = new DataSetView();
        view.attach(s);
        return view;
    }
}
