// Stand-in for DataExpress: a second cursor over a StorageDataSet's rows (all of them, filters aside).
package com.borland.dx.dataset;

public class DataSetView extends DataSet {

    public DataSetView() {
        super(null);
    }

    @Override
    boolean filtered() {
        return false;
    }
}
