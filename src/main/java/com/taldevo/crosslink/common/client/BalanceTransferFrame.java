/*
 * Edits one balancing transfer plan in an internal frame. On first open the worker runs
 * prepareData for the lookups and prepared applies them. Picking a plan number reloads the header,
 * warehouse, plan and result sets from the TransferPlan service, and Save sends their deltas back.
 * A plan line or source-list row fetches per-warehouse figures into balancingDataSet, and the
 * current balancing row fills allocatingDataSet with the other warehouses. A QTY typed there
 * writes result lines and shifts expected quantities. The loading and isAllocating flags silence
 * listeners during bulk or cascaded writes, modified tracks unsaved work, and showStatus
 * re-enables actions after each change.
 */
package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.common.intf.TransferPlan;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 库存调配单界面类
 *
 * Frame for balancing transfers. The header row goes in tfpDataSet (TFP), its warehouses in
 * tfpWarehDataSet (TFP_WAREH) and its plan lines in tfpDtlDataSet (TFP_DTL). Stock and sales rows
 * to draw from go in tfpDtlAssisDataSet, the working grids in balancingDataSet and
 * allocatingDataSet, and the resulting allocation lines in tfpDtlAllocDataSet (TFP_DTL_ALLOC). The
 * detail area has three tabs: warehouses, allocating and result.
 */
public class BalanceTransferFrame extends FunctionFrame {
  // Action fields

  private CancelAction cancelAction = new CancelAction();

  /**
   * Bound to Ctrl+D in the constructor and to removeButton in initialize. showStatus enables it
   * only while a non-blank plan number is selected, because the blank entry stands for a plan that
   * has not been saved yet.
   */
  private RemoveAction removeAction = new RemoveAction();

  // Custom fields

  private JCheckBox spreadedCheck;

  /**
   * Selected by default. While selected, plan lines in sourceTable drive the balancing table and
   * the source list is fetched from the stock service. When cleared, rows of sourceAssisTable
   * drive the balancing table and the list comes from the transfer plan service's listAssisInfo.
   */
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

  /**
   * Spreaded view over tfpDtlAssisDataSet. Its keys, its STK_ON_HAND value column and its SPEC_NUM
   * expansion are set in prepared. sourceAssisTable shows this view instead of the plain list only
   * while spreadedCheck is selected.
   */
  private TdDataSet tfpDtlAssisTdDataSet;

  /**
   * Spec lookup rows loaded in prepared. They back the pick lists that fill SPEC_CODE, SPEC_NUM
   * and SPEC_NAME from SPEC_ID in every grid of the frame.
   */
  private StorageDataSet specDataSet;

  /**
   * Color lookup rows loaded in prepared. The COLOR_CODE and COLOR_NAME pick lists of every grid
   * read them by COLOR_ID.
   */
  private StorageDataSet colorDataSet;

  /**
   * Source list rows, refilled by SourceAssisRefreshAction from the stock service in stepping mode
   * or from listAssisInfo otherwise. The table cannot edit them. Rows picked with
   * SourceAssisSelectAction are deleted here and copied into tfpDtlDataSet as plan lines.
   */
  private StorageDataSet tfpDtlAssisDataSet;

  /**
   * Rebuilt by buildAllocatingTable for the current balancing row, with one row per other
   * warehouse holding the same product. Inserts and deletes are enabled only during that rebuild,
   * so users can change nothing but QTY. The QTY change listener turns each edit into result
   * lines.
   */
  private StorageDataSet allocatingDataSet; // 分配资料集

  /**
   * Spreaded view over allocatingDataSet, shown in allocatingTable while spreadedCheck is
   * selected. Like the plain set, it allows inserts and deletes only inside buildAllocatingTable.
   */
  private TdDataSet allocatingTdDataSet;

  //	联动字段集
  private StorageDataSet balancingDataSet;

  /**
   * Spreaded view over balancingDataSet. Its navigation listener rebuilds the allocating grid only
   * in spreaded mode, mirroring the listener that balancingDataSet itself has for the plain mode.
   */
  private TdDataSet balancingTdDataSet;

  /**
   * Result lines, each moving QTY of one product from DELIV_WAREH to RCV_WAREH. They are saved as
   * delta slot 4 and indexed by buildIndex on delivering warehouse, receiving warehouse and
   * product. The quantity scans read them through resultDataSet.
   */
  private StorageDataSet tfpDtlAllocDataSet;

  /**
   * Spreaded view over the result lines, shown in resultTable while spreadedCheck is selected. Its
   * own row filter listener applies the shield in that mode.
   */
  private TdDataSet tfpDtlAllocTdDataSet;

  /**
   * Plan lines, one per product. buildIndex indexes them by PROD_CODE, and the batch, select and
   * allocation code skip products already present. The load-row listener sets QTY to 1 on every
   * loaded line.
   */
  private StorageDataSet tfpDtlDataSet; // 库存调配项资料集

  /**
   * Spreaded view over the plan lines. Its keys-validate listener turns the class, color, spec and
   * edition keys into a PROD_CODE. Its post and navigation listeners rebuild the balancing table
   * in spreaded stepping mode.
   */
  private TdDataSet tfpDtlTdDataSet;

  /**
   * Warehouses taking part in the plan. Their ids, cached in warehIdList, are sent to the
   * balancing and list services. Deleting one removes its balancing, allocating and result rows
   * through the edit listener.
   */
  private StorageDataSet tfpWarehDataSet;

  /**
   * Single header row of the plan. SaveAction stamps TFP_KIND and BXI_ENABLED on it before saving,
   * and the save hook writes back UNIT_ID and TFP_NUM from the returned key.
   */
  private StorageDataSet tfpDataSet;

  /**
   * Transfer types offered by tfnTypeCombo. prepareData leaves out every type whose BXI_ENABLED
   * field is true, and a newly inserted header takes the first remaining type.
   */
  private StorageDataSet tfnTypeDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet brandDataSet;

  private StorageDataSet seasonDataSet;

  /**
   * Unit hierarchies listed in unitHierCombo. prepared inserts a blank row with a null id in
   * front. Choosing that row clears UNIT_HIER_ID, and the warehouse dialogs and lookups then fall
   * back to the owner unit's own list.
   */
  private StorageDataSet unitHierDataSet;

  private JPanel tfpPaddingPanel;

  private JdbTable warehouseTable;

  private TableScrollPane warehousePane;

  private JButton warehouseClearButton;

  private JButton warehouseDeleteButton;

  private JButton warehouseBatchButton;

  private JButton warehouseNewButton;

  private JToolBar warehouseToolBar;

  /**
   * Handed to worker.attachDesktop when the frame first opens.
   */
  private JPanel progressPanel; // 进度面板

  /**
   * Shows the row count of the data set resultTable currently displays; showStatus rewrites it on
   * every call.
   */
  private JLabel resultRowCountLabel;

  private JLabel resultRowCountPromptLabel;

  private JPanel resultBottomPaddingPanel;

  private JPanel resultBottomPanel;

  private DataSetFilterPanel resultShieldPanel;

  private JdbTable resultTable;

  private TableScrollPane resultPane;

  /**
   * While selected, the result row filter listeners drop rows that resultShieldPanel does not
   * match, and ResultShieldCheckActionListener shows the panel itself.
   */
  private JCheckBox resultShieldCheck;

  /**
   * Raised by SaveAction only around its refilter. With it up, both result row filter listeners
   * add every row, so shielded lines come back into view.
   */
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

  /**
   * Paired with the export radio in one ButtonGroup. In import mode buildAllocatingTable negates
   * the net quantities, and QTY edits swap the delivering and receiving sides of the result lines.
   */
  private JRadioButton operatingImportModeRadio;

  /**
   * Export mode, selected by default. A positive allocating QTY has the balancing warehouse
   * deliver to the allocating one, and the edit is checked against the balancing row's QTY_EXPD.
   */
  private JRadioButton operatingExportModeRadio;

  private JCheckBox operatingQtyExpdCheck;

  /**
   * Shows or hides the allocating QTY column through allocatingColumnVisibleChanged.
   */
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

  /**
   * Holds the plan panel and the source panel side by side. SteppingCheckActionListener hides the
   * plan panel and the divider when stepping is cleared.
   */
  private JSplitPane originPane;

  /**
   * Target of the allocating perspective menu item. It stacks the plan and source area above the
   * balancing and allocating tables.
   */
  private JSplitPane processingPane;

  private JMenuItem warehousePerspectiveMenuItem;

  private JMenuItem allocatingPerspectiveMenuItem;

  private JMenuItem resultPerspectiveMenuItem;

  private JPopupMenu perspectiveMenu;

  private JButton perspectiveButton;

  private JPanel adpPanel;

  private JPanel warehousePanel;

  /**
   * Bound to TFN_TYPE_DESC, whose pick list writes TFN_TYPE. SaveAction selects the first entry
   * when the header has no type, and refuses to save when no entry can be selected.
   */
  private JdbComboBox tfnTypeCombo;

  private JLabel tfnTypeLabel;

  private JTabbedPane detailPane;

  private JPanel masterPanel;

  private JPanel mainTopPanel;

  private JPanel optionPanel;

  private JSplitPane mainPane;

  /**
   * Bound to UNIT_HIER_NAME. Changing the hierarchy deletes every warehouse row. prepared hides
   * this combo, its label and the separator after it unless global transfer is enabled.
   */
  private JdbComboBox unitHierCombo;

  private JLabel unitHierLabel;

  /**
   * Selected by default. GenerateAction sends PROGRESS as CK when it is selected and as CN
   * otherwise, and the AUTO_CHK UI default can change it.
   */
  private JCheckBox autoCheckCheck;

  /**
   * Plan numbers, always starting with a blank entry that stands for a new plan. Selecting an
   * entry loads or empties the frame through TfpNumLookupComboItemListener. showStatus disables
   * the combo while there are unsaved changes.
   */
  private JdbComboBox tfpNumLookupCombo;

  private JLabel tfpNumLookupLabel;

  private JButton generateButton;

  private JButton cancelButton;

  private JButton saveButton;

  private JButton refreshButton;

  private JButton closeButton;

  private JToolBar mainToolBar;

  // State fields
  private boolean isAllocating = false; // 是否正在分配

  /**
   * Lets internalFrameOpened start the lookup load only once; the success hook clears it.
   */
  private boolean firstOpened = true; // 第一次显示

  /**
   * Set by edit, data-change and action code, and cleared after a load, a save or a cancel.
   * showStatus uses it to enable Save and Cancel and to lock the plan combo, and closing asks
   * whether to save while it is true.
   */
  private boolean modified = false; // 是否已被修改

  /**
   * Set around bulk loads and programmatic edits so the edit, data-change and navigation listeners
   * ignore them. Code that sets it clears or restores it in a finally block.
   */
  private boolean loading = false; // 是否正在加载资料集

  /**
   * Handoff from a product dialog or key lookup to TfpDtlDataSetProdCodeColumnChangeListener. When
   * its PROD_CODE equals the new value, the listener uses it without a server lookup and then
   * clears it. While non-null, it also makes the class and color listeners return early.
   */
  private Record prodRecord = null; // 产品资料

  /**
   * Handoff from the product class dialog to the class code listener, which uses it in place of a
   * lookup and clears it in a finally block. While non-null, it makes the COLOR_ID listener return
   * early.
   */
  private Record prodClsRecord = null;

  /**
   * Handoff from the color dialog. The COLOR_ID listener skips its membership check when it is
   * set, fills missing class columns from it and clears it. The class code listener returns early
   * while it is non-null.
   */
  private Record prodColorRecord = null;

  /**
   * Warehouse chosen in a dialog or by WarehouseBatchAction. The WAREH_NUM change listener uses it
   * when its UNIT_NUM equals the new value, otherwise looks the code up, and clears it after
   * writing WAREH_ID and WAREH_NAME.
   */
  private Record warehouseRecord = null;

  /**
   * Delivering warehouse handed from its dialog to the DELIV_WAREH_NUM change listener; it is
   * reused when UNIT_NUM matches and cleared after use.
   */
  private Record delivWarehRecord = null;

  /**
   * Receiving warehouse counterpart of delivWarehRecord, used by the RCV_WAREH_NUM listeners.
   */
  private Record rcvWarehRecord = null;

  /**
   * Second cursor over the result lines, cloned from tfpDtlAllocDataSet. The quantity scans and
   * the QTY change listener read and write through it, so resultTable's current row does not move.
   * RefreshAction clones it again after buildIndex.
   */
  private DataSetView resultDataSet;

  /**
   * Second cursor over balancingDataSet. buildAllocatingTable walks it while the balancing table
   * stays on the row being allocated.
   */
  private DataSetView windowDataSet;

  // Worker fields
  private VisibleWireWorker worker = new VisibleWireWorker(); // 辅助接口工作器

  /**
   * Cache of the WAREH_ID values sent to the services. Null means prepareRefreshAssisOptions must
   * rebuild it. RefreshAction, warehouse data changes outside loading and every added warehouse
   * row set it back to null.
   */
  private BigDecimal[] warehIdList = null; // 仓库编号列表

  /**
   * Owner unit of the session. It is the first part of every plan key and the scope of the
   * warehouse dialogs and lookups.
   */
  private BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Remote TransferPlan stub built once per frame from the default consumer's session. Every plan
   * call goes through it except the source-list refresh, which builds its own stub.
   */
  private TransferPlan transferPlan = (TransferPlan) new RMIProxy(Consumer.getDefaultConsumer().getSession())
      .newStub(TransferPlan.class);

  /**
   * Saved UI defaults read in prepareData. It is a string of KEY=VALUE entries separated by ';',
   * which prepared applies to the option controls.
   */
  private String uiDefaultSettings = "";

  /**
   * Read from GLOBAL_TRANSFER_ENABLED in prepareData. When it is false, prepared hides the
   * hierarchy selector in the main tool bar.
   */
  private boolean globalTransferEnabled = false;

  /**
   * The resource bundle for this class
   */
  private static ResourceBundle res = ResourceBundle.getBundle(BalanceTransferFrame.class.getPackage().getName()
      + ".Res");

