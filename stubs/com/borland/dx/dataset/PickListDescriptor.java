// Stand-in for DataExpress: a pick list; the column shows the pick row whose keys equal the row's destination columns.
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.List;

public class PickListDescriptor {
    private final DataSet pickSet;
    private final String[] pickColumns;
    private final String[] destColumns;
    private final String lookupColumn;

    /**
     * displayColumns and enforceIntegrity are dropped: only lookupColumn is shown and any value
     * may be written, whereas DataExpress fills the drop-down from the display columns and, with
     * enforceIntegrity, accepts only pick-list values.
     */
    public PickListDescriptor(DataSet pickSet, String[] pickColumns, String[] displayColumns, String[] destColumns,
            String lookupColumn, boolean enforceIntegrity) {
        this.pickSet = pickSet;
        this.pickColumns = pickColumns;
        this.destColumns = destColumns;
        this.lookupColumn = lookupColumn;
    }

    public DataSet getPickListDataSet() {
        return pickSet;
    }

    private boolean ready() {
        return lookupColumn != null && pickSet.s != null && pickSet.hasColumn(lookupColumn) != null;
    }

    /** Read when the value is read, so a pick set loaded later is seen. */
    Object lookup(Storage target, Storage.Row row) {
        if (ready()) {
            for (Storage.Row pick : pickSet.s.rows) {
                if (matches(pick, target, row)) {
                    return pickSet.s.value(pick, lookupColumn);
                }
            }
        }
        return null;
    }

    private boolean matches(Storage.Row pick, Storage target, Storage.Row row) {
        for (int i = 0; i < pickColumns.length; i++) {
            if (!Storage.same(pickSet.s.raw(pick, pickColumns[i]), target.raw(row, destColumns[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The values the column can show, one per pick row. */
    public List<String> getDisplayValues() {
        List<String> values = new ArrayList<>();
        if (ready()) {
            for (Storage.Row pick : pickSet.s.rows) {
                values.add(new Variant(pickSet.s.value(pick, lookupColumn)).getString());
            }
        }
        return values;
    }

    /** Writes the keys of the pick row that shows the value into the target's destination columns. */
    public void choose(DataSet target, String value) {
        if (ready()) {
            for (Storage.Row pick : pickSet.s.rows) {
                if (Storage.same(pickSet.s.value(pick, lookupColumn), value)) {
                    for (int i = 0; i < pickColumns.length; i++) {
                        target.setValue(destColumns[i], pickSet.s.raw(pick, pickColumns[i]));
                    }
                    return;
                }
            }
        }
    }
}
