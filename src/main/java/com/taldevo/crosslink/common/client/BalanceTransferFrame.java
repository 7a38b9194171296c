package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.taldevo.crosslink.common.intf.TransferPlan;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame for editing balance transfer plans.
 */
public class BalanceTransferFrame extends FunctionFrame {
  // Action fields

  private CancelAction cancelAction = new CancelAction();

  private RemoveAction removeAction = new RemoveAction();

  // Custom fields

  private JCheckBox spreadedCheck;

  private JCheckBox steppingCheck;

  private JdbTextField remarksField;

  private JLabel remarksLabel;

  private JButton removeButton;

  private JPanel operatingToolBarAddPanel;

  private JPanel operatingToolBarPanel;

  private JCheckBox operatingSellTodayIncludedCheck;

  private JSpinner operatingSellDaysSpinner;

  private JLabel operatingSellDaysLabel;

  private JButton sourceAssisSelectButton;

  private TdDataSet tfpDtlAssisTdDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet tfpDtlAssisDataSet;

  private StorageDataSet allocatingDataSet;

  private TdDataSet allocatingTdDataSet;

  private StorageDataSet balancingDataSet;

  private TdDataSet balancingTdDataSet;

  private StorageDataSet tfpDtlAllocDataSet;

  private TdDataSet tfpDtlAllocTdDataSet;

  private StorageDataSet tfpDtlDataSet;

  private TdDataSet tfpDtlTdDataSet;

  private StorageDataSet tfpWarehDataSet;

  private StorageDataSet tfpDataSet;

  private StorageDataSet tfnTypeDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet brandDataSet;

  private StorageDataSet seasonDataSet;

  private StorageDataSet unitHierDataSet;

  private JPanel tfpPaddingPanel;

  private JdbTable warehouseTable;

  private TableScrollPane warehousePane;

  private JButton warehouseClearButton;

  private JButton warehouseDeleteButton;

  private JButton warehouseBatchButton;

  private JButton warehouseNewButton;

  private JToolBar warehouseToolBar;

  private JPanel progressPanel;

  private JLabel resultRowCountLabel;

  private JLabel resultRowCountPromptLabel;

  private JPanel resultBottomPaddingPanel;

  private JPanel resultBottomPanel;

  private DataSetFilterPanel resultShieldPanel;

  private JdbTable resultTable;

  private TableScrollPane resultPane;

  private JCheckBox resultShieldCheck;

  private boolean resultShieldSuspend = false;

  private JButton resultClearButton;

  private JButton resultDeleteButton;

  private JButton resultNewButton;

  private JToolBar resultToolBar;

  private JPanel resultPanel;

  private JdbTable allocatingTable;

  private TableScrollPane allocatingPane;

  private JPanel allocatingPanel;

  private JdbTable balancingTable;

  private TableScrollPane balancingPane;

  private JPanel balancingPanel;

  private JSplitPane operatingPane;

  private JRadioButton operatingImportModeRadio;

  private JRadioButton operatingExportModeRadio;

  private JCheckBox operatingQtyExpdCheck;

  private JCheckBox operatingTfoQtyCheck;

  private JCheckBox operatingStkOnHandCheck;

  private JCheckBox operatingSellQtyCheck;

  private JButton operatingClearButton;

  private JToolBar operatingToolBar;

  private JPanel operatingPanel;

  private JdbTable sourceAssisTable;

  private TableScrollPane sourceAssisPane;

  private DataSetFilterPanel sourceAssisFilterPanel;

  private JButton sourceAssisSelectAllButton;

  private JPanel assisToolBarConditionPanel;

  private JPanel assisToolBarControlPaddingPanel;

  private JLabel sourceAssisTypeLabel;

  private JComboBox sourceAssisTypeCombo;

  private JLabel sourceAssisBaseLabel;

  private JComboBox sourceAssisBaseCombo;

  private JLabel sourceAssisMaxRowsLabel;

