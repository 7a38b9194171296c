package com.taldevo.crosslink.common.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class BalanceTransferFrame extends FunctionFrame {

	private static ResourceBundle res = ResourceBundle
			.getBundle(BalanceTransferFrame.class.getPackage().getName()
					+ ".Res");

	private JCheckBox spreadedCheck;

	private JCheckBox steppingCheck;

	private StorageDataSet allocatingDataSet;

	private StorageDataSet balancingDataSet;

	private DataSetFilterPanel resultShieldPanel;

	private JdbTable resultTable;

	private JCheckBox resultShieldCheck;

	private boolean resultShieldSuspend = false;

	private JRadioButton operatingExportModeRadio;

	private boolean isAllocating = false;

	private boolean modified = false;

	private boolean loading = false;

	private StorageDataSet tfpDtlDataSet;

	private TdDataSet tfpDtlTdDataSet;

	private DataSetView resultDataSet;

	/**
	 * Applies the result filter only in non-spread mode. The Td listener below covers spread mode,
	 * so only one view is filtered at a time.
	 */
	private class TfpDtlAllocDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {
			// resultShieldSuspend lets every row through without consulting the panel.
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

		/**
		 * Delegates to the Td data set's own key check, but not while loading or allocating, when
		 * rows are being written by code.
		 */
		public void validate(TdDataSet dataSet, ReadWriteRow value) {
			if (!loading && !isAllocating) {
				tfpDtlTdDataSet.getKeysValidateListener().validate(dataSet,
						value);
			}
		}

	}

	private class AllocatingDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			// Writes made by this frame while loading or allocating must not be validated again.
			if (loading || isAllocating) {
				return;
			}

			// An unchanged quantity needs no reallocation.
			if (value.getBigDecimal().equals(dataSet.getBigDecimal("QTY"))) {
				return;
			}

			if (operatingExportModeRadio.isSelected()) {
				if (spreadedCheck.isSelected()) {
					try {
						// Marks the repositioning as loading so listeners guarded by this flag
						// ignore the row change.
						loading = true;
						DataRow allocatingLocator = new DataRow(
								balancingDataSet, new String[] { "WAREH_ID",
										"PROD_ID" });
						allocatingLocator.setBigDecimal("PROD_ID",
								allocatingDataSet.getBigDecimal("PROD_ID"));

						allocatingLocator.setBigDecimal("WAREH_ID",
								balancingDataSet.getBigDecimal("WAREH_ID"));
						balancingDataSet.locate(allocatingLocator, 32);
					} finally {
						loading = false;
					}
				}

				// The limit applies to the change, not the new total: QTY_EXPD 10, old QTY 3, new
				// 15 gives 10 - 12 = -2, which is rejected. A new value of zero is never rejected.
				// Throwing here aborts the edit before any data set is touched.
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

			// Set before any writes, so the QTY_EXPD updates and posts below do not re-enter this
			// listener or the keys check.
			isAllocating = true;

			// Saved after the spread-mode locate above, so in spread mode the "home" row is the
			// current warehouse's row for the allocating product.
			int balancingRow = balancingDataSet.getRow();

			try {
				DataRow allocatingLocator = new DataRow(balancingDataSet,
						new String[] { "WAREH_ID", "PROD_ID" });
				allocatingLocator.setBigDecimal("WAREH_ID",
						allocatingDataSet.getBigDecimal("WAREH_ID"));
				allocatingLocator.setBigDecimal("PROD_ID",
						allocatingDataSet.getBigDecimal("PROD_ID"));
				balancingDataSet.locate(allocatingLocator, 32);

				// In export mode the delta is added to the allocating warehouse's row and
				// subtracted from the home row. Import mode does the opposite. With a delta of 5
				// in export mode, the located row gets +5, the home row gets -5 and the allocating
				// row gets +5.
				if (operatingExportModeRadio.isSelected()) {
					balancingDataSet.setBigDecimal("QTY_EXPD", balancingDataSet
							.getBigDecimal("QTY_EXPD").add(
									value.getBigDecimal().subtract(
											dataSet.getBigDecimal("QTY"))));

					// Post before moving back, or the pending change on the located row would be
					// lost or applied to the wrong row.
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
				balancingDataSet.goToRow(balancingRow);

				DataRow resultLocator = new DataRow(resultDataSet, new String[] {
						"DELIV_WAREH_ID", "RCV_WAREH_ID", "PROD_ID" });
				boolean found = false;
				boolean reverse = false;

				// The first lookup uses the direction this mode implies. The second lookup swaps
				// the warehouses, and reverse is true only when that swapped lookup hits.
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
					found = resultDataSet.locate(resultLocator, 32);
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
					found = resultDataSet.locate(resultLocator, 32);
					reverse = found;
				}

				if (found) {
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
						// The stored direction no longer matches the sign of the new value, so the
						// deliver and receive warehouses are rewritten.
						if (reverse
								&& value.getBigDecimal().compareTo(
										BigDecimal.ZERO) > 0 || !reverse
								&& value.getBigDecimal().compareTo(
										BigDecimal.ZERO) < 0) {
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

						// QTY is always stored unsigned; the direction lives only in the deliver
						// and receive columns.
						resultDataSet.setBigDecimal("QTY", value
								.getBigDecimal().abs());
					} else {
						// A zero quantity removes the transfer line. When no line exists, zero
						// inserts nothing.
						resultDataSet.deleteRow();
					}
				} else {
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
						resultDataSet.insertRow(false);

						// Export with a positive value, or import with a negative one, means the
						// balancing warehouse delivers to the allocating one. The same rule
						// applies at line 269.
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

				resultDataSet.post();

				// Unless stepping is on, make sure the plan detail has a row for this product.
				if (!steppingCheck.isSelected()) {
					fromResultToPlanDs(
							allocatingDataSet.getBigDecimal("PROD_ID"),
							allocatingDataSet.getString("PROD_CODE"));
				}

				// Re-selects the table's current row and is skipped when the table is empty.
				if (resultTable.getDataSet().getRowCount() > 0) {
					resultTable.getDataSet().goToRow(
							resultTable.getDataSet().getRow());
				}
			} finally {
				// Runs even if a write above fails, so the frame is marked modified after any
				// attempted allocation. The limit errors are thrown before this block and leave
				// the flag untouched.
				isAllocating = false;
				modified = true;
				showStatus();
			}
		}
	}

	/**
	 * Keyed by PROD_CODE alone. It inserts only when no row matches and never updates an existing
	 * row.
	 */
	private void fromResultToPlanDs(BigDecimal prodId, String prodCode) {
		DataRow rfPlanLocator = new DataRow(tfpDtlDataSet, "PROD_CODE");
		rfPlanLocator.setString("PROD_CODE", prodCode);

		if (!tfpDtlDataSet.locate(rfPlanLocator, 32)) {
			tfpDtlDataSet.insertRow(false);
			tfpDtlDataSet.setString("PROD_CODE", prodCode);
			tfpDtlDataSet.setBigDecimal("PROD_ID", prodId);
			tfpDtlDataSet.post();
		}
	}

}
