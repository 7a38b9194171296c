// Stand-in for DataExpress: checks the key columns of a new row of a two-dimensional data set.
package com.borland.dx.dataset;

public interface TdKeysValidateListener {
    void validate(TdDataSet dataSet, ReadWriteRow keyRow);
}