  private JSpinner sourceAssisMaxRowsSpinner;

  private JButton sourceAssisRefreshButton;

  private JToolBar sourceAssisToolBar;

  private JPanel sourceAssisPanel;

  private JSplitPane sourceAssisDataPane;

  private JdbTable sourceTable;

  private TableScrollPane sourcePane;

  private JButton sourceClearButton;

  private JButton sourceDeleteButton;

  private JButton sourceBatchButton;

  private JButton sourceNewButton;

  private JToolBar sourceToolBar;

  private JPanel sourcePanel;

  private JSplitPane originPane;

  private JSplitPane processingPane;

  private JMenuItem warehousePerspectiveMenuItem;

  private JMenuItem allocatingPerspectiveMenuItem;

  private JMenuItem resultPerspectiveMenu;

  private JPopupMenu perspectiveMenu;

  private JButton perspectiveButton;

  private JPanel adpPanel;

  private JPanel warehousePanel;

  private JdbComboBox tfnTypeCombo;

  private JLabel tfnTypeLabel;

  private JTabbedPane detailPane;

  private JPanel masterPanel;

  private JPanel mainTopPanel;

  private JPanel optionPanel;

  private JSplitPane mainPane;

  private JdbComboBox unitHierCombo;

  private JLabel unitHierLabel;

  private JCheckBox autoCheckCheck;

  private JdbComboBox tfpNumLookupCombo;

  private JLabel tfpNumLookupLabel;

  private JButton generateButton;

  private JButton cancelButton;

  private JButton saveButton;

  private JButton refreshButton;

  private JButton closeButton;

  private JToolBar mainToolBar;

  // State fields
  private boolean isAllocating = false;

  private boolean firstOpened = true;

  private boolean modified = false;

  private boolean loading = false;

  private Record prodRecord = null;

  private Record prodClsRecord = null;

  private Record prodColorRecord = null;

  private Record warehouseRecord = null;

  private Record delivWarehRecord = null;

  private Record rcvWarehRecord = null;

  private DataSetView resultDataSet;

  private DataSetView windowDataSet;

  // Worker fields
  private VisibleWireWorker worker = new VisibleWireWorker();

  private BigDecimal[] warehIdList = null;

  /**
   * The owning unit id is read once, when the frame is created, and is used in every plan key.
   */
  private BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private TransferPlan transferPlan = (TransferPlan) new RMIProxy(Consumer.getDefaultConsumer().getSession())
      .newStub(TransferPlan.class);

  private String uiDefaultSettings = "";

  private boolean globalTransferEnabled = false;

  private static ResourceBundle res = ResourceBundle.getBundle(BalanceTransferFrame.class.getPackage().getName()
      + ".Res");

  public BalanceTransferFrame() {
    try {
      setBounds(0, 0, 700, 500);
      initialize();

      // Layout Listener

      sourceAssisFilterPanel.addLayoutListener(new PropertyChangeListener() {

        public void propertyChange(java.beans.PropertyChangeEvent evt) {
          sourceAssisDataPane.resetToPreferredSizes();
        }
      });

      // Other

      sourceAssisFilterPanel.loadConfig(this.tfpDtlAssisDataSet, BalanceTransferFrame.class.getName().replace('.', '/') + "#" + this.sourceAssisFilterPanel.getName());
      // Filter settings are stored under the class path plus panel name. For example, a panel
      // named "shield" uses "com/taldevo/crosslink/common/client/BalanceTransferFrame#shield".
      this.resultShieldPanel.loadConfig(this.tfpDtlAllocDataSet, BalanceTransferFrame.class.getName().replace('.', '/') + "#" + this.resultShieldPanel.getName());

      // Refilter the result table whenever the shield filter changes while shielding is on
      this.resultShieldPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

        @Override
        public void filter(ReadRow row) {
          // Filter changes only trigger a refilter while the shield check is on. Otherwise the
          // result table is left unchanged.
          if (resultShieldCheck.isSelected()) {
            resultTable.getDataSet().refilter();
          }
        }
      });
      this.operatingStkOnHandCheck.setSelected(true);
      this.operatingQtyExpdCheck.setSelected(true);
      this.operatingTfoQtyCheck.setSelected(true);

