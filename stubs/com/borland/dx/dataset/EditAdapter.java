// Stand-in for DataExpress: an EditListener that does nothing.
package com.borland.dx.dataset;

public class EditAdapter implements EditListener {
    public void modifying(DataSet dataSet) {
    }

    public void inserting(DataSet dataSet) {
    }

    public void inserted(DataSet dataSet) {
    }

    public void deleting(DataSet dataSet) {
    }

    public void deleted(DataSet dataSet) {
    }

    public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
    }

    public void added(DataSet dataSet) {
    }

    public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
    }
}
