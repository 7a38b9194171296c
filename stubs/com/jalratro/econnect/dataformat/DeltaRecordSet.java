// Stand-in for the econnect framework's delta: the inserted, modified and deleted records of a record set.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeltaRecordSet implements Serializable {
    public static final int INSERTED = 1;
    public static final int MODIFIED = 2;
    public static final int DELETED = 3;

    private RecordFormat format;
    private final List<Object[]> entries = new ArrayList<>();

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    /** Whether changes are traced: not kept, every change is recorded. */
    public void setTrace(boolean trace) {
    }

    public int recordCount() {
        return entries.size();
    }

    public void append(int rowId, int state, Record newRecord, Record oldRecord) {
        entries.add(new Object[] {rowId, state, newRecord, oldRecord});
    }

    public void clear() {
        entries.clear();
    }

    public int getRowId(int index) {
        return (Integer) entries.get(index)[0];
    }

    public int getState(int index) {
        return (Integer) entries.get(index)[1];
    }

    /** The record after the change (null for a deletion). */
    public Record getNewRecord(int index) {
        return (Record) entries.get(index)[2];
    }

    /** The record before the change (null for an insertion). */
    public Record getOldRecord(int index) {
        return (Record) entries.get(index)[3];
    }
}
