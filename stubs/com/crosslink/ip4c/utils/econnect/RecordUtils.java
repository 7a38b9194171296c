// Stand-in for the ip4c platform's record helper: copies same-named fields, text of the date fields as dates.
package com.crosslink.ip4c.utils.econnect;

import com.jalratro.econnect.dataformat.Record;

import java.util.Arrays;
import java.util.List;

public class RecordUtils {

    /** Copies every field of the target that the source has, but the excluded ones; the date fields as dates. */
    public static void copyRecord(Record source, Record target, Object options, String[] excludeFields, String[] dateFields) {
        List<String> excluded = excludeFields == null ? List.of() : Arrays.asList(excludeFields);
        List<String> dates = dateFields == null ? List.of() : Arrays.asList(dateFields);
        for (int i = 0; i < target.getFormat().getFieldCount(); i++) {
            String name = target.getFormat().getFieldFormat(i).getName();
            if (source.hasField(name) && !excluded.contains(name)) {
                if (dates.contains(name)) {
                    target.getField(name).setDate(source.getField(name).getDate());
                } else {
                    target.setValue(i, source.getField(name).getValue());
                }
            }
        }
    }
}
