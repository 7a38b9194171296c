// Stand-in for the workbench's data error: a message about a column, with the control to put the focus on.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;

import java.awt.Component;

public class DataAwareException extends RuntimeException {
    private final int code;
    private final Column column;
    private final Component component;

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
