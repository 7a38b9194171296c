// Stand-in for the econnect framework's record: values by field, with the state a delta needs.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

public class Record implements Serializable, Cloneable {
    public static final int LOADED = 0;
    public static final int INSERTED = 1;
    public static final int MODIFIED = 2;

    private final RecordFormat format;
    private Object[] values;
    private Object[] original;
    private int status = INSERTED;

    public Record(RecordFormat format) {
        this.format = format;
        this.values = new Object[format.getFieldCount()];
    }

    public RecordFormat getFormat() {
        return format;
    }

    public RecordField getField(String name) {
        int index = format.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("字段[" + name + "]不存在");
        }
        return new RecordField(this, index);
    }

    public boolean hasField(String name) {
        return format.indexOf(name) >= 0;
    }

    public Object getValue(int index) {
        return values[index];
    }

    public void setValue(int index, Object value) {
        if (status == LOADED) {
            original = values.clone();
            status = MODIFIED;
        }
        values[index] = value;
    }

    /** Ends an edit; the record's changes are already in place. */
    public void post() {
    }

    /** Copies the values of the fields that both records name; the options are not used. */
    public void copyFrom(Record source, Object options) {
        for (int i = 0; i < format.getFieldCount(); i++) {
            int from = source.format.indexOf(format.getFieldFormat(i).getName());
            if (from >= 0) {
                setValue(i, source.values[from]);
            }
        }
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
        if (status == LOADED) {
            original = null;
        }
    }

    /** The record as it was loaded, before the first change. */
    public Record getOriginal() {
        Record old = new Record(format);
        old.values = (original != null ? original : values).clone();
        old.status = LOADED;
        return old;
    }

    @Override
    public Object clone() {
        try {
            Record copy = (Record) super.clone();
            copy.values = values.clone();
            copy.original = original == null ? null : original.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
