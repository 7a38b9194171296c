// Stand-in for the econnect framework's record set: records of one format, with the deletions a delta needs.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RecordSet implements Serializable, Cloneable {
    private RecordFormat format;
    private ArrayList<Record> records = new ArrayList<>();
    private ArrayList<Record> deleted = new ArrayList<>();

    public RecordSet() {
        this(new RecordFormat(""));
    }

    public RecordSet(RecordFormat format) {
        this.format = format;
    }

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
        records.clear();
        deleted.clear();
    }

    public int recordCount() {
        return records.size();
    }

    public Record getRecord(int index) {
        return records.get(index);
    }

    /** Appends a new record of this set's format and returns it. */
    public Record append() {
        Record record = new Record(format);
        records.add(record);
        return record;
    }

    /** Adds a record as loaded from storage: it counts as unchanged. */
    public void load(Record record) {
        record.setStatus(Record.LOADED);
        records.add(record);
    }

    public void delete(int index) {
        Record record = records.remove(index);
        if (record.getStatus() != Record.INSERTED) {
            deleted.add(record);
        }
    }

    /** The stored records deleted from this set. */
    public List<Record> getDeleted() {
        return deleted;
    }

    public int locate(int start, String fieldName, Object value, int options) {
        return locate(start, new String[] {fieldName}, new Object[] {value}, options);
    }

    /** Index of the first record from start whose fields equal the values (numbers by value), or -1. */
    public int locate(int start, String[] fieldNames, Object[] values, int options) {
        for (int i = Math.max(start, 0); i < records.size(); i++) {
            boolean match = true;
            for (int k = 0; k < fieldNames.length && match; k++) {
                match = same(records.get(i).getField(fieldNames[k]), values[k]);
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(RecordField field, Object value) {
        if (value == null || field.isNull()) {
            return value == null && field.isNull();
        }
        if (value instanceof Number) {
            return field.getNumber().compareTo(new BigDecimal(value.toString())) == 0;
        }
        return value.toString().equals(field.getString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            RecordSet copy = (RecordSet) super.clone();
            copy.records = new ArrayList<>();
            for (Record record : records) {
                copy.records.add((Record) record.clone());
            }
            copy.deleted = (ArrayList<Record>) deleted.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
