// Stand-in for DataExpress: decides which rows a data set shows.
package com.borland.dx.dataset;

public interface RowFilterListener {
    void filterRow(ReadRow row, RowFilterResponse response);
}
