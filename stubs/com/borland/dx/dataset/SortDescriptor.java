// Stand-in for DataExpress: an index that orders the rows by key columns (nulls first).
package com.borland.dx.dataset;

import java.util.Comparator;

public class SortDescriptor {
    final String indexName;
    private final String[] keys;
    private final boolean[] descending;

    /**
     * Ignores locale and options: text sorts by plain compareTo, whereas DataExpress collates by
     * locale and honours options like case-insensitivity.
     */
    public SortDescriptor(String indexName, String[] keys, boolean[] descending, String locale, int options) {
        this.indexName = indexName;
        this.keys = keys;
        this.descending = descending;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Comparator<Storage.Row> comparator(Storage storage) {
        return (a, b) -> {
            for (int i = 0; i < keys.length; i++) {
                Object x = storage.value(a, keys[i]);
                Object y = storage.value(b, keys[i]);
                int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1)
                        : x.getClass() == y.getClass() && x instanceof Comparable ? ((Comparable) x).compareTo(y)
                        : x.toString().compareTo(y.toString());
                if (c != 0) {
                    return descending != null && i < descending.length && descending[i] ? -c : c;
                }
            }
            return 0;
        };
    }
}
