// Stand-in for DataExpress: edits a custom-editable column; a null result changes nothing.
package com.borland.dx.dataset;

public interface ColumnCustomEditListener {
    Variant customEdit(DataSet dataSet, Column column);
}
