package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.Component;
import java.text.MessageFormat;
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

/**
 * Frame for balancing transfers. The header row goes in tfpDataSet (TFP), its warehouses in
 * tfpWarehDataSet (TFP_WAREH) and its plan lines in tfpDtlDataSet (TFP_DTL). Stock and sales rows
 * to draw from go in tfpDtlAssisDataSet, the working grids in balancingDataSet and
 * allocatingDataSet, and the resulting allocation lines in tfpDtlAllocDataSet (TFP_DTL_ALLOC). The
 * detail area has three tabs: warehouses, allocating and result.
 */
public class BalanceTransferFrame extends FunctionFrame {

	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet tfpDataSet;
	private TdDataSet tfpDtlTdDataSet;
	private TdDataSet tfpDtlAssisTdDataSet;
	private TdDataSet balancingTdDataSet;
	private StorageDataSet tfnTypeDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet seasonDataSet;
	private TdDataSet tfpDtlAllocTdDataSet;
	private StorageDataSet balancingDataSet;
	private StorageDataSet tfpDtlDataSet;
	private StorageDataSet tfpDtlAssisDataSet;
	private StorageDataSet unitHierDataSet;
	private StorageDataSet tfpDtlAllocDataSet;
	private TdDataSet allocatingTdDataSet;
	private StorageDataSet tfpWarehDataSet;
	private StorageDataSet allocatingDataSet;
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

