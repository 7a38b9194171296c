// Stand-in for the workbench's data error display: shows the errors of the registered data sets over their window.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ExceptionListener;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public class DataSetExceptionAdapter implements ExceptionListener {
    private static final DataSetExceptionAdapter DEFAULT = new DataSetExceptionAdapter();
    private final Map<DataSet, Component> owners = new HashMap<>();

    public static DataSetExceptionAdapter getDefaultAdapter() {
        return DEFAULT;
    }

    /** From now on the errors of these data sets are shown over the owner. */
    public void registerDataSets(DataSet[] dataSets, Component owner) {
        for (DataSet dataSet : dataSets) {
            owners.put(dataSet, owner);
        }
        DataSetException.addExceptionListener(this);
    }

    public void deregisterDataSets(DataSet[] dataSets) {
        for (DataSet dataSet : dataSets) {
            owners.remove(dataSet);
        }
    }

    /** Shows the message of the error (of its DataAwareException, if any) and focuses that error's control. */
    @Override
    public void dispatch(ExceptionEvent event) {
        Throwable error = event.getException();
        while (!(error instanceof DataAwareException) && error.getCause() != null) {
            error = error.getCause();
        }
        if (!(error instanceof DataAwareException)) {
            error = event.getException();
        }
        Component owner = owners.getOrDefault(event.getSource(), event.getComponent());
        JOptionPane.showMessageDialog(owner, error.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        if (error instanceof DataAwareException && ((DataAwareException) error).getComponent() != null) {
            ((DataAwareException) error).getComponent().requestFocusInWindow();
        }
    }
}
