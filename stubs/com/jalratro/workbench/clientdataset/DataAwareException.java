// Stand-in for the workbench's data error: a message about a column, with the control to put the focus on.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;

import java.awt.Component;

public class DataAwareException extends RuntimeException {
    private final Component component;

    public DataAwareException(int code, String message, Column column, Component component) {
        super(message);
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }
}
