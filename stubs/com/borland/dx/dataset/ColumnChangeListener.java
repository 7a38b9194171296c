// Stand-in for DataExpress: told of every write to a column, before (validate may change or veto it) and after.
package com.borland.dx.dataset;

public interface ColumnChangeListener {
    void validate(DataSet dataSet, Column column, Variant value) throws Exception;

    void changed(DataSet dataSet, Column column, Variant value);
}
