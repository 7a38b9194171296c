package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Frame for balance transfers. The isAllocating and loading flags stop column validation and
 * allocating-table rebuilds while data is being written or rebound.
 */
public class BalanceTransferFrame extends FunctionFrame {
    private JButton refreshButton;

    private StorageDataSet tfpDtlDataSet;
    private StorageDataSet tfpDtlAllocDataSet;
    private StorageDataSet tfpDtlAssisDataSet;
    private StorageDataSet allocatingDataSet;
    private StorageDataSet balancingDataSet;

    private TdDataSet tfpDtlTdDataSet;
    private TdDataSet tfpDtlAllocTdDataSet;
    private TdDataSet tfpDtlAssisTdDataSet;
    private TdDataSet allocatingTdDataSet;
    private TdDataSet balancingTdDataSet;

    private JPanel resultPanel;
    private JCheckBox resultShieldCheck;
    private JdbTable resultTable;
    private DataSetFilterPanel resultShieldPanel;
    private JSplitPane originPane;
    private JPanel warehousePanel;
    private JPanel sourcePanel;
    private JdbTable sourceTable;
    private JToolBar sourceAssisToolBar;
    private JButton sourceAssisRefreshButton;
    private JdbTable sourceAssisTable;
    private JSplitPane sourceAssisDataPane;
    private JTabbedPane detailPane;
    private JdbTable balancingTable;

    private JdbTable allocatingTable;
    private JSplitPane processingPane;
    private JCheckBox spreadedCheck;
    private JCheckBox steppingCheck;
    private JMenuItem warehousePerspectiveMenuItem;
    private JMenuItem allocatingPerspectiveMenuItem;

    private boolean isAllocating = false;
    private boolean loading = false;

    private Record prodRecord = null;
    private Record prodClsRecord = null;
    private Record prodColorRecord = null;

