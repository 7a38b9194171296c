package com.taldevo.crosslink.common.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;

public class BalanceTransferFrame extends FunctionFrame {

	private StorageDataSet tfpDtlDataSet;
	private StorageDataSet tfpDataSet;

	/**
	 * While true, the validators below return without a lookup and the class and color pickers
	 * open nothing, while the allocation pickers open even on rows that are not new.
	 */
	private boolean isAllocating = false;

	private Record prodRecord = null;
	private Record prodClsRecord = null;
	private Record prodColorRecord = null;
	private Record rcvWarehRecord = null;

	/**
	 * Read once when the frame is built; every unit picker is scoped to this owner.
	 */
	private BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private class TfpDtlAllocDataSetRcvWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Picking is allowed only on a new row or while allocating; otherwise the cell keeps
			// its value.
			if (!isAllocating && !dataSet.isEditingNewRow()) {
				return null;
			}

			String unitHierId = tfpDataSet.getString("UNIT_HIER_ID");
			RecordSet rs;

			// Without a unit hierarchy, warehouses come from the owner's own units; with one, the
			// hierarchy dialog allows only WH units to be picked.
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
				// Only the first selected row is used, as in the other pickers.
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
			if (isAllocating) {
				return;
			}

			// Existing rows keep their product code; the typed value is replaced with the stored
			// one.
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
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			// The chosen record is kept in prodRecord so the following validate can fill the row
			// without a second lookup.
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

			// Applies only when called on the detail set itself; the allocation listener has
			// already returned for rows that are not new. The other fields are still refilled from
			// the current code.
			if (!dataSet.isEditingNewRow() && dataSet == tfpDtlDataSet) {
				// Keep unchanged
				value.setString(dataSet.getString("PROD_CODE"));
			}

			String prodCode = value.getString();

			// An empty code clears every field derived from the product.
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
				// A lookup is skipped only when the code matches the record just picked in the
				// dialog.
				if (prodRecord == null
						|| !prodCode.equals(prodRecord.getField("PROD_CODE")
								.getString())) {
					VariantHolder<Object> data = new VariantHolder<Object>();
					data.value = new TransientRecordSet();
					VariantHolder<String> errMsg = new VariantHolder<String>();

					// A failed lookup rejects the edit with the helper's message.
					if (!ProductHelper.getByNumber(prodCode, true,
							BalanceTransferFrame.this, data, errMsg)) {
						throw new Exception(errMsg.value);
					}

					prodRecord = ((RecordSet) data.value).getRecord(0);

					value.setString(prodRecord.getField("PROD_CODE")
							.getString());
				}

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

				// Cleared so the next edit looks the product up again instead of reusing this
				// pick.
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

			// While a product or color pick is pending, the class code is left alone so it cannot
			// overwrite fields set from that record.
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
				// A null record means the code was typed, so it is looked up; a dialog pick is
				// used as is.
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

					// COLOR_ID is written only for a single-color class with a color set; for a
					// multi-color class or an empty color, the row's current color stays. EDITION
					// follows the same rule.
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
					// Cleared even when a setter throws, so a failed pick is not reused by the
					// next edit.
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

			// With a class already set, only the colors of that class are offered.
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
			// An empty quantity becomes 1.
			if (value.isNull()) {
				value.setBigDecimal(BigDecimal.ONE);
			}
		}
	}

}
