// Stand-in for dbswing: how the data-aware controls report a refused edit.
package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;

import java.awt.Component;

import javax.swing.JOptionPane;

final class DataAware {
    private DataAware() {
    }

    /** To the registered ExceptionListener, or else in a message box. */
    static void report(Component component, DataSet dataSet, RuntimeException e) {
        if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(dataSet, component, e));
        } else {
            JOptionPane.showMessageDialog(component, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        }
    }
}
