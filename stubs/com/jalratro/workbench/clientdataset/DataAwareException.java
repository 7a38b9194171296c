// Stand-in for the workbench's data-aware error: a data set error with its code, the column and the control to fix it in.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.awt.Component;

public class DataAwareException extends DataSetException {
    private final int code;
    private final transient Column column;
    private final transient Component component;

    public DataAwareException(int code, String message, Column column, Component component) {
        super(message);
        this.code = code;
        this.column = column;
        this.component = component;
    }

    public int getCode() {
        return code;
    }

    public Column getColumn() {
        return column;
    }

    public Component getComponent() {
        return component;
    }
}
