package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.taldevo.crosslink.common.intf.TransferPlan;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;

/**
 * Frame for editing a transfer plan: its warehouses, its source products and their allocation. It
 * removes or generates the selected plan through the remote TransferPlan service.
 */
public class BalanceTransferFrame extends FunctionFrame {
    private StorageDataSet allocatingDataSet;
    private StorageDataSet balancingDataSet;
    private StorageDataSet tfpDtlAllocDataSet;
    private StorageDataSet tfpDtlDataSet;
    private StorageDataSet tfpWarehDataSet;
    private StorageDataSet tfpDataSet;
    private JdbTable warehouseTable;
    private JdbTable sourceTable;
    private JPopupMenu perspectiveMenu;
    private JButton perspectiveButton;
    private JCheckBox autoCheckCheck;
    private JdbComboBox tfpNumLookupCombo;

    /**
     * Set by line edits. Cleared only when changes are cancelled.
     */
    private boolean modified = false;
    /**
     * True while rows are changed in bulk by code rather than by the user.
     */
    private boolean loading = false;
    private Record prodRecord = null;
    private Record warehouseRecord = null;

    private VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Owner unit of the session, used as the first part of every plan key.
     */
    private BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().
        getEnv("OWNER_ID");

    private TransferPlan transferPlan;
    {
        // The remote TransferPlan stub is bound to the default consumer's session when the frame
        // is built.
        transferPlan = (TransferPlan) new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(TransferPlan.class);
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().
                  getCaption("CANCEL"), null);
            // Icons are loaded only at run time. In a visual designer the class loader resource is
            // not used.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // loading stays true while the four plan data sets are changed in bulk. It is cleared
            // in finally so an exception cannot leave it set.
            loading = true;
            try {
                tfpDataSet.cancel();
                tfpWarehDataSet.cancel();
                tfpDtlDataSet.cancel();
                tfpDtlAllocDataSet.cancel();

                // A blank plan number means no saved plan is selected, so the data sets are
                // emptied. Otherwise they are reset to the selected plan.
                if (tfpNumLookupCombo.getSelectedItem().toString().length() == 0) {
                    tfpDataSet.empty();
                    tfpWarehDataSet.empty();
                    tfpDtlDataSet.empty();
                    tfpDtlAllocDataSet.empty();
                }
                else {
                    tfpDataSet.reset();
                    tfpWarehDataSet.reset();
                    tfpDtlDataSet.reset();
                    tfpDtlAllocDataSet.reset();
                }
            }
            finally {
                loading = false;
            }

            // After cancelling, the first source row is selected if any remain. With no source
            // rows, the balancing and allocating views are emptied.
            if (sourceTable.getDataSet().getRowCount() > 0) {
                sourceTable.getDataSet().goToRow(0);
            }
            else {
                balancingDataSet.empty();
                allocatingDataSet.empty();
            }

            // After cancel, the data sets match the selected plan again, or are empty, so there
            // are no unsaved changes.
            modified = false;