	/**
	 * Builds every data set and its columns first, then the widgets. Data-aware widgets and pick
	 * lists refer to columns by name, so the columns must exist before anything binds to them.
	 * Reordering these blocks so that a widget binds before its data set has columns leaves that
	 * widget with no column to bind to.
	 */
	private void initialize() throws Exception {
		// The lookup data sets are created here with no columns and no rows. The pick lists below
		// name their columns (UNIT_HIER_ID, COLOR_ID, SPEC_ID, CODE, TFN_TYPE, BRAND_ID and the
		// display columns), so whatever fills them must supply exactly those names. Until they
		// hold rows, every name, code and description column that picks from them shows nothing.
		unitHierDataSet = new StorageDataSet();
		// colorDataSet, specDataSet and editionDataSet each back pick lists in five data sets:
		// plan, source, balancing, allocating and result. Whatever those three hold is what all
		// five resolve against.
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		tfnTypeDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		tfpDataSet = new StorageDataSet();
		tfpDataSet.addEditListener(new TfpDataSetEditListener());
		tfpWarehDataSet = new StorageDataSet();
		tfpWarehDataSet.addDataChangeListener(new TfpWarehDataSetDataChangeListener());
		tfpWarehDataSet.addEditListener(new TfpWarehDataSetEditListener());
		tfpDtlDataSet = new StorageDataSet();
		// The load-row listener sees each row as it enters tfpDtlDataSet. The data-change, edit
		// and navigation listeners follow it.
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
		// The balancing data set is read-only as a whole. balancingTable is also made non-editable
		// further down.
		balancingDataSet.setEditable(false);
		balancingTdDataSet = new TdDataSet();
		balancingTdDataSet.addNavigationListener(new BalancingTdDataSetNavigationListener());
		allocatingDataSet = new StorageDataSet();
		// Rows can be neither inserted into nor deleted from the allocating data set. The same is
		// set on allocatingTdDataSet, so both keep the rows they are given.
		allocatingDataSet.setEnableDelete(false);
		allocatingDataSet.setEnableInsert(false);
		allocatingTdDataSet = new TdDataSet();
		allocatingTdDataSet.setEnableDelete(false);
		allocatingTdDataSet.setEnableInsert(false);
		Column tfpDataSetUnitId = new com.borland.dx.dataset.Column();
		// The widgets and pick lists below refer to each column by the field part of its model,
		// for example REMARKS for TFP.REMARKS and UNIT_HIER_ID for TFP.UNIT_HIER_ID. Renaming a
		// model therefore means changing those references too.
		tfpDataSetUnitId.setModel("TFP.UNIT_ID");
		Column tfpDataSetTfpNum = new com.borland.dx.dataset.Column();
		tfpDataSetTfpNum.setModel("TFP.TFP_NUM");
		Column tfpDataSetTfpKind = new com.borland.dx.dataset.Column();
		tfpDataSetTfpKind.setModel("TFP.TFP_KIND");
		Column tfpDataSetUnitHierId = new com.borland.dx.dataset.Column();
		tfpDataSetUnitHierId.addColumnChangeListener(new TfpDataSetUnitHierIdColumnChangeListener());
		tfpDataSetUnitHierId.setVisible(0);
		tfpDataSetUnitHierId.setModel("TFP.UNIT_HIER_ID");
		Column tfpDataSetUnitHierName = new com.borland.dx.dataset.Column();
		// The PickListDescriptor arguments are, in order: the lookup data set, its key columns,
		// the columns listed in the drop-down, the columns of this data set that receive the key,
		// the lookup column shown here, and enforce-integrity. With true, only values present in
		// the lookup set are accepted. Picking a name writes UNIT_HIER_ID, which fires
		// TfpDataSetUnitHierIdColumnChangeListener. UNIT_HIER_ID must therefore stay in this data
		// set under that name, even though it is hidden.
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
		// The transfer type key is TFN_TYPE in both data sets. Picking a description writes
		// TFN_TYPE into the current TFP row.
		tfpDataSetTfpTfnTypeDesc.setPickList(new com.borland.dx.dataset.PickListDescriptor(tfnTypeDataSet,
				new String[] { "TFN_TYPE" }, new String[] { "DESCRIPTION" }, new String[] { "TFN_TYPE" },
				"DESCRIPTION", true));
		Column tfpDataSetTfnBixEnabled = new com.borland.dx.dataset.Column();
		tfpDataSetTfnBixEnabled.setModel("TFN_TYPE.BXI_ENABLED");
		Column tfpDataSetTfpOprId = new com.borland.dx.dataset.Column();
		tfpDataSetTfpOprId.setModel("TFP.OPR_ID");
		Column tfpDataSetTfpOpTime = new com.borland.dx.dataset.Column();
		tfpDataSetTfpOpTime.setModel("TFP.OP_TIME");
		Column tfpDataSetTfpRemarks = new com.borland.dx.dataset.Column();
		tfpDataSetTfpRemarks.setModel("TFP.REMARKS");
		// The order of this array is the data set's column order, not the creation order above.
		// BXI_ENABLED sits ahead of TFN_TYPE_DESC.
		tfpDataSet.setColumns(new Column[] { tfpDataSetUnitId, tfpDataSetTfpNum, tfpDataSetTfpKind,
				tfpDataSetUnitHierId, tfpDataSetUnitHierName, tfpDataSetTfpDelivWarehId, tfpDataSetTfpRcvWarehId,
				tfpDataSetTfpTfnType, tfpDataSetTfnBixEnabled, tfpDataSetTfpTfnTypeDesc, tfpDataSetTfpOprId,
				tfpDataSetTfpOpTime, tfpDataSetTfpRemarks });
		tfpDataSet.open();
		Column tfpWarehDataSetWarehId = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehId.setVisible(0);
		tfpWarehDataSetWarehId.setModel("TFP_WAREH.WAREH_ID");
		Column tfpWarehDataSetWarehNum = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehNum.addColumnChangeListener(new TfpWarehDataSetWarehNumColumnChangeListener());
		tfpWarehDataSetWarehNum.addColumnCustomEditListener(new TfpWarehDataSetWarehNumColumnCustomEditListener());
		tfpWarehDataSetWarehNum.setCustomEditable(true);
		tfpWarehDataSetWarehNum.setModel("WAREH.WAREH_NUM");
		Column tfpWarehDataSetWarehName = new com.borland.dx.dataset.Column();
		tfpWarehDataSetWarehName.setModel("WAREH.WAREH_NAME");
		// The warehouse name is read-only. A warehouse is chosen through WAREH_NUM, which is
		// custom-edited and has a change listener.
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
		// setCustomEditable(true) makes the table offer this column's custom edit hook. Without it
		// the custom edit listener is never consulted. The change listener then reacts once a
		// value has landed.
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
		// A colour code picked or entered through the pick list is stored as COLOR_ID. That is why
		// the reaction to a colour change sits on COLOR_ID and not on COLOR_CODE.
		tfpDtlDataSetColorId.addColumnChangeListener(new TfpDtlDataSetColorIdColumnChangeListener());
		tfpDtlDataSetColorId.setVisible(0);
		tfpDtlDataSetColorId.setModel("PRODUCT.COLOR_ID");
		Column tfpDtlDataSetColorCode = new com.borland.dx.dataset.Column();
		tfpDtlDataSetColorCode.setCustomEditable(true);
		tfpDtlDataSetColorCode.addColumnCustomEditListener(new TfpDtlDataSetColorCodeColumnCustomEditListener());
		// The colour code and name, and the spec code, number and name, are all lookups keyed on
		// the hidden COLOR_ID or SPEC_ID. Changing an id re-resolves every one of them, and
		// removing an id column breaks all of its lookups.
		tfpDtlDataSetColorCode
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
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
		// The edition lookup is keyed by CODE in editionDataSet, while the receiving column here
		// is EDITION. The destination names a column of this data set, so EDITION has to stay
		// alongside EDITION_DESC in every data set that uses this pick list.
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
		// The detail quantity takes its attributes from COL_MDL.DEC_QTY but is renamed QTY. It is
		// reached as QTY, not by the model's field name.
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
		// Same key mapping as edition: CODE in seasonDataSet lands in the SEASON column of this
		// data set.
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
		// Four columns from here on reuse the TFP_DTL_ALLOC.QTY model and three reuse PSC_DTL.VAL.
		// Each is given its own name with setColumnName so that columns sharing a model still
		// carry distinct names: STK_ON_HAND, STK_QTY, SELL_QTY, QTY_RNK, STK_VAL, SELL_VAL and
		// VAL_RNK.
		Column tfpDtlAssisDataSetStkOnHand = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetStkOnHand.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetStkOnHand.setColumnName("STK_ON_HAND");
		tfpDtlAssisDataSetStkOnHand.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		Column tfpDtlAssisDataSetStkQty = new com.borland.dx.dataset.Column();
		tfpDtlAssisDataSetStkQty.setModel("TFP_DTL_ALLOC.QTY");
		tfpDtlAssisDataSetStkQty.setColumnName("STK_QTY");
		// Captions are built by joining two captions end to end with no separator, here the STOCK
		// caption followed by the QUANTITY caption. Any spacing has to come from the captions
		// themselves.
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
		// The rank caption is the QUANTITY caption followed directly by the RANK resource string.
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
		// SELL_QTY, QTY_EXPD and STK_ON_HAND all share the TFP_DTL_ALLOC.QTY model. They differ
		// only by name and caption.
		Column balancingDataSetSellQty = new com.borland.dx.dataset.Column();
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
		// In the allocating data set the sell quantity, QTY_EXPD and stock-on-hand columns are
		// read-only, as are the warehouse number and name.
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
		// QTY is left editable and carries AllocatingDataSetQtyColumnChangeListener. With insert
		// and delete disabled, rows here are changed in place through this value.
		Column allocatingDataSetQty = new com.borland.dx.dataset.Column();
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
		Column tfpDtlAllocDataSettProdClsCode = new com.borland.dx.dataset.Column();
		tfpDtlAllocDataSettProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		tfpDtlAllocDataSettProdClsCode.setCustomEditable(true);
		tfpDtlAllocDataSettProdClsCode
				.addColumnCustomEditListener(new TfpDtlAllocDataSetProdClsCodeColumnCustomEditListener());
		tfpDtlAllocDataSettProdClsCode.addColumnChangeListener(new TfpDtlAllocDataSetProdClsCodeColumnChangeListener());
		tfpDtlAllocDataSettProdClsCode.setVisible(0);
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
		// The delivering and receiving warehouse numbers are custom-edited and have change
		// listeners. Unlike colour and spec, they have no pick list, so their id and name columns
		// are not filled by any lookup defined here.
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
		// The result columns start with the delivering and receiving warehouses, then product,
		// colour, edition and spec, and end with QTY.
		tfpDtlAllocDataSet
				.setColumns(new Column[] { tfpDtlAllocDataSetDelivWarehId, tfpDtlAllocDataSetDelivWarehNum,
						tfpDtlAllocDataSetDelivWarehName, tfpDtlAllocDataSetRcvWarehId, tfpDtlAllocDataSetRcvWarehNum,
						tfpDtlAllocDataSetRcvWarehName, tfpDtlAllocDataSetProdId, tfpDtlAllocDataSetProdCode,
						tfpDtlAllocDataSetProdClsId, tfpDtlAllocDataSettProdClsCode,
						tfpDtlAllocDataSetProdQtyDigit, tfpDtlAllocDataSetProdName, tfpDtlAllocDataSetColorId,
						tfpDtlAllocDataSetColorCode, tfpDtlAllocDataSetColorName, tfpDtlAllocDataSetEdition,
						tfpDtlAllocDataSetEditionDesc, tfpDtlAllocDataSetSpecGrpId, tfpDtlAllocDataSetSpecId,
						tfpDtlAllocDataSetSpecCode, tfpDtlAllocDataSetSpecNum, tfpDtlAllocDataSetSpecName,
						tfpDtlAllocDataSetQty });
		tfpDtlAllocDataSet.open();
		// The result data set gets its edit, data-change and row-filter listeners only after
		// setColumns and open(). All the other data sets get theirs right after construction.
		// Whatever setColumns and open() raise here therefore reaches none of these listeners, so
		// moving these lines above open() changes what they see.
		tfpDtlAllocDataSet.addEditListener(new TfpDtlAllocDataSetEditListener());
		tfpDtlAllocDataSet.addDataChangeListener(new DataSetDataChangeListener());
		tfpDtlAllocDataSet.addRowFilterListener(new TfpDtlAllocDataSetRowFilterListener());
		// Row filtering applies to both the result data set and its TdDataSet, and keys are
		// validated on the TdDataSet.
		tfpDtlAllocTdDataSet.addRowFilterListener(new TfpDtlAllocTdDataSetRowFilterListener());
		tfpDtlAllocTdDataSet.addKeysValidateListener(new TfpDtlAllocTdDataSetKeysValidateListener());
		this.setTitle(DataModel.getDefault().getCaption("BALANCE_TRANSFER"));
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		// Clicking the close box does not close the frame by itself. It only raises internal-frame
		// events, and the frame stays open unless a listener or action disposes of it.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		mainToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(mainToolBar, java.awt.BorderLayout.NORTH);
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		// setText("") must come after setAction, because setAction copies the action's name into
		// the button text. Clearing it leaves the toolbar button with the action's icon and
		// tooltip only.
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
		// The combo edits the UNIT_HIER_NAME lookup column of the current TFP row. A choice writes
		// UNIT_HIER_ID through the pick list defined above.
		unitHierCombo.setDataSet(tfpDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// A prototype of twelve 'A' characters fixes the combo's width, so it does not grow with
		// its longest entry.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		mainToolBar.add(unitHierCombo);
		mainToolBar.addSeparator();
		autoCheckCheck = new javax.swing.JCheckBox();
		// The AUTO_ACTION caption is used as a MessageFormat pattern, with the CHECK caption as
		// argument {0}. A pattern "Auto {0}" with "Check" gives "Auto Check". Single quotes in the
		// pattern are MessageFormat quoting and vanish unless they are doubled.
		autoCheckCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("AUTO_ACTION"),
				DataModel.getDefault().getCaption("CHECK")));
		mainToolBar.add(autoCheckCheck);
		// Automatic checking starts on. No listener is attached here.
		autoCheckCheck.setSelected(true);
		mainToolBar.addSeparator();
		steppingCheck = new javax.swing.JCheckBox();
		steppingCheck.setText(DataModel.getDefault().getCaption("STEPPING"));
		// Stepping starts on. The listener is added afterwards, and setSelected fires no action
		// events anyway, so SteppingCheckActionListener sees only user clicks.
		steppingCheck.setSelected(true);
		steppingCheck.addActionListener(new SteppingCheckActionListener());
		mainToolBar.add(steppingCheck);
		spreadedCheck = new javax.swing.JCheckBox();
		// An item listener also fires on programmatic setSelected calls, unlike the action
		// listener on steppingCheck. The check starts unselected, so nothing fires here.
		spreadedCheck.addItemListener(new SpreadedCheckItemListener());
		spreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		mainToolBar.add(spreadedCheck);
		adpPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout adpPanelLayout = new java.awt.GridBagLayout();
		adpPanel.setLayout(adpPanelLayout);
		mainToolBar.add(adpPanel);
		tfpPaddingPanel = new javax.swing.JPanel();
		tfpPaddingPanel.setLayout(new java.awt.BorderLayout());
		// tfpPaddingPanel is the only cell with a horizontal weight, so it takes all spare width
		// in this panel and pushes the TFP number label and combo to the right. The value 3.0 only
		// matters if another cell is ever given weight.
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
		// Each of the three menu items gets its own PerspectiveMenuItemActionListener instance.
		// Their order matches the three tabs of detailPane: warehouse, allocating, result.
		warehousePerspectiveMenuItem = new javax.swing.JMenuItem();
		warehousePerspectiveMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		warehousePerspectiveMenuItem.setText(DataModel.getDefault().getCaption("WAREH"));
		perspectiveMenu.add(warehousePerspectiveMenuItem);
		allocatingPerspectiveMenuItem = new javax.swing.JMenuItem();
		allocatingPerspectiveMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		allocatingPerspectiveMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
		perspectiveMenu.add(allocatingPerspectiveMenuItem);
		resultPerspectiveMenu = new javax.swing.JMenuItem();
		resultPerspectiveMenu.addActionListener(new PerspectiveMenuItemActionListener());
		resultPerspectiveMenu.setText(DataModel.getDefault().getCaption("RESULT"));
		perspectiveMenu.add(resultPerspectiveMenu);
		mainPane = new javax.swing.JSplitPane();
		mainPane.setOneTouchExpandable(true);
		// In a vertical split the "left" component is the top and the "right" one the bottom. The
		// master and option panels sit above and the tabbed detail below.
		mainPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(mainPane, java.awt.BorderLayout.CENTER);
		mainTopPanel = new javax.swing.JPanel();
		mainTopPanel.setLayout(new java.awt.BorderLayout());
		mainPane.setLeftComponent(mainTopPanel);
		masterPanel = new javax.swing.JPanel();
		masterPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		java.awt.GridBagLayout masterPanelLayout = new java.awt.GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters. The transfer type label and combo sit in columns
		// 1 and 2, and the remarks label and field in 4 and 5. rowHeights leaves a 5-pixel gap
		// under row 0, and the remarks field's weight of 1.0 takes all spare width.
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
		// The combo edits TFN_TYPE_DESC, and a choice writes TFN_TYPE through the tfnTypeDataSet
		// pick list.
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
		// The label is the B_SELL_QTY caption followed directly by the DAYS label, with no
		// separator.
		operatingSellDaysLabel.setText(DataModel.getDefault().getCaption("B_SELL_QTY")
				.concat(DataModel.getDefault().getLabel("DAYS")));
		operatingSellDaysSpinner = new javax.swing.JSpinner();
		javax.swing.SpinnerNumberModel operatingSellDaysSpinnerModel = new javax.swing.SpinnerNumberModel();
		operatingSellDaysSpinnerModel.setMinimum(new Integer(1));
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
		// Disabling the action, not the button, disables every control bound to it. The delete and
		// clear actions start disabled while the freshly opened data sets hold no rows, and
		// nothing in this method enables them again.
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
		// Preferred sizes are given in table rows so they follow the font. With a row height of 16
		// this pane asks for 320 by 160 pixels. The row height is read before the data set is
		// bound, so it is the table's height at construction.
		warehousePane.setPreferredSize(new java.awt.Dimension(warehouseTable.getRowHeight() * 20, warehouseTable
				.getRowHeight() * 10));
		warehouseTable.setDataSet(tfpWarehDataSet);
		// processingPane stacks originPane (plan beside source) on top of the operating panel
		// (balancing beside allocating).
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
		// Here the text is cleared after the button is added to the toolbar. Only the order
		// relative to setAction matters.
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
		// With a row height of 16 the plan pane asks for 320 by 80 pixels.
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
		// Column 2 is a 5-pixel gap between the type combo in column 1 and the base label in
		// column 3. The padding panel in column 5 has weight 1.0, so it pushes the max-rows label
		// and spinner in columns 6 and 7 to the right end.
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
		// The spinner keeps its default number model, so the value is stored as the Integer 100.
		sourceAssisMaxRowsSpinner.setValue(100);
		assisToolBarConditionPanel.add(sourceAssisMaxRowsSpinner, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		// The filter panel goes on top and the source table below it.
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
		// Source rows cannot be edited through the table, because the data set itself is
		// read-only. Setting this after the table is bound does not change that.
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
		// Both mode radios join this group, so exactly one mode is selected at any time.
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
		// This check is created after the transfer-quantity check but placed in column 2, ahead of
		// it in column 3. On screen the order is sell quantity, stock on hand, QTY_EXPD, transfer
		// quantity. Its listener is OperatingStkExpdCheckItemListener.
		operatingToolBarPanel.add(operatingQtyExpdCheck, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingQtyExpdCheck.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		operatingExportModeRadio = new javax.swing.JRadioButton();
		// Export reacts through an ActionListener and import through an ItemListener. The item
		// listener also fires when import is deselected because export was chosen, so it sees both
		// directions of a mode switch. The action listener sees only a user click on export.
		operatingExportModeRadio.addActionListener(new OperatingExportModeRadioActionListener());
		operatingToolBarPanel.add(operatingExportModeRadio, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingMode.add(operatingExportModeRadio);
		operatingExportModeRadio.setText(res.getString("MODE_EXPORT"));
		// Export is the starting mode. This call runs before the import radio exists, and the
		// export radio has only an action listener. setSelected never fires action listeners, so
		// neither OperatingExportModeRadioActionListener nor OperatingImportModeRadioItemListener
		// sees the initial state. Code that needs the mode has to read the radios.
		operatingExportModeRadio.setSelected(true);
		operatingImportModeRadio = new javax.swing.JRadioButton();
		operatingImportModeRadio.addItemListener(new OperatingImportModeRadioItemListener());
		operatingToolBarPanel.add(operatingImportModeRadio, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 5), 0, 0));
		operatingMode.add(operatingImportModeRadio);
		operatingImportModeRadio.setText(res.getString("MODE_IMPORT"));
		operatingToolBarAddPanel = new javax.swing.JPanel();
		operatingToolBarAddPanel.setLayout(new java.awt.BorderLayout());
		// The add panel in column 6 takes all spare width with weight 1.0, keeping the checks and
		// radios packed to the left.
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
		// Besides the read-only data set, the table itself is marked non-editable.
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
		// Rows 0 to 3 hold the toolbar, the result table, the shield panel and the row-count bar.
		// Only the table has vertical weight, so it takes all spare height.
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
		// The shield conditions panel starts hidden, and resultShieldCheck starts unselected.
		resultShieldPanel.setVisible(false);
		resultPanel.add(resultShieldPanel, new java.awt.GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		resultBottomPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout resultBottomPanelLayout = new java.awt.GridBagLayout();
		// Rows 0 and 2 and columns 0 and 2 are 5-pixel margins. The padding panel in column 1 has
		// weight 1.0 and pushes the row-count prompt in column 3 and the count in column 4 to the
		// right edge.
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
		// The count starts at "0", in line with the empty result data set.
		resultRowCountLabel.setText("0");
		resultBottomPanel.add(resultRowCountLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		progressPanel = new javax.swing.JPanel();
		progressPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(progressPanel, java.awt.BorderLayout.SOUTH);
	}

	private static void addPopup(Component component, final JPopupMenu popup) {
	}
}
