// Stand-in for the econnect framework's record index: the records of a set ordered by fields (nulls first).
package com.jalratro.econnect.dataformat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Index {
    private final String[] fields;
    private final boolean[] ascending;
    private Record[] records;

    /** The third argument (unique) is not enforced. */
    public Index(String[] fields, boolean[] ascending, boolean unique) {
        this.fields = fields;
        this.ascending = ascending;
    }

    public void build(RecordSet set) {
        List<Record> list = new ArrayList<>();
        for (int i = 0; i < set.recordCount(); i++) {
            list.add(set.getRecord(i));
        }
        Comparator<Record> order = (a, b) -> 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<Record> by = Comparator.comparing(r -> r.getField(field).getValue(), Index::compare);
            order = order.thenComparing(ascending[i] ? by : by.reversed());
        }
        list.sort(order);
        records = list.toArray(new Record[0]);
    }

    /** The records in index order, or null when there are none. */
    public Record[] list() {
        return records == null || records.length == 0 ? null : records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
