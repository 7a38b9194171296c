package com.taldevo.crosslink.common.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.common.intf.TransferPlan;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

public class BalanceTransferFrame extends FunctionFrame
{
  // Components and data sets
  private JCheckBox steppingCheck;
  private JButton sourceAssisSelectButton;
  private StorageDataSet tfpDtlAssisDataSet;
  private StorageDataSet allocatingDataSet;
  private StorageDataSet balancingDataSet;
  private StorageDataSet tfpDtlAllocDataSet;
  private StorageDataSet tfpDtlDataSet;
  private JdbTable resultTable;
  private JdbTable sourceAssisTable;
  private DataSetFilterPanel sourceAssisFilterPanel;
  private JComboBox sourceAssisTypeCombo;
  private JComboBox sourceAssisBaseCombo;
  private JSpinner sourceAssisMaxRowsSpinner;
  private JdbTable sourceTable;

  // States
  private boolean modified = false;
  private boolean loading = false;
  private DataSetView resultDataSet;
 
  // Workers
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * The stub is built when the frame is constructed, so the default consumer must already have a
   * session by then.
   */
  private TransferPlan transferPlan = (TransferPlan) new RMIProxy(
      Consumer.getDefaultConsumer().getSession()).newStub(
          TransferPlan.class);
  
  // Settings
  private String uiDefaultSettings = "";
  private boolean globalTransferEnabled = false;
 
