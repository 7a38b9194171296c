package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.taldevo.crosslink.common.intf.TransferPlan;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class BalanceTransferFrame extends FunctionFrame {
	private JCheckBox spreadedCheck;
	private JCheckBox steppingCheck;
	private TdDataSet tfpDtlAssisTdDataSet;
	private StorageDataSet tfpDtlAssisDataSet;
//	调拨字段集
	private StorageDataSet allocatingDataSet;
	private TdDataSet allocatingTdDataSet;
//	联动字段集
	private StorageDataSet balancingDataSet;
	private TdDataSet balancingTdDataSet;
	private StorageDataSet tfpDtlAllocDataSet;
	private StorageDataSet tfpDtlDataSet;
	private TdDataSet tfpDtlTdDataSet;
	private StorageDataSet tfpWarehDataSet;
	private JLabel resultRowCountLabel;
	private JdbTable resultTable;
	private JdbTable allocatingTable;
	private JdbTable balancingTable;
	private JRadioButton operatingExportModeRadio;
	private JCheckBox operatingQtyExpdCheck;
	private JCheckBox operatingTfoQtyCheck;
	private JCheckBox operatingStkOnHandCheck;
	private JCheckBox operatingSellQtyCheck;
	private JdbTable sourceAssisTable;
	private JdbTable sourceTable;
	private JdbComboBox tfpNumLookupCombo;
	private boolean modified = false;
	private boolean loading = false;
	private DataSetView resultDataSet;
	private DataSetView windowDataSet;
	private VisibleWireWorker worker = new VisibleWireWorker();
	private TransferPlan transferPlan = (TransferPlan) new RMIProxy(Consumer.getDefaultConsumer().getSession())
			.newStub(TransferPlan.class);

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();

	private WarehouseDeleteAction warehouseDeleteAction = new WarehouseDeleteAction();

	private WarehouseClearAction warehouseClearAction = new WarehouseClearAction();

	private SourceDeleteAction sourceDeleteAction = new SourceDeleteAction();

	private SourceClearAction sourceClearAction = new SourceClearAction();

	private OperatingClearAction operatingClearAction = new OperatingClearAction();

	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

	private ResultClearAction resultClearAction = new ResultClearAction();

	private SourceAssisSelectAction sourceAssisSelectAction = new SourceAssisSelectAction();

	private SourceAssisSelectAllAction sourceAssisSelectAllAction = new SourceAssisSelectAllAction();

	// Expected quantity per warehouse = stock on hand plus incoming minus outgoing result quantities
	private void fillInBalancingTable() {
		int row = balancingDataSet.getRow();
		// Events stay off while every row is rewritten, so listeners do not react to each
		// intermediate QTY_EXPD value.
		balancingDataSet.enableDataSetEvents(false);
		// Keep the caller's flag and restore it in finally, so a nested call does not clear
		// loading while an outer update is still running.
		boolean loadingSaved = loading;
		loading = true;
		try {
			balancingDataSet.first();
			while (balancingDataSet.inBounds()) {
				// QTY_EXPD restarts from STK_ON_HAND on each pass, so repeated calls never
				// accumulate. For example, stock 10, one result row delivering 3 out and one
				// receiving 5 in gives 10 - 3 + 5 = 12.
				balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet.getBigDecimal("STK_ON_HAND"));
				BigDecimal warehId = balancingDataSet.getBigDecimal("WAREH_ID");
				BigDecimal prodId = balancingDataSet.getBigDecimal("PROD_ID");
				BigDecimal qty = BigDecimal.ZERO;
				Variant[] v = { new Variant(), new Variant(), new Variant(), new Variant() };
				for (int i = 0; i < resultDataSet.getRowCount(); i++) {
					resultDataSet.getVariant("PROD_ID", i, v[0]);
					resultDataSet.getVariant("DELIV_WAREH_ID", i, v[1]);
					resultDataSet.getVariant("RCV_WAREH_ID", i, v[2]);
					resultDataSet.getVariant("QTY", i, v[3]);
					// compareTo rather than equals, so IDs that differ only in BigDecimal scale
					// still match.
					if (v[0].getBigDecimal().compareTo(prodId) == 0) {
						// A result row whose deliver and receive warehouses are both this one
						// subtracts and adds the same quantity, netting zero.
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
			// Errors are only printed; the finally block still restores the row, the events and
			// the loading flag.
			e.printStackTrace();
			return;
		} finally {
			balancingDataSet.goToRow(row);
			balancingDataSet.enableDataSetEvents(true);
			loading = loadingSaved;
		}
	}

	private void buildBalancingTable() {
		// Both sets are emptied before the checks, so stale rows are gone even when the refresh is
		// skipped.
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
			// Spreaded mode reads from the Td views and plain mode from the storage sets. Stepping
			// picks the source detail set, otherwise the assistant detail set.
			DataSet set = spreadedCheck.isSelected()
					? steppingCheck.isSelected() ? tfpDtlTdDataSet : tfpDtlAssisTdDataSet
					: steppingCheck.isSelected() ? tfpDtlDataSet : tfpDtlAssisDataSet;
			if (!spreadedCheck.isSelected()) {
				optionsMap.put("PROD_ID", ((StorageDataSet) set).getBigDecimal("PROD_ID"));
			} else {
				optionsMap.put("PROD_CLS_ID", ((StorageDataSet) set).getBigDecimal("PROD_CLS_ID"));
				optionsMap.put("COLOR_ID", ((StorageDataSet) set).getBigDecimal("COLOR_ID"));
				optionsMap.put("EDITION", ((StorageDataSet) set).getString("EDITION"));
			}
			prepareRefreshAssisOptions(optionsMap);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder<Object> list = new VariantHolder<Object>();
					list.value = new TransientRecordSet();
					VariantHolder<String> errMsg = new VariantHolder<String>();

					if (!transferPlan.refreshWarehouseInfo(optionsMap, list,
							errMsg)) {
						// A false result from the server becomes an exception carrying the
						// server's message.
						throw new Exception((String) errMsg.value);
					}

					return list.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					// The hook removes itself, so it handles only this one result.
					worker.setHook(null);
					DataSetHelper.loadFromRecordSet(balancingDataSet,
							(TransientRecordSet) data);
					// This must run after the load, because the loaded STK_ON_HAND is the base
					// that QTY_EXPD is rebuilt from.
					fillInBalancingTable();
					// fillInBalancingTable restores the earlier row, so the cursor is moved to the
					// first row only afterwards.
					balancingDataSet.first();
				}
			});
			worker.start();
			return;
		}
	}

	private void buildAllocatingTable() {
		// With no balancing rows there is no current warehouse to compare against, and the
		// allocating rows are left as they are.
		if (balancingDataSet.isEmpty()) {
			return;
		}
		BigDecimal warehId = balancingTable.getDataSet().getBigDecimal("WAREH_ID");
		BigDecimal prodClsId = balancingTable.getDataSet().getBigDecimal("PROD_CLS_ID");
		BigDecimal colorId = balancingTable.getDataSet().getBigDecimal("COLOR_ID");
		String edition = balancingTable.getDataSet().getString("EDITION");
		BigDecimal prodId = null;
		// A null prodId switches the match below from product to class, color and edition.
		if (!spreadedCheck.isSelected()) {
			prodId = balancingDataSet.getBigDecimal("PROD_ID");
		} else {
			prodId = null;
		}
		// Insert and delete are opened only while this method fills the set, and the finally block
		// closes them again.
		allocatingDataSet.setEnableDelete(true);
		allocatingDataSet.setEnableInsert(true);
		allocatingTdDataSet.setEnableDelete(true);
		allocatingTdDataSet.setEnableInsert(true);
		allocatingDataSet.empty();
		boolean loadingSaved = loading;
		try {
			loading = true;
			windowDataSet.first();
			while (windowDataSet.inBounds()) {
				// Other warehouses holding the same product (or the same class/color/edition when spreaded)
				if (!windowDataSet.getBigDecimal("WAREH_ID").equals(warehId) && (prodId != null
						&& windowDataSet.getBigDecimal("PROD_ID").equals(prodId) || prodId == null
						&& windowDataSet.getBigDecimal("PROD_CLS_ID").equals(prodClsId)
						&& windowDataSet.getBigDecimal("COLOR_ID").equals(colorId)
						&& windowDataSet.getString("EDITION").equals(edition))) {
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
					// Net movement of the other warehouse in the current results: receipts add and
					// deliveries subtract.
					BigDecimal qty = BigDecimal.ZERO;
					Variant[] v = { new Variant(), new Variant(), new Variant(), new Variant() };
					for (int i = 0; i < resultDataSet.getRowCount(); i++) {
						resultDataSet.getVariant("PROD_ID", i, v[0]);
						resultDataSet.getVariant("DELIV_WAREH_ID", i, v[1]);
						resultDataSet.getVariant("RCV_WAREH_ID", i, v[2]);
						resultDataSet.getVariant("QTY", i, v[3]);
						if (v[0].getBigDecimal().compareTo(windowDataSet.getBigDecimal("PROD_ID")) == 0) {
							if (v[1].getBigDecimal().compareTo(windowDataSet.getBigDecimal("WAREH_ID")) == 0) {
								qty = qty.subtract(v[3].getBigDecimal());
							}
							if (v[2].getBigDecimal().compareTo(windowDataSet.getBigDecimal("WAREH_ID")) == 0) {
								qty = qty.add(v[3].getBigDecimal());
							}
						}
					}
					// Outside export mode the sign is flipped. A warehouse that delivers 4 shows
					// -4 in export mode and 4 otherwise.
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
		// The cursor goes back to the first row after the fill.
		allocatingDataSet.first();
	}

	private void allocatingColumnVisibleChanged(JCheckBox item) {
		// Checkbox changes made by the code itself while loading are ignored.
		if (loading) {
			return;
		}
		// Detach the tables while column visibility changes, then attach them again
		balancingTable.setDataSet(null);
		allocatingTable.setDataSet(null);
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
		// QTY exists only in the allocating set, so this option touches the allocating table only.
		if (item == operatingTfoQtyCheck) {
			if (operatingTfoQtyCheck.isSelected()) {
				allocatingDataSet.getColumn("QTY").setVisible(1);
			} else {
				allocatingDataSet.getColumn("QTY").setVisible(0);
			}
		}
		// In spreaded mode the tables show the data through the Td sets wrapped around the storage
		// sets; otherwise they are bound to the storage sets directly.
		if (spreadedCheck.isSelected()) {
			balancingTdDataSet.setDataSet(balancingDataSet);
			allocatingTdDataSet.setDataSet(allocatingDataSet);
			balancingTable.setDataSet(balancingTdDataSet);
			allocatingTable.setDataSet(allocatingTdDataSet);
		} else {
			balancingTable.setDataSet(balancingDataSet);
			allocatingTable.setDataSet(allocatingDataSet);
		}
		// Going to the current row again re-syncs the reattached table. Empty sets are skipped.
		if (balancingTable.getDataSet().getRowCount() > 0) {
			balancingTable.getDataSet().goToRow(balancingTable.getDataSet().getRow());
		}
		if (allocatingTable.getDataSet().getRowCount() > 0) {
			allocatingTable.getDataSet().goToRow(allocatingTable.getDataSet().getRow());
		}
	}

	private void showStatus() {
		// An empty lookup entry means no plan is chosen, so actions that need a plan are disabled.
		if (tfpNumLookupCombo.getSelectedItem().toString().equals("")) {
			refreshAction.setEnabled(false);
			generateAction.setEnabled(false);
			removeAction.setEnabled(false);
		} else {
			refreshAction.setEnabled(true);
			generateAction.setEnabled(true);
			removeAction.setEnabled(true);
		}
		// The plan cannot be switched while there are unsaved changes.
		tfpNumLookupCombo.setEnabled(!modified);
		saveAction.setEnabled(modified);
		cancelAction.setEnabled(modified);
		if (tfpWarehDataSet.rowCount() > 0) {
			warehouseDeleteAction.setEnabled(true);
			warehouseClearAction.setEnabled(true);
		} else {
			warehouseDeleteAction.setEnabled(false);
			warehouseClearAction.setEnabled(false);
		}
		// Only tfpDtlDataSet controls the source delete and clear actions, not the assistant
		// source set.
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
		// The count comes from the dataset bound to the result table.
		resultRowCountLabel.setText(Integer.toString(resultTable.getDataSet().getRowCount()));
	}
}
