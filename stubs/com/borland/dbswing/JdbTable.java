// Stand-in for dbswing: a table showing a data set's visible columns; edits go through the data set, the selection follows its cursor.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class JdbTable extends JTable {

    /** Decides whether a cell may be edited. */
    public interface EditableChecker {
        boolean isEditable(int row, String columnName);
    }

    private DataSet dataSet;
    private boolean editable = true;
    private final List<EditableChecker> checkers = new ArrayList<>();
    private Column[] shown = new Column[0];
    private boolean syncing;
    private final Model model = new Model();
    private final DataChangeListener changes = new DataChangeAdapter() {
        @Override
        public void dataChanged(DataChangeEvent event) {
            refresh();
        }
    };
    private final NavigationListener moves = event -> select();

    public JdbTable() {
        setModel(model);
        getSelectionModel().addListSelectionListener(e -> {
            int lead = getSelectionModel().getLeadSelectionIndex();
            if (!e.getValueIsAdjusting() && !syncing && dataSet != null && lead >= 0 && lead < getRowCount() && lead != dataSet.getRow()) {
                try {
                    dataSet.goToRow(lead);
                } catch (RuntimeException ex) {
                    DataAware.report(this, dataSet, ex);
                    select();
                }
            }
        });
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        if (this.dataSet != null) {
            this.dataSet.removeDataChangeListener(changes);
            this.dataSet.removeNavigationListener(moves);
        }
        this.dataSet = dataSet;
        if (dataSet != null) {
            dataSet.addDataChangeListener(changes);
            dataSet.addNavigationListener(moves);
        }
        shown = null;
        refresh();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void addEditableChecker(EditableChecker checker) {
        checkers.add(checker);
    }

    /** The header of spread spec columns: its mode, fixed lines, spec groups and the column naming the group; not drawn here. */
    public void setMultiLineHeaderMode(int multiLineHeaderMode) {
    }

    public void setHeaderFixedLineCount(int headerFixedLineCount) {
    }

    public void setHeaderGroupMap(Map<String, String[]> headerGroupMap) {
    }

    public void setHeaderGroupColumnName(String headerGroupColumnName) {
    }

    private void refresh() {
        Column[] columns = dataSet == null ? new Column[0]
                : Arrays.stream(dataSet.getColumns()).filter(c -> c.getVisible() != 0).toArray(Column[]::new);
        boolean structure = !Arrays.equals(columns, shown);
        shown = columns;
        syncing = true;
        try {
            if (structure) {
                model.fireTableStructureChanged();
            } else {
                model.fireTableDataChanged();
            }
        } finally {
            syncing = false;
        }
        select();
    }

    private void select() {
        int row = dataSet == null ? -1 : dataSet.getRow();
        if (row >= 0 && row < getRowCount() && getSelectionModel().getLeadSelectionIndex() != row) {
            syncing = true;
            try {
                setRowSelectionInterval(row, row);
                scrollRectToVisible(getCellRect(row, 0, true));
            } finally {
                syncing = false;
            }
        }
    }

    /** A pick-list column is edited by choosing one of its values. */
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Column c = shown[convertColumnIndexToModel(column)];
        return c.getPickList() == null ? super.getCellEditor(row, column)
                : new DefaultCellEditor(new JComboBox<>(c.getPickList().getDisplayValues().toArray(new String[0])));
    }

    /** A custom-editable column is edited by its listener on a double-click; a value it returns is written. Typed keys edit the cell. */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        Column c = shown[convertColumnIndexToModel(column)];
        if (!c.isCustomEditable() || c.getColumnCustomEditListener() == null || !(e instanceof MouseEvent && ((MouseEvent) e).getClickCount() == 2)) {
            return super.editCellAt(row, column, e);
        }
        if (isCellEditable(row, column)) {
            try {
                dataSet.goToRow(row);
                Variant value = c.getColumnCustomEditListener().customEdit(dataSet, c);
                if (value != null) {
                    dataSet.setVariant(c.getColumnName(), value);
                }
            } catch (RuntimeException ex) {
                DataAware.report(this, dataSet, ex);
            }
        }
        return false;
    }

    private class Model extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return dataSet == null ? 0 : dataSet.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return shown.length;
        }

        @Override
        public String getColumnName(int column) {
            return shown[column].getCaption();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return shown[column].getDataType() == Variant.BIGDECIMAL && shown[column].getPickList() == null ? BigDecimal.class : Object.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Variant value = new Variant();
            dataSet.getVariant(shown[column].getColumnName(), row, value);
            return value.getAsObject();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Column c = shown[column];
            boolean can = editable && dataSet.isEditable() && c.isEditable();
            for (EditableChecker checker : checkers) {
                can = can && checker.isEditable(row, c.getColumnName());
            }
            return can;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Column c = shown[column];
            String text = value == null ? "" : value.toString().trim();
            try {
                dataSet.goToRow(row);
                if (c.getPickList() != null) {
                    c.getPickList().choose(dataSet, text);
                } else if (c.getDataType() == Variant.BIGDECIMAL) {
                    dataSet.setBigDecimal(c.getColumnName(), text.isEmpty() ? null : new BigDecimal(text));
                } else {
                    dataSet.setString(c.getColumnName(), value == null ? null : value.toString());
                }
            } catch (RuntimeException e) {
                DataAware.report(JdbTable.this, dataSet, e);
            }
        }
    }
}
