// Stand-in for DataExpress: a DataChangeListener that does nothing.
package com.borland.dx.dataset;

public class DataChangeAdapter implements DataChangeListener {
    public void dataChanged(DataChangeEvent event) {
    }

    public void postRow(DataChangeEvent event) {
    }
}
