// Stand-in for the econnect framework's record format: an ordered list of named fields.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordFormat implements Serializable {
    private final List<RecordFieldFormat> fields = new ArrayList<>();

    /** The name is not kept. */
    public RecordFormat(String name) {
    }

    public RecordFormat appendField(RecordFieldFormat field) {
        fields.add(field);
        return this;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public RecordFieldFormat getFieldFormat(int index) {
        return fields.get(index);
    }

    /** Index of the field, matched without regard to case; -1 when the format has no such field. */
    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        return -1;
    }
}