      buildIndex();

      // Both views are cloned after the index is built. The refresh hook reclones resultDataSet
      // but keeps windowDataSet.
      this.resultDataSet = this.tfpDtlAllocDataSet.cloneDataSetView();
      this.windowDataSet = this.balancingDataSet.cloneDataSetView();

      // Register Action
      InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      // Bound at the ancestor-of-focus level so the shortcuts work while focus is in any child
      // component. Ctrl+R refreshes, Ctrl+S saves, Ctrl+Z cancels and Ctrl+D removes.
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "REFRESH");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "SAVE");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "CANCEL");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), "DELETE");

      ActionMap actionMap = getActionMap();
      // refreshAction and saveAction are declared further down, but field initializers run before
      // this constructor body, so they are already set.
      actionMap.put("REFRESH", refreshAction);
      actionMap.put("SAVE", saveAction);
      actionMap.put("CANCEL", cancelAction);
      actionMap.put("DELETE", removeAction);

      pack();

      // Only new rows are editable, and only in the product, warehouse and quantity columns
      this.resultTable.addEditableChecker(new JdbTable.EditableChecker() {
        @Override
        public boolean isEditable(int row, String columnName) {
          // Only a row that is still being added can be edited, and then only in the product,
          // class, color, warehouse and quantity columns, including any column whose name starts
          // with "QTY$".
          if (!resultTable.getDataSet().isEditingNewRow()) {
            return false;
          }
          if (columnName.equals("PROD_CODE") || columnName.equals("PROD_CLS_CODE")
              || columnName.equals("COLOR_CODE")
              || columnName.equals("RCV_WAREH_NUM")
              || columnName.equals("DELIV_WAREH_NUM")
              || columnName.equals("QTY")
              || columnName.startsWith("QTY$")) {
            return true;
          }
          return false;
        }
      });
    } catch (Exception e) {
      // Any failure during setup is only printed, and the constructor still returns.
      e.printStackTrace();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded only at run time and are left out at design time.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Closing goes through the internal frame closing event, so the frame's closing handlers run
      // as they would for the window's own close button.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private CloseAction closeAction = new CloseAction();

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        @Override
        public java.lang.Object work() throws java.lang.Throwable {
          // Fetch the plan from the remote server

          VariantHolder<Object> data = new VariantHolder<Object>();
          // The server fills these six record sets by position. The hook below reads only 0
          // (plan), 1 (warehouses), 2 (details) and 4 (allocations).
          data.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet() };
          VariantHolder<String> errMsg = new VariantHolder<String>();
          // The key is this frame's unit id plus the selected plan number. A null selection would
          // throw here, inside the worker.
          Object key = new Object[] { unitId, tfpNumLookupCombo.getSelectedItem().toString() };
          if (!transferPlan.get(key, data, errMsg)) {
            throw new Exception((String) errMsg.value);
          }
          return data.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(java.lang.Object value) {
          // The worker is shared by refresh and save, so each hook removes itself. A later start
          // with a different job then cannot rerun this one.
          worker.setHook(null);

          RecordSet tfpDs = ((RecordSet[]) value)[0];
          RecordSet tfpWarehDs = ((RecordSet[]) value)[1];
          RecordSet tfpDtlDs = ((RecordSet[]) value)[2];
          RecordSet tfpDtlAllocDs = ((RecordSet[]) value)[4];

          // Load the DataSet contents from RecordSet
          BalanceTransferFrame.this.tfpDataSet.empty();
          BalanceTransferFrame.this.tfpWarehDataSet.empty();
          BalanceTransferFrame.this.tfpDtlDataSet.empty();
          BalanceTransferFrame.this.tfpDtlAllocDataSet.empty();
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDataSet, tfpDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpWarehDataSet, tfpWarehDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDtlDataSet, tfpDtlDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDtlAllocDataSet, tfpDtlAllocDs);

          // Rebuild the index for the reloaded data
          buildIndex();
          BalanceTransferFrame.this.resultDataSet = BalanceTransferFrame.this.tfpDtlAllocDataSet
              .cloneDataSetView();

          // Balancing and allocation working data from the previous plan is discarded, and the
          // warehouse id list is cleared.
          warehIdList = null;
          balancingDataSet.empty();
          allocatingDataSet.empty();
          BalanceTransferFrame.this.tfpWarehDataSet.first();
          BalanceTransferFrame.this.tfpDtlDataSet.first();
          BalanceTransferFrame.this.balancingDataSet.first();

          // Set modified state to false and update status
          // information
          modified = false;
          showStatus();
        }
      });
      worker.start();
    }
  }

  private RefreshAction refreshAction = new RefreshAction();

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A plan with no transfer type defaults to the first combo entry. If the combo is empty the
      // selection stays at -1, and the save stops here before anything is posted or sent.
      if ((BalanceTransferFrame.this.tfpDataSet.isNull("TFN_TYPE")) && (BalanceTransferFrame.this.tfnTypeCombo.getItemCount() > 0)) {
        BalanceTransferFrame.this.tfnTypeCombo.setSelectedIndex(0);
      }
      if (BalanceTransferFrame.this.tfnTypeCombo.getSelectedIndex() < 0) {
        JOptionPane.showMessageDialog(BalanceTransferFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("TFP.TFN_TYPE")),
            BalanceTransferFrame.this.getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Every plan saved from this frame is stamped with these two fixed values, whatever was
      // loaded.
      BalanceTransferFrame.this.tfpDataSet.setString("TFP_KIND", "BL");
      BalanceTransferFrame.this.tfpDataSet.setString("BXI_ENABLED", "F");

      // Pending edits are posted first so they are captured in the deltas built below.
      BalanceTransferFrame.this.tfpDataSet.post();
      BalanceTransferFrame.this.tfpDtlAllocDataSet.post();
      BalanceTransferFrame.this.tfpDtlDataSet.post();

      // Refilter
      if (BalanceTransferFrame.this.resultShieldCheck.isSelected()) {
        try {
          // The suspend flag is raised only for this refilter and is always cleared in finally.
          BalanceTransferFrame.this.resultShieldSuspend = true;
          BalanceTransferFrame.this.tfpDtlAllocDataSet.refilter();
        } finally {
          BalanceTransferFrame.this.resultShieldSuspend = false;
        }
      }

      // Save the DataSet to DeltaRecordSet then
      // try to send it to remote server via calling
      // remote
      final DeltaRecordSet[] delta = new DeltaRecordSet[6];
      for (int i = 0, len = delta.length; i < len; i++) {
        delta[i] = new DeltaRecordSet();
      }
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDataSet, delta[0]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpWarehDataSet, delta[1]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDtlDataSet, delta[2]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDtlAllocDataSet, delta[4]);

      // When saving produced no master change, the current master row is still appended so the
      // server always receives it. Tracing is turned off for the append and back on after it, and
      // the row's own values serve as both its new and its original record.
      if (delta[0].recordCount() == 0) {// No master changes: send the current master row anyway
        delta[0].setTrace(false);
        Record record = new Record(delta[0].getFormat());
        DataRow row = new DataRow(BalanceTransferFrame.this.tfpDataSet);
        BalanceTransferFrame.this.tfpDataSet.getDataRow(row);
        DataSetHelper.saveRowToRecord(row, record);
        // The master row is identified by its internal row number, narrowed to int. The status
        // value 2 is passed as given.
        delta[0].append((int) BalanceTransferFrame.this.tfpDataSet.getInternalRow(), 2, record,
            (Record) record.clone());

        delta[0].setTrace(true);
      }

      class Worker implements WireWorker.Worker {
        public Object work() throws Throwable {
          // Send the DataSet to remote server via
          // calling remote
          VariantHolder<Object> newKey = new VariantHolder<Object>();
          VariantHolder<Object> dataBackfill = new VariantHolder<Object>();
          VariantHolder<String> errMsg = new VariantHolder<String>();

          // An empty plan number means the plan has not been stored yet, so it is added. Otherwise
          // it is modified under the key of unit id and plan number.
          if (BalanceTransferFrame.this.tfpNumLookupCombo.getSelectedItem().toString().length() == 0) {
            if (!BalanceTransferFrame.this.transferPlan.add(null, delta, newKey, dataBackfill, errMsg)) {
              throw new Exception((String) errMsg.value);
            }
          } else {
            Object key = new Object[] { unitId, tfpNumLookupCombo.getSelectedItem().toString() };
            if (!BalanceTransferFrame.this.transferPlan.modify(key, delta, newKey, dataBackfill, errMsg)) {
              throw new Exception((String) errMsg.value);
            }
          }
          // The hook expects exactly this pair: the new key, then the backfill array.
          return new Object[] { newKey.value, dataBackfill.value };
        }
      }

      BalanceTransferFrame.this.worker.setWorker(new Worker());
      class Hook implements WireWorker.Hook {
        public void hook(Object value) {
          BalanceTransferFrame.this.worker.setHook(null);

          // Apply the key and backfilled values returned by the server
          Object[] key = (Object[]) ((Object[]) value)[0];
          DeltaRecordSet[] backfill = (DeltaRecordSet[]) ((Object[]) value)[1];
          // Slots the server leaves null are skipped, so those data sets keep their values
          // unchanged.
          if (backfill[0] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(BalanceTransferFrame.this.tfpDataSet, backfill[0]);
          }
          if (backfill[1] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(BalanceTransferFrame.this.tfpWarehDataSet, backfill[1]);
          }
          if (backfill[2] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(BalanceTransferFrame.this.tfpDtlDataSet, backfill[2]);
          }
          if (backfill[4] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(BalanceTransferFrame.this.tfpDtlAllocDataSet, backfill[4]);
          }
          // The returned key is the pair unit id, plan number, in that order, the same shape as
          // the key sent to modify.
          BalanceTransferFrame.this.tfpDataSet.setBigDecimal("UNIT_ID", (BigDecimal) key[0]);
          BalanceTransferFrame.this.tfpDataSet.setString("TFP_NUM", (String) key[1]);

          // The backfilled values become the new baseline, so the next save sends only changes
          // made after this one.
          BalanceTransferFrame.this.tfpDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpWarehDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpDtlDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpDtlAllocDataSet.mergeChanges(false);

          // After a first add, the new plan number is appended to the lookup combo and selected.
          // The loading flag is held only for that update and is cleared in finally even if it
          // throws.
          if (BalanceTransferFrame.this.tfpNumLookupCombo.getSelectedItem().equals("")) {
            BalanceTransferFrame.this.loading = true;
            try {
              String tfpNumber = BalanceTransferFrame.this.tfpDataSet.getString("TFP_NUM");
              ((DefaultComboBoxModel) BalanceTransferFrame.this.tfpNumLookupCombo.getModel())
                  .addElement(tfpNumber);
              BalanceTransferFrame.this.tfpNumLookupCombo.setSelectedItem(tfpNumber);
            } finally {
              BalanceTransferFrame.this.loading = false;
            }
          }

          // Set modified state to false and update status
          // information
          modified = false;
          showStatus();
        }
      }
      BalanceTransferFrame.this.worker.setHook(new Hook());
      BalanceTransferFrame.this.worker.start();
    }
  }

  private SaveAction saveAction = new SaveAction();

}
