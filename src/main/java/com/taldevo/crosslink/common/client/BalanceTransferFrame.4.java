package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;

/**
 * Function frame for balance transfers. It holds transfer warehouses, details and allocations in
 * separate data sets, each with its own table and TD view.
 */
public class BalanceTransferFrame extends FunctionFrame {
    private JdbComboBox tfpNumLookupCombo;
    private JToolBar mainToolBar;
    private JLabel unitHierLabel;
    private JdbComboBox unitHierCombo;
    private StorageDataSet unitHierDataSet;
    private boolean modified = false;
    private JdbTable sourceTable;
    private TdDataSet tfpDtlTdDataSet;
    private StorageDataSet tfpDtlDataSet;
    private TdDataSet allocatingTdDataSet;
    private JdbTable sourceAssisTable;
    private TdDataSet tfpDtlAssisTdDataSet;
    private JComboBox sourceAssisTypeCombo;
    private JComboBox sourceAssisBaseCombo;
    private JSpinner sourceAssisMaxRowsSpinner;
    private boolean loading = false;
    private BigDecimal[] warehIdList = null;
    private StorageDataSet tfnTypeDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet seasonDataSet;
    private StorageDataSet brandDataSet;
    private JCheckBox operatingQtyExpdCheck;
    private JCheckBox operatingStkOnHandCheck;
    private JCheckBox operatingSellQtyCheck;
    private JdbTable resultTable;
    private JdbTable allocatingTable;
    private JdbTable balancingTable;
    private JdbTable warehouseTable;
    private StorageDataSet tfpWarehDataSet;
    private TdDataSet balancingTdDataSet;
    private StorageDataSet tfpDtlAllocDataSet;
    private TdDataSet tfpDtlAllocTdDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private String uiDefaultSettings = "";
    private boolean globalTransferEnabled = false;
    private JCheckBox spreadedCheck;
    private JCheckBox operatingSellTodayIncludedCheck;
    private JSpinner operatingSellDaysSpinner;
    private JCheckBox autoCheckCheck;
    private JCheckBox steppingCheck;
    /**
     * The resource bundle for this class
     */
    private static ResourceBundle res =
        ResourceBundle.getBundle(BalanceTransferFrame.class.getPackage().getName() +
                                 ".Res");