    private class PerspectiveMenuItemActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The warehouse and allocating items select their own tabs. Any other source selects
            // the result panel.
            detailPane.setSelectedComponent(e.getSource() == BalanceTransferFrame.this
                    .warehousePerspectiveMenuItem
                    ? BalanceTransferFrame.this.warehousePanel
                    : e.getSource() == BalanceTransferFrame.this
                    .allocatingPerspectiveMenuItem
                    ? BalanceTransferFrame.this.processingPane : BalanceTransferFrame.this.resultPanel);
        }
    }

    private class TfpDtlAllocDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Reuses the listener registered on tfpDtlDataSet, so both data sets edit this column
            // the same way. That listener must be set before this one is called.
            return tfpDtlDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener()
                    .customEdit(dataSet,
                            column);
        }
    }

    private class TfpDtlAllocDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return tfpDtlDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }
    }

    private class TfpDtlAllocDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Skipped during allocation, like the COLOR_ID check.
            if (isAllocating) {
                return;
            }

            tfpDtlDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }
    }

    private class TfpDtlAllocDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws DataSetException, Exception {
            if (isAllocating) {
                return;
            }

            tfpDtlDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }
    }

    private class TfpDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Allocation writes many rows in bulk, and per-edit lookups are skipped while it runs.
            if (isAllocating) {
                return;
            }
            // With a product or class record already pending, the color is not looked up or
            // checked here.
            if (prodRecord != null || prodClsRecord != null) {
                return;
            }
            if (value.isNull()) {
                return;
            }

            // Without a pending color record the class must come first. A row lacking PROD_CLS_ID
            // fails on the PROD_CLS_CODE column, not on COLOR_ID.
            if (prodColorRecord == null) {
                if (dataSet.isNull("PROD_CLS_ID")) {
                    throw new ColumnRequiredException(dataSet
                            .getColumn("PROD_CLS_CODE"));
                }

                VariantHolder<String> errMsg = new VariantHolder();

                if (!ProductColorHelper.get(new Object[]{dataSet
                        .getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()},
                        null, errMsg)) {
                    throw new Exception((String) errMsg.value);
                }
            }

            try {
                // Class fields are copied only into rows that have no class yet. A row that
                // already has a class keeps its own values.
                if (dataSet.isNull("PROD_CLS_ID")) {
                    dataSet.setBigDecimal("PROD_CLS_ID", prodColorRecord
                            .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", prodColorRecord
                            .getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", prodColorRecord
                            .getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID", prodColorRecord
                            .getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                            prodColorRecord.getField("QTY_DIGIT").getNumber());
                }
            } finally {
                // Cleared in finally so a color record is used for one validation only, even when
                // one of the setters throws.
                prodColorRecord = null;
            }
        }
    }

    private class SteppingCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // Pending edits are posted before switching. If posting fails, the checkbox is
                // flipped back so it matches the unchanged layout.
                sourceTable.getDataSet().post();
                allocatingTable.getDataSet().post();
            } catch (DataSetException ex) {
                steppingCheck.setSelected(!steppingCheck.isSelected());

                JOptionPane.showMessageDialog(BalanceTransferFrame.this, ex.getMessage(),
                        getTitle(), 0);
                return;
            }
            boolean isStepping = steppingCheck.isSelected();

            sourcePanel.setVisible(isStepping);

            if (isStepping) {
                // Restores the look-and-feel divider. A divider size of 0 hides it while the
                // source panel is hidden.
                originPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
            } else {
                originPane.setDividerSize(0);
            }

            originPane.resetToPreferredSizes();

            // The three tool bar items following the refresh button only apply in stepping mode
            int pos = sourceAssisToolBar.getComponentIndex(sourceAssisRefreshButton);

            // These indexes count from the refresh button. Moving items in the tool bar shifts
            // which components get hidden.
            sourceAssisToolBar.getComponent(pos + 1).setVisible(isStepping);
            sourceAssisToolBar.getComponent(pos + 2).setVisible(isStepping);
            sourceAssisToolBar.getComponent(pos + 3).setVisible(isStepping);

            sourceAssisDataPane.resetToPreferredSizes();

            // The table is detached while column visibility changes.
            sourceAssisTable.setDataSet(null);

            // Stock and sales columns show only outside stepping mode, and STK_ON_HAND only inside
            // it.
            tfpDtlAssisDataSet.getColumn("STK_QTY").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("STK_VAL").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("SELL_QTY").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("SELL_VAL").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("QTY_RNK").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("VAL_RNK").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("STK_ON_HAND").setVisible(isStepping ? 1 : 0);

            if (spreadedCheck.isSelected()) {
                // Setting the source to null and back makes the wrapper rebuild from the changed
                // columns.
                tfpDtlAssisTdDataSet.setDataSet(null);
                tfpDtlAssisTdDataSet.setDataSet(tfpDtlAssisDataSet);

                sourceAssisTable.setDataSet(tfpDtlAssisTdDataSet);
            } else {
                sourceAssisTable.setDataSet(tfpDtlAssisDataSet);
            }

            tfpDtlAssisDataSet.empty();

            if (isStepping) {
                if (sourceTable.getDataSet().getRowCount() > 0) {
                    sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
                }
            } else {
                // Leaving stepping mode drops the balancing and allocating results.
                balancingDataSet.empty();
                allocatingDataSet.empty();
            }
        }
    }

    private class SpreadedCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            try {
                sourceTable.getDataSet().post();
                allocatingTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadedCheck.setSelected(!spreadedCheck.isSelected());

                JOptionPane.showMessageDialog(BalanceTransferFrame.this, ex.getMessage(),
                        getTitle(), 0);
                return;
            }
            // Keeps the mode radio listeners from rebuilding the allocating table while the tables
            // are rebound. It is reset in finally, even when rebinding throws.
            loading = true;
            try {
                if (spreadedCheck.isSelected()) {
                    // Each wrapper is bound to its source before the table receives it. Going
                    // back, the wrapper is released and the table takes the plain set.
                    tfpDtlTdDataSet.setDataSet(tfpDtlDataSet);
                    sourceTable.setDataSet(tfpDtlTdDataSet);

                    tfpDtlAssisTdDataSet.setDataSet(tfpDtlAssisDataSet);
                    sourceAssisTable.setDataSet(tfpDtlAssisTdDataSet);

                    balancingTdDataSet.setDataSet(balancingDataSet);
                    balancingTable.setDataSet(balancingTdDataSet);

                    allocatingTdDataSet.setDataSet(allocatingDataSet);
                    allocatingTable.setDataSet(allocatingTdDataSet);

                    tfpDtlAllocTdDataSet.setDataSet(tfpDtlAllocDataSet);
                    resultTable.setDataSet(tfpDtlAllocTdDataSet);
                } else {
                    tfpDtlAssisTdDataSet.setDataSet(null);
                    sourceAssisTable.setDataSet(tfpDtlAssisDataSet);

                    tfpDtlTdDataSet.setDataSet(null);
                    sourceTable.setDataSet(tfpDtlDataSet);

                    balancingTdDataSet.setDataSet(null);
                    balancingTable.setDataSet(balancingDataSet);

                    allocatingTdDataSet.setDataSet(null);
                    allocatingTable.setDataSet(allocatingDataSet);

                    tfpDtlAllocTdDataSet.setDataSet(null);
                    resultTable.setDataSet(tfpDtlAllocDataSet);
                }
            } finally {
                loading = false;
            }
            // Only goes to the current row when the set has rows, because an empty set has no row
            // to go to.
            if (sourceTable.getDataSet().getRowCount() > 0) {
                sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
            }
            if (sourceAssisTable.getDataSet().getRowCount() > 0) {
                sourceAssisTable.getDataSet().goToRow(sourceAssisTable.getDataSet().getRow());
            }
            if (allocatingTable.getDataSet().getRowCount() > 0) {
                allocatingTable.getDataSet().goToRow(allocatingTable.getDataSet().getRow());
            }

            // Both are refiltered because the result table may show either one.
            tfpDtlAllocTdDataSet.refilter();
            tfpDtlAllocDataSet.refilter();
        }
    }

    private class TfpNumLookupComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // An empty item means the selection was cleared, so all detail data is emptied. Any
            // other value loads through a programmatic refresh click.
            if (e.getItem().toString().length() == 0) {
                tfpDtlDataSet.empty();
                tfpDtlDataSet.empty();
                tfpDtlAllocDataSet.empty();
                balancingDataSet.empty();
                allocatingDataSet.empty();
            } else {
                refreshButton.setEnabled(true);
                refreshButton.doClick();
            }
        }
    }

    private class OperatingExportModeRadioActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Action events fire on every click, including a click on the radio already chosen.
            if (!loading && !isAllocating) {
                buildAllocatingTable();
            }
        }
    }

    private class OperatingImportModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // 1 is ItemEvent.SELECTED. The deselect event of the other radio does not rebuild a
            // second time.
            if (e.getStateChange() == 1 && !loading && !isAllocating) {
                buildAllocatingTable();
            }
        }
    }

    private class OperatingSellQtyCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            allocatingColumnVisibleChanged((JCheckBox) e.getSource());
        }
    }

    private class OperatingStkOnHandCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            allocatingColumnVisibleChanged((JCheckBox) e.getSource());
        }
    }

    private class OperatingStkExpdCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            allocatingColumnVisibleChanged((JCheckBox) e.getSource());
        }
    }

    private class OperatingTfoQtyCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            allocatingColumnVisibleChanged((JCheckBox) e.getSource());
        }
    }

    private class ResultShieldCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Refiltering applies or removes the shield criteria at once.
            resultShieldPanel.setVisible(resultShieldCheck.isSelected());

            resultTable.getDataSet().refilter();
        }
    }

    private class BalancingTableFocusListener extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            // An unposted allocating edit is committed before the balancing table takes focus.
            if (allocatingDataSet.isEditing()) {
                allocatingDataSet.post();
            }
        }
    }

    private class SourceTableFocusListener extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            // Same as for the balancing table: the allocating edit is posted first.
            if (allocatingDataSet.isEditing()) {
                allocatingDataSet.post();
            }
        }
    }
}
