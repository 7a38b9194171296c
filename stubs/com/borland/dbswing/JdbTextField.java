// Stand-in for dbswing: a text field bound to a column of the current row; Enter or leaving the field writes it back.
package com.borland.dbswing;

import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.JTextField;

public class JdbTextField extends JTextField {
    private DataSet dataSet;
    private String columnName;
    /** The value last shown: the text differs from it once the user types. */
    private String shown = "";
    private final DataChangeListener changes = new DataChangeAdapter() {
        @Override
        public void dataChanged(DataChangeEvent event) {
            display(false);
        }
    };
    private final NavigationListener moves = event -> display(false);

    public JdbTextField() {
        addActionListener(e -> write());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                write();
            }
        });
    }

    public void setDataSet(DataSet dataSet) {
        if (this.dataSet != null) {
            this.dataSet.removeDataChangeListener(changes);
            this.dataSet.removeNavigationListener(moves);
        }
        this.dataSet = dataSet;
        dataSet.addDataChangeListener(changes);
        dataSet.addNavigationListener(moves);
        display(true);
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
        display(true);
    }

    private boolean bound() {
        return dataSet != null && columnName != null && dataSet.hasColumn(columnName) != null;
    }

    private String value() {
        return dataSet.isEmpty() ? "" : dataSet.getString(columnName);
    }

    /** The current row's value; "" for null or no row. While the user's typing is not written (focused and editable), only when forced. */
    private void display(boolean force) {
        if (bound() && (force || !hasFocus() || !isEditable() || getText().equals(shown)) && !(shown = value()).equals(getText())) {
            setText(shown);
        }
    }

    /** A blank number is written as null; a refused value is reported and the stored one shown again. */
    private void write() {
        if (!bound() || !isEditable() || getText().equals(shown) || getText().equals(value())) {
            return;
        }
        try {
            if (dataSet.getColumn(columnName).getDataType() == Variant.BIGDECIMAL) {
                String text = getText().trim();
                if (text.isEmpty()) {
                    dataSet.setAssignedNull(columnName);
                } else {
                    dataSet.setBigDecimal(columnName, new BigDecimal(text));
                }
            } else {
                dataSet.setString(columnName, getText());
            }
        } catch (RuntimeException e) {
            DataAware.report(this, dataSet, e);
        }
        display(true);
    }
}