  /**
   * Builds the components and data sets through initialize, then wires the filter panels, key
   * bindings and result edit checker. Any exception is printed, and the steps after it are not
   * run.
   */
  public BalanceTransferFrame() {
    try {
      setBounds(0, 0, 700, 500);
      // Must run first, because every field used below, from the filter panels to the data sets,
      // is created inside initialize.
      initialize();

      // Layout Listener

      sourceAssisFilterPanel.addLayoutListener(new PropertyChangeListener() {

        public void propertyChange(java.beans.PropertyChangeEvent evt) {
          // Re-lays out the filter/table split whenever the filter panel reports a layout change,
          // so the table area follows the panel's new preferred height.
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
          if (resultShieldCheck.isSelected()) {
            resultTable.getDataSet().refilter();
          }
        }
      });
      // Selecting these boxes fires their item listeners while loading is still false.
      // allocatingColumnVisibleChanged then shows the on-hand, expected and transfer quantity
      // columns, while SELL_QTY stays hidden until its own box is ticked.
      this.operatingStkOnHandCheck.setSelected(true);
      this.operatingQtyExpdCheck.setSelected(true);
      this.operatingTfoQtyCheck.setSelected(true);

      // RefreshAction repeats this buildIndex-then-clone pair after every reload.
      buildIndex();

      // Second cursors over the result and balancing sets. They can only be cloned now that
      // initialize has created and opened those sets.
      this.resultDataSet = this.tfpDtlAllocDataSet.cloneDataSetView();
      this.windowDataSet = this.balancingDataSet.cloneDataSetView();

      // Register Action
      InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      // Ctrl+R, Ctrl+S, Ctrl+Z and Ctrl+D reach the same Action objects as the toolbar buttons, so
      // they follow the enabled state that showStatus sets.
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "REFRESH");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "SAVE");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "CANCEL");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), "DELETE");

      ActionMap actionMap = getActionMap();
      actionMap.put("REFRESH", refreshAction);
      actionMap.put("SAVE", saveAction);
      actionMap.put("CANCEL", cancelAction);
      actionMap.put("DELETE", removeAction);

      // Sizes the frame to the preferred sizes given to the scroll panes in initialize, replacing
      // the bounds set at the start.
      pack();

      // Only new rows are editable, and only in the product, warehouse and quantity columns
      this.resultTable.addEditableChecker(new JdbTable.EditableChecker() {
        @Override
        public boolean isEditable(int row, String columnName) {
          // A row already in the result set can only be deleted, never edited in place. Stored
          // result lines otherwise change only through the allocating QTY.
          if (!resultTable.getDataSet().isEditingNewRow()) {
            return false;
          }
          // Column names starting with QTY$ count as quantity columns too, alongside QTY itself.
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
      // Construction errors are only printed; the frame object is still handed back to the caller.
      e.printStackTrace();
    }
  }

  /**
   * Closing raises INTERNAL_FRAME_CLOSING instead of disposing the frame, so
   * ThisInternalFrameListener can first ask about unsaved changes.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        // Icons load only outside design time, through the class loader, from the workbench button
        // resources. The other actions follow the same pattern.
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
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
      // The worker runs work and passes its return value to the hook. A thrown exception carries
      // the service's error message instead.
      worker.setWorker(new WireWorker.Worker() {
        @Override
        public java.lang.Object work() throws java.lang.Throwable {
          // Fetch the plan from the remote server

          VariantHolder<Object> data = new VariantHolder<Object>();
          // The service fills a six-slot array. The hook reads only slots 0, 1, 2 and 4, the same
          // slots SaveAction fills for header, warehouses, plan lines and result lines.
          data.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet() };
          VariantHolder<String> errMsg = new VariantHolder<String>();
          // Plan key made of the owner unit id and the selected plan number. RemoveAction,
          // GenerateAction and SaveAction build it the same way.
          Object key = new Object[] { unitId, tfpNumLookupCombo.getSelectedItem().toString() };
          if (!transferPlan.get(key, data, errMsg)) {
            throw new Exception(errMsg.value);
          }
          return data.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(java.lang.Object value) {
          // Clearing the hook before using it keeps it from running again for a later job on the
          // shared worker.
          worker.setHook(null);

          RecordSet tfpDs = ((RecordSet[]) value)[0];
          RecordSet tfpWarehDs = ((RecordSet[]) value)[1];
          RecordSet tfpDtlDs = ((RecordSet[]) value)[2];
          RecordSet tfpDtlAllocDs = ((RecordSet[]) value)[4];

          // Load the DataSet contents from RecordSet
          BalanceTransferFrame.this.tfpDataSet.empty();
          // All four sets are emptied first, so no rows of the previous plan stay mixed with the
          // new ones.
          BalanceTransferFrame.this.tfpWarehDataSet.empty();
          BalanceTransferFrame.this.tfpDtlDataSet.empty();
          BalanceTransferFrame.this.tfpDtlAllocDataSet.empty();
          // Loaded in master-to-detail order. The plan load-row listener sets each line's QTY to
          // 1. Listeners may mark the plan modified during the load, which is reset below.
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDataSet, tfpDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpWarehDataSet, tfpWarehDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDtlDataSet, tfpDtlDs);
          DataSetHelper.loadFromRecordSet(BalanceTransferFrame.this.tfpDtlAllocDataSet, tfpDtlAllocDs);

          // Rebuild the index for the reloaded data
          buildIndex();
          // Cloned again after buildIndex, so the scans use a view of the reloaded, reindexed
          // result set.
          BalanceTransferFrame.this.resultDataSet = BalanceTransferFrame.this.tfpDtlAllocDataSet
              .cloneDataSetView();

          // Forces prepareRefreshAssisOptions to read the new warehouse list. Working-grid rows
          // computed for the previous plan are dropped too.
          warehIdList = null;
          balancingDataSet.empty();
          allocatingDataSet.empty();
          // Cursors go to the first rows. Moving the plan cursor can fire its navigation listener,
          // which rebuilds the balancing table for that line in non-spreaded stepping mode.
          BalanceTransferFrame.this.tfpWarehDataSet.first();
          BalanceTransferFrame.this.tfpDtlDataSet.first();
          BalanceTransferFrame.this.balancingDataSet.first();

          // Set modified state to false and update status
          // information
          modified = false;
          // After a load nothing is unsaved, so Save and Cancel turn off and the plan combo is
          // unlocked.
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
      // A header without a transfer type gets the first type in the combo. The save stops with a
      // required-field message only when the combo offers no type at all.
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

      // Every plan saved here is marked as kind BL, the kind listPlan filters on when it fills the
      // plan combo.
      BalanceTransferFrame.this.tfpDataSet.setString("TFP_KIND", "BL");
      // BXI_ENABLED is always F, matching prepareData, which leaves BXI-enabled transfer types out
      // of the combo.
      BalanceTransferFrame.this.tfpDataSet.setString("BXI_ENABLED", "F");

      // Pending edits are posted before the deltas are taken. Posting a new result line runs
      // validateResultData, which can add warehouse and plan lines and posts them itself.
      BalanceTransferFrame.this.tfpDataSet.post();
      BalanceTransferFrame.this.tfpWarehDataSet.post();
      BalanceTransferFrame.this.tfpDtlAllocDataSet.post();
      BalanceTransferFrame.this.tfpDtlDataSet.post();

      // Refilter
      if (BalanceTransferFrame.this.resultShieldCheck.isSelected()) {
        try {
          // With the flag up, both row filter listeners add every row, so after this refilter the
          // shielded result lines are visible again. The flag drops right after.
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
      // Six delta slots match the service's layout; slots 3 and 5 are sent empty.
      for (int i = 0, len = delta.length; i < len; i++) {
        delta[i] = new DeltaRecordSet();
      }
      // Each set's changes since its last mergeChanges go into its slot: 0 header, 1 warehouses, 2
      // plan lines, 4 result lines.
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDataSet, delta[0]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpWarehDataSet, delta[1]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDtlDataSet, delta[2]);
      DataSetHelper.saveToDeltaRecordSet(BalanceTransferFrame.this.tfpDtlAllocDataSet, delta[4]);

      if (delta[0].recordCount() == 0) {// No master changes: send the current master row anyway
        // Tracing is off while the header's record is appended under its internal row number,
        // together with a clone of the record. Tracing is turned back on afterwards.
        delta[0].setTrace(false);
        Record record = new Record(delta[0].getFormat());
        DataRow row = new DataRow(BalanceTransferFrame.this.tfpDataSet);
        BalanceTransferFrame.this.tfpDataSet.getDataRow(row);
        DataSetHelper.saveRowToRecord(row, record);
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

          // A blank plan number means the plan has never been saved, so add is called with a null
          // key. Otherwise modify gets the owner unit and plan number. Both fill a key and
          // backfilled deltas.
          if (BalanceTransferFrame.this.tfpNumLookupCombo.getSelectedItem().toString().length() == 0) {
            if (!BalanceTransferFrame.this.transferPlan.add(null, delta, newKey, dataBackfill, errMsg)) {
              throw new Exception(errMsg.value);
            }
          } else {
            Object key = new Object[] { unitId, tfpNumLookupCombo.getSelectedItem().toString() };
            if (!BalanceTransferFrame.this.transferPlan.modify(key, delta, newKey, dataBackfill, errMsg)) {
              throw new Exception(errMsg.value);
            }
          }
          // Key and backfill are returned together, for the hook to unpack.
          return new Object[] { newKey.value, dataBackfill.value };
        }
      }

      BalanceTransferFrame.this.worker.setWorker(new Worker());
      class Hook implements WireWorker.Hook {
        public void hook(Object value) {
          BalanceTransferFrame.this.worker.setHook(null);

          // Apply the key and backfilled values returned by the server
          Object[] key = (Object[]) ((Object[]) value)[0];
          // Backfill slots line up with the delta slots. A null slot means there is nothing to
          // write back into that set.
          DeltaRecordSet[] backfill = (DeltaRecordSet[]) ((Object[]) value)[1];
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
          // key[0] is the owner unit id and key[1] the plan number, which for a new plan is the
          // number just assigned by the service.
          BalanceTransferFrame.this.tfpDataSet.setBigDecimal("UNIT_ID", (BigDecimal) key[0]);
          BalanceTransferFrame.this.tfpDataSet.setString("TFP_NUM", (String) key[1]);

          // Merging accepts the saved changes as each set's new base. The next delta then holds
          // only later edits, and CancelAction's reset returns to this state.
          BalanceTransferFrame.this.tfpDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpWarehDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpDtlDataSet.mergeChanges(false);
          BalanceTransferFrame.this.tfpDtlAllocDataSet.mergeChanges(false);

          // After saving a new plan, its number is appended to the combo and selected. That
          // selection reaches TfpNumLookupComboItemListener, which clicks refreshButton and
          // reloads the plan just saved.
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

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().
                  getCaption("CANCEL"), null);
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
            // loading silences the edit and data-change listeners while rows are cancelled,
            // emptied or reset.
            loading = true;
            try {
                // Pending edits on all four sets are dropped first.
                tfpDataSet.cancel();
                tfpWarehDataSet.cancel();
                tfpDtlDataSet.cancel();
                tfpDtlAllocDataSet.cancel();

                // An unsaved plan has nothing to return to, so its sets are emptied. A saved plan
                // is reset to its state as of the last load or mergeChanges.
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

            // Moving to the first plan line lets its navigation listener rebuild the working
            // grids; with no plan lines, the grids are simply emptied.
            if (sourceTable.getDataSet().getRowCount() > 0) {
                sourceTable.getDataSet().goToRow(0);
            }
            else {
                balancingDataSet.empty();
                allocatingDataSet.empty();
            }

            // Cleared by hand, because the listeners were silenced during the rollback.
            modified = false;

            showStatus();
        }
    }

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
            // A blank entry is an unsaved plan, with nothing on the server to remove.
            if (tfpNumLookupCombo.getSelectedItem().toString().length() == 0) {
                return;
            }

            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder<String> errMsg = new VariantHolder();
                    Object key = new Object[] {
                        unitId, tfpNumLookupCombo.getSelectedItem().toString()
                    };
                    // remove reports failure through errMsg, which becomes the message of the
                    // thrown exception.
                    if (!transferPlan.remove(key, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object value) {
                    worker.setHook(null);
                    // The removed plan's entry leaves the combo and the selection moves. With
                    // items "", A, B, C and B removed at index 2, the result has three items and
                    // index 2, C, is selected. Removing A from "", A leaves only the blank entry
                    // at index 0. Each selection change goes through the combo's item listener,
                    // which loads the chosen plan or empties the frame.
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
                    // PROGRESS is CK when autoCheckCheck is selected and CN otherwise.
                    options.put("PROGRESS",
                        autoCheckCheck.isSelected() ? "CK" : "CN");
                    // generate runs on the server for the selected plan key. A failure becomes an
                    // exception carrying the service message.
                    if (!transferPlan.generate(key, options, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    worker.setHook(null);

                    // After success the user is told, and the plan number leaves the combo the
                    // same way RemoveAction drops a removed plan, so this frame no longer offers
                    // it.
                    JOptionPane.showMessageDialog(BalanceTransferFrame.this,
                                                  DataModel.getDefault().
                                                  getSentence("MSG_DONE"),
                                                  getTitle(),
                                                  JOptionPane.
                                                  INFORMATION_MESSAGE);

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
            // Opens the menu just below the perspective button, aligned with its left edge.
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
            // insertRow(false) adds a blank row after the current one. The WAREH_NUM editor and
            // change listener fill it, and posting requires a warehouse number.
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
                // With no hierarchy on the header, the owner unit's warehouses are offered.
                // Otherwise the hierarchy dialog shows PT and WH nodes and returns WH ones. Both
                // are called with true here, and every returned record is handled below.
                String unitHierId = tfpDataSet.getString("UNIT_HIER_ID");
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
                // A null record set leaves the warehouse list untouched.
                if (rs != null) {
                    // A blank new row is dropped instead of posted, because posting it would fail
                    // the WAREH_NUM check in validateDetail. Any other pending edit is posted, so
                    // locate sees it.
                    if (tfpWarehDataSet.isEditingNewRow() &&
                        tfpWarehDataSet.isNull("WAREH_ID")) {
                        tfpWarehDataSet.cancel();
                    }
                    else {
                        tfpWarehDataSet.post();
                    }

                    // loading keeps the data-change and edit listeners from marking each inserted
                    // row. The adding listener still validates every row and clears warehIdList.
                    loading = true;
                    try {
                        // Warehouses already in the list are skipped by locating on WAREH_ID. For
                        // a new warehouse only WAREH_NUM is set: warehouseRecord already holds the
                        // chosen unit, so the WAREH_NUM change listener copies its id and name
                        // without a lookup, then clears it.
                        DataRow warehLocateRow = new DataRow(tfpWarehDataSet,
                            "WAREH_ID");
                        for (int i = 0; i < rs.recordCount(); i++) {
                            warehouseRecord = rs.getRecord(i);
                            warehLocateRow.setBigDecimal("WAREH_ID",
                                warehouseRecord.getField("UNIT_ID").getNumber());
                            if (!tfpWarehDataSet.locate(warehLocateRow,
                                                        Locate.FIRST)) {
                                tfpWarehDataSet.insertRow(false);
                                tfpWarehDataSet.setString("WAREH_NUM",
                                    warehouseRecord.getField("UNIT_NUM").
                                    getString());
                            }
                        }
                        // Commits the last inserted row.
                        tfpWarehDataSet.post();
                    }
                    finally {
                        loading = false;
                    }

                    // Marked by hand, because the listeners were silenced by loading.
                    modified = true;

                    showStatus();
                }
            }
            catch (DataSetException ex) {
                // A DataSetException goes to the registered exception listeners, with the
                // warehouse table as the component. Without listeners it is rethrown.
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
            // With several rows selected, their internal row ids are collected first, because view
            // positions shift as rows go: after view row 1 is deleted, the row that was 3 becomes
            // 2. Deleting by internal id removes exactly the selected rows.
            if (warehouseTable.getSelectedRowCount() > 1) {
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
                // Each deletion passes through TfpWarehDataSetEditListener.deleting, which removes
                // that warehouse's balancing, allocating and result rows.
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
            // loading turns off the per-row deleting cascade, so the result lines and both working
            // grids are cleared here directly.
            loading = true;
            try {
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
            // Inserts through whichever set sourceTable shows: the plan lines, or their spreaded
            // view while spreadedCheck is selected.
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

            // loading stays set through the dialog and the inserts, so the post and navigation
            // listeners do not rebuild the balancing table for each added line.
            loading = true;
            try {
                // A blank new plan line is dropped instead of posted. Any other pending edit is
                // posted, so locate sees committed rows.
                if (tfpDtlDataSet.isEditingNewRow() &&
                    tfpDtlDataSet.isNull("PROD_ID")) {
                    tfpDtlDataSet.cancel();
                }
                else {
                    tfpDtlDataSet.post();
                }

                DataRow dtlLocateRow = new DataRow(tfpDtlDataSet, "PROD_ID");
                // Products already on the plan are skipped. For a new product only PROD_CODE is
                // set: prodRecord holds the matching product, so the PROD_CODE change listener
                // fills its ids, class, color, spec and edition without a lookup, then clears
                // prodRecord.
                if ( (rs = ProductSelectDialog.select(BalanceTransferFrame.this,
                    null, true, false)) !=
                    null) {
                    for (int i = 0; i < rs.recordCount(); i++) {
                        prodRecord = rs.getRecord(i);
                        dtlLocateRow.setBigDecimal("PROD_ID",
                                                   prodRecord.getField("PROD_ID").
                                                   getNumber());
                        if (!tfpDtlDataSet.locate(dtlLocateRow, Locate.FIRST)) {
                            tfpDtlDataSet.insertRow(false);
                            tfpDtlDataSet.setString("PROD_CODE",
                                                    prodRecord.getField(
                                "PROD_CODE").getString());
                            // Posted one at a time; the adding listener sets QTY to 1 when it is
                            // empty.
                            tfpDtlDataSet.post();
                        }
                    }

                    // Only a completed selection marks the plan modified; a cancelled dialog
                    // changes nothing.
                    modified = true;

                    showStatus();
                }
            }
            finally {
                // Moves to the current row again once loading is off, giving the navigation-driven
                // rebuilds a chance to run for the row now shown.
                loading = false;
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
            // Same two-pass delete as the warehouse table, internal ids first and deletions after,
            // so shifting view positions do not hit the wrong rows. Deleting a plan line runs
            // TfpDtlDataSetEditListener.deleting, which removes that product's result, balancing
            // and allocating rows.
            if (sourceTable.getSelectedRowCount() > 1) {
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
 
  // Actions
  private class SourceClearAction extends AbstractAction
  {
    SourceClearAction()
    {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // loading bypasses the per-line cascade, so the result lines and working grids are cleared
      // here together with the plan lines.
      loading = true;
      try
      {
        tfpDtlDataSet.deleteAllRows();
        tfpDtlAllocDataSet.deleteAllRows();
        balancingDataSet.empty();
        allocatingDataSet.empty();
      }
      finally
      {
        loading = false;
      }
      modified = true;
      showStatus();
    }
  }

  private SourceClearAction sourceClearAction = new SourceClearAction();

  private class OperatingClearAction extends AbstractAction {
    OperatingClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().
               getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Each QTY set to zero goes through AllocatingDataSetQtyColumnChangeListener. Rows already
      // at zero return early; the others move their expected quantities back and delete their
      // matching result line.
      allocatingDataSet.first();
      while(allocatingDataSet.inBounds()){
        allocatingDataSet.setBigDecimal("QTY",BigDecimal.ZERO);
        allocatingDataSet.next();
      }
    }
  }

  private OperatingClearAction operatingClearAction = new
      OperatingClearAction();

  private class ResultDeleteAction extends AbstractAction
  {
    ResultDeleteAction()
    {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Deleting a result line fires TfpDtlAllocDataSetEditListener.deleted, which recomputes
        // expected quantities and the allocating grid when the line belongs to the current source
        // row.
        if (resultTable.getSelectedRowCount() > 1)
        {
          int[] rows = resultTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++)
          {
            resultTable.getDataSet().goToRow(rows[i]);
            internalRows[i] = resultTable.getDataSet().getInternalRow();
          }
          for (long internalRow : internalRows)
          {
            resultTable.getDataSet().goToInternalRow(internalRow);
            resultTable.getDataSet().deleteRow();
          }
        }
        else
          resultTable.getDataSet().deleteRow();
      }
      finally
      {
        // modified and the status are updated in finally, so they also cover rows deleted before
        // an exception.
        modified = true;
        showStatus();
      }
    }
  }

  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

  private class ResultNewAction extends AbstractAction
  {
    public ResultNewAction()
    {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/add.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Falls back to the result set itself when resultTable has no data set. last followed by
        // insertRow(false) appends the new line at the end.
        DataSet dataSet = resultTable.getDataSet();
        if (dataSet == null)
          dataSet = tfpDtlAllocDataSet;
        dataSet.last();
        dataSet.insertRow(false);
      }
      catch (DataSetException ex)
      {
        // Failures go to the exception listeners with resultDataSet as the source; with no
        // listeners registered, they are rethrown.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              resultDataSet, resultTable, ex));
        else
          throw ex;

      }
    }
  }

  private ResultNewAction resultNewAction = new ResultNewAction();

  private class ResultClearAction extends AbstractAction
  {
    ResultClearAction()
    {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // loading keeps the deleted listener from recomputing after every line.
      loading = true;
      try
      {
        tfpDtlAllocDataSet.deleteAllRows();
      }
      finally
      {
        loading = false;
      }
      modified = true;
      showStatus();
      // Re-enters the current plan line so the working grids can be rebuilt against the now empty
      // result.
      sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
    }
  }

  private ResultClearAction resultClearAction = new ResultClearAction();

  private class SourceAssisRefreshAction extends AbstractAction
  {
    SourceAssisRefreshAction()
    {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // The list is emptied at once, before the server answers.
      tfpDtlAssisDataSet.empty();
      class Worker implements WireWorker.Worker
      {
        public Object work() throws Throwable
        {
          HashMap<String, Object> filter = new HashMap<String, Object>();
          // The filter tree built from the conditions in sourceAssisFilterPanel goes to whichever
          // service is called below.
          filter.put("filter", sourceAssisFilterPanel.buildFilterTree());
          VariantHolder<Object> data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder<String> errMsg = new VariantHolder();

          //列出库存
          if (steppingCheck.isSelected())
          {
            // Stepping mode lists stock through the Stock service, grouped with WAREHOUSE mapped
            // to an empty value and PRODUCT to PRODUCT. The scope passed is 1 | 2, that is 3.
            HashMap<String, String> stockGroup = new HashMap<String, String>();
            stockGroup.put("WAREHOUSE", "");
            stockGroup.put("PRODUCT", "PRODUCT");
            int scope = 0;
            scope |= 1;
            scope |= 2;
            Stock stock = (Stock) new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession()).newStub(Stock.
                class);
            if (!stock.list(scope, stockGroup, filter, data, errMsg))
              throw new Exception(errMsg.value);
          }
          else
          {
            HashMap<String, Object> optionsMap = new HashMap<String, Object> ();
            // Otherwise the options carry the warehouse ids and sales date range from
            // prepareRefreshAssisOptions, plus the TYPE (S, P or U) and BASE (Q or V) codes of the
            // two combos. The filter carries maxRows from the spinner.
            prepareRefreshAssisOptions(optionsMap);
            optionsMap.put(
                "TYPE",
                (String)((CodeValue) sourceAssisTypeCombo.getSelectedItem()).code);
            optionsMap.put(
                "BASE",
                (String)((CodeValue) sourceAssisBaseCombo.getSelectedItem()).code);
            filter.put(
                "maxRows",
                (Integer)sourceAssisMaxRowsSpinner.getValue());

            // A new TransferPlan stub is built for this call; this local variable shadows the
            // frame's transferPlan field.
            TransferPlan transferPlan = (TransferPlan) new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                    TransferPlan.class);
            if (!transferPlan.listAssisInfo(optionsMap, filter, data, errMsg))
              throw new Exception(errMsg.value);
          }
          return (RecordSet) data.value;
        }
      }
      worker.setWorker(new Worker());

      class Hook implements WireWorker.Hook
      {
        public void hook(Object value)
        {
          // All three callbacks are cleared, including a corrector or resumer left on the shared
          // worker by another job.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          DataSetHelper.loadFromRecordSet(tfpDtlAssisDataSet, (RecordSet) value);
          // Moving to the current row lets the list's navigation listener rebuild the balancing
          // table for it when stepping is off.
          if (sourceAssisTable.getDataSet().getRowCount() > 0)
            sourceAssisTable.getDataSet().goToRow(sourceAssisTable.getDataSet().
                                                  getRow());
          showStatus();
        }
      }
      worker.setHook(new Hook());
      worker.start();
    }
  }

  private SourceAssisRefreshAction sourceAssisRefreshAction = new SourceAssisRefreshAction();

  private class SourceAssisSelectAction extends AbstractAction
  {
    public SourceAssisSelectAction()
    {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/select.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // An empty list leaves nothing to select.
      if (sourceAssisTable.getDataSet().rowCount() == 0)
        return;
      loading = true;
      try
      {
        // Merging first makes getDeletedRows below return only the rows this action deletes.
        tfpDtlAssisDataSet.mergeChanges(false);
        DataSetView deletedDs = new DataSetView();
        // Selected rows are deleted from the list, in two passes by internal id when several are
        // selected. loading keeps the list's deleted listener quiet.
        if (sourceAssisTable.getSelectedRowCount() > 1)
        {
          int[] rows = sourceAssisTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++)
          {
            sourceAssisTable.getDataSet().goToRow(rows[i]);
            internalRows[i] = sourceAssisTable.getDataSet().getInternalRow();
          }
          for (long internalRow : internalRows)
          {
            sourceAssisTable.getDataSet().goToInternalRow(internalRow);
            sourceAssisTable.getDataSet().deleteRow();
          }
        }
        else
          sourceAssisTable.getDataSet().deleteRow();
        
        // The deleted rows, read back into a view, are the picked rows to copy into the plan.
        tfpDtlAssisDataSet.getDeletedRows(deletedDs);
        DataRow rowLocate = new DataRow(tfpDtlDataSet,"PROD_ID");
        deletedDs.first();
        while(deletedDs.inBounds()){
          rowLocate.setBigDecimal("PROD_ID",deletedDs.getBigDecimal("PROD_ID"));
          // Products already on the plan are skipped. For a new line, each plan column that the
          // list also has with calc type 0 is copied, so COLOR_CODE, set to calc type 3 in
          // initialize, is left to its pick list. Setting PROD_CODE runs its change listener,
          // which ignores loading and looks the product up when no prodRecord is pending.
          if(!tfpDtlDataSet.locate(rowLocate,Locate.FIRST)){
            tfpDtlDataSet.insertRow(false);
            Variant v = new Variant();
            String columnName;
            for(int i = 0;i < tfpDtlDataSet.getColumnCount();++i){
              columnName = tfpDtlDataSet.getColumn(i).getColumnName();
              Column column = deletedDs.hasColumn(columnName);
              if(column != null && column.getCalcType() == 0){
                deletedDs.getVariant(columnName,v);
                tfpDtlDataSet.setVariant(columnName,v);
              }
            }
            tfpDtlDataSet.post();
          }
          deletedDs.next();
        }
      }
      finally
      {
        loading = false;
      }
      // Both tables move to their current row again after loading is cleared, so their navigation
      // listeners can react to the changed lists.
      sourceAssisTable.getDataSet().goToRow(sourceAssisTable.getDataSet().getRow());
      sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());

      // Marked by hand, because the inserts ran with loading set.
      modified = true;
      showStatus();
    }
  }

  private SourceAssisSelectAction sourceAssisSelectAction = new SourceAssisSelectAction();

  private class SourceAssisSelectAllAction extends AbstractAction
  {
    public SourceAssisSelectAllAction()
    {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/selectAll.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "SELECT_ALL"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // Selecting every row first makes the select action take its multi-row branch and move the
      // whole list into the plan.
      sourceAssisTable.selectAll();
      sourceAssisSelectButton.doClick();
    }
  }

  private SourceAssisSelectAllAction sourceAssisSelectAllAction = new
      SourceAssisSelectAllAction();

  private RecordSet listPlan() throws Exception
  {
    // Lists only plans of kind BL, the kind SaveAction writes.
    ConditionTree filterTree = new ConditionTree();
    filterTree.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode node = new ConditionLeafNode("TFP_KIND",
                                                   22,
                                                   "=");
    node.setString("BL");
    filterTree.addChildLast(filterTree.getRoot(), node);
    // Unless TRANSFER_PLAN_SHARED_BETWEEN_USERS is true, a second condition limits the list to
    // plans whose OPR_ID is the current USER_ID. Both conditions hang under one AND node.
    Boolean transferPlanShared = BoolStr.getBoolean(SysParameterHelper.
        getValue("TRANSFER_PLAN_SHARED_BETWEEN_USERS"));
    if (!transferPlanShared)
    {
      node = new ConditionLeafNode("OPR_ID",
                                   1,
                                   "=");
      node.setNumber( (java.math.BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "USER_ID"));
      filterTree.addChildLast(filterTree.getRoot(), node);
    }
    HashMap<String, Object> filter = new HashMap<String, Object>();
    filter.put("filter", filterTree);
    VariantHolder<Object> data = new VariantHolder();
    data.value = new TransientRecordSet();
    VariantHolder<String> errMsg = new VariantHolder();
    if (!transferPlan.list(filter, data, errMsg))
      throw new Exception(errMsg.value);
    return (RecordSet) data.value;
  }

  private Object prepareData() throws Exception
  {
    // Slot order is fixed. prepared reads seasons, brands, colors, specs, spec values, spec
    // captions, default spec number, editions, transfer types, plan list and unit hierarchies from
    // slots 0 to 10.
    Object[] lookupSets = new Object[11];
    lookupSets[0] = com.jalratro.workbench.config.client.SysCodeHelper.
        getRecordSet("SEASON");
    lookupSets[1] = com.jalratro.crosslink.product.config.client.BrandHelper.
        getRecordSet();
    lookupSets[2] = com.jalratro.crosslink.product.config.client.ColorHelper.
        getRecordSet();
    lookupSets[3] = com.jalratro.crosslink.product.config.client.SpecHelper.
        getRecordSet();
    lookupSets[4] = com.jalratro.crosslink.product.config.client.SpecHelper.
        getSpecValues();
    lookupSets[5] = com.jalratro.crosslink.product.config.client.SpecHelper.
        getSpecCaptions();
    lookupSets[6] = com.jalratro.crosslink.product.config.client.SpecHelper.
        getDefaultSpecNumber();
    lookupSets[7] = com.jalratro.workbench.config.client.SysCodeHelper.
        getRecordSet("EDITION");
    // Transfer types for TFN documents, cloned and then stripped of every type whose BXI_ENABLED
    // is true.
    RecordSet tfnTypeRs = (RecordSet) com.jalratro.crosslink.config.client.
        BusinessTypeHelper.getByUserDocType(null, "TFN").clone();
    // Walks from the end, so deleting record i never moves a record not yet checked. Deleting
    // record 3 of 5 leaves records 0 to 2 where they were.
    for (int i = tfnTypeRs.recordCount() - 1; i >= 0; --i)
      if (BoolStr.getBoolean(tfnTypeRs.getRecord(i).getField("BXI_ENABLED").
                             getString()))
        tfnTypeRs.delete(i);
    lookupSets[8] = tfnTypeRs;
    lookupSets[9] = listPlan();
    lookupSets[10] = SysUnitHierarchyHelper.getJoinedRecordSet();
    // Both parameters are read here along with the lookups, and prepared uses them.
    uiDefaultSettings = SysParameterHelper.getValue("UI_BALANCE_TRANSFER");
    globalTransferEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
        "GLOBAL_TRANSFER_ENABLED"));
    return lookupSets;
  }

    /**
     * Loads the prepared lookup data into the data sets, configures the
     * tables and applies the saved UI default settings.
     * @param value array of the prepared lookup objects
     */
    private void prepared(Object value) {
        Object[] lookupSets = (Object[]) value;

        //initialize standard categories
        DataSetHelper.loadFromRecordSet(seasonDataSet,
                                        (RecordSet) lookupSets[0]);
        RecordSet brandDs = (RecordSet) lookupSets[1];

        DataSetHelper.loadFromRecordSet(brandDataSet, brandDs);
        DataSetHelper.loadFromRecordSet(colorDataSet,
                                        (RecordSet) lookupSets[2]);

        //initialize spec caption
        DataSetHelper.loadFromRecordSet(specDataSet,
                                        (RecordSet) lookupSets[3]);

        // Spec keys, captions and the default spec number are not data sets. They feed the
        // expanded-key settings of the five spreaded views below.
        ArrayList<Variant> specKeyValues = (ArrayList<Variant>) lookupSets[4];
        HashMap<Variant, String> specKeyCaptions =
            (HashMap<Variant, String>) lookupSets[5];
        Variant defaultSpecNumber = (Variant) lookupSets[6];
        DataSetHelper.loadFromRecordSet(editionDataSet,
                                        (RecordSet) lookupSets[7]);
        DataSetHelper.loadFromRecordSet(this.tfnTypeDataSet,
                                        (RecordSet) lookupSets[8]);
        RecordSet tfpDs = (RecordSet) lookupSets[9];

        //initialize transfer order number combo
        Vector<String> tfpNums = new Vector<String>();

        // Blank first entry for a new plan, then the listed plan numbers in the order the service
        // returned them.
        tfpNums.add("");
        for (int i = 0; i < tfpDs.recordCount(); i++) {
            tfpNums.add(tfpDs.getRecord(i).getField("TFP_NUM").getString());
        }
        tfpNumLookupCombo.setModel(new DefaultComboBoxModel<String>(tfpNums));

        //Global transfer initialization
        RecordSet unitHierRs = (RecordSet) lookupSets[10];

        DataSetHelper.loadFromRecordSet(this.unitHierDataSet, unitHierRs);

        // A blank hierarchy row with a null id goes in front of the list, so the combo can clear
        // the header's hierarchy.
        unitHierDataSet.first();
        unitHierDataSet.insertRow(true);
        unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
        unitHierDataSet.setString("UNIT_HIER_NAME", "");
        unitHierDataSet.post();

        //initialize all the size spec tables
        sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        // All five grids get the same multi-line spec header settings, grouped by SPEC_GRP_ID.
        sourceTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        sourceAssisTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        sourceAssisTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        sourceAssisTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        sourceAssisTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        balancingTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        balancingTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        balancingTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        balancingTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        allocatingTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        allocatingTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        allocatingTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        allocatingTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        //prepare all the tdDataSet required by TD table
        tfpDtlAssisTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
        // The source list and plan views share one key layout and expose STK_ON_HAND and QTY
        // respectively. The balancing and allocating views add WAREH_NUM as a key, and the result
        // view keys on both the delivering and receiving warehouse.
        tfpDtlAssisTdDataSet.setValueColumns(new String[] {
            "STK_ON_HAND=#S"});
        tfpDtlAssisTdDataSet.setEnabledValueColumns(new String[] {
            "STK_ON_HAND"});

        // Each view expands the SPEC_NUM key over the spec key values, with the captions and
        // default spec number from SpecHelper.
        tfpDtlAssisTdDataSet.setExpandedKeyValues(specKeyValues);
        tfpDtlAssisTdDataSet.setExpandedKeyCaptions(specKeyCaptions);
        tfpDtlAssisTdDataSet.setExpandedKeyName("SPEC_NUM");
        tfpDtlAssisTdDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        tfpDtlTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
        tfpDtlTdDataSet.setValueColumns(new String[] {
            "QTY=#S"});
        tfpDtlTdDataSet.setEnabledValueColumns(new String[] {
            "QTY"});

        tfpDtlTdDataSet.setExpandedKeyValues(specKeyValues);
        tfpDtlTdDataSet.setExpandedKeyCaptions(specKeyCaptions);
        tfpDtlTdDataSet.setExpandedKeyName("SPEC_NUM");
        tfpDtlTdDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        balancingTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "WAREH_NUM=WAREH_ID;WAREH_NAME",
            "COLOR_CODE=COLOR_ID;COLOR_NAME",
            "EDITION=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
        // The balancing view exposes sales, expected and on-hand quantities; the allocating view
        // adds the editable QTY.
        balancingTdDataSet.setValueColumns(new String[] {
            "SELL_QTY=#S","QTY_EXPD=#S", "STK_ON_HAND=#S"});
        balancingTdDataSet.setEnabledValueColumns(new String[] {
            "QTY_EXPD","STK_ON_HAND", "SELL_QTY"});

        balancingTdDataSet.setExpandedKeyValues(specKeyValues);
        balancingTdDataSet.setExpandedKeyCaptions(specKeyCaptions);
        balancingTdDataSet.setExpandedKeyName("SPEC_NUM");
        balancingTdDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        allocatingTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "WAREH_NUM=WAREH_ID;WAREH_NAME",
            "COLOR_CODE=COLOR_ID;COLOR_NAME",
            "EDITION=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
        allocatingTdDataSet.setValueColumns(new String[] {
            "SELL_QTY=#S","QTY_EXPD=#S", "STK_ON_HAND=#S", "QTY=#S"});
        allocatingTdDataSet.setEnabledValueColumns(new String[] {
            "QTY","QTY_EXPD","STK_ON_HAND", "SELL_QTY"});

        allocatingTdDataSet.setExpandedKeyValues(specKeyValues);
        allocatingTdDataSet.setExpandedKeyCaptions(specKeyCaptions);
        allocatingTdDataSet.setExpandedKeyName("SPEC_NUM");
        allocatingTdDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        tfpDtlAllocTdDataSet.setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "DELIV_WAREH_NUM=DELIV_WAREH_ID;DELIV_WAREH_NAME",
            "RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
            "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
            "EDITION:*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
        tfpDtlAllocTdDataSet.setValueColumns(new String[] {
            "QTY=#S"});
        tfpDtlAllocTdDataSet.setEnabledValueColumns(new String[] {
            "QTY"});

        tfpDtlAllocTdDataSet.setExpandedKeyValues(specKeyValues);
        tfpDtlAllocTdDataSet.setExpandedKeyCaptions(specKeyCaptions);
        tfpDtlAllocTdDataSet.setExpandedKeyName("SPEC_NUM");
        tfpDtlAllocTdDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        //build the warehouse and detail indexes
        tfpWarehDataSet.addIndex(new SortDescriptor("UIDX$",
            new String[] {"WAREH_NUM"},
            new boolean[1], Locale.getDefault().toString(),
            3), null);
        // These indexes match the ones buildIndex creates.
        tfpDtlDataSet.addIndex(new SortDescriptor("UIDX$",
            new String[] {"PROD_CODE"},
            new boolean[1], Locale.getDefault().toString(),
            3), null);

        // The lookups are in place, so listeners may react again and nothing counts as changed
        // yet.
        loading = false;
        modified = false;

        Vector<CodeValue> ctAssisTypeGroup = new Vector<CodeValue>();

        // Source list types: S for stock, P for popular and U for unpopular, sent as TYPE to
        // listAssisInfo.
        ctAssisTypeGroup.add(new CodeValue("S",
                                           DataModel.getDefault().
                                           getCaption("STOCK")));
        ctAssisTypeGroup.add(new CodeValue("P",
                                           res.getString("POPULAR")));
        ctAssisTypeGroup.add(new CodeValue("U",
                                           res.getString("UNPOPULAR")));
        sourceAssisTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(
            ctAssisTypeGroup));
        sourceAssisTypeCombo.setSelectedIndex(0);

        Vector<CodeValue> ctAssiBaseGroup = new Vector<CodeValue>();

        // Bases: Q for quantity and V for value, sent as BASE.
        ctAssiBaseGroup.add(new CodeValue("Q",
                                          DataModel.getDefault().
                                          getCaption("QUANTITY")));
        ctAssiBaseGroup.add(new CodeValue("V",
                                          DataModel.getDefault().
                                          getCaption("VALUE")));
        sourceAssisBaseCombo.setModel(new DefaultComboBoxModel<CodeValue>(
            ctAssiBaseGroup));
        sourceAssisBaseCombo.setSelectedIndex(0);

        //apply saved UI defaults, given as KEY=VALUE pairs separated by ';'
        if (uiDefaultSettings != null && uiDefaultSettings.trim().length() > 0) {
            // Entries are KEY=VALUE pairs separated by ';'. For example, HIST_DAYS=30;ASSIS_TYPE=P
            // sets the sales-days spinner to 30 and selects the popular type at index 1.
            for (String setting : uiDefaultSettings.split(";")) {
                String[] element = setting.split("=");

                // Entries with no value are skipped. split drops trailing empty strings, so
                // STEPPING= yields a single element.
                if (element.length < 2 || element[1].trim().length() == 0) {
                    continue;
                }
                if (element[0].equals("HIST_DAYS")) {
                    // A non-numeric HIST_DAYS or ASSIS_MAX_ROWS throws NumberFormatException out
                    // of prepared. The first-open hook then shows the error and asks the frame to
                    // close.
                    operatingSellDaysSpinner.setValue(Integer.parseInt(element[
                        1]));
                }
                else if (element[0].equals("TODAY_INCL")) {
                    operatingSellTodayIncludedCheck.setSelected(BoolStr.
                        getBoolean(
                            element[1]));
                }
                else if (element[0].equals("AUTO_CHK")) {
                    autoCheckCheck.setSelected(BoolStr.
                                               getBoolean(
                                                   element[1]));
                }
                else if (element[0].equals("ASSIS_MAX_ROWS")) {
                    sourceAssisMaxRowsSpinner.setValue(Integer.parseInt(
                        element[
                        1]));
                }
                else if (element[0].equals("ASSIS_TYPE")) {
                    // S selects index 0, P index 1, and any other value index 2.
                    sourceAssisTypeCombo.setSelectedIndex(element[1].equals("S")
                        ? 0 : element[1].equals("P") ? 1 : 2);
                }
                else if (element[0].equals("ASSIS_BASE")) {
                    // Q selects index 0, any other value index 1.
                    sourceAssisBaseCombo.setSelectedIndex(element[1].equals("Q")
                        ? 0 : 1);
                }
                else if (element[0].equals("STEPPING")) {
                    // The box is clicked, not just set, when the saved value differs from its
                    // state, so SteppingCheckActionListener rearranges the panels as it would for
                    // a user click.
                    if ((BoolStr.getBoolean(element[1]) &&
                         !steppingCheck.isSelected())
                        || (!BoolStr.getBoolean(element[1]) &&
                            steppingCheck.isSelected())) {
                        steppingCheck.doClick();
                    }
                }
                else if (element[0].equals("SL_QTY")) {
                    // Clicking fires the box's item listener, which shows or hides the SELL_QTY
                    // columns. QTY_EXPD and STK_ON_HAND below work the same way.
                    if ((BoolStr.getBoolean(element[1]) &&
                         !operatingSellQtyCheck.isSelected())
                        || (!BoolStr.getBoolean(element[1]) &&
                            operatingSellQtyCheck.isSelected())) {
                        operatingSellQtyCheck.doClick();
                    }
                }
                else if (element[0].equals("QTY_EXPD")) {
                    if ((BoolStr.getBoolean(element[1]) &&
                         !operatingQtyExpdCheck.isSelected())
                        || (!BoolStr.getBoolean(element[1]) &&
                            operatingQtyExpdCheck.isSelected())) {
                        operatingQtyExpdCheck.doClick();
                    }
                }
                else if (element[0].equals("STK_ON_HAND")) {
                    if ((BoolStr.getBoolean(element[1]) &&
                         !operatingStkOnHandCheck.isSelected())
                        || (!BoolStr.getBoolean(element[1]) &&
                            operatingStkOnHandCheck.isSelected())) {
                        operatingStkOnHandCheck.doClick();
                    }
                }
                else if (element[0].equals("SPREADED")) {
                    // SPREADED can only switch spreaded mode on; a false value leaves the box as
                    // it is.
                    if (!spreadedCheck.isSelected() &&
                        BoolStr.getBoolean(element[1])) {
                        spreadedCheck.doClick();
                    }
                }
            }
        }

        unitHierLabel.setVisible(globalTransferEnabled);
        unitHierCombo.setVisible(globalTransferEnabled);
        if (!globalTransferEnabled) {
            // The component right after unitHierCombo is the separator added behind it in
            // initialize, hidden along with the combo.
            mainToolBar.getComponent(mainToolBar.getComponentIndex(unitHierCombo) +
                                     1).
                setVisible(false);
        }

        showStatus();
        // With plans listed, index 1 selects the first plan number and the combo listener loads
        // it. Otherwise the blank entry is selected, which empties the frame through CancelAction.
        if (tfpDs.recordCount() > 0) {
            tfpNumLookupCombo.setSelectedIndex(1);
        }
        else {
            tfpNumLookupCombo.setSelectedIndex(0);
        }
    }

    private void validateDetail(DataSet dataSet, ReadWriteRow newRow,
                                ReadRow oldRow) throws Exception {
        // Called from the adding and updating listeners, so a thrown ColumnRequiredException stops
        // the post and points the user at the right table. Warehouses need WAREH_NUM and plan
        // lines need PROD_CODE.
        if (dataSet == tfpWarehDataSet) {
            if (newRow.getString("WAREH_NUM").length() == 0) {
                throw new ColumnRequiredException(
                    newRow.getColumn("WAREH_NUM"), warehouseTable);
            }
        }
        else if (dataSet == tfpDtlDataSet) {
            if (newRow.getString("PROD_CODE").length() == 0) {
                throw new ColumnRequiredException(
                    newRow.getColumn("PROD_CODE"), sourceTable);
            }

            // An empty plan quantity becomes 1 before the row is stored.
            if (newRow.isNull("QTY")) {
                newRow.setBigDecimal("QTY", BigDecimal.ONE);
            }
        }
    }

    private void buildIndex() {
        SortDescriptor warehIndex = new SortDescriptor("UIDX$",
            new String[] {"WAREH_NUM"},
            new boolean[1], Locale.getDefault().toString(),
            3);
        // Each index is dropped and added again under the same name UIDX$, so a reload rebuilds
        // it. Each key column gets a false flag from the fresh boolean array.
        tfpWarehDataSet.dropIndex(warehIndex, null);
        tfpWarehDataSet.addIndex(warehIndex, null);

        SortDescriptor dtlIndex = new SortDescriptor("UIDX$",
            new String[] {"PROD_CODE"},
            new boolean[1], Locale.getDefault().toString(),
            3);
        tfpDtlDataSet.dropIndex(dtlIndex, null);
        tfpDtlDataSet.addIndex(dtlIndex, null);

        // Result lines are indexed by delivering warehouse, receiving warehouse and product, the
        // same triple isResultDuplicated compares.
        SortDescriptor dtlAllocIndex = new SortDescriptor("UIDX$",
            new String[] {"DELIV_WAREH_NUM", "RCV_WAREH_NUM", "PROD_CODE"},
            new boolean[3], Locale.getDefault().toString(),
            3);
        tfpDtlAllocDataSet.dropIndex(dtlAllocIndex, null);
        tfpDtlAllocDataSet.addIndex(dtlAllocIndex, null);
    }

    private void prepareRefreshAssisOptions(HashMap<String, Object> optionsMap) {
        // warehIdList is rebuilt only when it is null, reading WAREH_ID from every warehouse row
        // in order.
        if (warehIdList == null) {
            //Get warehouse id list
            int row = tfpWarehDataSet.getRow();

            tfpWarehDataSet.first();
            // Filled locally: the walk may post an edited line, which sets warehIdList to null.
            BigDecimal[] list = new BigDecimal[tfpWarehDataSet.getRowCount()];
            for (int i = 0; i < tfpWarehDataSet.getRowCount(); i++) {
                list[i] = tfpWarehDataSet.getBigDecimal("WAREH_ID");
                tfpWarehDataSet.next();
            }
            warehIdList = list;
            // The cursor goes back to the row it was on; a negative row means there was none.
            if (row >= 0) {
                tfpWarehDataSet.goToRow(row);
            }
        }
        optionsMap.put("WAREH_ID_LIST", warehIdList);

        //Calculate default from date and to date
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // The date parts are kept and the time cleared, so toDate is midnight of today, or of
        // yesterday when today is excluded.
        calendar.clear();
        calendar.set(year, month, day);
        if (!operatingSellTodayIncludedCheck.isSelected()) {
            calendar.add(Calendar.DATE, -1);
        }

        Date toDate = calendar.getTime();

        // fromDate lies days minus 1 before toDate. With today the 10th and 7 days: including
        // today gives the 4th to the 10th, and excluding today gives the 3rd to the 9th.
        calendar.add(Calendar.DATE, -(Integer) operatingSellDaysSpinner.
                     getValue() + 1);

        Date fromDate = calendar.getTime();

        optionsMap.put("FROM_DATE", fromDate);
        optionsMap.put("TO_DATE", toDate);
    }

	// Expected quantity per warehouse = stock on hand plus incoming minus outgoing result quantities
	private void fillInBalancingTable() {
		// Remembers the cursor and turns off data set events, so the walk below fires no
		// navigation listeners. The previous loading value is restored at the end.
		int row = balancingDataSet.getRow();
		balancingDataSet.enableDataSetEvents(false);
		boolean loadingSaved = loading;
		loading = true;
		try {
			balancingDataSet.first();
			while (balancingDataSet.inBounds()) {
				// Each row starts from its on-hand stock, and the scan then nets every complete
				// result line of the same product. Example: stock 10, one line delivering 3 from
				// this warehouse and one receiving 5 give QTY_EXPD 10 - 3 + 5 = 12.
				balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet.getBigDecimal("STK_ON_HAND"));
				BigDecimal warehId = balancingDataSet.getBigDecimal("WAREH_ID");
				BigDecimal prodId = balancingDataSet.getBigDecimal("PROD_ID");
				BigDecimal qty = BigDecimal.ZERO;
				// The four variants are reused for every result row read by index.
				Variant[] v = { new Variant(), new Variant(), new Variant(), new Variant() };
				for (int i = 0; i < resultDataSet.getRowCount(); i++) {
					resultDataSet.getVariant("PROD_ID", i, v[0]);
					resultDataSet.getVariant("DELIV_WAREH_ID", i, v[1]);
					resultDataSet.getVariant("RCV_WAREH_ID", i, v[2]);
					resultDataSet.getVariant("QTY", i, v[3]);
					// A line still missing a value moves nothing.
					if (v[0].isNull() || v[1].isNull() || v[2].isNull() || v[3].isNull()) {
						continue;
					}
					// Only lines of this row's product count, whichever warehouse is the partner.
					// A line is subtracted when this warehouse delivers and added when it
					// receives.
					if (v[0].getBigDecimal().compareTo(prodId) == 0) {
						if (v[1].getBigDecimal().compareTo(warehId) == 0) {
							qty = qty.subtract(v[3].getBigDecimal());
						}
						if (v[2].getBigDecimal().compareTo(warehId) == 0) {
							qty = qty.add(v[3].getBigDecimal());
						}
					}
				}
				balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet.getBigDecimal("QTY_EXPD").add(qty));
				balancingDataSet.next();
			}
			return;
		} catch (Exception e) {
			// Errors are printed and rows past the failure keep their values. finally still
			// restores the cursor, events and loading.
			e.printStackTrace();
			return;
		} finally {
			balancingDataSet.goToRow(row);
			balancingDataSet.enableDataSetEvents(true);
			loading = loadingSaved;
		}
	}

	private void buildBalancingTable() {
		// Both working grids are emptied up front, so they stay empty when the conditions below
		// are not met.
		balancingDataSet.empty();
		allocatingDataSet.empty();
		// Only refresh when warehouses and a usable source product (or product class when spreaded) are chosen
		if (tfpWarehDataSet.getRowCount() != 0
				&& (!steppingCheck.isSelected() || sourceTable.getDataSet().getRowCount() != 0)
				&& (steppingCheck.isSelected() || sourceAssisTable.getDataSet().getRowCount() != 0)
				&& (spreadedCheck.isSelected() || (!steppingCheck.isSelected()
				|| !sourceTable.getDataSet().isNull("PROD_ID"))
				&& (steppingCheck.isSelected() || !sourceAssisTable.getDataSet().isNull("PROD_ID")))
				&& (!spreadedCheck.isSelected() || (!steppingCheck.isSelected()
				|| !sourceTable.getDataSet().isNull("PROD_CLS_ID"))
				&& (steppingCheck.isSelected() || !sourceAssisTable.getDataSet().isNull("PROD_CLS_ID")))) {
			HashMap<String, Object> optionsMap = new HashMap<String, Object>();
			// Stepping takes the key from the plan lines, otherwise from the source list. Spreaded
			// mode reads it through the corresponding spreaded view.
			DataSet set = spreadedCheck.isSelected()
					? steppingCheck.isSelected() ? tfpDtlTdDataSet : tfpDtlAssisTdDataSet
					: steppingCheck.isSelected() ? tfpDtlDataSet : tfpDtlAssisDataSet;
			// Non-spreaded mode asks for one product; spreaded mode asks for a class, color and
			// edition.
			if (!spreadedCheck.isSelected()) {
				optionsMap.put("PROD_ID", ((StorageDataSet) set).getBigDecimal("PROD_ID"));
			} else {
				optionsMap.put("PROD_CLS_ID", ((StorageDataSet) set).getBigDecimal("PROD_CLS_ID"));
				optionsMap.put("COLOR_ID", ((StorageDataSet) set).getBigDecimal("COLOR_ID"));
				optionsMap.put("EDITION", ((StorageDataSet) set).getString("EDITION"));
			}
			// Adds the warehouse ids and the sales date range.
			prepareRefreshAssisOptions(optionsMap);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder<Object> list = new VariantHolder<Object>();
					list.value = new TransientRecordSet();
					VariantHolder<String> errMsg = new VariantHolder<String>();

					// The service fills the record set that the hook loads into balancingDataSet;
					// a failure becomes an exception with its message.
					if (!transferPlan.refreshWarehouseInfo(optionsMap, list,
							errMsg)) {
						throw new Exception(errMsg.value);
					}

					return list.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					worker.setHook(null);
					// The reply is loaded, QTY_EXPD is computed from the current result lines, and
					// the cursor goes to the first row, where the balancing navigation listener
					// can build the allocating grid.
					DataSetHelper.loadFromRecordSet(balancingDataSet,
							(TransientRecordSet) data);
					fillInBalancingTable();
					balancingDataSet.first();
				}
			});
			worker.start();
			return;
		}
	}

	private void buildAllocatingTable() {
		// An empty balancing grid leaves nothing to allocate; the allocating grid keeps its rows.
		if (balancingDataSet.isEmpty()) {
			return;
		}
		// The key is read through balancingTable's current data set, which is the spreaded view in
		// spreaded mode. In that mode prodId stays null and matching falls back to class, color
		// and edition.
		BigDecimal warehId = balancingTable.getDataSet().getBigDecimal("WAREH_ID");
		BigDecimal prodClsId = balancingTable.getDataSet().getBigDecimal("PROD_CLS_ID");
		BigDecimal colorId = balancingTable.getDataSet().getBigDecimal("COLOR_ID");
		String edition = balancingTable.getDataSet().getString("EDITION");
		BigDecimal prodId = null;
		if (!spreadedCheck.isSelected()) {
			prodId = balancingDataSet.getBigDecimal("PROD_ID");
		} else {
			prodId = null;
		}
		// Inserts and deletes are opened only for the rebuild and closed again in finally.
		allocatingDataSet.setEnableDelete(true);
		allocatingDataSet.setEnableInsert(true);
		allocatingTdDataSet.setEnableDelete(true);
		allocatingTdDataSet.setEnableInsert(true);
		allocatingDataSet.empty();
		boolean loadingSaved = loading;
		try {
			// loading keeps the QTY change listener out while QTY is filled in.
			loading = true;
			windowDataSet.first();
			while (windowDataSet.inBounds()) {
				// Other warehouses holding the same product (or the same class/color/edition when spreaded)
				if (!windowDataSet.getBigDecimal("WAREH_ID").equals(warehId) && (prodId != null
						&& windowDataSet.getBigDecimal("PROD_ID").equals(prodId) || prodId == null
						&& windowDataSet.getBigDecimal("PROD_CLS_ID").equals(prodClsId)
						&& windowDataSet.getBigDecimal("COLOR_ID").equals(colorId)
						&& windowDataSet.getString("EDITION").equals(edition))) {
					// One row for each other warehouse with the matching product, copied from the
					// balancing row together with its stock, sales and expected quantities.
					allocatingDataSet.insertRow(false);
					allocatingDataSet.setBigDecimal("WAREH_ID", windowDataSet.getBigDecimal("WAREH_ID"));
					allocatingDataSet.setString("WAREH_NUM", windowDataSet.getString("WAREH_NUM"));
					allocatingDataSet.setString("WAREH_NAME", windowDataSet.getString("WAREH_NAME"));
					allocatingDataSet.setBigDecimal("PROD_ID", windowDataSet.getBigDecimal("PROD_ID"));
					allocatingDataSet.setString("PROD_CODE", windowDataSet.getString("PROD_CODE"));
					allocatingDataSet.setString("PROD_NAME", windowDataSet.getString("PROD_NAME"));
					allocatingDataSet.setString("PROD_CLS_CODE", windowDataSet.getString("PROD_CLS_CODE"));
					allocatingDataSet.setBigDecimal("COLOR_ID", windowDataSet.getBigDecimal("COLOR_ID"));
					allocatingDataSet.setString("EDITION", windowDataSet.getString("EDITION"));
					allocatingDataSet.setBigDecimal("SPEC_ID", windowDataSet.getBigDecimal("SPEC_ID"));
					allocatingDataSet.setString("SPEC_GRP_ID", windowDataSet.getString("SPEC_GRP_ID"));
					allocatingDataSet.setBigDecimal("SELL_QTY", windowDataSet.getBigDecimal("SELL_QTY"));
					allocatingDataSet.setBigDecimal("STK_ON_HAND", windowDataSet.getBigDecimal("STK_ON_HAND"));
					allocatingDataSet.setBigDecimal("QTY_EXPD", windowDataSet.getBigDecimal("QTY_EXPD"));
					// QTY is this warehouse's net result movement of the product with all partner
					// warehouses, received minus delivered. Example: received 4 and delivered 1
					// gives 3 in export mode, and -3 in import mode after the negation.
					BigDecimal qty = BigDecimal.ZERO;
					Variant[] v = { new Variant(), new Variant(), new Variant(), new Variant() };
					for (int i = 0; i < resultDataSet.getRowCount(); i++) {
						resultDataSet.getVariant("PROD_ID", i, v[0]);
						resultDataSet.getVariant("DELIV_WAREH_ID", i, v[1]);
						resultDataSet.getVariant("RCV_WAREH_ID", i, v[2]);
						resultDataSet.getVariant("QTY", i, v[3]);
						if (v[0].isNull() || v[1].isNull() || v[2].isNull() || v[3].isNull()) {
							continue;
						}
						if (v[0].getBigDecimal().compareTo(windowDataSet.getBigDecimal("PROD_ID")) == 0) {
							if (v[1].getBigDecimal().compareTo(windowDataSet.getBigDecimal("WAREH_ID")) == 0) {
								qty = qty.subtract(v[3].getBigDecimal());
							}
							if (v[2].getBigDecimal().compareTo(windowDataSet.getBigDecimal("WAREH_ID")) == 0) {
								qty = qty.add(v[3].getBigDecimal());
							}
						}
					}
					if (!operatingExportModeRadio.isSelected()) {
						qty = qty.negate();
					}
					allocatingDataSet.setBigDecimal("QTY", qty);
					allocatingDataSet.post();
				}
				windowDataSet.next();
			}
		} finally {
			loading = loadingSaved;
			allocatingDataSet.setEnableDelete(false);
			allocatingDataSet.setEnableInsert(false);
			allocatingTdDataSet.setEnableDelete(false);
			allocatingTdDataSet.setEnableInsert(false);
		}
		// The cursor goes to the first allocating row.
		allocatingDataSet.first();
	}

	private void allocatingColumnVisibleChanged(JCheckBox item) {
		// Ignored while loading.
		if (loading) {
			return;
		}
		// Detach the tables while column visibility changes, then attach them again
		balancingTable.setDataSet(null);
		allocatingTable.setDataSet(null);
		// Only the box that fired is applied. SELL_QTY, STK_ON_HAND and QTY_EXPD change in both
		// grids, QTY only in the allocating one.
		if (item == operatingSellQtyCheck) {
			if (operatingSellQtyCheck.isSelected()) {
				balancingDataSet.getColumn("SELL_QTY").setVisible(1);
				allocatingDataSet.getColumn("SELL_QTY").setVisible(1);
			} else {
				balancingDataSet.getColumn("SELL_QTY").setVisible(0);
				allocatingDataSet.getColumn("SELL_QTY").setVisible(0);
			}
		}
		if (item == operatingStkOnHandCheck) {
			if (operatingStkOnHandCheck.isSelected()) {
				balancingDataSet.getColumn("STK_ON_HAND").setVisible(1);
				allocatingDataSet.getColumn("STK_ON_HAND").setVisible(1);
			} else {
				balancingDataSet.getColumn("STK_ON_HAND").setVisible(0);
				allocatingDataSet.getColumn("STK_ON_HAND").setVisible(0);
			}
		}
		if (item == operatingQtyExpdCheck) {
			if (operatingQtyExpdCheck.isSelected()) {
				balancingDataSet.getColumn("QTY_EXPD").setVisible(1);
				allocatingDataSet.getColumn("QTY_EXPD").setVisible(1);
			} else {
				balancingDataSet.getColumn("QTY_EXPD").setVisible(0);
				allocatingDataSet.getColumn("QTY_EXPD").setVisible(0);
			}
		}
		if (item == operatingTfoQtyCheck) {
			if (operatingTfoQtyCheck.isSelected()) {
				allocatingDataSet.getColumn("QTY").setVisible(1);
			} else {
				allocatingDataSet.getColumn("QTY").setVisible(0);
			}
		}
		// The tables are attached again, to the spreaded views in spreaded mode.
		if (spreadedCheck.isSelected()) {
			balancingTdDataSet.setDataSet(balancingDataSet);
			allocatingTdDataSet.setDataSet(allocatingDataSet);
			balancingTable.setDataSet(balancingTdDataSet);
			allocatingTable.setDataSet(allocatingTdDataSet);
		} else {
			balancingTable.setDataSet(balancingDataSet);
			allocatingTable.setDataSet(allocatingDataSet);
		}
		// Moving to the current row again settles each table's position now that its data set is
		// attached.
		if (balancingTable.getDataSet().getRowCount() > 0) {
			balancingTable.getDataSet().goToRow(balancingTable.getDataSet().getRow());
		}
		if (allocatingTable.getDataSet().getRowCount() > 0) {
			allocatingTable.getDataSet().goToRow(allocatingTable.getDataSet().getRow());
		}
	}

	private void showStatus() {
		// Refresh, generate and remove need a saved plan, so a blank plan number disables them.
		if (tfpNumLookupCombo.getSelectedItem().toString().equals("")) {
			refreshAction.setEnabled(false);
			generateAction.setEnabled(false);
			removeAction.setEnabled(false);
		} else {
			refreshAction.setEnabled(true);
			generateAction.setEnabled(true);
			removeAction.setEnabled(true);
		}
		// While there are unsaved changes the plan combo is locked, and only then are Save and
		// Cancel enabled.
		tfpNumLookupCombo.setEnabled(!modified);
		saveAction.setEnabled(modified);
		cancelAction.setEnabled(modified);
		// Delete and clear actions are enabled only while their set has rows; the source select
		// actions likewise need list rows.
		if (tfpWarehDataSet.rowCount() > 0) {
			warehouseDeleteAction.setEnabled(true);
			warehouseClearAction.setEnabled(true);
		} else {
			warehouseDeleteAction.setEnabled(false);
			warehouseClearAction.setEnabled(false);
		}
		if (tfpDtlDataSet.rowCount() > 0) {
			sourceDeleteAction.setEnabled(true);
			sourceClearAction.setEnabled(true);
		} else {
			sourceDeleteAction.setEnabled(false);
			sourceClearAction.setEnabled(false);
		}
		if (tfpDtlAssisDataSet.rowCount() > 0) {
			sourceAssisSelectAction.setEnabled(true);
			sourceAssisSelectAllAction.setEnabled(true);
		} else {
			sourceAssisSelectAction.setEnabled(false);
			sourceAssisSelectAllAction.setEnabled(false);
		}
		if (tfpDtlAllocDataSet.rowCount() > 0) {
			resultDeleteAction.setEnabled(true);
			resultClearAction.setEnabled(true);
		} else {
			resultDeleteAction.setEnabled(false);
			resultClearAction.setEnabled(false);
		}
		if (allocatingDataSet.rowCount() > 0) {
			operatingClearAction.setEnabled(true);
		} else {
			operatingClearAction.setEnabled(false);
		}
		// Counts rows of the set resultTable shows, which changes with spreaded mode.
		resultRowCountLabel.setText(Integer.toString(resultTable.getDataSet().getRowCount()));
	}

    private class TfpDataSetEditListener extends EditAdapter {
        @Override
        public void modifying(DataSet dataSet) {
            // Marks the plan modified on the first header edit outside loading; showStatus runs
            // only on that transition.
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
            // A new header takes the first transfer type. The write is deferred with invokeLater,
            // so it happens after the insert returns.
            if (BalanceTransferFrame.this.tfnTypeDataSet.rowCount() > 0) {
                BalanceTransferFrame.this.tfnTypeDataSet.goToRow(0);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
					public void run() {
                        dataSet.setString("TFN_TYPE", BalanceTransferFrame.this.tfnTypeDataSet
                                .getString("TFN_TYPE"));
                    }
                });
            }
        }
    }

    private class TfpWarehDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent event) {
            if (BalanceTransferFrame.this.loading)
                return;

            // Any change outside loading makes the warehouse id cache stale.
            BalanceTransferFrame.this.warehIdList = null;

            // Only events with id 1 or 2 mark the plan modified.
            if (event.getID() == 1
                    || event.getID() == 2) {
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
            // Deleting a warehouse removes its rows elsewhere: the first balancing row and the
            // first allocating row with its WAREH_ID, and every result line delivering from or
            // receiving into it.
            if (BalanceTransferFrame.this.loading)
                return;

            BigDecimal warehId = BalanceTransferFrame.this.tfpWarehDataSet
                    .getBigDecimal("WAREH_ID");

            DataRow balancingDataRow = new DataRow(
                    BalanceTransferFrame.this.balancingDataSet, "WAREH_ID");
            balancingDataRow.setBigDecimal("WAREH_ID", warehId);

            if (BalanceTransferFrame.this.balancingDataSet.locate(balancingDataRow, Locate.FIRST))
                BalanceTransferFrame.this.balancingDataSet.deleteRow();

            DataRow allocatingDataRow = new DataRow(
                    BalanceTransferFrame.this.allocatingDataSet, "WAREH_ID");
            allocatingDataRow.setBigDecimal("WAREH_ID", warehId);

            if (BalanceTransferFrame.this.allocatingDataSet.locate(allocatingDataRow, Locate.FIRST))
                BalanceTransferFrame.this.allocatingDataSet.deleteRow();

            DataRow tfpDtlAllocDataRow = new DataRow(
                    BalanceTransferFrame.this.tfpDtlAllocDataSet, "DELIV_WAREH_ID");
            tfpDtlAllocDataRow.setBigDecimal("DELIV_WAREH_ID", warehId);

            // locate starts from the first row on each pass, so each loop ends when no line with
            // this warehouse remains.
            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(tfpDtlAllocDataRow, Locate.FIRST))
                BalanceTransferFrame.this.tfpDtlAllocDataSet.deleteRow();

            tfpDtlAllocDataRow = new DataRow(BalanceTransferFrame.this.tfpDtlAllocDataSet,
                    "RCV_WAREH_ID");
            tfpDtlAllocDataRow.setBigDecimal("RCV_WAREH_ID", warehId);

            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(tfpDtlAllocDataRow, Locate.FIRST))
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
        public void dataChanged(DataChangeEvent event) {
            if (BalanceTransferFrame.this.loading)
                return;

            // Only events with id 1 or 2 mark the plan modified.
            if (event.getID() == 1
                    || event.getID() == 2) {
                BalanceTransferFrame.this.modified = true;

                BalanceTransferFrame.this.showStatus();
            }
        }

        @Override
        public void postRow(DataChangeEvent event) {
            // After a plan line posts outside loading and allocation, an empty QTY becomes 1, and
            // in non-spreaded mode the balancing table is rebuilt.
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating)
                return;

            if (BalanceTransferFrame.this.tfpDtlDataSet.isNull("QTY")) // 如果原来的数量为空
                BalanceTransferFrame.this.tfpDtlDataSet.setBigDecimal("QTY", BigDecimal.ONE); // 设定数量为1

            if (!BalanceTransferFrame.this.spreadedCheck.isSelected())
                BalanceTransferFrame.this.buildBalancingTable();
        }
    }

    private class TfpDtlDataSetLoadRowListener implements LoadRowListener {
        @Override
        public void loadRow(int status, ReadWriteRow row) {
            // Every row loaded into the plan lines gets QTY 1, whatever quantity it carried.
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

            DataRow tfpDtlAllocDataRow = new DataRow(
                    BalanceTransferFrame.this.tfpDtlAllocDataSet, "PROD_ID");
            tfpDtlAllocDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.tfpDtlAllocDataSet.locate(tfpDtlAllocDataRow, Locate.FIRST))
                BalanceTransferFrame.this.tfpDtlAllocDataSet.deleteRow();

            DataRow balancingDataRow = new DataRow(
                    BalanceTransferFrame.this.balancingDataSet, "PROD_ID");
            balancingDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.balancingDataSet.locate(balancingDataRow, Locate.FIRST))
                BalanceTransferFrame.this.balancingDataSet.deleteRow();

            DataRow allocatingDataRow = new DataRow(
                    BalanceTransferFrame.this.allocatingDataSet, "PROD_ID");
            allocatingDataRow.setBigDecimal("PROD_ID", BalanceTransferFrame.this.tfpDtlDataSet
                    .getBigDecimal("PROD_ID"));

            while (BalanceTransferFrame.this.allocatingDataSet.locate(allocatingDataRow, Locate.FIRST))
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

    private class TfpDtlDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            // Stepping, non-spreaded: moving through the plan lines rebuilds the balancing table.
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
            // Non-stepping, non-spreaded: moving through the source list rebuilds the balancing
            // table.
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
            // Both the class and spec keys are needed to name a product; without them PROD_CODE is
            // cleared.
            if (keyRow.getString("PROD_CLS_CODE").length() == 0
                    || keyRow.getString("SPEC_NUM").length() == 0) {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");

                return;
            }

            VariantHolder<Object> data = new VariantHolder();

            data.value = new TransientRecordSet();

            VariantHolder<String> errMsg = new VariantHolder();
            try {
                // The product is looked up by class code, color code, '#' plus spec number, and
                // edition. Setting PROD_CODE then runs its change listener, which finds prodRecord
                // holding the same code and fills the product columns from it without a second
                // lookup.
                if (!ProductHelper
                        .getByNumber(
                                new Object[] { keyRow.getString("PROD_CLS_CODE"),
                                        keyRow.getString("COLOR_CODE"),
                                        "#" + keyRow.getString("SPEC_NUM"),
                                        keyRow.getString("EDITION") }, false, null, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }

                BalanceTransferFrame.this.prodRecord = ((RecordSet) data.value).getRecord(0);

                dataSet.getDataSet().setString(
                        "PROD_CODE",
                        BalanceTransferFrame.this.prodRecord.getField("PROD_CODE").getString());
            } catch (Exception e) {
                // Any failure is rethrown as a DataSetException with the same message, which
                // rejects the key edit.
                throw new DataSetException(e.getMessage());
            }
        }
    }

    private class TfpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void postRow(DataChangeEvent event) {
            // Stepping, spreaded: posting a line in the spreaded plan view rebuilds the balancing
            // table.
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating
                    || !BalanceTransferFrame.this.steppingCheck.isSelected())
                return;

            if (BalanceTransferFrame.this.spreadedCheck.isSelected())
                buildBalancingTable();

        }
    }

    private class TfpDtlTdDataSetNavigationListener implements NavigationListener {
        @Override
        public void navigated(NavigationEvent event) {
            // Stepping, spreaded: moving through the spreaded plan view rebuilds the balancing
            // table.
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
            // Non-stepping, spreaded: moving through the spreaded source list rebuilds the
            // balancing table.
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
            // A row removed from the source list outside loading marks the plan modified.
            if (BalanceTransferFrame.this.loading)
                return;

            BalanceTransferFrame.this.modified = true;

            BalanceTransferFrame.this.showStatus();
        }
    }

    private class DataSetDataChangeListener extends DataChangeAdapter {
        @Override
        public void dataChanged(DataChangeEvent event) {
            // Any result change outside loading and allocation marks the plan modified.
            if (BalanceTransferFrame.this.loading || BalanceTransferFrame.this.isAllocating)
                return;

            BalanceTransferFrame.this.modified = true;

            BalanceTransferFrame.this.showStatus();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Toolbars dragged out of the frame float in their own windows; those windows are
            // disposed together with the frame.
            JToolBar[] toolBars = { BalanceTransferFrame.this.mainToolBar,
                    BalanceTransferFrame.this.warehouseToolBar,
                    BalanceTransferFrame.this.sourceToolBar,
                    BalanceTransferFrame.this.sourceAssisToolBar,
                    BalanceTransferFrame.this.operatingToolBar,
                    BalanceTransferFrame.this.resultToolBar };
            for (int i = 0; i < toolBars.length; i++) {
                JToolBar toolBar = toolBars[i];

                Container container = toolBar.getTopLevelAncestor();

                // 关闭已浮动出去的工具栏窗口
                if ((container instanceof Window)) {
                    ((Window) container).dispose();
                }
            }

            // allocatingDataSet leaves the exception adapter it joined on first open.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] { BalanceTransferFrame.this.allocatingDataSet });
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // With unsaved changes, the user chooses to save, discard or stay.
            if (BalanceTransferFrame.this.modified) {
                switch (JOptionPane
                        .showConfirmDialog(
                                BalanceTransferFrame.this,
                                DataModel.getDefault().getSentence(
                                        "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                BalanceTransferFrame.this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    // Yes: the save runs, and the installed cleaner disposes the frame only if
                    // modified is false by then, which SaveAction's hook sets after a successful
                    // save. Otherwise the frame stays open with its changes.
                    BalanceTransferFrame.this.worker
                            .setCleaner(new WireWorker.Cleaner() {
                                @Override
								public void clean() {
                                    BalanceTransferFrame.this.worker.setCleaner(null);

                                    if (!BalanceTransferFrame.this.modified)
                                        BalanceTransferFrame.this.dispose();
                                }
                            });

                    BalanceTransferFrame.this.saveAction
                            .actionPerformed(new ActionEvent(
                                    BalanceTransferFrame.this.saveAction, 0,
                                    (String) BalanceTransferFrame.this.saveAction
                                            .getValue("ActionCommandKey")));

                    break;
                case JOptionPane.NO_OPTION:
                    // No: any running job is interrupted and the frame closes without saving.
                    BalanceTransferFrame.this.worker.interrupt();

                    BalanceTransferFrame.this.dispose();

                    break;
                // The frame stays open and keeps its changes, also when the prompt is closed
                // without an answer.
                case JOptionPane.CANCEL_OPTION:
                default:
                    break;
                }
            } else {
                // Nothing unsaved: any running job is interrupted and the frame closes.
                BalanceTransferFrame.this.worker.interrupt();

                BalanceTransferFrame.this.dispose();
            }
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Runs once; later opened events do nothing.
            if (!BalanceTransferFrame.this.firstOpened)
                return;

            // allocatingDataSet errors are routed through the shared exception adapter with this
            // frame.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] { BalanceTransferFrame.this.allocatingDataSet },
                    BalanceTransferFrame.this);

            // Binds the worker to this frame, with progressPanel for progress and mainToolBar
            // among its components.
            BalanceTransferFrame.this.worker.attachDesktop(BalanceTransferFrame.this.getTitle(), 3,
                    BalanceTransferFrame.this.progressPanel,
                    new Component[] { BalanceTransferFrame.this.mainToolBar, null });

            // Lookup data loads in the worker's job, and the hook then applies it through
            // prepared.
            BalanceTransferFrame.this.worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    return BalanceTransferFrame.this.prepareData();
                }
            });

            BalanceTransferFrame.this.worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object value) {
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    BalanceTransferFrame.this.firstOpened = false;

                    boolean success = true;
                    // A failure in prepared is shown to the user, and the frame is then asked to
                    // close.
                    try {
                        BalanceTransferFrame.this.prepared(value);
                    } catch (Exception e) {
                        success = false;

                        JOptionPane.showMessageDialog(BalanceTransferFrame.this, ExceptionFormat
                                .format(e), BalanceTransferFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    }

                    if (!success) {
                        BalanceTransferFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

                        return;
                    }
                }
            });
            // If the load fails or is resumed, all three callbacks are cleared and the frame is
            // asked to close.
            BalanceTransferFrame.this.worker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable throwable) {
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    BalanceTransferFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            BalanceTransferFrame.this.worker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    BalanceTransferFrame.this.worker.setHook(null);
                    BalanceTransferFrame.this.worker.setCorrector(null);
                    BalanceTransferFrame.this.worker.setResumer(null);

                    BalanceTransferFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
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
        // Compares resultTable's current line with the row driving the balancing table, the plan
        // line when stepping and the source row otherwise: by class, color and edition in spreaded
        // mode, by product otherwise. Only a match recomputes QTY_EXPD and rebuilds the allocating
        // grid.
        DataSet sourceDataSet = this.steppingCheck.isSelected() ? sourceTable.getDataSet()
                : sourceAssisTable.getDataSet();
        if (this.spreadedCheck.isSelected()) {
            matched = resultTable.getDataSet().getBigDecimal("PROD_CLS_ID")
                    .equals(sourceDataSet.getBigDecimal("PROD_CLS_ID"))
                    && resultTable.getDataSet().getBigDecimal("COLOR_ID")
                            .equals(sourceDataSet.getBigDecimal("COLOR_ID"))
                    && resultTable.getDataSet().getString("EDITION")
                            .equals(sourceDataSet.getString("EDITION"));
        } else {
            matched = resultTable.getDataSet().getBigDecimal("PROD_ID")
                    .equals(sourceDataSet.getBigDecimal("PROD_ID"));
        }
        if (matched) {
            fillInBalancingTable();
            buildAllocatingTable();
        }
    }

    /** 调拨单按条件查询结果的事件监听器 */
    private class BalancingDataSetNavigationListener implements NavigationListener{
        public void navigated(NavigationEvent event) {
            // Non-spreaded: moving through the balancing rows rebuilds the allocating grid for the
            // new row.
            if (loading || isAllocating)
                return;
            if(! spreadedCheck.isSelected()){
                buildAllocatingTable();
            }
        }
    }

    /** 调拨单明细查询结果的事件监听器 */
    private class BalancingTdDataSetNavigationListener implements NavigationListener{
        public void navigated(NavigationEvent event) {
            // Spreaded counterpart, driven through the balancing view.
            if (loading || isAllocating)
                return;
            if(spreadedCheck.isSelected()){
                buildAllocatingTable();
            }
        }
    }
    /** 生成“调拨”数据界面事件监听器 */
    private class TfpDtlAllocDataSetEditListener extends EditAdapter {
        public void added(DataSet dataSet) {
            // A result line added or deleted by the user refreshes the working grids when it
            // concerns the current source row, and marks the plan modified. Lines written by the
            // QTY listener run under isAllocating and are skipped.
            if (loading || isAllocating)
                return;

            modifyBalanceandAllocatefromResult();
            modified = true;
            showStatus();
        }

        public void deleted(DataSet dataSet) {
            if (loading || isAllocating)
                return;

            modifyBalanceandAllocatefromResult();
            modified = true;
            showStatus();
         }

        /**
         * New and updated lines are validated only when edited directly.
         */
        public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
            if (loading || isAllocating)
                return;

            validateResultData(dataSet, newRow, null);
        }

        public void updating(DataSet dataSet, ReadWriteRow newRow,
                ReadRow oldRow) throws Exception {
            if (loading || isAllocating)
                return;

            validateResultData(dataSet, newRow, oldRow);
        }
    }

    /** 判断是否数据重复 */
    private boolean isResultDuplicated(DataSet dataset){
        // Takes the current row's warehouses and product and compares them with every other row by
        // index; any equal triple counts as a duplicate. Two lines both delivering product P from
        // W1 to W2 are reported, while W1 to W2 and W2 to W1 are not.
        BigDecimal rcvWarehId = dataset.getBigDecimal("RCV_WAREH_ID");
        BigDecimal delivWarehId = dataset.getBigDecimal("DELIV_WAREH_ID");
        BigDecimal prodId = dataset.getBigDecimal("PROD_ID");
        Variant[] vars = new Variant[] { new Variant(), new Variant(), new Variant() };
        int rowCount = dataset.getRowCount();
        for(int i = 0;i <rowCount;i++){
            if(i != dataset.getRow()){
                dataset.getVariant("RCV_WAREH_ID", i,vars[0]);
                dataset.getVariant("DELIV_WAREH_ID", i,vars[1]);
                dataset.getVariant("PROD_ID", i , vars[2]);
                if(vars[0].getBigDecimal().compareTo(rcvWarehId) == 0 &&
                    vars[1].getBigDecimal().compareTo(delivWarehId) == 0 &&
                    vars[2].getBigDecimal().compareTo(prodId) == 0){
                    return true;
                }
            }
        }
        return false;
    }

    /** 获得数据的所有字段 */
    private String[] getDataFields(StorageDataSet ds){
        // Returns the column names in the set's own column order.
        Column[] cols = ds.getColumns();
        String[] dsFields = new String[cols.length];
        for(int i = 0,j =dsFields.length;i <j ;i++){
            dsFields[i] = cols[i].getColumnName();
        }
        return dsFields;
    }

    /** 验证调拨结果数据 */
    private void validateResultData(DataSet dataSet, ReadWriteRow newRow,
            ReadRow oldRow) throws Exception, ColumnRequiredException, DataSetException {
        // Both warehouses, the product and the quantity are required, checked in that order; the
        // first missing one is reported against resultTable.
        if(newRow.isNull("RCV_WAREH_NUM") || newRow.getString("RCV_WAREH_NUM").length() == 0 )
            throw new ColumnRequiredException(newRow.getColumn("RCV_WAREH_NUM"), resultTable);
        if(newRow.isNull("DELIV_WAREH_NUM") || newRow.getString("DELIV_WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(newRow.getColumn("DELIV_WAREH_NUM"), resultTable);
        if(newRow.isNull("PROD_CODE") || newRow.getString("PROD_CODE").length() == 0){
            throw new ColumnRequiredException(newRow.getColumn("PROD_CODE"), resultTable);
        }
        if(newRow.isNull("QTY"))
            throw new ColumnRequiredException(newRow.getColumn("QTY"), resultTable);
        /** 判断是否数据重复 */
        if(isResultDuplicated(dataSet)){
            throw new DataAwareException(1004, res.getString("MSG_TRANSFER_RESULT_DUPLICATED"),
                    newRow.getColumn("PROD_CODE"), resultTable);
        }
        // For a new line typed into the result table, isAllocating is raised so the column
        // listeners stay out while its warehouses and product are added to the plan.
        if (!isAllocating && tfpDtlAllocDataSet.isEditingNewRow()) {
            try {
                isAllocating = true;

                // refresh unit dataset that may be affected by other table's modification
                DataRow dataRow = new DataRow(tfpWarehDataSet, "WAREH_ID");
                // Each of the delivering and receiving warehouses not yet in the warehouse list is
                // added with its id, number and name set directly, because the WAREH_NUM listener
                // returns while isAllocating is set.
                for (String prefix : new String[] { "DELIV_", "RCV_" }) {
                    dataRow.setBigDecimal("WAREH_ID", newRow.getBigDecimal(prefix + "WAREH_ID"));
                    if (!tfpWarehDataSet.locate(dataRow, Locate.FIRST)) {
                        tfpWarehDataSet.insertRow(false);
                        tfpWarehDataSet.setBigDecimal("WAREH_ID", newRow.getBigDecimal(prefix + "WAREH_ID"));
                        tfpWarehDataSet.setString("WAREH_NUM", newRow.getString(prefix + "WAREH_NUM"));
                        tfpWarehDataSet.setString("WAREH_NAME", newRow.getString(prefix + "WAREH_NAME"));
                        tfpWarehDataSet.post();
                    }
                }

                // Events on the plan lines are off while the product is added, so their navigation
                // and data-change listeners do not fire.
                tfpDtlDataSet.enableDataSetEvents(false);

                dataRow = new DataRow(tfpDtlDataSet, "PROD_ID");
                dataRow.setBigDecimal("PROD_ID", newRow.getBigDecimal("PROD_ID"));
                if (!tfpDtlDataSet.locate(dataRow, Locate.FIRST)) {
                    tfpDtlDataSet.insertRow(false);
                    String[] dsFields = getDataFields(tfpDtlDataSet);
                    int dataType = 0;
                    /** 复制数据，并不复制规格和颜色的数据由其他字段来取得 */
                    for(int i = 0,j =dsFields.length;i <j;i++){
                        // Spec and color code and name columns and the edition description are
                        // skipped. The remaining shared columns are copied as BigDecimal or
                        // String; columns of other types are left unset.
                        if(dsFields[i].equals("SPEC_NUM") || dsFields[i].equals("SPEC_CODE") || dsFields[i].equals("SPEC_NAME")
                                || dsFields[i].equals("COLOR_NAME") || dsFields[i].equals("COLOR_CODE")
                                || dsFields[i].equals("COLOR_NUM") || dsFields[i].equals("EDITION_DESC"))
                            continue;
                        if(newRow.hasColumn(dsFields[i])!= null && tfpDtlDataSet.hasColumn(dsFields[i])!= null){
                            dataType = tfpDtlDataSet.getColumn(dsFields[i]).getDataType();
                            if(dataType ==  Variant.BIGDECIMAL)
                                tfpDtlDataSet.setBigDecimal(dsFields[i],newRow.getBigDecimal(dsFields[i]));
                            else if(dataType == Variant.STRING)
                                tfpDtlDataSet.setString(dsFields[i],newRow.getString(dsFields[i]));
                        }
                    }

                }
                tfpDtlDataSet.post();
            } finally {
                tfpDtlDataSet.enableDataSetEvents(true);
                isAllocating = false;
                // Events, the flag and the status are restored even when an insert fails.
                showStatus();
            }
        }
    }

    /** 生成“调拨”数据界面列客户编辑监听器 */
    private class TfpDtlAllocDataSetDelivWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataset, Column column) {
            // Only a new result line, or a write during allocation, may open the dialog; an
            // existing line keeps its warehouse.
            if (!isAllocating && !dataset.isEditingNewRow())
                return null;

            RecordSet unitSet;
            String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");
            // Without a hierarchy the owner's warehouses are offered, otherwise the hierarchy
            // dialog. The first record picked is stored for the change listener, and its UNIT_NUM
            // is returned as the new value.
            if (tfpDataSet.isNull("UNIT_HIER_ID") || sysUnitHier.length() <= 0) {
                unitSet = SysOwnerUnitSelectDialog.select(
                    BalanceTransferFrame.this,
                    unitId,
                    "WH",
                    null,
                    false,
                    true);
            } else {
                unitSet = SysHierarchyUnitSelectDialog.select(
                    BalanceTransferFrame.this,
                    unitId,
                    sysUnitHier,
                    new String[] { "PT", "WH" },
                    new String[] { "WH" },
                    false);
            }

            if (unitSet != null) {
                delivWarehRecord = unitSet.getRecord(0);
                Variant retValue = new Variant(Variant.STRING);
                retValue.setString(delivWarehRecord.getField(
                    "UNIT_NUM").getString());
                return retValue;
            }
            return null;
        }
    }

    /** 生成“调拨”数据界面数字变化监听器 */
    private class TfpDtlAllocDataSetDelivWarehNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(DataSet dataset, Column column, Variant newValue)
            throws Exception, DataSetException {
            if (isAllocating)
                return;

            // For an existing line the old number is written back into the new value, which undoes
            // the edit.
            if (!dataset.isEditingNewRow()) {
                newValue.setString(dataset.getString("DELIV_WAREH_NUM"));
                return;
            }

            // An empty number clears the delivering warehouse's id and name.
            if (newValue.isNull() || newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataset.setAssignedNull("DELIV_WAREH_ID");
                dataset.setAssignedNull("DELIV_WAREH_NAME");
                return;
            }

            // The delivering and receiving numbers must differ; the new value is trimmed before
            // the comparison.
            if (!dataset.isNull("RCV_WAREH_NUM")) {
                if(newValue.getString().trim().equals(dataset
                    .getString("RCV_WAREH_NUM")))
                throw new Exception(
                        MessageFormat
                        .format(
                        DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                        DataModel.getDefault().getCaption("DELIV_WAREH.DELIV_WAREH_NUM"),
                        DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"))
                        );
            }

            // A stored dialog record with the same UNIT_NUM is used directly. Otherwise the number
            // is resolved through the hierarchy service when the header has a hierarchy, or
            // through SysUnitHelper, which also replaces the value with the unit's own number.
            if (delivWarehRecord == null
                || ! delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {

                String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");

                VariantHolder<Object> outData = new VariantHolder<Object>();
                outData.value = new TransientRecordSet();
                VariantHolder<String> errMsg = new VariantHolder<String>();
                try {
                    if (sysUnitHier != null && sysUnitHier.length() != 0) {
                        SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(SysUnitHierarchy.class);
                        if (sysUnitHierarchy.getNode(sysUnitHier,
                                unitId,
                                newValue.getString(),
                                new String[] { "WH" },
                                outData,
                                errMsg)) {
                            delivWarehRecord = ((RecordSet) outData.value).getRecord(0);
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    } else {
                        if (SysUnitHelper
                                .get(unitId,
                                        newValue.toString(),
                                        "WH",
                                        true,
                                        BalanceTransferFrame.this,
                                        outData,
                                        errMsg)) {
                            delivWarehRecord = ((RecordSet) outData.value).getRecord(0);
                            newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    }
                } catch (Exception e) {
                    // Lookup failures become a DataAwareException tied to this column and
                    // warehouseTable.
                    throw new DataAwareException(1004,
                            e.getMessage(), column, warehouseTable);
                }
            }
            // The id and name come from the resolved record, which is then cleared so the next
            // edit starts fresh.
            dataset.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
            dataset.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
            delivWarehRecord = null;
        }
    }

    /** 调拨的 调入仓库数字客户修改与验证监听 */
    private class TfpDtlAllocDataSetRcvWarehNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(DataSet dataset, Column column, Variant newValue)
            throws Exception, DataSetException {
            if (isAllocating)
                return;

            // Mirrors the delivering listener for RCV_WAREH_NUM: existing lines keep their number,
            // an empty value clears id and name, a value equal to DELIV_WAREH_NUM is rejected, and
            // the number is resolved from rcvWarehRecord or a lookup.
            if (!dataset.isEditingNewRow()) {
                newValue.setString(dataset.getString("RCV_WAREH_NUM"));
                return;
            }

            if (newValue.isNull() || newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataset.setAssignedNull("RCV_WAREH_ID");
                dataset.setAssignedNull("RCV_WAREH_NAME");
                return;
            }

            if (!dataset.isNull("DELIV_WAREH_NUM")) {
                if(newValue.getString().trim().equals(dataset
                    .getString("DELIV_WAREH_NUM")))
                throw new Exception(
                        MessageFormat
                        .format(
                        DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                        DataModel.getDefault().getCaption("RCV_WAREH.RCV_WAREH_NUM"),
                        DataModel.getDefault().getCaption("DELIV_WAREH.DELIV_WAREH_NUM"))
                        );
            }

            if (rcvWarehRecord == null
                || ! rcvWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {

                String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");

                VariantHolder<Object> outData = new VariantHolder<Object>();
                outData.value = new TransientRecordSet();
                VariantHolder<String> errMsg = new VariantHolder<String>();
                try {
                    if (sysUnitHier != null && sysUnitHier.length() != 0) {
                        SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(SysUnitHierarchy.class);
                        if (sysUnitHierarchy.getNode(sysUnitHier,
                                unitId,
                                newValue.getString(),
                                new String[] { "WH" },
                                outData,
                                errMsg)) {
                            rcvWarehRecord = ((RecordSet) outData.value).getRecord(0);
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    } else {
                        if (SysUnitHelper
                                .get(unitId,
                                        newValue.toString(),
                                        "WH",
                                        true,
                                        BalanceTransferFrame.this,
                                        outData,
                                        errMsg)) {
                            rcvWarehRecord = ((RecordSet) outData.value).getRecord(0);
                            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    }
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                            e.getMessage(), column, warehouseTable);
                }
            }
            dataset.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
            dataset.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
            rcvWarehRecord = null;
        }
    }

    /** 生成“调拨”系统组织数据界面变化监听 */
    private class TfpDataSetUnitHierIdColumnChangeListener extends
        ColumnChangeAdapter {
        public void changed(DataSet dataset, Column column, Variant newValue) {
            // A new hierarchy removes every warehouse row from the plan, and the status is
            // refreshed.
            tfpWarehDataSet.deleteAllRows();
            showStatus();
        }
    }
    /** 生成“调拨”数据界面列客户编辑监听器 */
    private class TfpWarehDataSetWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataset, Column column) {
            // Opens the owner or hierarchy warehouse dialog; the chosen record waits in
            // warehouseRecord for the change listener.
            if(isAllocating)
                return null;

            RecordSet unitSet;
            String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");
            if (tfpDataSet.isNull("UNIT_HIER_ID") || sysUnitHier.length() <= 0) {
                unitSet = SysOwnerUnitSelectDialog.select(
                    BalanceTransferFrame.this,
                    unitId,
                    "WH",
                    null,
                    false,
                    true);
            } else {
                unitSet = SysHierarchyUnitSelectDialog.select(
                    BalanceTransferFrame.this,
                    unitId,
                    sysUnitHier,
                    new String[] { "PT", "WH" },
                    new String[] { "WH" },
                    false);
            }

            if (unitSet != null) {
                warehouseRecord = unitSet.getRecord(0);
                Variant retValue = new Variant(Variant.STRING);
                retValue.setString(warehouseRecord.getField(
                    "UNIT_NUM").getString());
                return retValue;
            }
            return null;
        }
    }

    /** 生成“调拨”数据界面数字变化监听器 */
    private class TfpWarehDataSetWarehNumColumnChangeListener extends
        ColumnChangeAdapter {
        public void validate(DataSet dataset, Column column, Variant newValue) {
            if(isAllocating)
                return;

            // On an existing row the stored number replaces the new value and validation
            // continues, so the row is resolved again to the same warehouse.
            if (!dataset.isEditingNewRow()) {
                newValue.setString(dataset.getString("WAREH_NUM"));
            }

            // An empty number clears WAREH_ID and WAREH_NAME.
            if (newValue.isNull() || newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataset.setAssignedNull("WAREH_ID");
                dataset.setAssignedNull("WAREH_NAME");
                return;
            }

            // A pending record with the same UNIT_NUM, from the dialog or WarehouseBatchAction, is
            // used without a lookup.
            if (warehouseRecord == null
                || ! warehouseRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {

                // non-existant or different code. get the unit
                String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");
                VariantHolder<Object> outData = new VariantHolder<Object>();
                outData.value = new TransientRecordSet();
                VariantHolder<String> errMsg = new VariantHolder<String>();

                try {
                    if (sysUnitHier != null && sysUnitHier.length() != 0) {
                        SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(SysUnitHierarchy.class);
                        if (sysUnitHierarchy.getNode(sysUnitHier,
                                unitId,
                                newValue.getString(),
                                new String[] { "WH" },
                                outData,
                                errMsg)) {
                            warehouseRecord = ((RecordSet) outData.value).getRecord(0);
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    } else {
                        if (SysUnitHelper
                                .get(unitId,
                                        newValue.toString(),
                                        "WH",
                                        true,
                                        BalanceTransferFrame.this,
                                        outData,
                                        errMsg)) {
                            warehouseRecord = ((RecordSet) outData.value).getRecord(0);
                            newValue.setString(warehouseRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception(errMsg.value);
                        }
                    }
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                            e.getMessage(), column, warehouseTable);
                }
            }
            // The row takes the unit's id and name, and the record is cleared.
            dataset.setBigDecimal("WAREH_ID", warehouseRecord.getField("UNIT_ID").getNumber());
            dataset.setString("WAREH_NAME", warehouseRecord.getField("UNIT_NAME").getString());
            warehouseRecord = null;

        }
    }

	private class TfpDtlAllocDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Same rule as the delivering editor: only new lines or writes during allocation open
			// the dialog.
			if (!isAllocating && !dataSet.isEditingNewRow()) {
				return null;
			}

			String unitHierId = tfpDataSet.getString("UNIT_HIER_ID");
			RecordSet rs;

			if (tfpDataSet.isNull("UNIT_HIER_ID") || unitHierId.length() < 1) {
				rs = SysOwnerUnitSelectDialog.select(BalanceTransferFrame.this,
						unitId, "WH", null, false, true);
			} else {
				rs = SysHierarchyUnitSelectDialog.select(
						BalanceTransferFrame.this, unitId, unitHierId,
						new String[] { "PT", "WH" },
						new String[] { "WH" }, false);
			}

			if (rs != null) {
				rcvWarehRecord = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

				return v;
			}

			return null;
		}
	}

	private class TfpDtlAllocDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// Skipped during allocation; on an existing result line the stored code is put back.
			if (isAllocating) {
				return;
			}

			if (!dataSet.isEditingNewRow()) {
				// Keep unchanged
				value.setString(dataSet.getString("PROD_CODE"));

				return;
			}

			// Delegate to the detail data set's product code validation
			tfpDtlDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(dataSet, column, value);
		}
	}

	private class TfpDtlAllocDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (!isAllocating && !dataSet.isEditingNewRow()) {
				return null;
			}

			// Delegate to the detail data set's product code editor
			return tfpDtlDataSet.getColumn("PROD_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class TfpDtlDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Single-choice product dialog. The first record waits in prodRecord, so the change
		 * listener can fill the row without a lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = ProductSelectDialog.select(BalanceTransferFrame.this,
					null, false, false)) != null) {
				prodRecord = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("PROD_CODE").getString());

				return v;
			}

			return null;
		}
	}

	private class TfpDtlDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			if (isAllocating) {
				return;
			}

			// On an existing plan line the stored code replaces the new value, and validation
			// continues with it, so the line is filled again from the same product. Result lines
			// reach here only as new rows.
			if (!dataSet.isEditingNewRow() && dataSet == tfpDtlDataSet) {
				// Keep unchanged
				value.setString(dataSet.getString("PROD_CODE"));
			}

			String prodCode = value.getString();

			// An empty code clears every product column, including class, color, spec and edition.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A pending prodRecord with the same code is used as is. Otherwise
				// ProductHelper.getByNumber resolves the code, and the value is replaced by the
				// product's stored code.
				if (prodRecord == null
						|| !prodCode.equals(prodRecord.getField("PROD_CODE")
								.getString())) {
					VariantHolder<Object> data = new VariantHolder<Object>();
					data.value = new TransientRecordSet();
					VariantHolder<String> errMsg = new VariantHolder<String>();

					if (!ProductHelper.getByNumber(prodCode, true,
							BalanceTransferFrame.this, data, errMsg)) {
						throw new Exception(errMsg.value);
					}

					prodRecord = ((RecordSet) data.value).getRecord(0);

					value.setString(prodRecord.getField("PROD_CODE")
							.getString());
				}

				// Setting PROD_CLS_CODE and COLOR_ID here runs their change listeners, which
				// return early because prodRecord is still set; it is cleared only after all
				// columns are written.
				dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID")
						.getNumber());
				dataSet.setBigDecimal("PROD_CLS_ID",
						prodRecord.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_CLS_CODE",
						prodRecord.getField("PROD_CLS_CODE").getString());
				dataSet.setString("PROD_NAME", prodRecord
						.getField("PROD_NAME").getString());
				dataSet.setBigDecimal("QTY_DIGIT",
						prodRecord.getField("QTY_DIGIT").getNumber());
				dataSet.setBigDecimal("COLOR_ID",
						prodRecord.getField("COLOR_ID").getNumber());
				dataSet.setString("SPEC_GRP_ID",
						prodRecord.getField("SPEC_GRP_ID").getString());
				dataSet.setBigDecimal("SPEC_ID",
						prodRecord.getField("SPEC_ID").getNumber());
				dataSet.setString("EDITION", prodRecord.getField("EDITION")
						.getString());

				prodRecord = null;
			}
		}
	}

	private class TfpDtlDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (isAllocating) {
				return;
			}

			// Returns while a product or color record is being applied, since those listeners
			// write the class columns themselves.
			if (prodRecord != null || prodColorRecord != null) {
				return;
			}

			String prodClsCode = value.getString();

			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
			} else {
				// A record from the class dialog is used as is. Without one the code is looked up
				// and the value replaced by the class's stored code.
				if (prodClsRecord == null) {
					VariantHolder<Object> data = new VariantHolder<Object>();
					data.value = new TransientRecordSet[] {
							new TransientRecordSet(), null };
					VariantHolder<String> errMsg = new VariantHolder<String>();

					if (!ProductClassHelper.get(prodClsCode, true,
							BalanceTransferFrame.this, data, errMsg)) {
						throw new Exception(errMsg.value);
					}

					prodClsRecord = ((RecordSet[]) data.value)[0].getRecord(0);

					value.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", prodClsRecord
							.getField("PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", prodClsRecord
							.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodClsRecord
							.getField("QTY_DIGIT").getNumber());

					// Color and edition are copied only when the class is not multi-color or
					// multi-edition and has a value for them; otherwise the row keeps its own.
					BigDecimal colorId = BoolStr.getBoolean(prodClsRecord
							.getField("MULTI_COLOR").getString())
							|| prodClsRecord.getField("COLOR_ID").isNull() ? null
							: prodClsRecord.getField("COLOR_ID").getNumber();
					String edition = BoolStr.getBoolean(prodClsRecord
							.getField("MULTI_EDITION").getString())
							|| prodClsRecord.getField("EDITION").isNull() ? null
							: prodClsRecord.getField("EDITION").getString();

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}
				} finally {
					// Cleared even when a setter throws.
					prodClsRecord = null;
				}
			}
		}
	}

	private class TfpDtlDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (isAllocating) {
				return null;
			}

			RecordSet rs;

			if ((rs = ProductClassSelectDialog.select(
					BalanceTransferFrame.this, null, false, false)) != null) {
				prodClsRecord = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("PROD_CLS_CODE")
						.getString());

				return v;
			}

			return null;
		}
	}

	private class TfpDtlDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (isAllocating) {
				return null;
			}

			RecordSet rs;

			// Without a class any product color can be chosen; with one, only that class's colors
			// are offered.
			if (dataSet.isNull("PROD_CLS_ID")) {
				rs = ProductColorSelectDialog.select(BalanceTransferFrame.this,
						null, false, false);
			} else {
				rs = ColorInProductSelectDialog.select(
						BalanceTransferFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}

			if (rs != null) {
				prodColorRecord = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(prodColorRecord.getField("COLOR_CODE").getString());

				return v;
			}

			return null;
		}
	}

	private class TfpDtlDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An emptied plan quantity becomes 1.
			if (value.isNull()) {
				value.setBigDecimal(BigDecimal.ONE);
			}
		}
	}

	private class TfpDtlAllocDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Non-spreaded mode: with the shield on and not suspended, rows that the panel does
			// not match are hidden.
			if (!resultShieldSuspend && resultShieldCheck.isSelected()
					&& !spreadedCheck.isSelected()
					&& !resultShieldPanel.match(row)) {
				response.ignore();
			} else {
				response.add();
			}
		}

	}

	private class TfpDtlAllocTdDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Spreaded counterpart, applied to the result view.
			if (!resultShieldSuspend && resultShieldCheck.isSelected()
					&& spreadedCheck.isSelected()
					&& !resultShieldPanel.match(row)) {
				response.ignore();
			} else {
				response.add();
			}
		}

	}

	private class TfpDtlAllocTdDataSetKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataSet, ReadWriteRow value) {
			// Reuses the plan view's key validation outside loading and allocation.
			if (!loading && !isAllocating) {
				tfpDtlTdDataSet.getKeysValidateListener().validate(dataSet,
						value);
			}
		}

	}

	private class AllocatingDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (loading || isAllocating) {
				return;
			}

			// An unchanged quantity does nothing.
			if (value.getBigDecimal().equals(dataSet.getBigDecimal("QTY"))) {
				return;
			}

			if (operatingExportModeRadio.isSelected()) {
				// In spreaded mode the balancing cursor is first moved, with loading set, to the
				// row of the current balancing warehouse and the allocating row's product, so the
				// limit check uses that exact product.
				if (spreadedCheck.isSelected()) {
					try {
						loading = true;
						DataRow allocatingLocator = new DataRow(
								balancingDataSet, new String[] { "WAREH_ID",
										"PROD_ID" });
						allocatingLocator.setBigDecimal("PROD_ID",
								allocatingDataSet.getBigDecimal("PROD_ID"));

						allocatingLocator.setBigDecimal("WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));
						balancingDataSet.locate(allocatingLocator, Locate.FIRST);
					} finally {
						loading = false;
					}
				}

				// Export limit: a non-zero quantity may not drive the balancing row's QTY_EXPD
				// below zero. With QTY_EXPD 5 and QTY going from 2 to 8, the change is 6 and 5 - 6
				// = -1, so it is refused; 2 to 7 leaves 0 and passes. Zero is always allowed.
				if ((value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0)
						&& (balancingDataSet
								.getBigDecimal("QTY_EXPD")
								.subtract(
										value.getBigDecimal().subtract(
												dataSet.getBigDecimal("QTY")))
								.compareTo(BigDecimal.ZERO) < 0)) {
					throw new RuntimeException(
							res.getString("MSG_TRANSFER_QUANTITY_EXCEEDS_LIMIT"));
				}
			} else {
				// Import limit: the same check, made against the allocating row's own QTY_EXPD.
				if ((value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0)
						&& (dataSet
								.getBigDecimal("QTY_EXPD")
								.subtract(
										value.getBigDecimal().subtract(
												dataSet.getBigDecimal("QTY")))
								.compareTo(BigDecimal.ZERO) < 0)) {
					throw new RuntimeException(
							res.getString("MSG_TRANSFER_QUANTITY_EXCEEDS_LIMIT"));
				}
			}

			// From here on, isAllocating keeps every listener out of the cascaded writes.
			isAllocating = true;

			int balancingRow = balancingDataSet.getRow();

			try {
				// Locates the allocating warehouse's own balancing row for this product. Export
				// moves the change into it and out of the balancing warehouse's row, and import
				// moves it the other way. Export example: rows at 10 and 3 with QTY going from 0
				// to 4 give 6 and 7, and the allocating row's QTY_EXPD rises by 4 as well.
				DataRow allocatingLocator = new DataRow(balancingDataSet,
						new String[] { "WAREH_ID", "PROD_ID" });
				allocatingLocator.setBigDecimal("WAREH_ID",
						allocatingDataSet.getBigDecimal("WAREH_ID"));
				allocatingLocator.setBigDecimal("PROD_ID",
						allocatingDataSet.getBigDecimal("PROD_ID"));
				balancingDataSet.locate(allocatingLocator, Locate.FIRST);

				if (operatingExportModeRadio.isSelected()) {
					balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet
							.getBigDecimal("QTY_EXPD").add(
									value.getBigDecimal().subtract(
											dataSet.getBigDecimal("QTY"))));

					balancingDataSet.post();
					balancingDataSet.goToRow(balancingRow);

					balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet
							.getBigDecimal("QTY_EXPD").subtract(
									value.getBigDecimal().subtract(
											dataSet.getBigDecimal("QTY"))));

					allocatingDataSet
							.setBigDecimal("QTY_EXPD",
									allocatingDataSet
											.getBigDecimal("QTY_EXPD")
											.add(value.getBigDecimal()
													.subtract(
															dataSet.getBigDecimal("QTY"))));
				} else {
					balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet
							.getBigDecimal("QTY_EXPD").subtract(
									value.getBigDecimal().subtract(
											dataSet.getBigDecimal("QTY"))));

					balancingDataSet.post();
					balancingDataSet.goToRow(balancingRow);

					balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet
							.getBigDecimal("QTY_EXPD").add(
									value.getBigDecimal().subtract(
											dataSet.getBigDecimal("QTY"))));

					allocatingDataSet
							.setBigDecimal("QTY_EXPD",
									allocatingDataSet
											.getBigDecimal("QTY_EXPD")
											.subtract(value.getBigDecimal()
													.subtract(
															dataSet.getBigDecimal("QTY"))));
				}

				balancingDataSet.post();
				// The balancing cursor returns to the row being allocated.
				balancingDataSet.goToRow(balancingRow);

				DataRow resultLocator = new DataRow(resultDataSet, new String[] {
						"DELIV_WAREH_ID", "RCV_WAREH_ID", "PROD_ID" });
				boolean found = false;
				boolean reverse = false;

				// The result line is looked up first in the direction the mode implies, balancing
				// to allocating for export and allocating to balancing for import, then in
				// reverse. reverse marks a line found the other way round.
				if (!found) {
					if (operatingExportModeRadio.isSelected()) {
						resultLocator.setBigDecimal("DELIV_WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));

						resultLocator.setBigDecimal("RCV_WAREH_ID", dataSet
								.getBigDecimal("WAREH_ID"));
					} else {
						resultLocator.setBigDecimal("DELIV_WAREH_ID", dataSet
								.getBigDecimal("WAREH_ID"));

						resultLocator.setBigDecimal("RCV_WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));
					}

					resultLocator.setBigDecimal("PROD_ID", dataSet
							.getBigDecimal("PROD_ID"));
					found = resultDataSet.locate(resultLocator, Locate.FIRST);
				}

				if (!found) {
					if (operatingExportModeRadio.isSelected()) {
						resultLocator.setBigDecimal("DELIV_WAREH_ID", dataSet
								.getBigDecimal("WAREH_ID"));

						resultLocator.setBigDecimal("RCV_WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));
					} else {
						resultLocator.setBigDecimal("DELIV_WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));

						resultLocator.setBigDecimal("RCV_WAREH_ID", dataSet
								.getBigDecimal("WAREH_ID"));
					}

					resultLocator.setBigDecimal("PROD_ID", dataSet
							.getBigDecimal("PROD_ID"));
					found = resultDataSet.locate(resultLocator, Locate.FIRST);
					reverse = found;
				}

				if (found) {
					// A non-zero quantity sets QTY to its absolute value. When the sign disagrees
					// with the found line's direction, the line's warehouses are rewritten so it
					// runs the way the sign says. A zero quantity deletes the line.
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
						if (reverse
								&& value.getBigDecimal().compareTo(
										BigDecimal.ZERO) > 0 || !reverse
								&& value.getBigDecimal().compareTo(
										BigDecimal.ZERO) < 0) {
							// Same direction rule as for a new line below.
							if (operatingExportModeRadio.isSelected()
									&& (value.getBigDecimal().compareTo(
											BigDecimal.ZERO) > 0)
									|| !operatingExportModeRadio.isSelected()
									&& value.getBigDecimal().compareTo(
											BigDecimal.ZERO) < 0) {
								resultDataSet.setBigDecimal("DELIV_WAREH_ID",
										balancingDataSet
												.getBigDecimal("WAREH_ID"));
								resultDataSet.setString("DELIV_WAREH_NUM",
										balancingDataSet.getString("WAREH_NUM"));
								resultDataSet.setString("DELIV_WAREH_NAME",
										balancingDataSet
												.getString("WAREH_NAME"));
								resultDataSet.setBigDecimal("RCV_WAREH_ID",
										allocatingDataSet
												.getBigDecimal("WAREH_ID"));
								resultDataSet.setString("RCV_WAREH_NUM",
										allocatingDataSet.getString("WAREH_NUM"));
								resultDataSet.setString("RCV_WAREH_NAME",
										allocatingDataSet.getString("WAREH_NAME"));
							} else {
								resultDataSet.setBigDecimal("DELIV_WAREH_ID",
										allocatingDataSet
												.getBigDecimal("WAREH_ID"));
								resultDataSet.setString("DELIV_WAREH_NUM",
										allocatingDataSet.getString("WAREH_NUM"));
								resultDataSet.setString("DELIV_WAREH_NAME",
										allocatingDataSet
												.getString("WAREH_NAME"));
								resultDataSet.setBigDecimal("RCV_WAREH_ID",
										balancingDataSet
												.getBigDecimal("WAREH_ID"));
								resultDataSet.setString("RCV_WAREH_NUM",
										balancingDataSet.getString("WAREH_NUM"));
								resultDataSet.setString("RCV_WAREH_NAME",
										balancingDataSet.getString("WAREH_NAME"));
							}
						}

						resultDataSet.setBigDecimal("QTY", value
								.getBigDecimal().abs());
					} else {
						resultDataSet.deleteRow();
					}
				} else {
					// Without a line, a non-zero quantity inserts one with the product fields from
					// the allocating row; zero adds nothing.
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
						resultDataSet.insertRow(false);

						// Export with a positive value, or import with a negative one, means the
						// balancing warehouse delivers to the allocating one. The same rule
						// applies above, where a found line's warehouses are rewritten.
						if (operatingExportModeRadio.isSelected()
								&& (value.getBigDecimal().compareTo(
										BigDecimal.ZERO) > 0)
								|| !operatingExportModeRadio.isSelected()
								&& value.getBigDecimal().compareTo(
										BigDecimal.ZERO) < 0) {
							resultDataSet.setBigDecimal("DELIV_WAREH_ID",
									balancingDataSet.getBigDecimal("WAREH_ID"));
							resultDataSet.setString("DELIV_WAREH_NUM",
									balancingDataSet.getString("WAREH_NUM"));
							resultDataSet.setString("DELIV_WAREH_NAME",
									balancingDataSet.getString("WAREH_NAME"));
							resultDataSet.setBigDecimal("RCV_WAREH_ID",
									allocatingDataSet.getBigDecimal("WAREH_ID"));
							resultDataSet.setString("RCV_WAREH_NUM",
									allocatingDataSet.getString("WAREH_NUM"));
							resultDataSet.setString("RCV_WAREH_NAME",
									allocatingDataSet.getString("WAREH_NAME"));
						} else {
							resultDataSet.setBigDecimal("DELIV_WAREH_ID",
									allocatingDataSet.getBigDecimal("WAREH_ID"));
							resultDataSet.setString("DELIV_WAREH_NUM",
									allocatingDataSet.getString("WAREH_NUM"));
							resultDataSet.setString("DELIV_WAREH_NAME",
									allocatingDataSet.getString("WAREH_NAME"));
							resultDataSet.setBigDecimal("RCV_WAREH_ID",
									balancingDataSet.getBigDecimal("WAREH_ID"));
							resultDataSet.setString("RCV_WAREH_NUM",
									balancingDataSet.getString("WAREH_NUM"));
							resultDataSet.setString("RCV_WAREH_NAME",
									balancingDataSet.getString("WAREH_NAME"));
						}

						resultDataSet.setBigDecimal("PROD_ID", allocatingDataSet
								.getBigDecimal("PROD_ID"));
						resultDataSet.setString("PROD_CODE", allocatingDataSet
								.getString("PROD_CODE"));
						resultDataSet.setString("PROD_NAME", allocatingDataSet
								.getString("PROD_NAME"));
						resultDataSet.setString("PROD_CLS_CODE",
								allocatingDataSet.getString("PROD_CLS_CODE"));
						resultDataSet.setBigDecimal("SPEC_ID", allocatingDataSet
								.getBigDecimal("SPEC_ID"));
						resultDataSet.setString("SPEC_GRP_ID", allocatingDataSet
								.getString("SPEC_GRP_ID"));
						resultDataSet.setBigDecimal("COLOR_ID", allocatingDataSet
								.getBigDecimal("COLOR_ID"));
						resultDataSet.setString("EDITION", allocatingDataSet
								.getString("EDITION"));
						resultDataSet.setBigDecimal("QTY", value
								.getBigDecimal().abs());
					}
				}

				// Posting through the result view commits the line; its edit listeners return
				// because isAllocating is set.
				resultDataSet.post();

				// When stepping is off, the product gets a plan line if it has none.
				if (!steppingCheck.isSelected()) {
					fromResultToPlanDs(
							allocatingDataSet.getBigDecimal("PROD_ID"),
							allocatingDataSet.getString("PROD_CODE"));
				}

				if (resultTable.getDataSet().getRowCount() > 0) {
					resultTable.getDataSet().goToRow(
							resultTable.getDataSet().getRow());
				}
			} finally {
				// The flag is cleared and the plan marked modified even if a step above throws.
				isAllocating = false;
				modified = true;
				showStatus();
			}
		}
	}

	private void fromResultToPlanDs(BigDecimal prodId, String prodCode) {
		// Adds a plan line for the product when none carries its code. PROD_ID is set directly,
		// because the PROD_CODE listener returns while isAllocating is set, which holds for its
		// only caller.
		DataRow rfPlanLocator = new DataRow(tfpDtlDataSet, "PROD_CODE");
		rfPlanLocator.setString("PROD_CODE", prodCode);

		if (!tfpDtlDataSet.locate(rfPlanLocator, Locate.FIRST)) {
			tfpDtlDataSet.insertRow(false);
			tfpDtlDataSet.setString("PROD_CODE", prodCode);
			tfpDtlDataSet.setBigDecimal("PROD_ID", prodId);
			tfpDtlDataSet.post();
		}
	}

    private class PerspectiveMenuItemActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The warehouse item selects the warehouse tab, the allocating item the processing
            // split, and any other item the result tab.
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
            // Delegates to the plan's class code editor, which opens the class dialog for the
            // result line.
            return tfpDtlDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener()
                    .customEdit(dataSet,
                            column);
        }
    }

    private class TfpDtlAllocDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Delegates to the plan's color editor.
            return tfpDtlDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }
    }

    private class TfpDtlAllocDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            if (isAllocating) {
                return;
            }

            // Outside allocation, delegates to the plan's class code validation on the result
            // line.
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

            // Outside allocation, delegates to the plan's COLOR_ID validation.
            tfpDtlDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }
    }

    private class TfpDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            if (isAllocating) {
                return;
            }
            // Returns while a product or class record is being applied, and for an empty color.
            if (prodRecord != null || prodClsRecord != null) {
                return;
            }
            if (value.isNull()) {
                return;
            }

            // Without a dialog record the row must already have a class, and the color must belong
            // to it according to ProductColorHelper.get.
            if (prodColorRecord == null) {
                if (dataSet.isNull("PROD_CLS_ID")) {
                    throw new ColumnRequiredException(dataSet
                            .getColumn("PROD_CLS_CODE"));
                }

                VariantHolder<String> errMsg = new VariantHolder();

                if (!ProductColorHelper.get(new Object[]{dataSet
                        .getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()},
                        null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }

            try {
                // A row without a class takes the class columns from the dialog's color record.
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
                prodColorRecord = null;
            }
        }
    }

    private class SteppingCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Pending plan and allocating edits are posted first. If that fails, the box is set
            // back, which fires no action event, and the error is shown.
            try {
                sourceTable.getDataSet().post();
                allocatingTable.getDataSet().post();
            } catch (DataSetException ex) {
                steppingCheck.setSelected(!steppingCheck.isSelected());

                JOptionPane.showMessageDialog(BalanceTransferFrame.this, ex.getMessage(),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            boolean isStepping = steppingCheck.isSelected();

            // The plan panel and the split divider are shown only in stepping mode.
            sourcePanel.setVisible(isStepping);

            if (isStepping) {
                originPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
            } else {
                originPane.setDividerSize(0);
            }

            originPane.resetToPreferredSizes();

            // The three tool bar items following the refresh button only apply in stepping mode
            int pos = sourceAssisToolBar.getComponentIndex(sourceAssisRefreshButton);

            // As added in initialize, these are the separator, the select button and the
            // select-all button after the refresh button.
            sourceAssisToolBar.getComponent(pos + 1).setVisible(isStepping);
            sourceAssisToolBar.getComponent(pos + 2).setVisible(isStepping);
            sourceAssisToolBar.getComponent(pos + 3).setVisible(isStepping);

            sourceAssisDataPane.resetToPreferredSizes();

            // The source table is detached while column visibility changes and attached again
            // below.
            sourceAssisTable.setDataSet(null);

            // Stepping shows STK_ON_HAND only; otherwise the stock and sales quantities and values
            // and the two ranks are shown.
            tfpDtlAssisDataSet.getColumn("STK_QTY").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("STK_VAL").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("SELL_QTY").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("SELL_VAL").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("QTY_RNK").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("VAL_RNK").setVisible(isStepping ? 0 : 1);
            tfpDtlAssisDataSet.getColumn("STK_ON_HAND").setVisible(isStepping ? 1 : 0);

            if (spreadedCheck.isSelected()) {
                // The spreaded source view is detached and attached again so it picks up the new
                // column visibility.
                tfpDtlAssisTdDataSet.setDataSet(null);
                tfpDtlAssisTdDataSet.setDataSet(tfpDtlAssisDataSet);

                sourceAssisTable.setDataSet(tfpDtlAssisTdDataSet);
            } else {
                sourceAssisTable.setDataSet(tfpDtlAssisDataSet);
            }

            // Rows fetched in the other mode are dropped; SourceAssisRefreshAction must run again.
            tfpDtlAssisDataSet.empty();

            // Stepping rebuilds from the current plan line; otherwise the working grids stay empty
            // until a list row is chosen.
            if (isStepping) {
                if (sourceTable.getDataSet().getRowCount() > 0) {
                    sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
                }
            } else {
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
                // Flipped back with this listener off, or the flip would post and fail again.
                spreadedCheck.removeItemListener(this);
                spreadedCheck.setSelected(!spreadedCheck.isSelected());
                spreadedCheck.addItemListener(this);

                JOptionPane.showMessageDialog(BalanceTransferFrame.this, ex.getMessage(),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // loading keeps the navigation listeners quiet while all five tables switch data sets.
            loading = true;
            try {
                // Spreaded mode puts each table on its spreaded view bound to the plain set;
                // otherwise each view is unbound and the table shows the plain set.
                if (spreadedCheck.isSelected()) {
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
            // The three tables move to their current rows again once loading is off.
            if (sourceTable.getDataSet().getRowCount() > 0) {
                sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
            }
            if (sourceAssisTable.getDataSet().getRowCount() > 0) {
                sourceAssisTable.getDataSet().goToRow(sourceAssisTable.getDataSet().getRow());
            }
            if (allocatingTable.getDataSet().getRowCount() > 0) {
                allocatingTable.getDataSet().goToRow(allocatingTable.getDataSet().getRow());
            }

            // Both result filters run again, so the shield applies to whichever set resultTable
            // now shows.
            tfpDtlAllocTdDataSet.refilter();
            tfpDtlAllocDataSet.refilter();
        }
    }

    private class TfpNumLookupComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Only the newly selected item counts: the previous one is deselected first, and a
            // refresh then would load the new selection, or fail on the blank one.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            // An empty item means the selection was cleared, so the frame is emptied as Cancel
            // empties it for a blank plan number. Any other value loads through a programmatic
            // refresh click.
            if (e.getItem().toString().length() == 0) {
                cancelAction.actionPerformed(null);
            } else {
                // refreshButton is enabled first, because doClick does nothing on a disabled
                // button and showStatus disables refresh while the blank entry is selected.
                refreshButton.setEnabled(true);
                refreshButton.doClick();
            }
        }
    }

    private class OperatingExportModeRadioActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // User clicks on export rebuild the allocating grid with that mode's signs; import is
            // handled by its item listener.
            if (!loading && !isAllocating) {
                buildAllocatingTable();
            }
        }
    }

    private class OperatingImportModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The deselect event of the other radio does not rebuild a second time.
            if (e.getStateChange() == ItemEvent.SELECTED && !loading && !isAllocating) {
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
            // The shield panel is shown or hidden with the box, and the current result set is
            // refiltered.
            resultShieldPanel.setVisible(resultShieldCheck.isSelected());

            resultTable.getDataSet().refilter();
        }
    }

    private class BalancingTableFocusListener extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            // A pending allocating edit is posted when focus moves to the balancing table, so it
            // is applied before the user moves on.
            if (allocatingDataSet.isEditing()) {
                allocatingDataSet.post();
            }
        }
    }

    private class SourceTableFocusListener extends FocusAdapter {
        public void focusGained(FocusEvent e) {
            // Same for the plan table.
            if (allocatingDataSet.isEditing()) {
                allocatingDataSet.post();
            }
        }
    }

	private void initialize() throws Exception {
		// Lookup sets are created first, because the pick lists below refer to them.
		unitHierDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		tfnTypeDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		tfpDataSet = new StorageDataSet();
		// Listeners go onto the sets before their columns and before any rows exist.
		tfpDataSet.addEditListener(new TfpDataSetEditListener());
		tfpWarehDataSet = new StorageDataSet();
		tfpWarehDataSet.addDataChangeListener(new TfpWarehDataSetDataChangeListener());
		tfpWarehDataSet.addEditListener(new TfpWarehDataSetEditListener());
		tfpDtlDataSet = new StorageDataSet();
		tfpDtlDataSet.addLoadRowListener(new TfpDtlDataSetLoadRowListener());
		tfpDtlDataSet.addDataChangeListener(new TfpDtlDataSetDataChangeListener());
		tfpDtlDataSet.addEditListener(new TfpDtlDataSetEditListener());
		tfpDtlDataSet.addNavigationListener(new TfpDtlDataSetNavigationListener());
		tfpDtlTdDataSet = new TdDataSet();
		tfpDtlTdDataSet.addKeysValidateListener(new TfpDtlTdDataSetTdKeysValidateListener());
		tfpDtlTdDataSet.addDataChangeListener(new TfpDtlTdDataSetDataChangeListener());
		tfpDtlTdDataSet.addNavigationListener(new TfpDtlTdDataSetNavigationListener());
		tfpDtlAssisDataSet = new StorageDataSet();
		tfpDtlAssisDataSet.addEditListener(new TfpDtlAssisDataSetEditListener());
		tfpDtlAssisDataSet.addNavigationListener(new TfpDtlAssisDataSetNavigationListener());
		tfpDtlAssisTdDataSet = new TdDataSet();
		tfpDtlAssisTdDataSet.addNavigationListener(new TfpDtlAssisTdDataSetNavigationListener());
		balancingDataSet = new StorageDataSet();
		balancingDataSet.addNavigationListener(new BalancingDataSetNavigationListener());
		// Balancing rows are filled only by code; users cannot edit them.
		balancingDataSet.setEditable(false);
		balancingTdDataSet = new TdDataSet();
		balancingTdDataSet.addNavigationListener(new BalancingTdDataSetNavigationListener());
		allocatingDataSet = new StorageDataSet();
		// Allocating rows can be neither inserted nor deleted outside buildAllocatingTable.
		allocatingDataSet.setEnableDelete(false);
		allocatingDataSet.setEnableInsert(false);
		allocatingTdDataSet = new TdDataSet();
		allocatingTdDataSet.setEnableDelete(false);
		allocatingTdDataSet.setEnableInsert(false);
		Column tfpDataSetUnitId = new com.borland.dx.dataset.Column();
		tfpDataSetUnitId.setModel("TFP.UNIT_ID");
		Column tfpDataSetTfpNum = new com.borland.dx.dataset.Column();
		tfpDataSetTfpNum.setModel("TFP.TFP_NUM");
		Column tfpDataSetTfpKind = new com.borland.dx.dataset.Column();
		tfpDataSetTfpKind.setModel("TFP.TFP_KIND");
		Column tfpDataSetUnitHierId = new com.borland.dx.dataset.Column();
		// UNIT_HIER_ID is hidden. It is written through the UNIT_HIER_NAME pick list, and its
		// change listener clears the warehouses.
		tfpDataSetUnitHierId.addColumnChangeListener(new TfpDataSetUnitHierIdColumnChangeListener());
		tfpDataSetUnitHierId.setVisible(0);
		tfpDataSetUnitHierId.setModel("TFP.UNIT_HIER_ID");
		Column tfpDataSetUnitHierName = new com.borland.dx.dataset.Column();
		tfpDataSetUnitHierName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(unitHierDataSet,
						new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
						new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		tfpDataSetUnitHierName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column tfpDataSetTfpDelivWarehId = new com.borland.dx.dataset.Column();
		tfpDataSetTfpDelivWarehId.setModel("TFP.DELIV_WAREH_ID");
		Column tfpDataSetTfpRcvWarehId = new com.borland.dx.dataset.Column();
		tfpDataSetTfpRcvWarehId.setModel("TFP.RCV_WAREH_ID");
		Column tfpDataSetTfpTfnType = new com.borland.dx.dataset.Column();
		tfpDataSetTfpTfnType.setModel("TFP.TFN_TYPE");
		Column tfpDataSetTfpTfnTypeDesc = new com.borland.dx.dataset.Column();
		tfpDataSetTfpTfnTypeDesc.setModel("TFN_TYPE.TFN_TYPE_DESC");
		// The description pick list writes TFN_TYPE from the chosen transfer type.
		tfpDataSetTfpTfnTypeDesc.setPickList(new com.borland.dx.dataset.PickListDescriptor(tfnTypeDataSet,
				new String[] { "TFN_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "TFN_TYPE" },
				"DESCRIPTION", true));
		Column tfpDataSetTfnBxiEnabled = new com.borland.dx.dataset.Column();
		tfpDataSetTfnBxiEnabled.setModel("TFN_TYPE.BXI_ENABLED");
		Column tfpDataSetTfpOprId = new com.borland.dx.dataset.Column();
		tfpDataSetTfpOprId.setModel("TFP.OPR_ID");
		Column tfpDataSetTfpOpTime = new com.borland.dx.dataset.Column();
		tfpDataSetTfpOpTime.setModel("TFP.OP_TIME");
		Column tfpDataSetTfpRemarks = new com.borland.dx.dataset.Column();
		tfpDataSetTfpRemarks.setModel("TFP.REMARKS");
		tfpDataSet.setColumns(new Column[] { tfpDataSetUnitId, tfpDataSetTfpNum, tfpDataSetTfpKind,
				tfpDataSetUnitHierId, tfpDataSetUnitHierName, tfpDataSetTfpDelivWarehId, tfpDataSetTfpRcvWarehId,
				tfpDataSetTfpTfnType, tfpDataSetTfnBxiEnabled, tfpDataSetTfpTfnTypeDesc, tfpDataSetTfpOprId,
				tfpDataSetTfpOpTime, tfpDataSetTfpRemarks });
		tfpDataSet.open();
		Column tfpWarehDataSetWarehId = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehId.setVisible(0);
		tfpWarehDataSetWarehId.setModel("TFP_WAREH.WAREH_ID");
		Column tfpWarehDataSetWarehNum = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehNum.addColumnChangeListener(new TfpWarehDataSetWarehNumColumnChangeListener());
		tfpWarehDataSetWarehNum.addColumnCustomEditListener(new TfpWarehDataSetWarehNumColumnCustomEditListener());
		// WAREH_NUM is edited through the warehouse dialog and resolved by its change listener.
		tfpWarehDataSetWarehNum.setCustomEditable(true);
		tfpWarehDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		Column tfpWarehDataSetWarehName = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehName.setModel("WAREH.WAREH_NAME");
		tfpWarehDataSetWarehName.setEditable(false);
		tfpWarehDataSet
				.setColumns(new Column[] { tfpWarehDataSetWarehId, tfpWarehDataSetWarehNum, tfpWarehDataSetWarehName });
		tfpWarehDataSet.open();
		Column tfpDtlDataSetProdId = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdId.setVisible(0);
		tfpDtlDataSetProdId.setModel("TFP_DTL.PROD_ID");
		Column tfpDtlDataSetProdCode = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		tfpDtlDataSetProdCode.addColumnCustomEditListener(new TfpDtlDataSetProdCodeColumnCustomEditListener());
		tfpDtlDataSetProdCode.setCustomEditable(true);
		tfpDtlDataSetProdCode.addColumnChangeListener(new TfpDtlDataSetProdCodeColumnChangeListener());
		Column tfpDtlDataSetProdName = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdName.setEditable(false);
		tfpDtlDataSetProdName.setModel("PROD_CLS.PROD_NAME");
		Column tfpDtlDataSetProdClsId = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdClsId.setVisible(0);
		tfpDtlDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
		Column tfpDtlDataSetProdClsCode = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdClsCode.setCustomEditable(true);
		tfpDtlDataSetProdClsCode
				.addColumnCustomEditListener(new TfpDtlDataSetProdClsCodeColumnCustomEditListener());
		tfpDtlDataSetProdClsCode.addColumnChangeListener(new TfpDtlDataSetProdClsCodeColumnChangeListener());
		tfpDtlDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		tfpDtlDataSetProdClsCode.setVisible(0);
		Column tfpDtlDataSetProdQtyDigit = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdQtyDigit.setVisible(0);
		tfpDtlDataSetProdQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		Column tfpDtlDataSetProdSpecGrpId = new com.borland.dx.dataset.Column();
		tfpDtlDataSetProdSpecGrpId.setVisible(0);
		tfpDtlDataSetProdSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		Column tfpDtlDataSetColorId = new com.borland.dx.dataset.Column();
		tfpDtlDataSetColorId.addColumnChangeListener(new TfpDtlDataSetColorIdColumnChangeListener());
		tfpDtlDataSetColorId.setVisible(0);
		tfpDtlDataSetColorId.setModel("PRODUCT.COLOR_ID");
		Column tfpDtlDataSetColorCode = new com.borland.dx.dataset.Column();
		tfpDtlDataSetColorCode.setCustomEditable(true);
		tfpDtlDataSetColorCode.addColumnCustomEditListener(new TfpDtlDataSetColorCodeColumnCustomEditListener());
		tfpDtlDataSetColorCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		// Calc type 3, like the other COLOR_CODE columns; SourceAssisSelectAction's copy skips
		// every column that is not calc type 0.
		tfpDtlDataSetColorCode.setCalcType(3);
		tfpDtlDataSetColorCode.setModel("COLOR.COLOR_CODE");
		tfpDtlDataSetColorCode.setVisible(0);
		Column tfpDtlDataSetColorName = new com.borland.dx.dataset.Column();
		tfpDtlDataSetColorName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		tfpDtlDataSetColorName.setEditable(false);
		tfpDtlDataSetColorName.setModel("COLOR.COLOR_NAME");
		Column tfpDtlDataSetEdition = new com.borland.dx.dataset.Column();
		tfpDtlDataSetEdition.setModel("PRODUCT.EDITION");
		tfpDtlDataSetEdition.setVisible(0);
		Column tfpDtlDataSetEditionDesc = new com.borland.dx.dataset.Column();
		tfpDtlDataSetEditionDesc.setEditable(false);
		tfpDtlDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		tfpDtlDataSetEditionDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column tfpDtlDataSetSpecId = new com.borland.dx.dataset.Column();
		tfpDtlDataSetSpecId.setVisible(0);
		tfpDtlDataSetSpecId.setModel("PRODUCT.SPEC_ID");
		Column tfpDtlDataSetSpecCode = new com.borland.dx.dataset.Column();
		tfpDtlDataSetSpecCode.setVisible(0);
		tfpDtlDataSetSpecCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		tfpDtlDataSetSpecCode.setEditable(false);
		tfpDtlDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		Column tfpDtlDataSetSpecNum = new com.borland.dx.dataset.Column();
		tfpDtlDataSetSpecNum.setVisible(0);
		tfpDtlDataSetSpecNum
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		tfpDtlDataSetSpecNum.setEditable(false);
		tfpDtlDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		Column tfpDtlDataSetSpecName = new com.borland.dx.dataset.Column();
		tfpDtlDataSetSpecName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		tfpDtlDataSetSpecName.setEditable(false);
		tfpDtlDataSetSpecName.setModel("SPEC.SPEC_NAME");
		Column tfpDtlDataSetQty = new com.borland.dx.dataset.Column();
		tfpDtlDataSetQty.addColumnChangeListener(new TfpDtlDataSetQtyColumnChangeListener());
		// The plan quantity takes the COL_MDL.DEC_QTY model, is renamed QTY and hidden; a null
		// value becomes 1.
		tfpDtlDataSetQty.setModel("COL_MDL.DEC_QTY");
		tfpDtlDataSetQty.setVisible(0);
		tfpDtlDataSetQty.setColumnName("QTY");
		Column tfpDtlDataSetRemarks = new com.borland.dx.dataset.Column();
		tfpDtlDataSetRemarks.setModel("TFP_DTL.REMARKS");
		tfpDtlDataSet.setColumns(new Column[] { tfpDtlDataSetProdId, tfpDtlDataSetProdCode, tfpDtlDataSetProdClsId,
				tfpDtlDataSetProdClsCode, tfpDtlDataSetProdName, tfpDtlDataSetProdQtyDigit,
				tfpDtlDataSetProdSpecGrpId, tfpDtlDataSetColorId, tfpDtlDataSetColorCode, tfpDtlDataSetColorName,
				tfpDtlDataSetEdition, tfpDtlDataSetEditionDesc, tfpDtlDataSetSpecId, tfpDtlDataSetSpecCode,
				tfpDtlDataSetSpecNum, tfpDtlDataSetSpecName, tfpDtlDataSetQty, tfpDtlDataSetRemarks });
		tfpDtlDataSet.open();
		Column tfpDtlAssisDataSetWarehId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetWarehId.setVisible(0);
		tfpDtlAssisDataSetWarehId.setModel("WAREH_STK.WAREH_ID");
		Column tfpDtlAssisDataSetWarehNum = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		Column tfpDtlAssisDataSetWarehName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetWarehName.setModel("WAREH.WAREH_NAME");
		Column tfpDtlAssisDataSetProdId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdId.setVisible(0);
		tfpDtlAssisDataSetProdId.setModel("WAREH_STK.PROD_ID");
		Column tfpDtlAssisDataSetProdCode = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		Column tfpDtlAssisDataSetProdClsId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdClsId.setVisible(0);
		tfpDtlAssisDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
		Column tfpDtlAssisDataSetProdClsCode = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		tfpDtlAssisDataSetProdClsCode.setVisible(0);
		Column tfpDtlAssisDataSetProdName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdName.setModel("PROD_CLS.PROD_NAME");
		Column tfpDtlAssisDataSetProdCatId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdCatId.setVisible(0);
		tfpDtlAssisDataSetProdCatId.setModel("PROD_CAT.PROD_CAT_ID");
		Column tfpDtlAssisDataSetProdCatName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetProdCatName.setModel("PROD_CAT.PROD_CAT_NAME");
		Column tfpDtlAssisDataSetSpecGrpId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		tfpDtlAssisDataSetSpecGrpId.setVisible(0);
		Column tfpDtlAssisDataSetQtyDigit = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		tfpDtlAssisDataSetQtyDigit.setVisible(0);
		Column tfpDtlAssisDataSetBrandId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetBrandId.setVisible(0);
		tfpDtlAssisDataSetBrandId.setModel("PROD_CLS.BRAND_ID");
		Column tfpDtlAssisDataSetBrandName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetBrandName.setPickList(new com.borland.dx.dataset.PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME",
				true));
		tfpDtlAssisDataSetBrandName.setModel("BRAND.BRAND_NAME");
		Column tfpDtlAssisDataSetModel = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetModel.setModel("PROD_CLS.MODEL");
		Column tfpDtlAssisDataSetYearVal = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetYearVal.setModel("PROD_CLS.YEAR_VAL");
		Column tfpDtlAssisDataSetSeason = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSeason.setModel("PROD_CLS.SEASON");
		tfpDtlAssisDataSetSeason.setVisible(0);
		Column tfpDtlAssisDataSetSeasonDesc = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSeasonDesc.setCalcType(3);
		tfpDtlAssisDataSetSeasonDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(seasonDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
		tfpDtlAssisDataSetSeasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column tfpDtlAssisDataSetColorId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetColorId.setVisible(0);
		tfpDtlAssisDataSetColorId.setModel("COLOR.COLOR_ID");
		Column tfpDtlAssisDataSetColorCode = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetColorCode.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		tfpDtlAssisDataSetColorCode.setCalcType(3);
		tfpDtlAssisDataSetColorCode.setModel("COLOR.COLOR_CODE");
		tfpDtlAssisDataSetColorCode.setVisible(0);
		Column tfpDtlAssisDataSetColorName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetColorName.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		tfpDtlAssisDataSetColorName.setModel("COLOR.COLOR_NAME");
		Column tfpDtlAssisDataSetSpecId = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSpecId.setVisible(0);
		tfpDtlAssisDataSetSpecId.setModel("SPEC.SPEC_ID");
		Column tfpDtlAssisDataSetSpecCode = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		tfpDtlAssisDataSetSpecCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		tfpDtlAssisDataSetSpecCode.setVisible(0);
		Column tfpDtlAssisDataSetSpecNum = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		tfpDtlAssisDataSetSpecNum
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		tfpDtlAssisDataSetSpecNum.setVisible(0);
		Column tfpDtlAssisDataSetSpecName = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSpecName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		tfpDtlAssisDataSetSpecName.setModel("SPEC.SPEC_NAME");
		Column tfpDtlAssisDataSetEdition = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetEdition.setModel("PRODUCT.EDITION");
		tfpDtlAssisDataSetEdition.setVisible(0);
		Column tfpDtlAssisDataSetEditionDesc = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		tfpDtlAssisDataSetEditionDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column tfpDtlAssisDataSetStkOnHand = new com.borland.dx.dataset.Column();
		// Stock and sales figures take the TFP_DTL_ALLOC.QTY or PSC_DTL.VAL model and are renamed;
		// SteppingCheckActionListener switches which of them are visible.
		tfpDtlAssisDataSetStkOnHand.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetStkOnHand.setColumnName("STK_ON_HAND");
		tfpDtlAssisDataSetStkOnHand.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		Column tfpDtlAssisDataSetStkQty = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetStkQty.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetStkQty.setColumnName("STK_QTY");
		tfpDtlAssisDataSetStkQty.setCaption(DataModel.getDefault().getCaption("STOCK")
				.concat(DataModel.getDefault().getCaption("QUANTITY")));
		tfpDtlAssisDataSetStkQty.setVisible(0);
		Column tfpDtlAssisDataSetStkVal = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetStkVal.setModel("PSC_DTL.VAL");
		tfpDtlAssisDataSetStkVal.setColumnName("STK_VAL");
		tfpDtlAssisDataSetStkVal.setCaption(DataModel.getDefault().getCaption("STOCK")
				.concat(DataModel.getDefault().getCaption("VALUE")));
		tfpDtlAssisDataSetStkVal.setVisible(0);
		Column tfpDtlAssisDataSetSellQty = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSellQty.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetSellQty.setColumnName("SELL_QTY");
		tfpDtlAssisDataSetSellQty.setCaption(DataModel.getDefault().getCaption("SELL")
				.concat(DataModel.getDefault().getCaption("QUANTITY")));
		tfpDtlAssisDataSetSellQty.setVisible(0);
		Column tfpDtlAssisDataSetSellVal = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetSellVal.setModel("PSC_DTL.VAL");
		tfpDtlAssisDataSetSellVal.setColumnName("SELL_VAL");
		tfpDtlAssisDataSetSellVal.setCaption(DataModel.getDefault().getCaption("SELL")
				.concat(DataModel.getDefault().getCaption("VALUE")));
		tfpDtlAssisDataSetSellVal.setVisible(0);
		Column tfpDtlAssisDataSetQtyRnk = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetQtyRnk.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetQtyRnk.setColumnName("QTY_RNK");
		tfpDtlAssisDataSetQtyRnk.setCaption(DataModel.getDefault().getCaption("QUANTITY")
				.concat(res.getString("RANK")));
		tfpDtlAssisDataSetQtyRnk.setVisible(0);
		Column tfpDtlAssisDataSetValRnk = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetValRnk.setModel("PSC_DTL.VAL");
		tfpDtlAssisDataSetValRnk.setColumnName("VAL_RNK");
		tfpDtlAssisDataSetValRnk.setCaption(DataModel.getDefault().getCaption("VALUE")
				.concat(res.getString("RANK")));
		tfpDtlAssisDataSetValRnk.setVisible(0);
		tfpDtlAssisDataSet.setColumns(new Column[] { tfpDtlAssisDataSetProdId, tfpDtlAssisDataSetProdCode,
				tfpDtlAssisDataSetProdClsId, tfpDtlAssisDataSetProdClsCode, tfpDtlAssisDataSetProdName,
				tfpDtlAssisDataSetProdCatId, tfpDtlAssisDataSetProdCatName, tfpDtlAssisDataSetQtyDigit,
				tfpDtlAssisDataSetBrandId, tfpDtlAssisDataSetBrandName, tfpDtlAssisDataSetModel,
				tfpDtlAssisDataSetYearVal, tfpDtlAssisDataSetSeason, tfpDtlAssisDataSetSeasonDesc,
				tfpDtlAssisDataSetColorId, tfpDtlAssisDataSetColorCode, tfpDtlAssisDataSetColorName,
				tfpDtlAssisDataSetSpecGrpId, tfpDtlAssisDataSetSpecId, tfpDtlAssisDataSetSpecCode,
				tfpDtlAssisDataSetSpecNum, tfpDtlAssisDataSetSpecName, tfpDtlAssisDataSetEdition,
				tfpDtlAssisDataSetEditionDesc, tfpDtlAssisDataSetStkOnHand, tfpDtlAssisDataSetStkQty,
				tfpDtlAssisDataSetStkVal, tfpDtlAssisDataSetSellQty, tfpDtlAssisDataSetSellVal,
				tfpDtlAssisDataSetQtyRnk, tfpDtlAssisDataSetValRnk });
		tfpDtlAssisDataSet.open();
		Column balancingDataSetWarehId = new com.borland.dx.dataset.Column();
		balancingDataSetWarehId.setVisible(0);
		balancingDataSetWarehId.setModel("TFP_WAREH.WAREH_ID");
		Column balancingDataSetWarehNum = new com.borland.dx.dataset.Column();
		balancingDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		Column balancingDataSetWarehName = new com.borland.dx.dataset.Column();
		balancingDataSetWarehName.setModel("WAREH.WAREH_NAME");
		Column balancingDataSetProdId = new com.borland.dx.dataset.Column();
		balancingDataSetProdId.setVisible(0);
		balancingDataSetProdId.setModel("TFP_DTL.PROD_ID");
		Column balancingDataSetProdCode = new com.borland.dx.dataset.Column();
		balancingDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		balancingDataSetProdCode.setVisible(0);
		Column balancingDataSetProdName = new com.borland.dx.dataset.Column();
		balancingDataSetProdName.setModel("PRODUCT.PROD_NAME");
		balancingDataSetProdName.setVisible(0);
		Column balancingDataSetProdClsCode = new com.borland.dx.dataset.Column();
		balancingDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		balancingDataSetProdClsCode.setVisible(0);
		Column balancingDataSetColorId = new com.borland.dx.dataset.Column();
		balancingDataSetColorId.setModel("COLOR.COLOR_ID");
		balancingDataSetColorId.setVisible(0);
		Column balancingDataSetColorCode = new com.borland.dx.dataset.Column();
		balancingDataSetColorCode.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		balancingDataSetColorCode.setCalcType(3);
		balancingDataSetColorCode.setModel("COLOR.COLOR_CODE");
		balancingDataSetColorCode.setVisible(0);
		Column balancingDataSetColorName = new com.borland.dx.dataset.Column();
		balancingDataSetColorName.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		balancingDataSetColorName.setModel("COLOR.COLOR_NAME");
		balancingDataSetColorName.setVisible(0);
		Column balancingDataSetEdition = new com.borland.dx.dataset.Column();
		balancingDataSetEdition.setModel("PRODUCT.EDITION");
		balancingDataSetEdition.setVisible(0);
		Column balancingDataSetEditionDesc = new com.borland.dx.dataset.Column();
		balancingDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		balancingDataSetEditionDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		balancingDataSetEditionDesc.setVisible(0);
		Column balancingDataSetSpecGrpId = new com.borland.dx.dataset.Column();
		balancingDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		balancingDataSetSpecGrpId.setVisible(0);
		Column balancingDataSetSpecId = new com.borland.dx.dataset.Column();
		balancingDataSetSpecId.setModel("PRODUCT.SPEC_ID");
		balancingDataSetSpecId.setVisible(0);
		Column balancingDataSetSpecCode = new com.borland.dx.dataset.Column();
		balancingDataSetSpecCode.setVisible(0);
		balancingDataSetSpecCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		balancingDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		Column balancingDataSetSpecNum = new com.borland.dx.dataset.Column();
		balancingDataSetSpecNum
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		balancingDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		balancingDataSetSpecNum.setVisible(0);
		Column balancingDataSetSpecName = new com.borland.dx.dataset.Column();
		balancingDataSetSpecName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		balancingDataSetSpecName.setModel("SPEC.SPEC_NAME");
		balancingDataSetSpecName.setVisible(0);
		Column balancingDataSetSellQty = new com.borland.dx.dataset.Column();
		// SELL_QTY and QTY_EXPD start hidden; the operating check boxes show them.
		balancingDataSetSellQty.setVisible(0);
		balancingDataSetSellQty.setModel("TFP_DTL_ALLOC.QTY");
		balancingDataSetSellQty.setColumnName("SELL_QTY");
		balancingDataSetSellQty.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
		Column balancingDataSetQtyExpd = new com.borland.dx.dataset.Column();
		balancingDataSetQtyExpd.setVisible(0);
		balancingDataSetQtyExpd.setModel("TFP_DTL_ALLOC.QTY");
		balancingDataSetQtyExpd.setColumnName("QTY_EXPD");
		balancingDataSetQtyExpd.setCaption(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		Column balancingDataSetStkOnHand = new com.borland.dx.dataset.Column();
		balancingDataSetStkOnHand.setModel("TFP_DTL_ALLOC.QTY");
		balancingDataSetStkOnHand.setColumnName("STK_ON_HAND");
		balancingDataSetStkOnHand.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		balancingDataSet
				.setColumns(new Column[] { balancingDataSetWarehId, balancingDataSetWarehNum, balancingDataSetWarehName,
						balancingDataSetProdId, balancingDataSetProdCode, balancingDataSetProdName,
						balancingDataSetProdClsCode, balancingDataSetColorId, balancingDataSetColorCode,
						balancingDataSetColorName, balancingDataSetEdition, balancingDataSetEditionDesc,
						balancingDataSetSpecGrpId, balancingDataSetSpecId, balancingDataSetSpecCode,
						balancingDataSetSpecNum, balancingDataSetSpecName, balancingDataSetSellQty,
						balancingDataSetQtyExpd, balancingDataSetStkOnHand });
		balancingDataSet.open();
		Column allocatingDataSetWarehId = new com.borland.dx.dataset.Column();
		allocatingDataSetWarehId.setVisible(0);
		allocatingDataSetWarehId.setModel("TFP_WAREH.WAREH_ID");
		Column allocatingDataSetWarehNum = new com.borland.dx.dataset.Column();
		allocatingDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		allocatingDataSetWarehNum.setEditable(false);
		Column allocatingDataSetWarehName = new com.borland.dx.dataset.Column();
		allocatingDataSetWarehName.setModel("WAREH.WAREH_NAME");
		allocatingDataSetWarehName.setEditable(false);
		Column allocatingDataSetProdId = new com.borland.dx.dataset.Column();
		allocatingDataSetProdId.setVisible(0);
		allocatingDataSetProdId.setModel("TFP_DTL.PROD_ID");
		Column allocatingDataSetProdCode = new com.borland.dx.dataset.Column();
		allocatingDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		allocatingDataSetProdCode.setVisible(0);
		Column allocatingDataSetProdName = new com.borland.dx.dataset.Column();
		allocatingDataSetProdName.setModel("PRODUCT.PROD_NAME");
		allocatingDataSetProdName.setVisible(0);
		Column allocatingDataSetProdClsCode = new com.borland.dx.dataset.Column();
		allocatingDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		allocatingDataSetProdClsCode.setVisible(0);
		Column allocatingDataSetColorId = new com.borland.dx.dataset.Column();
		allocatingDataSetColorId.setModel("PRODUCT.COLOR_ID");
		allocatingDataSetColorId.setVisible(0);
		Column allocatingDataSetColorCode = new com.borland.dx.dataset.Column();
		allocatingDataSetColorCode.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		allocatingDataSetColorCode.setModel("COLOR.COLOR_CODE");
		allocatingDataSetColorCode.setCalcType(3);
		allocatingDataSetColorCode.setVisible(0);
		Column allocatingDataSetColorName = new com.borland.dx.dataset.Column();
		allocatingDataSetColorName.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		allocatingDataSetColorName.setModel("COLOR.COLOR_NAME");
		allocatingDataSetColorName.setEditable(false);
		allocatingDataSetColorName.setVisible(0);
		Column allocatingDataSetEdition = new com.borland.dx.dataset.Column();
		allocatingDataSetEdition.setModel("PRODUCT.EDITION");
		allocatingDataSetEdition.setVisible(0);
		Column allocatingDataSetEditionDesc = new com.borland.dx.dataset.Column();
		allocatingDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		allocatingDataSetEditionDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		allocatingDataSetEditionDesc.setVisible(0);
		Column allocatingDataSetSpecId = new com.borland.dx.dataset.Column();
		allocatingDataSetSpecId.setModel("PRODUCT.SPEC_ID");
		allocatingDataSetSpecId.setVisible(0);
		Column allocatingDataSetProdSpecCode = new com.borland.dx.dataset.Column();
		allocatingDataSetProdSpecCode.setModel("SPEC.SPEC_CODE");
		allocatingDataSetProdSpecCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		allocatingDataSetProdSpecCode.setVisible(0);
		Column allocatingDataSetProdSpecNum = new com.borland.dx.dataset.Column();
		allocatingDataSetProdSpecNum.setModel("SPEC.SPEC_NUM");
		allocatingDataSetProdSpecNum
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		allocatingDataSetProdSpecNum.setVisible(0);
		Column allocatingDataSetProdSpecName = new com.borland.dx.dataset.Column();
		allocatingDataSetProdSpecName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		allocatingDataSetProdSpecName.setModel("SPEC.SPEC_NAME");
		allocatingDataSetProdSpecName.setVisible(0);
		allocatingDataSetProdSpecName.setEditable(false);
		Column allocatingDataSetProdSpecGrpId = new com.borland.dx.dataset.Column();
		allocatingDataSetProdSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		allocatingDataSetProdSpecGrpId.setVisible(0);
		Column allocatingDataSetSellQty = new com.borland.dx.dataset.Column();
		allocatingDataSetSellQty.setVisible(0);
		allocatingDataSetSellQty.setModel("TFP_DTL_ALLOC.QTY");
		allocatingDataSetSellQty.setColumnName("SELL_QTY");
		allocatingDataSetSellQty.setCaption(DataModel.getDefault().getCaption("B_SELL_QTY"));
		allocatingDataSetSellQty.setEditable(false);
		Column allocatingDataSetQtyExpd = new com.borland.dx.dataset.Column();
		allocatingDataSetQtyExpd.setVisible(0);
		allocatingDataSetQtyExpd.setModel("TFP_DTL_ALLOC.QTY");
		allocatingDataSetQtyExpd.setColumnName("QTY_EXPD");
		allocatingDataSetQtyExpd.setCaption(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		allocatingDataSetQtyExpd.setEditable(false);
		Column allocatingDataSetStkOnHand = new com.borland.dx.dataset.Column();
		allocatingDataSetStkOnHand.setModel("TFP_DTL_ALLOC.QTY");
		allocatingDataSetStkOnHand.setColumnName("STK_ON_HAND");
		allocatingDataSetStkOnHand.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		allocatingDataSetStkOnHand.setEditable(false);
		Column allocatingDataSetQty = new com.borland.dx.dataset.Column();
		// Its change listener turns each QTY edit into result lines and expected-quantity shifts.
		allocatingDataSetQty.addColumnChangeListener(new AllocatingDataSetQtyColumnChangeListener());
		allocatingDataSetQty.setModel("TFP_DTL_ALLOC.QTY");
		allocatingDataSet.setColumns(new Column[] { allocatingDataSetWarehId, allocatingDataSetWarehNum,
				allocatingDataSetWarehName, allocatingDataSetProdId, allocatingDataSetProdCode,
				allocatingDataSetProdName, allocatingDataSetProdClsCode, allocatingDataSetColorId,
				allocatingDataSetColorCode, allocatingDataSetColorName, allocatingDataSetEdition,
				allocatingDataSetEditionDesc, allocatingDataSetSpecId, allocatingDataSetProdSpecCode,
				allocatingDataSetProdSpecNum, allocatingDataSetProdSpecName, allocatingDataSetProdSpecGrpId,
				allocatingDataSetSellQty, allocatingDataSetQtyExpd, allocatingDataSetStkOnHand,
				allocatingDataSetQty });
		allocatingDataSet.open();
		// The result sets are created after the working grids; their edit, data-change and filter
		// listeners are added after open.
		tfpDtlAllocDataSet = new StorageDataSet();
		tfpDtlAllocTdDataSet = new TdDataSet();
		Column tfpDtlAllocDataSetProdId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdId.setVisible(0);
		tfpDtlAllocDataSetProdId.setModel("TFP_DTL_ALLOC.PROD_ID");
		Column tfpDtlAllocDataSetProdCode = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdCode.setModel("PRODUCT.PROD_CODE");
		tfpDtlAllocDataSetProdCode.addColumnChangeListener(new TfpDtlAllocDataSetProdCodeColumnChangeListener());
		tfpDtlAllocDataSetProdCode
				.addColumnCustomEditListener(new TfpDtlAllocDataSetProdCodeColumnCustomEditListener());
		tfpDtlAllocDataSetProdCode.setCustomEditable(true);
		Column tfpDtlAllocDataSetProdName = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdName.setModel("PRODUCT.PROD_NAME");
		Column tfpDtlAllocDataSetProdClsId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdClsId.setVisible(0);
		tfpDtlAllocDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
		Column tfpDtlAllocDataSetProdQtyDigit = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdQtyDigit.setVisible(0);
		tfpDtlAllocDataSetProdQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		Column tfpDtlAllocDataSetProdClsCode = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		tfpDtlAllocDataSetProdClsCode.setCustomEditable(true);
		tfpDtlAllocDataSetProdClsCode
				.addColumnCustomEditListener(new TfpDtlAllocDataSetProdClsCodeColumnCustomEditListener());
		tfpDtlAllocDataSetProdClsCode.addColumnChangeListener(new TfpDtlAllocDataSetProdClsCodeColumnChangeListener());
		tfpDtlAllocDataSetProdClsCode.setVisible(0);
		Column tfpDtlAllocDataSetColorId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetColorId.setModel("COLOR.COLOR_ID");
		tfpDtlAllocDataSetColorId.addColumnChangeListener(new TfpDtlAllocDataSetColorIdColumnChangeListener());
		tfpDtlAllocDataSetColorId.setVisible(0);
		Column tfpDtlAllocDataSetColorCode = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetColorCode.setCustomEditable(true);
		tfpDtlAllocDataSetColorCode
				.addColumnCustomEditListener(new TfpDtlAllocDataSetColorCodeColumnCustomEditListener());
		tfpDtlAllocDataSetColorCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		tfpDtlAllocDataSetColorCode.setModel("COLOR.COLOR_CODE");
		tfpDtlAllocDataSetColorCode.setVisible(0);
		tfpDtlAllocDataSetColorCode.setCalcType(3);
		Column tfpDtlAllocDataSetColorName = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetColorName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		tfpDtlAllocDataSetColorName.setModel("COLOR.COLOR_NAME");
		tfpDtlAllocDataSetColorName.setEditable(false);
		Column tfpDtlAllocDataSetSpecId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetSpecId.setVisible(0);
		tfpDtlAllocDataSetSpecId.setModel("SPEC.SPEC_ID");
		Column tfpDtlAllocDataSetSpecCode = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetSpecCode.setModel("SPEC.SPEC_CODE");
		tfpDtlAllocDataSetSpecCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		tfpDtlAllocDataSetSpecCode.setVisible(0);
		Column tfpDtlAllocDataSetSpecNum = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetSpecNum.setModel("SPEC.SPEC_NUM");
		tfpDtlAllocDataSetSpecNum
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		tfpDtlAllocDataSetSpecNum.setVisible(0);
		Column tfpDtlAllocDataSetSpecName = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetSpecName
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		tfpDtlAllocDataSetSpecName.setModel("SPEC.SPEC_NAME");
		Column tfpDtlAllocDataSetSpecGrpId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		tfpDtlAllocDataSetSpecGrpId.setVisible(0);
		Column tfpDtlAllocDataSetDelivWarehId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetDelivWarehId.setVisible(0);
		tfpDtlAllocDataSetDelivWarehId.setModel("TFP_DTL_ALLOC.DELIV_WAREH_ID");
		Column tfpDtlAllocDataSetDelivWarehNum = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetDelivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		// Warehouse numbers on result lines use dialogs and change listeners that resolve them to
		// ids and names.
		tfpDtlAllocDataSetDelivWarehNum.setCustomEditable(true);
		tfpDtlAllocDataSetDelivWarehNum
				.addColumnCustomEditListener(new TfpDtlAllocDataSetDelivWarehNumColumnCustomEditListener());
		tfpDtlAllocDataSetDelivWarehNum
				.addColumnChangeListener(new TfpDtlAllocDataSetDelivWarehNumColumnChangeListener());
		Column tfpDtlAllocDataSetDelivWarehName = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetDelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column tfpDtlAllocDataSetRcvWarehId = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetRcvWarehId.setVisible(0);
		tfpDtlAllocDataSetRcvWarehId.setModel("TFP_DTL_ALLOC.RCV_WAREH_ID");
		Column tfpDtlAllocDataSetRcvWarehNum = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
		tfpDtlAllocDataSetRcvWarehNum.setCustomEditable(true);
		tfpDtlAllocDataSetRcvWarehNum
				.addColumnCustomEditListener(new TfpDtlAllocDataSetRcvWarehNumColumnCustomEditListener());
		tfpDtlAllocDataSetRcvWarehNum.addColumnChangeListener(new TfpDtlAllocDataSetRcvWarehNumColumnChangeListener());
		Column tfpDtlAllocDataSetRcvWarehName = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column tfpDtlAllocDataSetEdition = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetEdition.setModel("PRODUCT.EDITION");
		tfpDtlAllocDataSetEdition.setVisible(0);
		Column tfpDtlAllocDataSetEditionDesc = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		tfpDtlAllocDataSetEditionDesc
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column tfpDtlAllocDataSetQty = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSetQty.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAllocDataSet
				.setColumns(new Column[] { tfpDtlAllocDataSetDelivWarehId, tfpDtlAllocDataSetDelivWarehNum,
						tfpDtlAllocDataSetDelivWarehName, tfpDtlAllocDataSetRcvWarehId, tfpDtlAllocDataSetRcvWarehNum,
						tfpDtlAllocDataSetRcvWarehName, tfpDtlAllocDataSetProdId, tfpDtlAllocDataSetProdCode,
						tfpDtlAllocDataSetProdClsId, tfpDtlAllocDataSetProdClsCode,
						tfpDtlAllocDataSetProdQtyDigit, tfpDtlAllocDataSetProdName, tfpDtlAllocDataSetColorId,
						tfpDtlAllocDataSetColorCode, tfpDtlAllocDataSetColorName, tfpDtlAllocDataSetEdition,
						tfpDtlAllocDataSetEditionDesc, tfpDtlAllocDataSetSpecGrpId, tfpDtlAllocDataSetSpecId,
						tfpDtlAllocDataSetSpecCode, tfpDtlAllocDataSetSpecNum, tfpDtlAllocDataSetSpecName,
						tfpDtlAllocDataSetQty });
		tfpDtlAllocDataSet.open();
		tfpDtlAllocDataSet.addEditListener(new TfpDtlAllocDataSetEditListener());
		tfpDtlAllocDataSet.addDataChangeListener(new DataSetDataChangeListener());
		tfpDtlAllocDataSet.addRowFilterListener(new TfpDtlAllocDataSetRowFilterListener());
		tfpDtlAllocTdDataSet.addRowFilterListener(new TfpDtlAllocTdDataSetRowFilterListener());
		tfpDtlAllocTdDataSet.addKeysValidateListener(new TfpDtlAllocTdDataSetKeysValidateListener());
		this.setTitle(DataModel.getDefault().getCaption("BALANCE_TRANSFER"));
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		// Closing is left to ThisInternalFrameListener, which decides whether to save, discard or
		// stay.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		// Toolbar order matters: prepared hides the component right after unitHierCombo.
		mainToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(mainToolBar, java.awt.BorderLayout.NORTH);
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		refreshButton = new javax.swing.JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);
		mainToolBar.addSeparator();
		saveButton = new javax.swing.JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		mainToolBar.addSeparator();
		cancelButton = new javax.swing.JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();
		removeButton = new javax.swing.JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		mainToolBar.add(removeButton);
		mainToolBar.addSeparator();
		generateButton = new javax.swing.JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		mainToolBar.add(generateButton);
		mainToolBar.addSeparator();
		unitHierLabel = new javax.swing.JLabel();
		mainToolBar.add(unitHierLabel);
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		unitHierCombo = new JdbComboBox();
		unitHierCombo.setDataSet(tfpDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		mainToolBar.add(unitHierCombo);
		mainToolBar.addSeparator();
		autoCheckCheck = new javax.swing.JCheckBox();
		autoCheckCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"),
				DataModel.getDefault().getCaption("CHECK")));
		mainToolBar.add(autoCheckCheck);
		autoCheckCheck.setSelected(true);
		mainToolBar.addSeparator();
		steppingCheck = new javax.swing.JCheckBox();
		steppingCheck.setText(DataModel.getDefault().getCaption("STEPPING"));
		// Stepping starts selected, with the plan panel shown.
		steppingCheck.setSelected(true);
		steppingCheck.addActionListener(new SteppingCheckActionListener());
		mainToolBar.add(steppingCheck);
		spreadedCheck = new javax.swing.JCheckBox();
		spreadedCheck.addItemListener(new SpreadedCheckItemListener());
		spreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		mainToolBar.add(spreadedCheck);
		adpPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout adpPanelLayout = new java.awt.GridBagLayout();
		adpPanel.setLayout(adpPanelLayout);
		mainToolBar.add(adpPanel);
		tfpPaddingPanel = new javax.swing.JPanel();
		tfpPaddingPanel.setLayout(new java.awt.BorderLayout());
		adpPanel.add(tfpPaddingPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 3.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		tfpNumLookupLabel = new javax.swing.JLabel();
		tfpNumLookupLabel.setText(DataModel.getDefault().getLabel("TFP.TFP_NUM"));
		adpPanel.add(tfpNumLookupLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		tfpNumLookupCombo = new JdbComboBox();
		tfpNumLookupCombo.addItemListener(new TfpNumLookupComboItemListener());
		tfpNumLookupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		adpPanel.add(tfpNumLookupCombo, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		perspectiveButton = new javax.swing.JButton();
		perspectiveButton.setAction(perspectiveAction);
		perspectiveButton.setText("");
		mainToolBar.add(perspectiveButton);
		perspectiveMenu = new javax.swing.JPopupMenu();
		addPopup(perspectiveButton, perspectiveMenu);
		warehousePerspectiveMenuItem = new javax.swing.JMenuItem();
		warehousePerspectiveMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		warehousePerspectiveMenuItem.setText(DataModel.getDefault().getCaption("WAREH"));
		perspectiveMenu.add(warehousePerspectiveMenuItem);
		allocatingPerspectiveMenuItem = new javax.swing.JMenuItem();
		allocatingPerspectiveMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		allocatingPerspectiveMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
		perspectiveMenu.add(allocatingPerspectiveMenuItem);
		resultPerspectiveMenuItem = new javax.swing.JMenuItem();
		resultPerspectiveMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		resultPerspectiveMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
		perspectiveMenu.add(resultPerspectiveMenuItem);
		mainPane = new javax.swing.JSplitPane();
		mainPane.setOneTouchExpandable(true);
		mainPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(mainPane, java.awt.BorderLayout.CENTER);
		mainTopPanel = new javax.swing.JPanel();
		mainTopPanel.setLayout(new java.awt.BorderLayout());
		mainPane.setLeftComponent(mainTopPanel);
		masterPanel = new javax.swing.JPanel();
		masterPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		java.awt.GridBagLayout masterPanelLayout = new java.awt.GridBagLayout();
		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		masterPanelLayout.rowHeights = new int[] { 0, 5 };
		masterPanel.setLayout(masterPanelLayout);
		mainTopPanel.add(masterPanel, java.awt.BorderLayout.CENTER);
		tfnTypeLabel = new javax.swing.JLabel();
		tfnTypeLabel.setText(DataModel.getDefault().getLabel("TFP.TFN_TYPE"));
		masterPanel.add(tfnTypeLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		tfnTypeCombo = new JdbComboBox();
		tfnTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		tfnTypeCombo.setDataSet(tfpDataSet);
		tfnTypeCombo.setColumnName("TFN_TYPE_DESC");
		masterPanel.add(tfnTypeCombo, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		remarksLabel = new javax.swing.JLabel();
		remarksLabel.setText(DataModel.getDefault().getLabel("TFP.REMARKS"));
		masterPanel.add(remarksLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		remarksField = new JdbTextField();
		remarksField.setDataSet(tfpDataSet);
		remarksField.setColumnName("REMARKS");
		masterPanel.add(remarksField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		optionPanel = new javax.swing.JPanel();
		optionPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		optionPanel.setLayout(new java.awt.GridBagLayout());
		mainTopPanel.add(optionPanel, java.awt.BorderLayout.EAST);
		operatingSellDaysLabel = new javax.swing.JLabel();
		optionPanel.add(operatingSellDaysLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 5, 0, 0), 0, 0));
		operatingSellDaysLabel.setText(DataModel.getDefault().getCaption("B_SELL_QTY")
				.concat(DataModel.getDefault().getLabel("DAYS")));
		operatingSellDaysSpinner = new javax.swing.JSpinner();
		javax.swing.SpinnerNumberModel operatingSellDaysSpinnerModel = new javax.swing.SpinnerNumberModel();
		// Sales days start at 1, with a minimum of 1.
		operatingSellDaysSpinnerModel.setMinimum(new Integer(1));
		operatingSellDaysSpinnerModel.setValue(Integer.valueOf(1));
		operatingSellDaysSpinner.setModel(operatingSellDaysSpinnerModel);
		optionPanel.add(operatingSellDaysSpinner, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingSellTodayIncludedCheck = new javax.swing.JCheckBox();
		optionPanel.add(operatingSellTodayIncludedCheck, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingSellTodayIncludedCheck.setText(res.getString("TODAY_INCLUDED"));
		detailPane = new javax.swing.JTabbedPane();
		mainPane.setRightComponent(detailPane);
		warehousePanel = new javax.swing.JPanel();
		warehousePanel.setLayout(new java.awt.BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("WAREH"), null, warehousePanel, null);
		warehouseToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("WAREH"));
		warehousePanel.add(warehouseToolBar, java.awt.BorderLayout.NORTH);
		warehouseNewButton = new javax.swing.JButton();
		warehouseNewButton.setAction(warehouseNewAction);
		warehouseNewButton.setText("");
		warehouseToolBar.add(warehouseNewButton);
		warehouseBatchButton = new javax.swing.JButton();
		warehouseBatchButton.setAction(warehouseBatchAction);
		warehouseBatchButton.setText("");
		warehouseToolBar.add(warehouseBatchButton);
		warehouseDeleteButton = new javax.swing.JButton();
		warehouseDeleteButton.setAction(warehouseDeleteAction);
		// Delete and clear start disabled until showStatus finds rows.
		warehouseDeleteAction.setEnabled(false);
		warehouseDeleteButton.setText("");
		warehouseToolBar.add(warehouseDeleteButton);
		warehouseClearButton = new javax.swing.JButton();
		warehouseClearButton.setAction(warehouseClearAction);
		warehouseClearAction.setEnabled(false);
		warehouseClearButton.setText("");
		warehouseToolBar.add(warehouseClearButton);
		warehousePane = new TableScrollPane();
		warehousePanel.add(warehousePane);
		warehouseTable = new JdbTable();
		warehouseTable.setName("warehouseTable");
		warehousePane.setViewportView(warehouseTable);
		warehousePane.setPreferredSize(new java.awt.Dimension(warehouseTable.getRowHeight() * 20, warehouseTable
				.getRowHeight() * 10));
		warehouseTable.setDataSet(tfpWarehDataSet);
		processingPane = new javax.swing.JSplitPane();
		processingPane.setOneTouchExpandable(true);
		processingPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		detailPane.addTab(DataModel.getDefault().getCaption("ALLOCATING"), null, processingPane, null);
		processingPane.setDividerLocation(0.5d);
		originPane = new javax.swing.JSplitPane();
		originPane.setOneTouchExpandable(true);
		processingPane.setLeftComponent(originPane);
		originPane.setDividerLocation(0.5d);
		sourcePanel = new javax.swing.JPanel();
		sourcePanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("PLAN"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		sourcePanel.setLayout(new java.awt.BorderLayout());
		originPane.setLeftComponent(sourcePanel);
		sourceToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("PLAN"));
		sourcePanel.add(sourceToolBar, java.awt.BorderLayout.NORTH);
		sourceNewButton = new javax.swing.JButton();
		sourceNewButton.setAction(sourceNewAction);
		sourceToolBar.add(sourceNewButton);
		sourceNewButton.setText("");
		sourceBatchButton = new javax.swing.JButton();
		sourceBatchButton.setAction(sourceBatchAction);
		sourceBatchButton.setText("");
		sourceToolBar.add(sourceBatchButton);
		sourceDeleteButton = new javax.swing.JButton();
		sourceDeleteButton.setAction(sourceDeleteAction);
		sourceDeleteAction.setEnabled(false);
		sourceToolBar.add(sourceDeleteButton);
		sourceDeleteButton.setText("");
		sourceClearButton = new javax.swing.JButton();
		sourceClearButton.setAction(sourceClearAction);
		sourceClearAction.setEnabled(false);
		sourceClearButton.setText("");
		sourceToolBar.add(sourceClearButton);
		sourcePane = new TableScrollPane();
		sourcePanel.add(sourcePane);
		sourceTable = new JdbTable();
		sourceTable.addFocusListener(new SourceTableFocusListener());
		sourcePane.setViewportView(sourceTable);
		sourcePane.setPreferredSize(new java.awt.Dimension(sourceTable.getRowHeight() * 20, sourceTable.getRowHeight() * 5));
		sourceTable.setDataSet(tfpDtlDataSet);
		sourceAssisPanel = new javax.swing.JPanel();
		sourceAssisPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("SOURCE"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		originPane.setRightComponent(sourceAssisPanel);
		sourceAssisPanel.setLayout(new java.awt.BorderLayout(0, 0));
		sourceAssisToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("SOURCE"));
		sourceAssisPanel.add(sourceAssisToolBar, java.awt.BorderLayout.NORTH);
		sourceAssisRefreshButton = new javax.swing.JButton();
		sourceAssisRefreshButton.setAction(sourceAssisRefreshAction);
		sourceAssisRefreshButton.setText("");
		// SteppingCheckActionListener shows or hides the three components added right after this
		// button.
		sourceAssisToolBar.add(sourceAssisRefreshButton);
		sourceAssisToolBar.addSeparator();
		sourceAssisSelectButton = new javax.swing.JButton();
		sourceAssisSelectButton.setAction(sourceAssisSelectAction);
		sourceAssisSelectButton.setText("");
		sourceAssisToolBar.add(sourceAssisSelectButton);
		sourceAssisSelectAllButton = new javax.swing.JButton();
		sourceAssisSelectAllButton.setAction(sourceAssisSelectAllAction);
		sourceAssisSelectAllButton.setText("");
		sourceAssisToolBar.add(sourceAssisSelectAllButton);
		assisToolBarConditionPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout assisToolBarConditionPanelLayout = new java.awt.GridBagLayout();
		assisToolBarConditionPanelLayout.columnWidths = new int[] { 0, 0, 5, 0, 0 };
		assisToolBarConditionPanel.setLayout(assisToolBarConditionPanelLayout);
		sourceAssisToolBar.add(assisToolBarConditionPanel);
		sourceAssisTypeLabel = new javax.swing.JLabel();
		sourceAssisTypeLabel.setText(DataModel.getDefault().getLabel("TYPE"));
		assisToolBarConditionPanel.add(sourceAssisTypeLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 5, 0, 0), 0, 0));
		sourceAssisTypeCombo = new javax.swing.JComboBox();
		sourceAssisTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		assisToolBarConditionPanel.add(sourceAssisTypeCombo, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		sourceAssisBaseLabel = new javax.swing.JLabel();
		sourceAssisBaseLabel.setText(res.getString("BASE"));
		assisToolBarConditionPanel.add(sourceAssisBaseLabel, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		sourceAssisBaseCombo = new javax.swing.JComboBox();
		sourceAssisBaseCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		assisToolBarConditionPanel.add(sourceAssisBaseCombo, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		assisToolBarControlPaddingPanel = new javax.swing.JPanel();
		assisToolBarConditionPanel.add(assisToolBarControlPaddingPanel, new java.awt.GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
				0));
		sourceAssisMaxRowsLabel = new javax.swing.JLabel();
		sourceAssisMaxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
		assisToolBarConditionPanel.add(sourceAssisMaxRowsLabel, new java.awt.GridBagConstraints(6, 0, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		sourceAssisMaxRowsSpinner = new javax.swing.JSpinner();
		// Up to 100 source rows by default; ASSIS_MAX_ROWS can change the value.
		sourceAssisMaxRowsSpinner.setValue(100);
		assisToolBarConditionPanel.add(sourceAssisMaxRowsSpinner, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		sourceAssisDataPane = new javax.swing.JSplitPane();
		sourceAssisDataPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		sourceAssisDataPane.setOneTouchExpandable(true);
		sourceAssisPanel.add(sourceAssisDataPane);
		sourceAssisFilterPanel = new DataSetFilterPanel();
		sourceAssisFilterPanel.setName("sourceAssisFilterPanel");
		sourceAssisFilterPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption(
				"FILTER_CONDITIONS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
				null, null));
		sourceAssisDataPane.setTopComponent(sourceAssisFilterPanel);
		sourceAssisPane = new TableScrollPane();
		sourceAssisDataPane.setBottomComponent(sourceAssisPane);
		sourceAssisTable = new JdbTable();
		sourceAssisPane.setViewportView(sourceAssisTable);
		sourceAssisPane.setPreferredSize(new java.awt.Dimension(sourceAssisTable.getRowHeight() * 25, sourceAssisTable
				.getRowHeight() * 5));
		sourceAssisTable.setDataSet(tfpDtlAssisDataSet);
		// The source list is read-only in its table.
		tfpDtlAssisDataSet.setEditable(false);
		operatingPanel = new javax.swing.JPanel();
		operatingPanel.setLayout(new java.awt.BorderLayout());
		processingPane.setRightComponent(operatingPanel);
		operatingToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("OPERATE"));
		operatingPanel.add(operatingToolBar, java.awt.BorderLayout.NORTH);
		operatingClearButton = new javax.swing.JButton();
		operatingClearButton.setAction(operatingClearAction);
		operatingClearButton.setText("");
		operatingToolBar.add(operatingClearButton);
		operatingToolBar.addSeparator();
		// One button group makes export and import mutually exclusive.
		javax.swing.ButtonGroup operatingMode = new javax.swing.ButtonGroup();
		operatingToolBarPanel = new javax.swing.JPanel();
		operatingToolBarPanel.setLayout(new java.awt.GridBagLayout());
		operatingToolBar.add(operatingToolBarPanel);
		operatingSellQtyCheck = new javax.swing.JCheckBox();
		operatingSellQtyCheck.addItemListener(new OperatingSellQtyCheckItemListener());
		operatingToolBarPanel.add(operatingSellQtyCheck, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingSellQtyCheck.setText(DataModel.getDefault().getCaption("B_SELL_QTY"));
		operatingStkOnHandCheck = new javax.swing.JCheckBox();
		operatingStkOnHandCheck.addItemListener(new OperatingStkOnHandCheckItemListener());
		operatingToolBarPanel.add(operatingStkOnHandCheck, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingStkOnHandCheck.setText(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		operatingTfoQtyCheck = new javax.swing.JCheckBox();
		operatingTfoQtyCheck.addItemListener(new OperatingTfoQtyCheckItemListener());
		operatingToolBarPanel.add(operatingTfoQtyCheck, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingTfoQtyCheck.setText(DataModel.getDefault().getCaption("B_TF_QTY"));
		operatingQtyExpdCheck = new javax.swing.JCheckBox();
		operatingQtyExpdCheck.addItemListener(new OperatingStkExpdCheckItemListener());
		operatingToolBarPanel.add(operatingQtyExpdCheck, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingQtyExpdCheck.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		operatingExportModeRadio = new javax.swing.JRadioButton();
		operatingExportModeRadio.addActionListener(new OperatingExportModeRadioActionListener());
		operatingToolBarPanel.add(operatingExportModeRadio, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingMode.add(operatingExportModeRadio);
		operatingExportModeRadio.setText(res.getString("MODE_EXPORT"));
		// Export is the starting mode; setSelected here fires no action event.
		operatingExportModeRadio.setSelected(true);
		operatingImportModeRadio = new javax.swing.JRadioButton();
		operatingImportModeRadio.addItemListener(new OperatingImportModeRadioItemListener());
		operatingToolBarPanel.add(operatingImportModeRadio, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingMode.add(operatingImportModeRadio);
		operatingImportModeRadio.setText(res.getString("MODE_IMPORT"));
		operatingToolBarAddPanel = new javax.swing.JPanel();
		operatingToolBarAddPanel.setLayout(new java.awt.BorderLayout());
		operatingToolBarPanel.add(operatingToolBarAddPanel, new java.awt.GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		operatingPane = new javax.swing.JSplitPane();
		operatingPane.setOneTouchExpandable(true);
		operatingPanel.add(operatingPane);
		operatingPane.setDividerLocation(0.5d);
		balancingPanel = new javax.swing.JPanel();
		balancingPanel.setBorder(new javax.swing.border.TitledBorder(null, res.getString("BALANCING_TABLE"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		balancingPanel.setLayout(new java.awt.BorderLayout());
		operatingPane.setLeftComponent(balancingPanel);
		balancingPane = new TableScrollPane();
		balancingPanel.add(balancingPane);
		balancingTable = new JdbTable();
		balancingTable.addFocusListener(new BalancingTableFocusListener());
		balancingPane.setViewportView(balancingTable);
		balancingPane.setPreferredSize(new java.awt.Dimension(balancingTable.getRowHeight() * 20, balancingTable
				.getRowHeight() * 6));
		balancingTable.setDataSet(balancingDataSet);
		balancingTable.setEditable(false);
		allocatingPanel = new javax.swing.JPanel();
		allocatingPanel.setBorder(new javax.swing.border.TitledBorder(null, res.getString("ALLOCATING_TABLE"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		allocatingPanel.setLayout(new java.awt.BorderLayout());
		operatingPane.setRightComponent(allocatingPanel);
		operatingPane.setOneTouchExpandable(true);
		allocatingPane = new TableScrollPane();
		allocatingPanel.add(allocatingPane);
		allocatingTable = new JdbTable();
		allocatingPane.setViewportView(allocatingTable);
		allocatingPane.setPreferredSize(new java.awt.Dimension(allocatingTable.getRowHeight() * 25, allocatingTable
				.getRowHeight() * 6));
		allocatingTable.setDataSet(allocatingDataSet);
		resultPanel = new javax.swing.JPanel();
		resultPanel.setLayout(new java.awt.GridBagLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("RESULT"), null, resultPanel, null);
		resultToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("RESULT"));
		resultPanel.add(resultToolBar, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultNewButton = new javax.swing.JButton();
		resultToolBar.add(resultNewButton);
		resultNewButton.setAction(resultNewAction);
		resultNewButton.setText("");
		resultDeleteButton = new javax.swing.JButton();
		resultDeleteButton.setAction(resultDeleteAction);
		resultDeleteAction.setEnabled(false);
		resultDeleteButton.setText("");
		resultToolBar.add(resultDeleteButton);
		resultClearButton = new javax.swing.JButton();
		resultClearButton.setAction(resultClearAction);
		resultClearAction.setEnabled(false);
		resultClearButton.setText("");
		resultToolBar.add(resultClearButton);
		resultToolBar.addSeparator();
		resultShieldCheck = new javax.swing.JCheckBox();
		resultShieldCheck.addActionListener(new ResultShieldCheckActionListener());
		resultShieldCheck.setText(DataModel.getDefault().getCaption("SHIELD"));
		resultToolBar.add(resultShieldCheck);
		resultPane = new TableScrollPane();
		resultPanel.add(resultPane, new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultTable = new JdbTable();
		resultPane.setViewportView(resultTable);
		resultPane.setPreferredSize(new java.awt.Dimension(resultTable.getRowHeight() * 40, resultTable.getRowHeight() * 10));
		resultTable.setDataSet(tfpDtlAllocDataSet);
		resultShieldPanel = new DataSetFilterPanel();
		resultShieldPanel.setName("resultShieldPanel");
		resultShieldPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption(
				"SHIELD_CONDITIONS"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
				null, null));
		// Hidden until the shield box is ticked.
		resultShieldPanel.setVisible(false);
		resultPanel.add(resultShieldPanel, new java.awt.GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultBottomPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout resultBottomPanelLayout = new java.awt.GridBagLayout();
		resultBottomPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		resultBottomPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0 };
		resultBottomPanel.setLayout(resultBottomPanelLayout);
		resultPanel.add(resultBottomPanel, new java.awt.GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultBottomPaddingPanel = new javax.swing.JPanel();
		resultBottomPaddingPanel.setLayout(new java.awt.BorderLayout());
		resultBottomPanel.add(resultBottomPaddingPanel, new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultRowCountPromptLabel = new javax.swing.JLabel();
		resultRowCountPromptLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		resultBottomPanel.add(resultRowCountPromptLabel, new java.awt.GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultRowCountLabel = new javax.swing.JLabel();
		resultRowCountLabel.setText("0");
		resultBottomPanel.add(resultRowCountLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		progressPanel = new javax.swing.JPanel();
		progressPanel.setLayout(new java.awt.BorderLayout());
		// The bottom panel that is handed to the worker on first open.
		getContentPane().add(progressPanel, java.awt.BorderLayout.SOUTH);
	}

	private static void addPopup(Component component, final JPopupMenu popup) {
	}
}