            showStatus();
        }
    }
    private CancelAction cancelAction = new CancelAction();

    private class RemoveAction extends AbstractAction {
        public RemoveAction() {
            super(DataModel.getDefault().
                  getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/delete.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
            // There is nothing to remove without a plan number.
            if (tfpNumLookupCombo.getSelectedItem().toString().length() == 0) {
                return;
            }

            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder<String> errMsg = new VariantHolder();
                    // A plan is keyed by the owner unit id and the plan number.
                    Object key = new Object[] {
                        unitId, tfpNumLookupCombo.getSelectedItem().toString()
                    };
                    // A false result carries its reason in errMsg. It is thrown so the failure
                    // goes through the worker instead of returning normally.
                    if (!transferPlan.remove(key, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object value) {
                    // The worker is shared by the remove and generate actions, so the hook clears
                    // itself and a later start cannot run it again.
                    worker.setHook(null);
                    // The removed plan number leaves the combo, and the selection moves to the
                    // same position or to the new last item. For example, removing index 3 of 4
                    // items leaves 3, and min(3, 2) selects index 2.
                    int index = tfpNumLookupCombo.getSelectedIndex();
                    ( (DefaultComboBoxModel) tfpNumLookupCombo.getModel()).
                        removeElementAt(index);
                    if (tfpNumLookupCombo.getItemCount() > 1) {
                        tfpNumLookupCombo.setSelectedIndex(Math.min(index,
                            tfpNumLookupCombo.getItemCount() - 1));
                    }
                    else {
                        // With one item or none left, selection goes back to index 0.
                        tfpNumLookupCombo.setSelectedIndex(0);
                    }
                }
            });
            worker.start();
        }
    }
    private RemoveAction removeAction = new RemoveAction();

    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().
                getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder<String> errMsg = new VariantHolder();
                    Object key = new Object[] {
                        unitId, tfpNumLookupCombo.getSelectedItem().toString()
                    };
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    // The auto-check box chooses the PROGRESS option: "CK" when selected, "CN"
                    // otherwise.
                    options.put("PROGRESS",
                        autoCheckCheck.isSelected() ? "CK" : "CN");
                    if (!transferPlan.generate(key, options, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    worker.setHook(null);

                    JOptionPane.showMessageDialog(BalanceTransferFrame.this,
                                                  DataModel.getDefault().
                                                  getSentence("MSG_DONE"),
                                                  getTitle(),
                                                  JOptionPane.
                                                  INFORMATION_MESSAGE);

                    // After a successful generate, the plan number leaves the combo the same way
                    // as after a remove.
                    int index = tfpNumLookupCombo.getSelectedIndex();
                    ( (DefaultComboBoxModel) tfpNumLookupCombo.getModel()).
                        removeElementAt(index);
                    if (tfpNumLookupCombo.getItemCount() > 1) {
                        tfpNumLookupCombo.setSelectedIndex(Math.min(index,
                            tfpNumLookupCombo.getItemCount() - 1));
                    }
                    else {
                        tfpNumLookupCombo.setSelectedIndex(0);
                    }
                }
            });
            worker.start();
        }
    }
    private GenerateAction generateAction = new GenerateAction();

    private class PerspectiveAction extends AbstractAction {
        PerspectiveAction() {
            super(DataModel.getDefault().
                  getCaption("PERSPECTIVE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/functions.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("PERSPECTIVE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Drops the perspective menu just below its button.
            perspectiveMenu.show(perspectiveButton,
                                 0,
                                 perspectiveButton.getHeight());
        }
    }
    private PerspectiveAction perspectiveAction = new PerspectiveAction();

    private class WarehouseNewAction extends AbstractAction {
        WarehouseNewAction() {
            super(DataModel.getDefault().
                  getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // insertRow(false) inserts after the current row.
            tfpWarehDataSet.insertRow(false);
        }
    }
    private WarehouseNewAction warehouseNewAction = new WarehouseNewAction();

    private class WarehouseBatchAction extends AbstractAction {
        WarehouseBatchAction() {
            super(DataModel.getDefault().
                  getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            RecordSet rs;

            try {
                String unitHierId = tfpDataSet.getString("UNIT_HIER_ID");
                // With no hierarchy on the plan, warehouses are picked from the owner's units.
                // Otherwise they are picked from the plan's hierarchy, with only WH units
                // selectable.
                if (tfpDataSet.isNull("UNIT_HIER_ID") || unitHierId.length() == 0) {
                    rs = SysOwnerUnitSelectDialog.select(
                        BalanceTransferFrame.this, unitId, "WH", null, true,
                        true);
                }
                else {
                    rs = SysHierarchyUnitSelectDialog.select(
                        BalanceTransferFrame.this, unitId, unitHierId,
                        new String[] {
                            "PT", "WH"}, new String[] {"WH"}, true);
                }
                if (rs != null) {
                    // A new row with no warehouse yet is dropped rather than posted. Any other
                    // pending edit is posted before rows are located and inserted.
                    if (tfpWarehDataSet.isEditingNewRow() &&
                        tfpWarehDataSet.isNull("WAREH_ID")) {
                        tfpWarehDataSet.cancel();
                    }
                    else {
                        tfpWarehDataSet.post();
                    }

                    loading = true;
                    try {
                        DataRow warehLocateRow = new DataRow(tfpWarehDataSet,
                            "WAREH_ID");
                        for (int i = 0; i < rs.recordCount(); i++) {
                            warehouseRecord = rs.getRecord(i);
                            warehLocateRow.setBigDecimal("WAREH_ID",
                                warehouseRecord.getField("UNIT_ID").getNumber());
                            // Warehouses already in the plan are skipped, so picking one twice
                            // adds no duplicate row.
                            if (!tfpWarehDataSet.locate(warehLocateRow,
                                                        Locate.FIRST)) {
                                tfpWarehDataSet.insertRow(false);
                                tfpWarehDataSet.setString("WAREH_NUM",
                                    warehouseRecord.getField("UNIT_NUM").
                                    getString());
                            }
                        }
                        // Posts the last inserted row. Earlier inserts are posted when the next
                        // insertRow moves off them.
                        tfpWarehDataSet.post();
                    }
                    finally {
                        loading = false;
                    }

                    modified = true;

                    showStatus();
                }
            }
            catch (DataSetException ex) {
                // A DataSetException goes to the registered exception listeners, tied to this
                // table. It is rethrown only when none are registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch( (new
                        ExceptionEvent(tfpWarehDataSet, warehouseTable, ex)));
                }
                else {
                    throw ex;
                }
            }
        }
    }
    private WarehouseBatchAction warehouseBatchAction = new
        WarehouseBatchAction();

    private class WarehouseDeleteAction extends AbstractAction {
        WarehouseDeleteAction() {
            super(DataModel.getDefault().
                  getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (warehouseTable.getSelectedRowCount() > 1) {
                // Deleting shifts the view positions of the rows after it, so every selected row's
                // internal row id is collected before any row is deleted, and each row is then
                // found again by that stable id.
                int[] rows = warehouseTable.getSelectedRows();
                long[] internalRows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    tfpWarehDataSet.goToRow(rows[i]);
                    internalRows[i] = tfpWarehDataSet.getInternalRow();
                }
                for (long i : internalRows) {
                    tfpWarehDataSet.goToInternalRow(i);
                    tfpWarehDataSet.deleteRow();
                }
            }
            else {
                // With one row or none selected, the current row is deleted.
                tfpWarehDataSet.deleteRow();
            }

            modified = true;

            showStatus();
        }
    }
    private WarehouseDeleteAction warehouseDeleteAction = new
        WarehouseDeleteAction();

    private class WarehouseClearAction extends AbstractAction {
        WarehouseClearAction() {
            super(DataModel.getDefault().
                  getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            loading = true;
            try {
                // Clearing warehouses also clears the allocation detail rows and both balancing
                // views, all under loading.
                tfpWarehDataSet.deleteAllRows();
                tfpDtlAllocDataSet.deleteAllRows();
                balancingDataSet.empty();
                allocatingDataSet.empty();
            }
            finally {
                loading = false;
            }

            modified = true;

            showStatus();
        }
    }
    private WarehouseClearAction warehouseClearAction = new
        WarehouseClearAction();

    private class SourceNewAction extends AbstractAction {
        SourceNewAction() {
            super(DataModel.getDefault().
                  getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            sourceTable.getDataSet().insertRow(false);
        }
    }
    private SourceNewAction sourceNewAction = new SourceNewAction();

    private class SourceBatchAction extends AbstractAction {
        SourceBatchAction() {
            super(DataModel.getDefault().
                  getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            RecordSet rs;

            loading = true;
            try {
                // A blank new product row is dropped and any other pending edit is posted, so
                // locate sees only posted rows.
                if (tfpDtlDataSet.isEditingNewRow() &&
                    tfpDtlDataSet.isNull("PROD_ID")) {
                    tfpDtlDataSet.cancel();
                }
                else {
                    tfpDtlDataSet.post();
                }

                DataRow dtlLocateRow = new DataRow(tfpDtlDataSet, "PROD_ID");
                if ( (rs = ProductSelectDialog.select(BalanceTransferFrame.this,
                    null, true, false)) !=
                    null) {
                    for (int i = 0; i < rs.recordCount(); i++) {
                        prodRecord = rs.getRecord(i);
                        dtlLocateRow.setBigDecimal("PROD_ID",
                                                   prodRecord.getField("PROD_ID").
                                                   getNumber());
                        // Products already in the plan are skipped, and each new one is posted at
                        // once.
                        if (!tfpDtlDataSet.locate(dtlLocateRow, Locate.FIRST)) {
                            tfpDtlDataSet.insertRow(false);
                            tfpDtlDataSet.setString("PROD_CODE",
                                                    prodRecord.getField(
                                "PROD_CODE").getString());
                            // Each product row is posted on its own, so the next locate can find
                            // it.
                            tfpDtlDataSet.post();
                        }
                    }

                    modified = true;

                    showStatus();
                }
            }
            finally {
                loading = false;
                // This runs after loading is cleared, so any reaction to repositioning on the
                // current source row is not taken as part of the bulk load.
                sourceTable.getDataSet().
                    goToRow(sourceTable.getDataSet().
                            getRow());
            }
        }
    }
    private SourceBatchAction sourceBatchAction = new SourceBatchAction();

    private class SourceDeleteAction extends AbstractAction {
        SourceDeleteAction() {
            super(DataModel.getDefault().
                  getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (sourceTable.getSelectedRowCount() > 1) {
                // Same two passes as the warehouse delete: visible indexes move after each
                // deletion, internal row ids do not.
                int[] rows = sourceTable.getSelectedRows();
                long[] internalRows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    sourceTable.getDataSet().goToRow(rows[i]);
                    internalRows[i] = sourceTable.getDataSet().getInternalRow();
                }
                for (long i : internalRows) {
                    sourceTable.getDataSet().goToInternalRow(i);
                    sourceTable.getDataSet().deleteRow();
                }
            }
            else {
                sourceTable.getDataSet().deleteRow();
            }

            modified = true;

            showStatus();
        }
    }
    private SourceDeleteAction sourceDeleteAction = new SourceDeleteAction();
}
