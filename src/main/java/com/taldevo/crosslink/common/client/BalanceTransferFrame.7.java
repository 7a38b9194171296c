package com.taldevo.crosslink.common.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;

/** 调拨 */
public class BalanceTransferFrame extends FunctionFrame {
    /**
     * Set while validateResultData copies a new allocation row into the warehouse and detail sets.
     * Every listener returns early while it is true, so those inserts do not start another rebuild
     * or validation. The finally block always clears it.
     */
    private boolean isAllocating = false;
    /**
     * Set when an allocation row is added or deleted outside loading or allocating.
     */
    private boolean modified = false;
    private boolean loading = false;     // indicates if loading is in progress

    private StorageDataSet tfpDataSet;
    private StorageDataSet tfpDtlDataSet;
    private StorageDataSet tfpWarehDataSet;
    private StorageDataSet tfpDtlAllocDataSet;
    private JdbTable warehouseTable;
    private JdbTable resultTable;

    private JCheckBox spreadedCheck;

    private Record warehouseRecord = null;
    private Record delivWarehRecord = null;
    private Record rcvWarehRecord = null;
    /**
     * Read once when the frame is created; every unit lookup and dialog in this frame uses it.
     */
    private BigDecimal unitId = (BigDecimal)(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

    /** 调拨单按条件查询结果的事件监听器 */
    private class BalancingDataSetNavigationListener implements NavigationListener{
        /**
         * The header set drives the rebuild only while spreadedCheck is unchecked; the detail
         * listener does it only while it is checked. So exactly one of the two rebuilds the
         * allocation table.
         */
        public void navigated(NavigationEvent event) {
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
         * adding and updating run before the row is stored, so an exception from
         * validateResultData keeps the row from being posted. added and deleted run afterwards and
         * only refresh totals and state.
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
        // Compares the current row's warehouse pair and product with every other row, skipping the
        // current row by index. It returns true on the first match. An empty or one-row set gives
        // false.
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
                if(((BigDecimal) vars[0].getBigDecimal()).compareTo(rcvWarehId) == 0 &&
                    ((BigDecimal) vars[1].getBigDecimal()).compareTo(delivWarehId) == 0 &&
                    ((BigDecimal) vars[2].getBigDecimal()).compareTo(prodId) == 0){
                    return true;
                }
            }
        }
        return false;
    }