    /**
     * Loads the prepared lookup data into the data sets, configures the
     * tables and applies the saved UI default settings.
     * @param value array of the prepared lookup objects
     */
    private void prepared(Object value) {
        // The lookup objects are read by fixed position, indices 0 to 10. Their order must match
        // the order in which the array is built.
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
        Vector<String> ct = new Vector<String>();

        // The empty first entry means index 0 stands for no plan, so the plan numbers start at
        // index 1.
        ct.add("");
        for (int i = 0; i < tfpDs.recordCount(); i++) {
            ct.add(tfpDs.getRecord(i).getField("TFP_NUM").getString());
        }
        tfpNumLookupCombo.setModel(new DefaultComboBoxModel<String>(ct));

        //Global transfer initialization
        RecordSet unitHierRs = (RecordSet) lookupSets[10];

        DataSetHelper.loadFromRecordSet(this.unitHierDataSet, unitHierRs);

        // A blank row with a null id is inserted before the first row, so the hierarchy combo
        // offers "no hierarchy" as its first choice.
        unitHierDataSet.first();
        unitHierDataSet.insertRow(true);
        unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
        unitHierDataSet.setString("UNIT_HIER_NAME", "");
        unitHierDataSet.post();

        //initialize all the size spec tables
        sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        // All five tables share the same header settings, grouped by SPEC_GRP_ID, so the spec
        // headers look the same in each view.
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
        tfpDtlAssisTdDataSet.setValueColumns(new String[] {
            "STK_ON_HAND=#S"});
        tfpDtlAssisTdDataSet.setEnabledValueColumns(new String[] {
            "STK_ON_HAND"});

        // All TD data sets receive the same spec key values, captions and default spec, so their
        // expanded spec columns stay aligned.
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
        tfpDtlDataSet.addIndex(new SortDescriptor("UIDX$",
            new String[] {"PROD_CODE"},
            new boolean[1], Locale.getDefault().toString(),
            3), null);

        // Both flags are reset after setup, so filling the data sets and combos is not counted as
        // a user edit.
        loading = false;
        modified = false;

        Vector<CodeValue> ctAssisTypeGroup = new Vector<CodeValue>();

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
            for (String elements : uiDefaultSettings.split(";")) {
                // Only the text before a second '=' is kept. Entries with no value or a blank
                // value are skipped by the next check.
                String[] element = elements.split("=");

                if (element.length < 2 || element[1].trim().length() == 0) {
                    continue;
                }
                if (element[0].equals("HIST_DAYS")) {
                    // The value must be a plain integer, because Integer.parseInt throws on
                    // anything else.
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
                    // Any value other than S or P selects index 2. The indices must follow the
                    // order in which the type combo was filled above.
                    sourceAssisTypeCombo.setSelectedIndex(element[1].equals("S")
                        ? 0 : element[1].equals("P") ? 1 : 2);
                }
                else if (element[0].equals("ASSIS_BASE")) {
                    // Any value other than Q selects index 1, the second base option.
                    sourceAssisBaseCombo.setSelectedIndex(element[1].equals("Q")
                        ? 0 : 1);
                }
                else if (element[0].equals("STEPPING")) {
                    // doClick is used instead of setSelected so that the box's action listeners
                    // run as they would for a user click. It is called only when the saved value
                    // differs from the current state, so the box is never toggled twice.
                    if ((BoolStr.getBoolean(element[1]) &&
                         !steppingCheck.isSelected())
                        || (!BoolStr.getBoolean(element[1]) &&
                            steppingCheck.isSelected())) {
                        steppingCheck.doClick();
                    }
                }
                else if (element[0].equals("SL_QTY")) {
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
                    // Unlike the other flags, SPREADED can only switch the box on. A false or
                    // missing value leaves its current state unchanged.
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
            // This hides the toolbar component placed directly after the hierarchy combo, so it
            // depends on that toolbar order.
            mainToolBar.getComponent(mainToolBar.getComponentIndex(unitHierCombo) +
                                     1).
                setVisible(false);
        }

        // The status is refreshed before a plan is selected, so it reflects the freshly loaded
        // lookups.
        showStatus();
        // The first real plan is preselected whenever one exists. Otherwise the empty entry is
        // selected.
        if (tfpDs.recordCount() > 0) {
            tfpNumLookupCombo.setSelectedIndex(1);
        }
        else {
            tfpNumLookupCombo.setSelectedIndex(0);
        }
    }

    /**
     * Row check for the warehouse and detail data sets. Data sets are matched by identity, so any
     * other data set passes unchecked.
     */
    private void validateDetail(DataSet dataSet, ReadWriteRow newRow,
                                ReadRow oldRow) throws Exception {
        if (dataSet == tfpWarehDataSet) {
            // An empty warehouse number is rejected, and the warehouse table is named as the place
            // to fix it.
            if (newRow.getString("WAREH_NUM").length() == 0) {
                throw new ColumnRequiredException(
                    newRow.getColumn("WAREH_NUM"), warehouseTable);
            }
        }
        else if (dataSet == tfpDtlDataSet) {
            // An empty product code is rejected, and the source table is named as the place to fix
            // it.
            if (newRow.getString("PROD_CODE").length() == 0) {
                throw new ColumnRequiredException(
                    newRow.getColumn("PROD_CODE"), sourceTable);
            }

            // A detail posted without a quantity gets a quantity of 1.
            if (newRow.isNull("QTY")) {
                newRow.setBigDecimal("QTY", BigDecimal.ONE);
            }
        }
    }

    /**
     * Rebuilds the UIDX$ index on the warehouse, detail and allocation data sets. The same index
     * name is used on each data set.
     */
    private void buildIndex() {
        SortDescriptor warehIndex = new SortDescriptor("UIDX$",
            new String[] {"WAREH_NUM"},
            new boolean[1], Locale.getDefault().toString(),
            3);
        // The index is dropped before it is added again, so the index is recreated and not
        // duplicated.
        tfpWarehDataSet.dropIndex(warehIndex, null);
        tfpWarehDataSet.addIndex(warehIndex, null);

        SortDescriptor dtlIndex = new SortDescriptor("UIDX$",
            new String[] {"PROD_CODE"},
            new boolean[1], Locale.getDefault().toString(),
            3);
        tfpDtlDataSet.dropIndex(dtlIndex, null);
        tfpDtlDataSet.addIndex(dtlIndex, null);

        // The allocation rows are ordered by delivering warehouse, then receiving warehouse, then
        // product. The boolean array holds all false values, one per column.
        SortDescriptor dtlAllocIndex = new SortDescriptor("UIDX$",
            new String[] {"DELIV_WAREH_NUM", "RCV_WAREH_NUM", "PROD_CODE"},
            new boolean[3], Locale.getDefault().toString(),
            3);
        tfpDtlAllocDataSet.dropIndex(dtlAllocIndex, null);
        tfpDtlAllocDataSet.addIndex(dtlAllocIndex, null);
    }

    /**
     * Fills the options map with the warehouse id list and the sales date range taken from the
     * spinner and the today-included box.
     */
    private void prepareRefreshAssisOptions(HashMap<String, Object> optionsMap) {
        // The warehouse id list is built only while the field is null. Rows added to or removed
        // from tfpWarehDataSet later are not picked up until it is set back to null.
        if (warehIdList == null) {
            //Get warehouse id list
            int row = tfpWarehDataSet.getRow();

            tfpWarehDataSet.first();
            warehIdList = new BigDecimal[tfpWarehDataSet.getRowCount()];
            for (int i = 0; i < tfpWarehDataSet.getRowCount(); i++) {
                warehIdList[i] = tfpWarehDataSet.getBigDecimal("WAREH_ID");
                tfpWarehDataSet.next();
            }
            // The cursor is restored only when it had a valid row, so walking the warehouses does
            // not change the user's selection.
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

        // Clearing and setting only year, month and day leaves both dates at midnight, with no
        // time of day carried into the query.
        calendar.clear();
        calendar.set(year, month, day);
        // If today is excluded, the window ends yesterday and every other day shifts back with it.
        if (!operatingSellTodayIncludedCheck.isSelected()) {
            calendar.add(Calendar.DATE, -1);
        }

        Date toDate = calendar.getTime();

        // The window is counted inclusively back from toDate. With 7 days, toDate is moved back 6
        // days, so the range covers 7 calendar days. A spinner value of 0 would put fromDate one
        // day after toDate.
        calendar.add(Calendar.DATE, -(Integer) operatingSellDaysSpinner.
                     getValue() + 1);

        Date fromDate = calendar.getTime();

        optionsMap.put("FROM_DATE", fromDate);
        optionsMap.put("TO_DATE", toDate);
    }
}
