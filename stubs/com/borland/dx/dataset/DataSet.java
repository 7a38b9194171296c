// Stand-in for DataExpress: a cursor over rows: navigation, edit/post/cancel, locate, listeners on code-made changes.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class DataSet extends ReadWriteRow {
    Storage s;
    private Storage.Row current;
    private int index = -1;
    private boolean outOfBounds;
    private boolean editing;
    private boolean editingNew;
    private Object[] backup;
    private List<Storage.Row> shown = List.of();
    private int shownVersion = -1;
    private final List<NavigationListener> navigationListeners = new ArrayList<>();

    DataSet(Storage storage) {
        s = storage;
    }

    /** Whether the row filters apply (the storage set does, its views show every row). */
    abstract boolean filtered();

    void attach(Storage storage) {
        s = storage;
        current = null;
        editing = editingNew = false;
        shownVersion = -1;
    }

    /** The rows shown, in order; the cursor moves to the following row when its row is gone. */
    List<Storage.Row> rows() {
        if (shownVersion != s.version) {
            List<Storage.Row> list = new ArrayList<>();
            for (Storage.Row row : s.rows) {
                if (!filtered() || editing && row == current || s.accepts(row)) {
                    list.add(row);
                }
            }
            Comparator<Storage.Row> order = s.order();
            if (order != null) {
                list.sort(order);
            }
            shown = list;
            shownVersion = s.version;
            if (current != null && !list.contains(current)) {
                editing = editingNew = false;
                current = list.isEmpty() ? null : list.get(Math.max(0, Math.min(index, list.size() - 1)));
            }
            index = list.indexOf(current);
        }
        return shown;
    }

    private Storage.Row row() {
        rows();
        return current;
    }

    // ---- columns

    @Override
    public Column hasColumn(String name) {
        return s.column(name);
    }

    public Column[] getColumns() {
        return s.columns.clone();
    }

    public Column getColumn(int index) {
        return s.columns[index];
    }

    public int getColumnCount() {
        return s.columns.length;
    }

    /** Whether the controls may edit the rows; code may write them anyway. */
    public boolean isEditable() {
        return s.editable;
    }

    // ---- values of the current row (none on an empty set)

    @Override
    Object value(String name) {
        getColumn(name);
        return row() == null ? null : s.value(current, name);
    }

    /** The value of a shown row, without moving the cursor. */
    public void getVariant(String name, int row, Variant value) {
        value.setAsObject(s.value(rows().get(row), name), getColumn(name).getDataType());
    }

    public void getDataRow(DataRow row) {
        for (int i = 0; i < row.columns.length; i++) {
            row.values[i] = value(row.columns[i].getColumnName());
        }
    }

    /** The values the current row had at the last load, empty or mergeChanges. */
    public void getOriginalRow(DataRow row) {
        Object[] old = row() == null ? null : s.baseline.get(current.id);
        for (int i = 0; i < row.columns.length; i++) {
            row.values[i] = old == null ? null : old[s.indexOf(row.columns[i].getColumnName())];
        }
    }

    /** 0 unchanged, 1 inserted, 2 modified since the last load, empty or mergeChanges. */
    public int getStatus() {
        return row() == null ? 0 : s.status(current);
    }

    /**
     * Writes a value of the current row, inserting a row into an empty set first. The column's
     * listener validates it first (it may change or veto it; a write of the same column meanwhile is
     * the value that stays), then hears of the change.
     */
    @Override
    void setValue(String name, Object value) {
        Column column = getColumn(name);
        if (row() == null) {
            insertRow(false);
        }
        Variant variant = new Variant(Storage.convert(column, value));
        ColumnChangeListener listener = column.getColumnChangeListener();
        if (s.validating.contains(column)) {
            s.overridden.add(column);
        } else if (listener != null) {
            s.validating.add(column);
            s.overridden.remove(column);
            try {
                listener.validate(this, column, variant);
            } catch (DataSetException e) {
                throw e;
            } catch (Exception e) {
                throw new DataSetException(e.getMessage(), e);
            } finally {
                s.validating.remove(column);
            }
            if (s.overridden.remove(column)) {
                return;
            }
        }
        if (!editing) {
            backup = current.values.clone();
            editing = true;
            for (EditListener l : List.copyOf(s.editListeners)) {
                l.modifying(this);
            }
        }
        current.values[s.indexOf(column.getColumnName())] = Storage.convert(column, variant.getAsObject());
        if (listener != null) {
            listener.changed(this, column, variant);
        }
        fireDataChanged(DataChangeEvent.ROW_CHANGED);
    }

    // ---- editing

    public boolean isEditing() {
        rows();
        return editing;
    }

    public boolean isEditingNewRow() {
        rows();
        return editing && editingNew;
    }

    /** Ends the edit of the current row; an exception from an adding or updating listener vetoes it. */
    public void post() {
        if (!isEditing()) {
            return;
        }
        if (s.eventsEnabled) {
            for (DataChangeListener l : List.copyOf(s.dataChangeListeners)) {
                l.postRow(new DataChangeEvent(this, DataChangeEvent.POST_ROW));
            }
        }
        try {
            for (EditListener l : List.copyOf(s.editListeners)) {
                if (editingNew) {
                    l.adding(this, new StoredRow(s, current));
                } else {
                    l.updating(this, new StoredRow(s, current), new DataRow(s.columns, backup));
                }
            }
        } catch (DataSetException e) {
            throw e;
        } catch (Exception e) {
            throw new DataSetException(e.getMessage(), e);
        }
        boolean added = editingNew;
        editing = editingNew = false;
        backup = null;
        s.version++;
        if (added) {
            for (EditListener l : List.copyOf(s.editListeners)) {
                l.added(this);
            }
        }
    }

    /** Drops the pending edit of the current row, or the row itself when it is new. */
    public void cancel() {
        if (!isEditing()) {
            return;
        }
        if (editingNew) {
            s.rows.remove(current);
        } else {
            current.values = backup;
        }
        editing = editingNew = false;
        backup = null;
        s.version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
        fireNavigated();
    }

    /** Inserts a row before or after the current one; it becomes the current row. */
    public void insertRow(boolean before) {
        post();
        if (!s.enableInsert) {
            throw new DataSetException("不允许新增行");
        }
        for (EditListener l : List.copyOf(s.editListeners)) {
            l.inserting(this);
        }
        Storage.Row row = s.newRow(null);
        s.rows.add(row() == null ? s.rows.size() : s.rows.indexOf(current) + (before ? 0 : 1), row);
        s.version++;
        current = row;
        editing = editingNew = true;
        backup = null;
        outOfBounds = false;
        for (EditListener l : List.copyOf(s.editListeners)) {
            l.inserted(this);
        }
        fireDataChanged(DataChangeEvent.ROW_ADDED);
        fireNavigated();
    }

    /** Deletes the current row; the following row becomes current. */
    public void deleteRow() {
        if (row() == null) {
            return;
        }
        if (!s.enableDelete) {
            throw new DataSetException("不允许删除行");
        }
        for (EditListener l : List.copyOf(s.editListeners)) {
            l.deleting(this);
        }
        s.rows.remove(current);
        s.version++;
        editing = editingNew = false;
        backup = null;
        rows();
        for (EditListener l : List.copyOf(s.editListeners)) {
            l.deleted(this);
        }
        fireDataChanged(DataChangeEvent.ROW_DELETED);
        fireNavigated();
    }

    public void deleteAllRows() {
        editing = editingNew = false;
        s.rows.removeAll(rows());
        s.version++;
        fireDataChanged(DataChangeEvent.ROW_DELETED);
        fireNavigated();
    }

    // ---- navigation (leaving an edited row posts it)

    private boolean moveTo(Storage.Row row) {
        if (row != current) {
            post();
            current = row;
            index = rows().indexOf(row);
        }
        outOfBounds = false;
        fireNavigated();
        return true;
    }

    public boolean first() {
        return !rows().isEmpty() && moveTo(shown.get(0));
    }

    public boolean last() {
        return !rows().isEmpty() && moveTo(shown.get(shown.size() - 1));
    }

    /** Moves to the next row; past the last one the cursor stays and inBounds() turns false. */
    public boolean next() {
        if (row() != null && index + 1 < shown.size()) {
            return moveTo(shown.get(index + 1));
        }
        outOfBounds = true;
        return false;
    }

    public boolean prior() {
        if (row() != null && index > 0) {
            return moveTo(shown.get(index - 1));
        }
        outOfBounds = true;
        return false;
    }

    public boolean inBounds() {
        return row() != null && !outOfBounds;
    }

    /** Moves to a shown row; moving to the current row still tells the navigation listeners. */
    public boolean goToRow(int row) {
        return row >= 0 && row < rows().size() && moveTo(shown.get(row));
    }

    /** The current row's index among the shown rows, -1 when there is none. */
    public int getRow() {
        rows();
        return index;
    }

    public int getRowCount() {
        return rows().size();
    }

    public int rowCount() {
        return getRowCount();
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    /** An id of the current row that inserts and deletes of other rows leave alone. */
    public long getInternalRow() {
        return row() == null ? -1 : current.id;
    }

    public void goToInternalRow(long id) {
        for (Storage.Row row : rows()) {
            if (row.id == id) {
                moveTo(row);
                return;
            }
        }
        throw new DataSetException("行[" + id + "]不存在");
    }

    /** Moves to the first shown row whose values equal the key row's (numbers by value). */
    public boolean locate(DataRow key, int options) {
        for (Storage.Row row : rows()) {
            boolean match = true;
            for (int i = 0; i < key.columns.length && match; i++) {
                match = Storage.same(key.values[i], s.value(row, key.columns[i].getColumnName()));
            }
            if (match) {
                return moveTo(row);
            }
        }
        return false;
    }

    /** Shows the rows the filters accept now. */
    public void refilter() {
        s.version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED);
        fireNavigated();
    }

    // ---- listeners

    public void addDataChangeListener(DataChangeListener listener) {
        s.dataChangeListeners.add(listener);
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        s.dataChangeListeners.remove(listener);
    }

    public void addNavigationListener(NavigationListener listener) {
        navigationListeners.add(listener);
    }

    public void removeNavigationListener(NavigationListener listener) {
        navigationListeners.remove(listener);
    }

    void fireDataChanged(int id) {
        if (s.eventsEnabled) {
            for (DataChangeListener l : List.copyOf(s.dataChangeListeners)) {
                l.dataChanged(new DataChangeEvent(this, id));
            }
        }
    }

    void fireNavigated() {
        if (s.eventsEnabled) {
            for (NavigationListener l : List.copyOf(navigationListeners)) {
                l.navigated(new NavigationEvent(this));
            }
        }
    }
}
