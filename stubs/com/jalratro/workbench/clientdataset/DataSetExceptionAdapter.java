// Stand-in for the workbench's data set error display: errors raised while the registered data sets are edited show over their window.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ExceptionListener;
import com.jalratro.econnect.util.ExceptionFormat;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class DataSetExceptionAdapter implements ExceptionListener {
    private static final DataSetExceptionAdapter DEFAULT = new DataSetExceptionAdapter();
    private final Map<DataSet, Component> owners = new IdentityHashMap<>();

    public static DataSetExceptionAdapter getDefaultAdapter() {
        return DEFAULT;
    }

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

    /** Shows the error over the owner of the data set (or the control it arose in) and focuses the control to fix it. */
    @Override
    public void dispatch(ExceptionEvent event) {
        Exception e = event.getException();
        Component fix = e instanceof DataAwareException && ((DataAwareException) e).getComponent() != null
                ? ((DataAwareException) e).getComponent() : event.getComponent();
        Component owner = owners.getOrDefault(event.getSource(), event.getComponent());
        JOptionPane.showMessageDialog(owner, ExceptionFormat.format(e), null, JOptionPane.ERROR_MESSAGE);
        if (fix != null) {
            fix.requestFocusInWindow();
        }
    }
}