  // Actions
  private class SourceClearAction extends AbstractAction
  {
    SourceClearAction()
    {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // Loading the icon is skipped at design time. Only the caption and tooltip are set then.
      if (!java.beans.Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // loading is true only while the rows are being cleared. The finally resets it if a delete
      // throws. modified is set only after a clear that completes.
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
      // Each QTY is set to zero, but no row is removed. Nothing happens on an empty set. Unlike
      // the other clears, this does not set loading or modified.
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
        if (resultTable.getSelectedRowCount() > 1)
        {
          // Deleting a row shifts the view positions of the rows after it, so every selected row
          // is first turned into its internal row id, which stays fixed. A second pass then
          // deletes by those ids. Deleting by view position would remove the wrong rows.
          int[] rows = resultTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++)
          {
            resultTable.getDataSet().goToRow(rows[i]);
            internalRows[i] = resultTable.getDataSet().getInternalRow();
          }
          for (long i1 : internalRows)
          {
            resultTable.getDataSet().goToInternalRow(i1);
            resultTable.getDataSet().deleteRow();
          }
        }
        else
          resultTable.getDataSet().deleteRow();
      }
      finally
      {
        // This runs in finally, so the frame is marked modified even when a delete throws part
        // way.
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
        DataSet dataSet = resultTable.getDataSet();
        // If the table has no bound data set, the new row goes into tfpDtlAllocDataSet.
        if (dataSet == null)
          dataSet = tfpDtlAllocDataSet;
        // Moving to the last row and then inserting after it appends the new row at the end.
        dataSet.last();
        dataSet.insertRow(false);
      }
      catch (DataSetException ex)
      {
        // The error goes to registered exception listeners. It is rethrown only when none exist.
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
      // This goes to the source row that is already current, so it navigates again after the
      // result lines are cleared.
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
      // The list is emptied before the fetch, so a failed fetch leaves it empty instead of showing
      // stale rows.
      tfpDtlAssisDataSet.empty();
      class Worker implements WireWorker.Worker
      {
        public Object work() throws Throwable
        {
          HashMap<String, Object> filter = new HashMap<String, Object>();
          filter.put("filter", sourceAssisFilterPanel.buildFilterTree());
          VariantHolder<Object> data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder<String> errMsg = new VariantHolder();

          //列出库存
          if (steppingCheck.isSelected())
          {
            HashMap<String, String> stockGroup = new HashMap<String, String>();
            stockGroup.put("WAREHOUSE", "");
            stockGroup.put("PRODUCT", "PRODUCT");
            // scope ends as 3, with bits 1 and 2 both set.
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
            prepareRefreshAssisOptions(optionsMap);
            // The selected items must be CodeValue objects with String codes, or the casts throw
            // inside the worker. maxRows goes into the filter map, not the options map.
            optionsMap.put(
                "TYPE",
                (String)((CodeValue) sourceAssisTypeCombo.getSelectedItem()).code);
            optionsMap.put(
                "BASE",
                (String)((CodeValue) sourceAssisBaseCombo.getSelectedItem()).code);
            filter.put(
                "maxRows",
                (Integer)sourceAssisMaxRowsSpinner.getValue());

            // This local stub hides the transferPlan field.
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
          // The worker is a shared field. Clearing the hook, corrector and resumer stops a later
          // start() that does not set them from running this refresh's callbacks again.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          DataSetHelper.loadFromRecordSet(tfpDtlAssisDataSet, (RecordSet) value);
          // Navigation is done only when rows exist, since an empty set has no current row.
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
      // An empty list means there is nothing to move, so flags and status stay untouched.
      if (sourceAssisTable.getDataSet().rowCount() == 0)
        return;
      loading = true;
      try
      {
        // Merging first clears the change record, so getDeletedRows below returns only the rows
        // deleted by this action and not ones removed earlier.
        tfpDtlAssisDataSet.mergeChanges(false);
        DataSetView deletedDs = new DataSetView();
        if (sourceAssisTable.getSelectedRowCount() > 1)
        {
          // Same two passes as the result delete: collect internal row ids first, then delete, so
          // that earlier deletions do not shift later view positions.
          int[] rows = sourceAssisTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++)
          {
            sourceAssisTable.getDataSet().goToRow(rows[i]);
            internalRows[i] = sourceAssisTable.getDataSet().getInternalRow();
          }
          for (long i1 : internalRows)
          {
            sourceAssisTable.getDataSet().goToInternalRow(i1);
            sourceAssisTable.getDataSet().deleteRow();
          }
        }
        else
          sourceAssisTable.getDataSet().deleteRow();
        
        tfpDtlAssisDataSet.getDeletedRows(deletedDs);
        // Each deleted row is matched against the detail set by PROD_ID alone. A product already
        // present is skipped, so selecting it twice never adds a duplicate line.
        DataRow rowLocate = new DataRow(tfpDtlDataSet,"PROD_ID");
        deletedDs.first();
        while(deletedDs.inBounds()){
          rowLocate.setBigDecimal("PROD_ID",deletedDs.getBigDecimal("PROD_ID"));
          if(!tfpDtlDataSet.locate(rowLocate,32)){
            tfpDtlDataSet.insertRow(false);
            Variant v = new Variant();
            String columnName;
            for(int i = 0;i < tfpDtlDataSet.getColumnCount();++i){
              columnName = tfpDtlDataSet.getColumn(i).getColumnName();
              Column column = deletedDs.hasColumn(columnName);
              // Only columns the deleted view also has, with calc type 0, are copied. Every other
              // column keeps the value insertRow gave it.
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
      // This goes to the row that is already current, so both sets navigate again after the bulk
      // change.
      sourceAssisTable.getDataSet().goToRow(sourceAssisTable.getDataSet().getRow());
      sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());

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
      // Selecting all rows and then clicking the select button sends everything through the same
      // move logic as a manual selection.
      sourceAssisTable.selectAll();
      sourceAssisSelectButton.doClick();
    }
  }

  private SourceAssisSelectAllAction sourceAssisSelectAllAction = new
      SourceAssisSelectAllAction();

  /**
   * Lists the plans whose TFP_KIND is "BL". When plans are not shared between users, only plans
   * whose OPR_ID is the current USER_ID are listed.
   */
  private RecordSet listPlan() throws Exception
  {
    ConditionTree filterTree = new ConditionTree();
    filterTree.setRoot(new ConditionJointNode("AND"));
    ConditionLeafNode node = new ConditionLeafNode("TFP_KIND",
                                                   22,
                                                   "=");
    node.setString("BL");
    filterTree.addChildLast(filterTree.getRoot(), node);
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

  /**
   * The returned array has 11 slots, and callers read it by slot index, so the order must not
   * change. This also loads uiDefaultSettings and globalTransferEnabled as a side effect.
   */
  private Object prepareData() throws Exception
  {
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
    // Records are deleted from a clone, not from the set the helper returned.
    RecordSet tfnTypeRs = (RecordSet) com.jalratro.crosslink.config.client.
        BusinessTypeHelper.getByUserDocType(null, "TFN").clone();
    // Walking backwards keeps the indices of records not yet visited valid as records are deleted.
    // Types with BXI_ENABLED true are dropped.
    for (int i = tfnTypeRs.recordCount() - 1; i >= 0; --i)
      if (BoolStr.getBoolean(tfnTypeRs.getRecord(i).getField("BXI_ENABLED").
                             getString()))
        tfnTypeRs.delete(i);
    lookupSets[8] = tfnTypeRs;
    lookupSets[9] = listPlan();
    lookupSets[10] = SysUnitHierarchyHelper.getJoinedRecordSet();
    uiDefaultSettings = SysParameterHelper.getValue("UI_BALANCE_TRANSFER");
    globalTransferEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
        "GLOBAL_TRANSFER_ENABLED"));
    return lookupSets;
  }
}
