// Stand-in for dbswing: a combo bound to a column; for a pick-list column it offers the pick values and writes the chosen keys.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JdbComboBox extends JComboBox {
    private DataSet dataSet;
    private String columnName;
    private boolean syncing;
    /** The pick list's data set, whose changes change the values offered. */
    private DataSet pickSet;
    private final DataChangeListener changes = new DataChangeAdapter() {
        @Override
        public void dataChanged(DataChangeEvent event) {
            sync();
        }
    };
    private final NavigationListener moves = event -> sync();

    public JdbComboBox() {
        addActionListener(e -> write());
        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                sync();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public void setDataSet(DataSet dataSet) {
        if (this.dataSet != null) {
            this.dataSet.removeDataChangeListener(changes);
            this.dataSet.removeNavigationListener(moves);
        }
        this.dataSet = dataSet;
        // A null data set throws a NullPointerException here in this stub, unlike dbswing, whose
        // controls accept null to unbind.
        dataSet.addDataChangeListener(changes);
        dataSet.addNavigationListener(moves);
        sync();
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
        sync();
    }

    private Column column() {
        return dataSet == null || columnName == null ? null : dataSet.hasColumn(columnName);
    }

    /** Shows the pick values and the current row's value. */
    private void sync() {
        Column column = column();
        if (column == null) {
            return;
        }
        syncing = true;
        try {
            PickListDescriptor pickList = column.getPickList();
            if (pickList != null && pickList.getPickListDataSet() != pickSet) {
                pickSet = pickList.getPickListDataSet();
                pickSet.addDataChangeListener(changes);
            }
            if (pickList != null) {
                List<String> values = pickList.getDisplayValues();
                DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
                boolean same = model.getSize() == values.size();
                for (int i = 0; same && i < values.size(); i++) {
                    same = values.get(i).equals(model.getElementAt(i));
                }
                if (!same) {
                    setModel(new DefaultComboBoxModel(values.toArray()));
                }
            }
            setSelectedItem(dataSet.isEmpty() ? null : dataSet.getString(columnName));
        } finally {
            syncing = false;
        }
    }

    private void write() {
        Column column = column();
        if (syncing || column == null || getSelectedItem() == null) {
            return;
        }
        String value = getSelectedItem().toString();
        if (!dataSet.isEmpty() && value.equals(dataSet.getString(columnName))) {
            return;
        }
        try {
            if (column.getPickList() != null) {
                column.getPickList().choose(dataSet, value);
            } else {
                dataSet.setString(columnName, value);
            }
        } catch (RuntimeException e) {
            DataAware.report(this, dataSet, e);
            sync();
        }
    }
}
