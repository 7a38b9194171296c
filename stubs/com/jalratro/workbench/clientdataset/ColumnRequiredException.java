// Stand-in for the workbench's "field is required" error of a column (MSG_FIELD_IS_REQUIRED with the column's caption).
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;

import java.awt.Component;
import java.text.MessageFormat;

public class ColumnRequiredException extends DataAwareException {

    public ColumnRequiredException(Column column) {
        this(column, null);
    }

    public ColumnRequiredException(Column column, Component component) {
        super(0, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), column.getCaption()), column, component);
    }
}