    /** 获得数据的所有字段 */
    private String[] getDataFields(StorageDataSet ds){
        // Names are in the dataset's column order.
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
        // An empty warehouse number counts as missing, the same as null. QTY is only checked for
        // null, so zero passes.
        if(newRow.isNull("RCV_WAREH_NUM") || newRow.getString("RCV_WAREH_NUM").length() == 0 )
            throw new ColumnRequiredException(newRow.getColumn("RCV_WAREH_NUM"), resultTable);
        if(newRow.isNull("DELIV_WAREH_NUM") || newRow.getString("DELIV_WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(newRow.getColumn("DELIV_WAREH_NUM"), resultTable);
        // PROD_CODE is checked for length only, with no separate null test.
        if(newRow.getString("PROD_CODE").length() == 0){
            throw new ColumnRequiredException(newRow.getColumn("PROD_CODE"), resultTable);
        }
        if(newRow.isNull("QTY"))
            throw new ColumnRequiredException(newRow.getColumn("QTY"), resultTable);
        /** 判断是否数据重复 */
        if(isResultDuplicated(dataSet)){
            return;
        }
        // Copying happens only for a row that is being added; edits to stored rows are validated
        // but not copied. isAllocating is set first so the inserts below are ignored by the other
        // listeners.
        if (!isAllocating && tfpDtlAllocDataSet.isEditingNewRow()) {
            try {
                isAllocating = true;

                // refresh unit dataset that may be affected by other table's modification
                DataRow dataRow = new DataRow(tfpWarehDataSet, "WAREH_ID");
                // Both the delivering and the receiving warehouse are added to tfpWarehDataSet
                // when missing. The warehouse list then holds every warehouse used by an
                // allocation row.
                for (String prefix : new String[] { "DELIV_", "RCV_" }) {
                    dataRow.setBigDecimal("WAREH_ID", newRow.getBigDecimal(prefix + "WAREH_ID"));
                    // 32: locate the first matching row
                    if (!tfpWarehDataSet.locate(dataRow, 32)) {
                        tfpWarehDataSet.insertRow(false);
                        tfpWarehDataSet.setBigDecimal("WAREH_ID", newRow.getBigDecimal(prefix + "WAREH_ID"));
                        tfpWarehDataSet.setString("WAREH_NUM", newRow.getString(prefix + "WAREH_NUM"));
                        tfpWarehDataSet.setString("WAREH_NAME", newRow.getString(prefix + "WAREH_NAME"));
                        tfpWarehDataSet.post();
                    }
                }

                // Events on the detail set are switched off so inserting and posting its row fires
                // no navigation listener. The finally block turns them back on even if post
                // throws.
                tfpDtlDataSet.enableDataSetEvents(false);

                dataRow = new DataRow(tfpDtlDataSet, "PROD_ID");
                dataRow.setBigDecimal("PROD_ID", newRow.getBigDecimal("PROD_ID"));
                // Detail rows are keyed by PROD_ID only, so at most one detail row is added per
                // product however many warehouse pairs use it.
                if (!tfpDtlDataSet.locate(dataRow, 32)) {
                    tfpDtlDataSet.insertRow(false);
                    String[] dsFields = getDataFields(tfpDtlDataSet);
                    int dataType = 0;
                    /** 复制数据，并不复制规格和颜色的数据由其他字段来取得 */
                    for(int i = 0,j =dsFields.length;i <j;i++){
                        if(dsFields[i].equals("SPEC_NUM") || dsFields[i].equals("SPEC_CODE") || dsFields[i].equals("SPEC_NAME")
                                || dsFields[i].equals("COLOR_NAME") || dsFields[i].equals("COLOR_CODE")
                                || dsFields[i].equals("COLOR_NUM") || dsFields[i].equals("EDITION_DESC"))
                            continue;
                        // Only columns present in both rows are copied, and only BigDecimal and
                        // String types. Columns of other types stay unset in the new detail row.
                        if(newRow.hasColumn(dsFields[i])!= null && tfpDtlDataSet.hasColumn(dsFields[i])!= null){
                            dataType = tfpDtlDataSet.getColumn(dsFields[i]).getDataType();
                            if(dataType ==  Variant.BIGDECIMAL)
                                tfpDtlDataSet.setBigDecimal(dsFields[i],newRow.getBigDecimal(dsFields[i]));
                            else if(dataType == Variant.STRING)
                                tfpDtlDataSet.setString(dsFields[i],newRow.getString(dsFields[i]));
                        }
                    }

                }
                // Runs whether or not a detail row was inserted, so it also posts the row that
                // locate moved to.
                tfpDtlDataSet.post();
            } finally {
                // Restores events and the flag on every exit, including an exception from locate,
                // insert or post.
                tfpDtlDataSet.enableDataSetEvents(true);
                isAllocating = false;
                showStatus();
            }
        }
    }

    /** 生成“调拨”数据界面列客户编辑监听器 */
    private class TfpDtlAllocDataSetDelivWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataset, Column column) {
            // The dialog opens only for a new row, or while allocating. Returns null when the
            // dialog gives no selection.
            if (!isAllocating && !dataset.isEditingNewRow())
                return null;

            RecordSet unitSet;
            String sysUnitHier = tfpDataSet.getString("UNIT_HIER_ID");
            // With no unit hierarchy on the header, owner units of type WH are offered; otherwise
            // the hierarchy dialog restricts the choice to WH.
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
                // Kept so the following validate can use this record instead of a server lookup.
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

            // A stored row's delivering warehouse cannot change; the typed value is replaced by
            // the current one.
            if (!dataset.isEditingNewRow()) {
                newValue.setString(dataset.getString("DELIV_WAREH_NUM"));
                return;
            }

            // Clearing the number also nulls the ID and name, so no row keeps an ID without its
            // number.
            if (newValue.isNull() || newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataset.setAssignedNull("DELIV_WAREH_ID");
                dataset.setAssignedNull("DELIV_WAREH_NAME");
                return;
            }

            // Delivering and receiving warehouse must differ. Only the new value is trimmed before
            // comparing.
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

            // The server lookup is skipped when the record cached by the selection dialog has the
            // same number as the value being validated.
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
                        // Only in this branch is the typed value replaced by the unit's own
                        // UNIT_NUM; the hierarchy branch keeps the text as typed.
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
                    // Any lookup failure, including a false result from the server, is reported as
                    // error 1004 on this column and warehouseTable.
                    throw new DataAwareException(1004,
                            e.getMessage(), column, warehouseTable);
                }
            }
            dataset.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
            dataset.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
            // The cache is emptied after use, so the next edit is looked up again unless the
            // dialog sets it anew.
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

            // A stored row's receiving warehouse cannot change, as for the delivering one.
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

            // Same inequality rule as for the delivering warehouse, with the two captions swapped.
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
        /**
         * Changing UNIT_HIER_ID empties the warehouse list, since its rows were looked up under
         * the previous hierarchy.
         */
        public void changed(DataSet dataset, Column column, Variant newValue) {
            tfpWarehDataSet.deleteAllRows();
            showStatus();
        }
    }
    /** 生成“调拨”数据界面列客户编辑监听器 */
    private class TfpWarehDataSetWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataset, Column column) {
            // Unlike the allocation-row dialog, this one opens for stored rows too.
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

            // For a stored row the number is reset to the current one. Without a return, that
            // value still goes through the lookup below.
            if (!dataset.isEditingNewRow()) {
                newValue.setString(dataset.getString("WAREH_NUM"));
            }

            if (newValue.isNull() || newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataset.setAssignedNull("WAREH_ID");
                dataset.setAssignedNull("WAREH_NAME");
                return;
            }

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
            dataset.setBigDecimal("WAREH_ID", warehouseRecord.getField("UNIT_ID").getNumber());
            dataset.setString("WAREH_NAME", warehouseRecord.getField("UNIT_NAME").getString());
            warehouseRecord = null;

        }
    }
}
