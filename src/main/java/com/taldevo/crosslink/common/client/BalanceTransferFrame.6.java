package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 库存调配单界面类
 */
public class BalanceTransferFrame extends FunctionFrame {
    private JCheckBox spreadedCheck;

    private JCheckBox steppingCheck;

    private StorageDataSet allocatingDataSet; // 分配资料集

    private StorageDataSet balancingDataSet;

    private StorageDataSet tfpDtlAllocDataSet;

    private StorageDataSet tfpDtlDataSet; // 库存调配项资料集

    private StorageDataSet tfpWarehDataSet;

    private StorageDataSet tfnTypeDataSet;

    private JToolBar warehouseToolBar;

    private JPanel progressPanel; // 进度面板

    private JdbTable resultTable;

    private JToolBar resultToolBar;

    private JToolBar operatingToolBar;

    private JdbTable sourceAssisTable;

    private JToolBar sourceAssisToolBar;

    private JdbTable sourceTable;

    private JToolBar sourceToolBar;

    private JToolBar mainToolBar;

    private boolean isAllocating = false; // 是否正在分配

    private boolean firstOpened = true; // 第一次显示

    private boolean modified = false; // 是否已被修改

    private boolean loading = false; // 是否正在加载资料集

    private Record prodRecord = null; // 产品资料

    private VisibleWireWorker worker = new VisibleWireWorker(); // 辅助接口工作器

    private BigDecimal[] warehIdList = null; // 仓库编号列表

    private SaveAction saveAction = new SaveAction();

    private class TfpDataSetEditListener extends EditAdapter {
        @Override
        public void modifying(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            if (!BalanceTransferFrame.this.modified) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void inserting(DataSet dataset) {
            if (BalanceTransferFrame.this.loading)
                return;

            if (!BalanceTransferFrame.this.modified) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void inserted(DataSet dataSet) {
            // A new detail row takes the first transfer type as its default.
            if (BalanceTransferFrame.this.tfnTypeDataSet.rowCount() > 0) {
                BalanceTransferFrame.this.tfnTypeDataSet.goToRow(0);

                final DataSet ds = dataSet;

                // The type is written on the event thread after this listener returns. This also
                // moves the cursor of tfnTypeDataSet to its first row. When there are no type
                // rows, the new row gets no type.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
					public void run() {
                        ds.setString("TFN_TYPE", BalanceTransferFrame.this.tfnTypeDataSet
                                .getString("TFN_TYPE"));
                    }
                });
            }
        }
    }

