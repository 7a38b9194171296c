// Stand-in for DataExpress: an error of a data set, with the control it arose in.
package com.borland.dx.dataset;

import java.awt.Component;
import java.util.EventObject;

public class ExceptionEvent extends EventObject {
    private final Component component;
    private final Exception exception;

    public ExceptionEvent(DataSet source, Component component, Exception exception) {
        super(source);
        this.component = component;
        this.exception = exception;
    }

    public Component getComponent() {
        return component;
    }

    public Exception getException() {
        return exception;
    }
}
