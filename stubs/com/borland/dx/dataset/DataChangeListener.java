// Stand-in for DataExpress: told when the rows change, and before a row is posted (it may still write the row).
package com.borland.dx.dataset;

public interface DataChangeListener {
    void dataChanged(DataChangeEvent event);

    void postRow(DataChangeEvent event);
}
