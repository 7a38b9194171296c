// Stand-in for DataExpress: what changed in a data set.
package com.borland.dx.dataset;

import java.util.EventObject;

public class DataChangeEvent extends EventObject {
    /** Rows loaded, emptied, refiltered or reset, or events switched back on. */
    public static final int DATA_CHANGED = 0;
    public static final int ROW_ADDED = 1;
    public static final int ROW_DELETED = 2;
    /** A value of the current row was written. */
    public static final int ROW_CHANGED = 3;
    public static final int POST_ROW = 4;

    private final int id;

    public DataChangeEvent(DataSet source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