    private class TfpWarehDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent datachangeevent) {
            if (BalanceTransferFrame.this.loading)
                return;

            // Any change clears the cached warehouse id list, including changes that do not mark
            // the frame as modified.
            BalanceTransferFrame.this.warehIdList = null;

            // Only these two event kinds mark the frame as modified. Other kinds leave the flag as
            // it is.
            if (datachangeevent.getID() == 1
                    || datachangeevent.getID() == 2) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }
    }

    private class TfpWarehDataSetEditListener extends EditAdapter {
        @Override
        public void modifying(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            if (!BalanceTransferFrame.this.modified) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void deleting(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            // The warehouse id is read from the current row before it goes. Allocation detail rows
            // are then removed where that warehouse is either the delivering side or the receiving
            // side.
            BigDecimal warehId = BalanceTransferFrame.this.tfpWarehDataSet
                    .getBigDecimal("WAREH_ID");

            DataRow balancingDataRow = new DataRow(
                    BalanceTransferFrame.this.balancingDataSet, "WAREH_ID");
            balancingDataRow.setBigDecimal("WAREH_ID", warehId);

            // Only the first balancing row and the first allocating row with this warehouse id are
            // removed here. The loops below remove every allocation detail row that matches.
            if (BalanceTransferFrame.this.balancingDataSet.locate(balancingDataRow, 0x20))
                BalanceTransferFrame.this.balancingDataSet.deleteRow();

            DataRow allocatingDataRow = new DataRow(
                    BalanceTransferFrame.this.allocatingDataSet, "WAREH_ID");
            allocatingDataRow.setBigDecimal("WAREH_ID", warehId);

            if (BalanceTransferFrame.this.allocatingDataSet.locate(allocatingDataRow, 0x20))
                BalanceTransferFrame.this.allocatingDataSet.deleteRow();

            DataRow TfpDtlAllocDataRow = new DataRow(
                    BalanceTransferFrame.this.tfpDtlAllocDataSet, "DELIV_WAREH_ID");
            TfpDtlAllocDataRow.setBigDecimal("DELIV_WAREH_ID", warehId);

            // Each pass removes one match, so the loop ends once locate finds none left.
            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(TfpDtlAllocDataRow, 0x20))
                BalanceTransferFrame.this.tfpDtlAllocDataSet.deleteRow();

            TfpDtlAllocDataRow = new DataRow(BalanceTransferFrame.this.tfpDtlAllocDataSet,
                    "RCV_WAREH_ID");
            TfpDtlAllocDataRow.setBigDecimal("RCV_WAREH_ID", warehId);

            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(TfpDtlAllocDataRow, 0x20))
                BalanceTransferFrame.this.tfpDtlAllocDataSet.deleteRow();

        }

        @Override
        public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
            // 验证明细项
            validateDetail(dataSet, newRow, null);

            // 重建仓库编号清单
            BalanceTransferFrame.this.warehIdList = null;
        }

        @Override
        public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
            // 验证明细项
            validateDetail(dataSet, newRow, oldRow);
        }
    }

    private class TfpDtlDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent datachangeevent) {
            if (BalanceTransferFrame.this.loading)
                return;

            if (datachangeevent.getID() == 1
                    || datachangeevent.getID() == 2) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void postRow(DataChangeEvent datachangeevent) {
            if (BalanceTransferFrame.this.loading)
                return;

            // An empty quantity is set to 1 before the row posts. The balancing table is rebuilt
            // here only when spreading is off.
            if (BalanceTransferFrame.this.tfpDtlDataSet.isNull("QTY")) // 如果原来的数量为空
                BalanceTransferFrame.this.tfpDtlDataSet.setBigDecimal("QTY", BigDecimal.ONE); // 设定数量为1

            if (!BalanceTransferFrame.this.spreadedCheck.isSelected())
                BalanceTransferFrame.this.buildBalancingTable();
        }
    }

    private class TfpDtlDataSetLoadRowListener implements LoadRowListener {
        @Override
        public void loadRow(int status, ReadWriteRow row) {
            // Every loaded detail row gets quantity 1, whatever value it was loaded with.
            row.setBigDecimal("QTY", BigDecimal.ONE);
        }
    }

    private class TfpDtlDataSetEditListener extends EditAdapter {
        @Override
        public void modifying(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            if (!BalanceTransferFrame.this.modified) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void deleting(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            // The product id comes from the current row of tfpDtlDataSet. Every allocation detail,
            // balancing and allocating row for that product is removed with it.
            DataRow TfpDtlAllocDataRow = new DataRow(
                    BalanceTransferFrame.this.tfpDtlAllocDataSet, "PROD_ID");
            TfpDtlAllocDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(TfpDtlAllocDataRow, 0x20))
                BalanceTransferFrame.this.tfpDtlAllocDataSet.deleteRow();

            DataRow balancingDataRow = new DataRow(
                    BalanceTransferFrame.this.balancingDataSet, "PROD_ID");
            balancingDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.balancingDataSet.locate(balancingDataRow, 0x20))
                BalanceTransferFrame.this.balancingDataSet.deleteRow();

            DataRow allocatingDataRow = new DataRow(
                    BalanceTransferFrame.this.allocatingDataSet, "PROD_ID");
            allocatingDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.allocatingDataSet.locate(allocatingDataRow, 0x20))
                BalanceTransferFrame.this.allocatingDataSet.deleteRow();

        }

        @Override
        public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
            // 验证明细项
            validateDetail(dataSet, newRow, null);
        }

        @Override
        public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
            // 验证明细项
            validateDetail(dataSet, newRow, oldRow);
        }
    }

    /**
     * Four navigation listeners share one rule, and this is one of them. This detail set rebuilds
     * only when stepping is on and spreading is off. The assist set rebuilds when stepping is off
     * and spreading is off. The two TD sets do the same with spreading on. For any state of the
     * two check boxes, only one of the four listeners rebuilds the balancing table, and none of
     * them does so while loading or allocating.
     */
    private class TfpDtlDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || !BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            if (!BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlAssisDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            if (!BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow keyRow) {
            // If the class code or the spec number is empty, PROD_CODE is cleared and no lookup is
            // made.
            if (keyRow.getString("PROD_CLS_CODE").length() == 0
                    || keyRow.getString("SPEC_NUM").length() == 0) {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");

                return;
            }

            VariantHolder<Object> data = new VariantHolder();

            data.value = new TransientRecordSet();

            VariantHolder<String> errMsg = new VariantHolder();
            try {
                if (!ProductHelper
                        .getByNumber(
                                new Object[] { keyRow.getString("PROD_CLS_CODE"),
                                        keyRow.getString("COLOR_CODE"),
                                        "#" + keyRow.getString("SPEC_NUM"),
                                        keyRow.getString("EDITION") }, false, null, data, errMsg)) {
                    // A failed lookup passes its own message on as the exception text.
                    throw new Exception((String) errMsg.value);
                }

                // The first record found is kept in prodRecord for later use.
                BalanceTransferFrame.this.prodRecord = ((RecordSet) data.value).getRecord(0);

                dataSet.getDataSet().setString(
                        "PROD_CODE",
                        BalanceTransferFrame.this.prodRecord.getField("PROD_CODE").getString());
            } catch (Exception e) {
                // Every failure becomes a DataSetException that carries only the message, which
                // rejects the key edit.
                throw new DataSetException(e.getMessage());
            }
        }
    }

    private class TfpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void postRow(DataChangeEvent event) {
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || !BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            // The TD sets rebuild only when spreading is on. The plain detail sets handle the case
            // where it is off.
            if (BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlTdDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || !BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            if (BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlAssisTdDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            if (BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlAssisDataSetEditListener extends EditAdapter {
        @Override
        public void deleted(DataSet dataSet) {
            if (BalanceTransferFrame.this.loading)
                return;

            // Deleted assist rows always mark the frame as modified, even if it is already marked.
            BalanceTransferFrame.this.modified = true;

            BalanceTransferFrame.this.showStatus();
        }
    }

    private class DataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent event) {
            // Changes made while allocating do not mark the frame as modified, so an allocation
            // run does not by itself ask to be saved.
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating)
                return;

            BalanceTransferFrame.this.modified = true;

            BalanceTransferFrame.this.showStatus();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            JToolBar[] toolBars = { BalanceTransferFrame.this.mainToolBar,
                    BalanceTransferFrame.this.warehouseToolBar,
                    BalanceTransferFrame.this.sourceToolBar,
                    BalanceTransferFrame.this.sourceAssisToolBar,
                    BalanceTransferFrame.this.operatingToolBar,
                    BalanceTransferFrame.this.resultToolBar };
            JToolBar[] bars = toolBars;
            int length = bars.length;
            for (int i = 0; i < length; i++) {
                JToolBar toolBar = bars[i];

                // A toolbar that was floated out has its own Window as top-level ancestor. That
                // window is disposed here so it does not outlive the frame.
                Container container = toolBar.getTopLevelAncestor();

                // 关闭已浮动出去的工具栏窗口
                if ((container instanceof Window)) {
                    ((Window) container).dispose();
                }
            }

            // This matches the registration made on the first open.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] { BalanceTransferFrame.this.allocatingDataSet });
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Only a modified frame asks before closing. Otherwise the worker is interrupted and
            // the frame is disposed at once.
            if (BalanceTransferFrame.this.modified) {
                switch (JOptionPane
                        .showConfirmDialog(
                                BalanceTransferFrame.this,
                                DataModel.getDefault().getSentence(
                                        "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                BalanceTransferFrame.this.getTitle(), 1, 3)) {
                case 0:
                    // The cleaner is one-shot: it removes itself before it checks the modified
                    // flag.
                    BalanceTransferFrame.this.worker
                            .setCleaner(new WireWorker.Cleaner() {
                                @Override
								public void clean() {
                                    BalanceTransferFrame.this.worker.setCleaner(null);

                                    if (BalanceTransferFrame.this.modified)
                                        BalanceTransferFrame.this.dispose();
                                }
                            });

                    // The save goes through the same action as the toolbar, with its own command
                    // key.
                    BalanceTransferFrame.this.saveAction
                            .actionPerformed(new ActionEvent(
                                    BalanceTransferFrame.this.saveAction, 0,
                                    (String) BalanceTransferFrame.this.saveAction
                                            .getValue("ActionCommandKey")));

                    break;
                // The worker is interrupted before dispose, and unsaved changes are dropped.
                case 1:
                    BalanceTransferFrame.this.worker.interrupt();

                    BalanceTransferFrame.this.dispose();

                    break;
                // The frame stays open and keeps its changes.
                case 2:
                    break;
                // Any other answer closes without saving, the same as 1.
                default:
                    BalanceTransferFrame.this.worker.interrupt();

                    BalanceTransferFrame.this.dispose();
                }
            } else {
                BalanceTransferFrame.this.worker.interrupt();

                BalanceTransferFrame.this.dispose();
            }
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Data is prepared only once. Later opens reuse what is already loaded.
            if (!BalanceTransferFrame.this.firstOpened)
                return;

            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] { BalanceTransferFrame.this.allocatingDataSet },
                    BalanceTransferFrame.this);

            // Progress is shown in progressPanel while the worker runs.
            BalanceTransferFrame.this.worker.attachDesktop(BalanceTransferFrame.this.getTitle(), 3,
                    BalanceTransferFrame.this.progressPanel,
                    new Component[] { BalanceTransferFrame.this.mainToolBar, null });

            BalanceTransferFrame.this.worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    // prepareData runs in the worker. Its result is handed to the hook below.
                    return BalanceTransferFrame.this.prepareData();
                }
            });

            BalanceTransferFrame.this.worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object value) {
                    // The hook, corrector and resumer each clear all three callbacks, so only one
                    // of them acts for a single run of the worker.
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    // This is cleared before prepared runs, so a later open never prepares again,
                    // even if preparing fails below.
                    BalanceTransferFrame.this.firstOpened = false;

                    boolean success = true;
                    try {
                        BalanceTransferFrame.this.prepared(value);
                    } catch (Exception e) {
                        success = false;

                        JOptionPane.showMessageDialog(BalanceTransferFrame.this, ExceptionFormat
                                .format(e), BalanceTransferFrame.this.getTitle(), 0);
                    }

                    if (!success) {
                        // A failed prepare fires the same frame event as the corrector and the
                        // resumer.
                        BalanceTransferFrame.this.fireInternalFrameEvent(25550);

                        return;
                    }
                }
            });
            BalanceTransferFrame.this.worker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable throwable) {
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    BalanceTransferFrame.this.fireInternalFrameEvent(25550);
                }
            });
            BalanceTransferFrame.this.worker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    BalanceTransferFrame.this.fireInternalFrameEvent(25550);
                }
            });
            BalanceTransferFrame.this.worker.start();
        }
    }

    /**
     * 将调配结果设置到调配项中
     */
    private void modifyBalanceandAllocatefromResult() {
        boolean matched = false;
        // The source row is taken from the main table when stepping is on, and from the assist
        // table when it is off.
        DataSet deal_dataSet = this.steppingCheck.isSelected() ? sourceTable.getDataSet()
                : sourceAssisTable.getDataSet();
        // With spreading on, rows match on class, colour and edition. Otherwise they match on
        // product id alone.
        if (this.spreadedCheck.isSelected()) {
            matched = resultTable.getDataSet().getBigDecimal("PROD_CLS_ID")
                    .equals(deal_dataSet.getBigDecimal("PROD_CLS_ID"))
                    && resultTable.getDataSet().getBigDecimal("COLOR_ID")
                            .equals(deal_dataSet.getBigDecimal("COLOR_ID"))
                    && resultTable.getDataSet().getString("EDITION")
                            .equals(deal_dataSet.getString("EDITION"));
        } else {
            matched = resultTable.getDataSet().getBigDecimal("PROD_ID")
                    .equals(deal_dataSet.getBigDecimal("PROD_ID"));
        }
        // Only a matching result row is applied. The balancing table is filled first, and the
        // allocating table is then built from it.
        if (matched) {
            fillInBalancingTable();
            buildAllocatingTable();
        }
    }

}
