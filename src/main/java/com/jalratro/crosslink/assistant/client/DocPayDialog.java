/*
 * Runs a modal payment-entry dialog that settles a document total against the rows of a
 * caller-supplied payment data set, which it edits in place. A static settle call builds the
 * dialog, stores the total, bounds and environment map, and then blocks in setVisible. When the
 * window opens, a worker runs prepareData to load lookups and system parameters and hands the
 * result to prepared, which fills the combos and normalises existing rows. Enter in the amount or
 * card field, once the needed card is known, calls commitInput; it checks cards remotely, merges
 * or inserts rows and may call a MIS-POS device, after which validatePay recomputes the totals and
 * change into a summary data set. Confirm adds a negative change row, and for a negative total
 * both confirm and cancel flip every row's sign back, because rows are held positive while the
 * dialog is open; settle then drops zero rows and returns the confirm flag.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.device.CustomerDisplayFactory;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.device.MisPosFactory;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The caller's payment data set is kept by reference and changed in place, so rows added, merged
 * or deleted here stay visible to the caller after the dialog closes, whether it was confirmed or
 * cancelled. The summary data set belongs to the dialog and feeds only the bound total and change
 * fields and the customer display.
 */
@SuppressWarnings("serial")
public class DocPayDialog extends JDialog {
	/**
	 * Deletes the payment row under the table cursor. A row of a MIS-POS pay mode is first
	 * reversed on its device after a yes/no prompt. During a refund only two specific pay mode
	 * codes may be removed at all, and the first of them is removed with no prompt and no device
	 * cancel. Any other row with a reference number is refused; such rows are the deduction rows
	 * written by misPosPay and misPosRefund, and they are removed together with their payment
	 * further down.
	 */
	private class DeleteAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// While the worker is still busy loading lookups, the action does nothing, because the
			// combos and the summary are not filled yet.
			if (!worker.isIdle()) {
				return;
			}

			// The table is bound to payDataSet, so the current row is the one selected in the
			// table. showStatus disables this action when there are no rows.
			String payModeCode = payDataSet.getString("PAY_MODE_CODE");

			// Device rows: during a refund, a code other than the two tested ones is refused
			// outright. Otherwise the user must answer yes and misPosCancel must succeed, except
			// for the first tested code during a refund, which skips both steps. For example, a
			// device row answered with No is kept.
			if (misPosPayModes.containsKey(payModeCode)) {
				if (returning && !payModeCode.equals("SAP")
						&& !payModeCode.equals("CRM")) {
					JOptionPane.showMessageDialog(DocPayDialog.this,
							res.getString("MSG_MIS_POS_CANCEL_NOT_ALLOWED"),
							DocPayDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);

					return;
				} else if ((!returning || !payModeCode.equals("SAP"))
						&& (JOptionPane
								.showConfirmDialog(
										DocPayDialog.this,
										res.getString("MSG_MIS_POS_CANCEL_PROMPT"),
										DocPayDialog.this.getTitle(),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION || !misPosCancel(payDataSet
								.getRow()))) {
					return;
				}
			} else if (payDataSet.getString("REF_NUM").length() > 0) {
				// A non-device row that carries REF_NUM is refused, since such a row is a
				// deduction split off a device payment.
				JOptionPane.showMessageDialog(DocPayDialog.this, res
						.getString("MSG_LINKED_PAYMENT_MUST_BE_CANCELLED_FIRST"),
						DocPayDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);

				return;
			}

			// The identifying values are read before deleteRow, because deleteRow moves the cursor
			// to another row.
			String cardNum = payDataSet.getString("CARD_NUM");
			String refNum = payDataSet.getString("REF_NUM");
			String swfNum = payDataSet.getString("SWF_NUM");

			payDataSet.deleteRow();

			// Only a device row with a reference number can have deduction rows; an empty REF_NUM
			// means there is nothing linked to remove.
			if (misPosPayModes.containsKey(payModeCode) && refNum.length() > 0) {
				// Walks backwards so that deleting a row does not skip the next one. Deduction
				// rows carry the same card, reference and serial numbers as their payment; a
				// row without a reference number (a refund's) has none.
				for (int i = payDataSet.rowCount() - 1; i >= 0; i--) {
					payDataSet.goToRow(i);
					if (payDataSet.getString("CARD_NUM").equals(cardNum)
							&& payDataSet.getString("REF_NUM").equals(refNum)
							&& payDataSet.getString("SWF_NUM").equals(swfNum)) {
						payDataSet.deleteRow();
					}
				}
			}

			// After the rows change, validatePay recomputes the paid total and the change,
			// showStatus enables or disables this action by row count, and the customer display
			// shows the new current line.
			validatePay();
			showStatus();
			displayCdpPayment(false);
		}
	}

	private DeleteAction deleteAction = new DeleteAction();

	/**
	 * Finishes payment entry. It posts a pending edit of the expected total and commits an amount
	 * still typed in the field when no row exists yet. It then requires the paid total to reach
	 * the expected total, writes the change as a negative row, restores the signs for a refund,
	 * and sets result before closing.
	 */
	private class ConfirmAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Enter is bound to this action on the focused button and through hotkeys. An event
			// whose source is the button itself counts only while the button holds focus. Calls
			// from the card and amount fields pass the action as the source, so this check does
			// not affect them.
			if ((e.getSource() == confirmButton)
					&& !confirmButton.hasFocus()) {
				return;
			}

			if (!worker.isIdle()) {
				return;
			}

			// An edited expected total must be posted first, which runs the TTL_EXPD_VAL
			// validator. A rejected value goes to the exception listeners registered in
			// windowOpened, and confirmation stops.
			if (summaryDataSet.isEditing()) {
				try {
					summaryDataSet.post();
				} catch (DataSetException ex) {
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException
								.getExceptionListeners()
								.dispatch(
										new ExceptionEvent(summaryDataSet,
												null, ex));
					} else {
						throw ex;
					}

					return;
				}
			}

			// With no rows but a typed amount, an Enter keystroke is dispatched to the amount
			// field so that its listener commits the amount as the first row. This is skipped when
			// the pay mode needs a card and none is entered, because that Enter would open the
			// card reader instead. dispatchEvent runs the listener before the checks below.
			if ((payDataSet.rowCount() == 0)
					&& (payValField.getText().trim().length() > 0)) {
				String payModeCode = "";
				if (payModeCombo.getSelectedIndex() >= 0) {
					BigDecimal payModeId = (BigDecimal) ((CodeValue) payModeCombo
							.getSelectedItem()).code;

					payModeCode = payModeCodeMap.get(payModeId);
				}

				String cardNum = cardNumField.getText().trim();
				// payModeCode is the empty string when nothing is selected. In that case the
				// equals tests fail and depositPayModeCodes holds no blank code, so no card is
				// required.
				boolean cardNumReqd = payModeCode.equals(egcPayModeCode)
						|| payModeCode.equals(pointPayModeCode)
						|| depositPayModeCodes.containsKey(payModeCode);

				if (!cardNumReqd || cardNum.length() > 0) {
					payValField.dispatchEvent(new KeyEvent(payValField,
							KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
							0, '\n'));
				}
			}

			// validatePay returns false after showing the overpay message, and confirmation stops
			// so the user can delete rows.
			if (!validatePay()) {
				return;
			}

			// Underpayment blocks confirmation; focus returns to the pay mode combo so another
			// payment can be added.
			if (summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
					summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) < 0) {
				JOptionPane.showMessageDialog(DocPayDialog.this, res
						.getString("MSG_TTL_PAY_VAL_IS_NOT_ENOUGH"),
						DocPayDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				payModeCombo.requestFocusInWindow();

				return;
			}

			// Any non-zero change becomes an extra row in the change pay mode and currency, with
			// ORG_PAY_VAL equal to minus CHG_VAL, so the rows sum to the expected total. For
			// example, 95 due and 100 paid at rate 1 gives CHG_VAL 5, a row of -5 and a net of 95.
			// Card, reference and validity come from the row that validatePay chose for the
			// change.
			if (summaryDataSet.getBigDecimal("CHG_VAL").compareTo(BigDecimal.ZERO) != 0) {
				// 调整"找零"支付
				payDataSet.insertRow(false);
				// LINE_NUM follows the payment data set's MAX_LINE_NUM column, so the new row gets
				// the next line number.
				payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
				payDataSet.setBigDecimal("PAY_MODE_ID", summaryDataSet
						.getBigDecimal("PAY_MODE_ID"));
				payDataSet.setBigDecimal("CURR_ID", summaryDataSet
						.getBigDecimal("CURR_ID"));
				payDataSet.setBigDecimal("ORG_PAY_VAL", summaryDataSet
						.getBigDecimal("CHG_VAL").negate());
				payDataSet.setBigDecimal("EXCH_RATE", summaryDataSet
						.getBigDecimal("EXCH_RATE"));
				payDataSet.setBigDecimal("PAY_VAL", payDataSet.getBigDecimal(
						"ORG_PAY_VAL").multiply(
						payDataSet.getBigDecimal("EXCH_RATE")));
				payDataSet
						.setString("CARD_NUM", summaryDataSet.getString("CARD_NUM"));
				payDataSet.setString("REF_NUM", summaryDataSet.getString("REF_NUM"));
				payDataSet.setString("CARD_VALD", summaryDataSet
						.getString("CARD_VALD"));
			}

			// 负收付处理
			if (totalValue.compareTo(BigDecimal.ZERO) < 0) {
				// For a refund (negative total), prepared made every row positive. Negating all
				// rows here returns them to the caller's sign: 30 becomes -30, and a change row of
				// -5 becomes 5.
				payDataSet.first();
				for (int i = 0; i < payDataSet.rowCount(); i++) {
					payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
							.getBigDecimal("ORG_PAY_VAL").negate());
					payDataSet.setBigDecimal("PAY_VAL", payDataSet
							.getBigDecimal("PAY_VAL").negate());
					payDataSet.next();
				}
			}

			// Passing true sends the change to the customer display instead of the current line.
			displayCdpPayment(true);

			// settle reads result after setVisible returns; dispose ends the modal wait.
			result = true;
			dispose();
		}
	}

	private ConfirmAction confirmAction = new ConfirmAction();

	private class CancelAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Cancelling is refused while any device row exists. The message asks for linked
			// payments to be cancelled first, which DeleteAction does through the device.
			payDataSet.first();
			for (int i = 0; i < payDataSet.rowCount(); i++) {
				if (misPosPayModes.containsKey(payDataSet
						.getString("PAY_MODE_CODE"))) {
					JOptionPane.showMessageDialog(DocPayDialog.this, res
							.getString("MSG_LINKED_PAYMENT_MUST_BE_CANCELLED_FIRST"),
							DocPayDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				payDataSet.next();
			}

			// 负值"收付"特殊处理
			if ((totalValue.compareTo(BigDecimal.ZERO) < 0)
					&& !payDataSet.isEmpty()) {
				// Rows committed so far stay in the caller's data set. For a negative total their
				// signs are flipped back, as in ConfirmAction, while result stays false.
				payDataSet.first();
				for (int i = 0; i < payDataSet.rowCount(); i++) {
					payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
							.getBigDecimal("ORG_PAY_VAL").negate());
					payDataSet.setBigDecimal("PAY_VAL", payDataSet
							.getBigDecimal("PAY_VAL").negate());
					payDataSet.next();
				}
			}

			dispose();
		}
	}

	private CancelAction cancelAction = new CancelAction();

	private class HomeAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"HOME"));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"HOME"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Focus goes to the first input that offers a choice. A combo is skipped when it holds
			// one entry or none, and the card field is skipped when it is read-only.
			if (!worker.isIdle()) {
				return;
			}

			if (payModeCombo.getModel().getSize() > 1) {
				payModeCombo.requestFocusInWindow();
			} else if (currTypeCombo.getModel().getSize() > 1) {
				currTypeCombo.requestFocusInWindow();
			} else if (cardNumField.isEditable()) {
				cardNumField.requestFocusInWindow();
			} else {
				payValField.requestFocusInWindow();
			}
		}
	}

	private HomeAction homeAction = new HomeAction();

	private class ResetAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			this
					.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
							.getCaption("RESET"));
		}

		/**
		 * Clears all rows and the change fields and recomputes the totals. This is refused while a
		 * MIS-POS row exists, because deleteAllRows would drop it without a device cancel.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			boolean misPosFound = false;
			Variant v = new Variant();

			// Rows are read by index through getVariant, which does not move the cursor. The scan
			// stops at the first device row.
			for (int i = 0; i < payDataSet.getRowCount(); i++) {
				payDataSet.getVariant("PAY_MODE_CODE", i, v);
				if (misPosPayModes.containsKey(v.getString())) {
					misPosFound = true;
					break;
				}
			}

			if (misPosFound) {
				JOptionPane
						.showMessageDialog(
								DocPayDialog.this,
								res.getString("MSG_RESET_IS_NOT_ALLOWED_WHEN_MIS_POS_PAYMENT_FOUND"),
								DocPayDialog.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Clearing the change pay mode and currency empties the change fields. validatePay
			// then writes a paid total of zero and a change equal to minus the expected total, for
			// example -80 for 80 due.
			payDataSet.deleteAllRows();
			summaryDataSet.setAssignedNull("TTL_PAY_VAL");
			summaryDataSet.setAssignedNull("CHG_VAL");
			summaryDataSet.setAssignedNull("PAY_MODE_ID");
			summaryDataSet.setAssignedNull("CURR_ID");
			validatePay();

			displayCdpPayment(false);
		}
	}

	private ResetAction resetAction = new ResetAction();

	private class HintSwitchAction extends AbstractAction {
		@SuppressWarnings("unchecked")
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			this
					.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
							.getCaption("PROMPT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// pack resizes the dialog to fit once the hint panel is shown or hidden.
			hintPanel.setVisible(hintSwitchCheck.isSelected());
			pack();
		}
	}

	private HintSwitchAction hintSwitchAction = new HintSwitchAction();

	private javax.swing.JPanel buttonPaddingPanel;

	private javax.swing.JLabel payModeLabel;

	private javax.swing.JComboBox payModeCombo;

	private javax.swing.JButton cancelButton;

	private javax.swing.JButton confirmButton;

	private javax.swing.JPanel buttonPanel;

	private javax.swing.JPanel leftPanel;

	/**
	 * The caller's payment rows, assigned in settle. The table, commitInput, validatePay and the
	 * actions all read this data set and move its cursor.
	 */
	private com.borland.dx.dataset.StorageDataSet payDataSet;

	/**
	 * Values shown in the right-hand fields: the expected total (TTL_EXPD_VAL), the paid total,
	 * and the change pay mode, currency, rate, amount and card values chosen by validatePay.
	 */
	private com.borland.dx.dataset.StorageDataSet summaryDataSet;

	/**
	 * Pay modes still offered after filtering in prepared. validatePay reads their EX_PMTD,
	 * GIVE_CHG and optional FIXED flags, and the summary uses this data set to show pay mode
	 * names.
	 */
	private com.borland.dx.dataset.StorageDataSet payModeDataSet;

	/**
	 * Currencies from CurrencyHelper, used by the summary's pick lists for the currency name and
	 * rate.
	 */
	private com.borland.dx.dataset.StorageDataSet currencyDataSet;

	private javax.swing.JPanel payPanel;

	private com.borland.dbswing.TableScrollPane payPane;

	private com.borland.dbswing.JdbTable payTable;

	private javax.swing.JPanel inputPanel;

	private javax.swing.JLabel currTypeLabel;

	private javax.swing.JComboBox currTypeCombo;

	private javax.swing.JLabel cardNumLabel;

	private javax.swing.JTextField cardNumField;

	private javax.swing.JLabel payValLabel;

	private javax.swing.JTextField payValField;

	private javax.swing.JPanel summaryPanel;

	private javax.swing.JLabel ttlExpdValLabel;

	private com.borland.dbswing.JdbTextField ttlExpdValField;

	private javax.swing.JLabel ttlPayValLabel;

	private com.borland.dbswing.JdbTextField ttlPayValField;

	private javax.swing.JLabel chgPayModeLabel;

	private com.borland.dbswing.JdbTextField chgPayModeField;

	private javax.swing.JLabel chgCurrTypeLabel;

	private com.borland.dbswing.JdbTextField chgCurrTypeField;

	private javax.swing.JLabel chgValLabel;

	private com.borland.dbswing.JdbTextField chgValField;

	private javax.swing.JPanel summaryPaddingPanel;

	private javax.swing.JButton deleteButton;

	private javax.swing.JCheckBox hintSwitchCheck;

	private javax.swing.JPanel hintPanel;

	private javax.swing.JLabel hotKeyLabel;

	private javax.swing.JLabel hotKeyDescLabel;

	private javax.swing.JPanel hintPaddingPanel;

	private KeypadPanel keypadPanel;

	// ======= Runtime =======

	private BigDecimal relUnitId;

	/**
	 * The expected amount with the caller's sign, clamped into [minValue, maxValue] in settle. A
	 * negative value marks a refund and decides the sign flips and the default amounts.
	 */
	private BigDecimal totalValue;

	/**
	 * Bounds set in settle; the TTL_EXPD_VAL validator compares against their absolute values.
	 */
	private BigDecimal maxValue;

	private BigDecimal minValue;

	/**
	 * The caller's environment map, which may be null. Keys read include CUST_CARD_NUM,
	 * CUST_DA_ID, the *_ACPT flags, EX_PAY_MODES, BRAND_LIST, BRAND_VALUES, DATE_TYPE and
	 * DETAIL_DS.
	 */
	private HashMap<String, Object> env = null;

	/**
	 * Unit hierarchies whose customers are in service range. A point card's customer must have a
	 * unit hierarchy listed here; a customer with no hierarchy must instead belong to the
	 * consumer's owner.
	 */
	private RecordSet customerUnitHierRs;

	/**
	 * The same service-range list, used for the deposit accounts of EGC and deposit modes.
	 */
	private RecordSet daUnitHierRs;

	/**
	 * Optional list of allowed pay mode ids, with aliases. When it is set, prepared drops modes
	 * missing from it.
	 */
	private RecordSet payModeFilterRs;

	/**
	 * Raw MIS_POS_PAY_MODE_FORMULA. prepareData parses it, as PAY_MODE_CODE=DEVICE entries joined
	 * by ';', into misPosPayModes, which maps each code to its MisPos device.
	 */
	private String misPosPayModeFormula;

	private String homeCurrencyCode;

	private BigDecimal homeCurrencyId;

	private String pointCurrencyCode;

	private BigDecimal pointCurrencyId = null;

	private String egcPayModeCode;

	private String pointPayModeCode;

	/**
	 * Maps a deposit pay mode code to its allowed deposit account types joined by '+', or to null
	 * when any type is allowed; parsed from DEPOSIT_PAY_MODE_CODE. For example, 'D1=A+B;D2' gives
	 * D1 -> 'A+B' and D2 -> null.
	 */
	private HashMap<String, String> depositPayModeCodes = new HashMap<String, String>();

	/**
	 * Maps a deposit pay mode code to its upper-cased input mode. The value SP makes showStatus
	 * lock the amount field and open the card field.
	 */
	private HashMap<String, String> depositPaymentInputModes = new HashMap<String, String>();

	private String defaultPayModeCode;

	/**
	 * Combo index of DEFAULT_PAY_MODE_CODE. It is 0 when that code is not found but modes exist,
	 * and -1 when there are no modes.
	 */
	private int defaultPayModeIndex;

	private boolean customerBrandControl;

	/**
	 * Points-to-money rate from POINT_EXCHANGE_RATE. If the parameter is not a number it stays
	 * null, prepared takes the point currency's EXCH_RATE, and commitInput falls back to 1.
	 */
	private BigDecimal pointExchangeRate = null;

	private String pointEncashFormula;

	/**
	 * EXTERNAL_PAY_MODE_CODES with a ';' appended, so every listed code, the last one included, is
	 * found by searching for the code followed by ';'.
	 */
	private String externalPayModeCodes;

	private boolean negativePointAllowed;

	private boolean cardNumberRequiredWhenExternalPaying;

	/**
	 * Looked up by pay mode code; a true result makes the card reader forbid typing a deposit card
	 * number.
	 */
	private PatternedCodeTable depositCardNumberManualInputForbiddenParser;

	/**
	 * Filled in prepared from EX_PAY_MODES, for deposit pay modes only. Repeated entries for one
	 * mode are joined with ';', so 'D1=A+B;D1=C' gives 'A;B;C'.
	 */
	private HashMap<String, String> excludedDaTypes = new HashMap<String, String>(); // <PAYMODE_CODE, DA_TYPE1;DA_TYPE2...>

	/**
	 * Set true only by ConfirmAction, and returned by settle.
	 */
	private boolean result = false;

	/**
	 * Runs prepareData and then prepared. The actions check isIdle so they ignore input until the
	 * worker finishes.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Currency id to currency name, used to fill the currency combo for each pay mode.
	 */
	private HashMap<BigDecimal, String> currNameMap = new HashMap<BigDecimal, String>();

	/**
	 * Currency id to its default exchange rate, used for new rows.
	 */
	private HashMap<BigDecimal, BigDecimal> exchRateMap = new HashMap<BigDecimal, BigDecimal>();

	/**
	 * Pay mode id to pay mode code. Resolves the combo's CodeValue ids to the codes that are
	 * compared against the EGC, point, deposit and device settings.
	 */
	private HashMap<BigDecimal, String> payModeCodeMap = new HashMap<BigDecimal, String>();

	private String hotKeys;

	/**
	 * Maps a hotkey name (HM, CF and so on) to its keystroke; keyActionMap maps the same name to
	 * its action. buildHotKey fills both and registerHotKey installs them.
	 */
	private HashMap<String, KeyStroke> keyStrokeMap = new HashMap<String, KeyStroke>();

	private HashMap<String, Action> keyActionMap = new HashMap<String, Action>();

	private boolean keypadEnabled = false;

	private String keypadFormula;

	/**
	 * The record returned by the last card read. It supplies CARD_PSWD for new rows and is cleared
	 * after each commit and on every pay mode change.
	 */
	private Record cardReadRc = null;

	/**
	 * true when settle received a negative total. It selects a device refund instead of a payment
	 * and restricts deletes.
	 */
	private boolean returning = false;

	// MisPosPayment param
	private HashMap<String, Object> misPosPayModes = new HashMap<String, Object>();

	/**
	 * Request values passed to every MIS-POS pay, refund and cancel call. The same map is reused,
	 * and nothing in this class clears it, so entries put by one call (such as CARD_NUM from a
	 * cancel) remain for later calls.
	 */
	private HashMap<String, Object> misAfferentInfo = new HashMap<String, Object>();

	/**
	 * Record layout of payDataSet, built once on the first commit so row snapshots can be taken.
	 */
	private RecordFormat payFormat = null;

	/**
	 * Rows touched by the current commit, keyed by internal row id: a saved copy for an updated
	 * row, null for an inserted one. On failure, commitInput restores the copies and deletes the
	 * inserted rows.
	 */
	private HashMap<Long, Record> rowsChanged = new HashMap<Long, Record>();

	/**
	 * State of the floating keypad, saved on activation and restored on deactivation.
	 */
	private boolean floatingKeypadEnabled = false;

	/**
	 * Optional device named by COUNTER_CUSTOMER_DISPLAY_DEVICE. It stays null when the parameter
	 * is blank or the device fails to open.
	 */
	private CustomerDisplay customerDisplay = null;

	private BigDecimal custId = null;

	private BigDecimal custOwnerId = null;

	private String opEnter = "";

	// ======= Runtime ======

	private boolean loading = false;

	/**
	 * Messages for this dialog, loaded from the Res bundle in this class's package.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle(DocPayDialog.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Collects what the dialog needs from the lookup helpers and system parameters. It returns
	 * four record sets in a fixed order that prepared relies on: pay modes, currencies, customer
	 * service scope and deposit service scope. It also parses the pay mode parameters into fields
	 * and opens the MIS-POS devices. It runs as the worker's task, and any exception it throws is
	 * left to the worker.
	 */
	private Object prepareData() throws Exception {
		RecordSet[] lookupSets = new RecordSet[4];

		lookupSets[0] = PaymentModeHelper.getRecordSet();
		lookupSets[1] = CurrencyHelper.getRecordSet();
		lookupSets[2] = CustomerServiceScopeHelper.getRecordSet(null,
				relUnitId, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
		lookupSets[3] = CustomerServiceScopeHelper.getRecordSet(null,
				relUnitId, CustomerServiceScopeHelper.BUSINESS_DEPOSIT);

		homeCurrencyCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");
		pointCurrencyCode = SysParameterHelper.getValue("POINT_CURRENCY_CODE");
		egcPayModeCode = SysParameterHelper.getValue("EGC_PAY_MODE_CODE");
		pointPayModeCode = SysParameterHelper.getValue("POINT_PAY_MODE_CODE");

		{
			// Entries are separated by ';', and an optional '=' gives the account types. Blank
			// codes are skipped, and a code without '=' maps to null.
			String[] elements = SysParameterHelper.getValue(
					"DEPOSIT_PAY_MODE_CODE").split(";");

			for (String element : elements) {
				String[] pair = element.split("=");
				String payModeCode = pair[0].trim();

				if (payModeCode.length() == 0) {
					continue;
				}

				depositPayModeCodes.put(payModeCode,
						(pair.length >= 2) ? pair[1].trim() : null);
			}
		}

		{
			// Entries without '=' or with a blank code are skipped. Values are upper-cased, so
			// 'sp' still counts as SP.
			String[] elements = SysParameterHelper.getValue(
					"DEPOSIT_PAYMENT_INPUT_MODE").split(";");

			for (String element : elements) {
				String[] pair = element.split("=");
				String payModeCode = pair[0].trim();

				if (payModeCode.length() == 0 || pair.length < 2) {
					continue;
				}

				depositPaymentInputModes.put(payModeCode, pair[1].trim()
						.toUpperCase());
			}
		}

		defaultPayModeCode = SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");
		customerBrandControl = BoolStr.getBoolean(SysParameterHelper
				.getValue("CUSTOMER_BRAND_CONTROL"));

		// An empty or unparsable rate leaves pointExchangeRate null, for the fallback in prepared.
		try {
			pointExchangeRate = new BigDecimal(SysParameterHelper
					.getValue("POINT_EXCHANGE_RATE"));
		} catch (Exception e) {
		}

		pointEncashFormula = SysParameterHelper.getValue("POINT_ENCASH_FORMULA");
		// A non-blank PNT_ENC_FML entry in env replaces the system-wide encash formula.
		if (env != null && env.containsKey("PNT_ENC_FML")) {
			Object val = env.get("PNT_ENC_FML");
			if (val != null) {
				String s = val.toString().trim();
				if (s.length() > 0) {
					pointEncashFormula = s;
				}
			}
		}

		externalPayModeCodes = SysParameterHelper
				.getValue("EXTERNAL_PAY_MODE_CODES")
				+ ';';
		negativePointAllowed = BoolStr.getBoolean(SysParameterHelper
				.getValue("NEGATIVE_POINT_ALLOWED"));
		cardNumberRequiredWhenExternalPaying = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING"));
		misPosPayModeFormula = SysParameterHelper
				.getValue("MIS_POS_PAY_MODE_FORMULA");
		// Each entry must contain '='; the part after it names the device passed to MisPosFactory.
		// The map is rebuilt from scratch.
		if (!misPosPayModeFormula.trim().equals("")) {
			String[] misPosPayMode = misPosPayModeFormula.split(";");
			misPosPayModes.clear();
			for (int i = 0; i < misPosPayMode.length; i++) {
				String[] misPosPayModeSplit = misPosPayMode[i].split("=");

				MisPos misPos = MisPosFactory.getDevice(misPosPayModeSplit[1]);
				misPosPayModes.put(misPosPayModeSplit[0], misPos);
			}
		}

		// Built even when the parameter is empty; the card reader path in the amount field looks
		// it up by pay mode code.
		depositCardNumberManualInputForbiddenParser = new PatternedCodeTable(
				SysParameterHelper
						.getValue("DEPOSIT_CARD_NUMBER_MANUAL_INPUT_FORBIDDEN"));

		return lookupSets;
	}

	/**
	 * Applies the loaded data once prepareData completes. It filters the pay modes; fills the
	 * lookup data sets, combos and maps; and finds the home and point currency ids. It then
	 * normalises the caller's rows for the sign of the total, sets the paid total and the
	 * suggested amount, opens the customer display, and selects the default pay mode later on the
	 * event queue.
	 */
	@SuppressWarnings("unchecked")
	private void prepared(Object value) {
		/*
		 * 处理排除"收付类型"参数 格式：PAY_MODE1=DA_TYPE1+DA_TYPE2;PAY_MODE2=DA_TYPE1
		 * +DA_TYPE2+DA_TYPE3;...
		 */
		ElementList excludedPayModes = null;
		// EX_PAY_MODES entries have the form 'PAY_MODE=TYPE+TYPE' and are joined by ';'. Entries
		// for deposit modes feed excludedDaTypes; the whole list is also tested with exist against
		// each pay mode code below.
		if (env != null) {
			String s = (String) env.get("EX_PAY_MODES");
			if (s != null && s.length() > 0) {
				excludedPayModes = new ElementList(';', s);
				for (String mode : excludedPayModes.elements()) {
					String[] pair = mode.split("=");
					if (pair.length >= 2 && depositPayModeCodes.containsKey(pair[0])) {
						String types = excludedDaTypes.get(pair[0]);
						if ((types != null) && (types.length() > 0)) {
							types += ';';
						} else {
							types = "";
						}
						excludedDaTypes.put(pair[0], types
								+ pair[1].replace('+', ';'));
					}
				}
			}
		}

		// 加载【收付方式】数据集
		{
			// Deletions are made on a clone, not on the record set that PaymentModeHelper
			// returned.
			RecordSet payModeRs = (RecordSet) ((RecordSet[]) value)[0].clone();

			if (env != null) {
				// Loops backwards so that deleting a record does not shift the records still to
				// visit. A mode is dropped only when its env flag is present and false; a missing
				// flag leaves it offered.
				for (int idx = payModeRs.recordCount() - 1; idx >= 0; --idx) {
					String payModeCode = payModeRs.getRecord(idx).getField(
							"PAY_MODE_CODE").getString();

					if ((payModeCode.equals(pointPayModeCode)
							&& (env.get("PNT_ACPT") != null)
							&& !(Boolean) env.get("PNT_ACPT"))
							|| (depositPayModeCodes.containsKey(payModeCode)
									&& (env.get("DEP_ACPT") != null) && !(Boolean) env
									.get("DEP_ACPT"))
							|| (payModeCode.equals(egcPayModeCode)
									&& (env.get("EGC_ACPT") != null) && !(Boolean) env
									.get("EGC_ACPT"))
							|| ((excludedPayModes != null) && excludedPayModes
									.exist(payModeCode))) {
						payModeRs.delete(idx);
					}
				}
			}

			// Keeps only modes whose id appears in the filter; a non-empty PAY_MODE_ALIAS replaces
			// the shown name.
			if (payModeFilterRs != null) {
				for (int idx = payModeRs.recordCount() - 1; idx >= 0; --idx) {
					int j = payModeFilterRs.locate(0, "PAY_MODE_ID",
							payModeRs.getRecord(idx).getField("PAY_MODE_ID")
									.getNumber(), 0);
					if (j < 0) {
						payModeRs.delete(idx);
					} else {
						String alias = payModeFilterRs.getRecord(j).getField(
								"PAY_MODE_ALIAS").getString();
						if (alias.length() > 0) {
							payModeRs.getRecord(idx).getField("PAY_MODE_NAME")
									.setString(alias);
						}
					}
				}
			}

			DataSetHelper.loadFromRecordSet(payModeDataSet, payModeRs);

			// 加载【币种】数据集
			DataSetHelper.loadFromRecordSet(currencyDataSet,
					((RecordSet[]) value)[1]);

			// 构建【收付方式】对应表
			Vector<CodeValue> ctPayMode = new Vector<CodeValue>();
			// The combo items, payModeCodeMap and the default index all come from the same
			// filtered records, so combo index i matches record i.
			payModeCodeMap.clear();
			defaultPayModeIndex = -1;
			for (int idx = 0; idx < payModeRs.recordCount(); idx++) {
				ctPayMode.add(new CodeValue(payModeRs.getRecord(idx).getField(
						"PAY_MODE_ID").getNumber(), payModeRs.getRecord(idx)
						.getField("PAY_MODE_NAME").getString()));
				payModeCodeMap.put(payModeRs.getRecord(idx).getField(
						"PAY_MODE_ID").getNumber(), payModeRs.getRecord(idx)
						.getField("PAY_MODE_CODE").getString());
				if (defaultPayModeCode.equalsIgnoreCase(payModeRs.getRecord(
						idx).getField("PAY_MODE_CODE").getString())) {
					defaultPayModeIndex = idx;
				}
			}
			if ((defaultPayModeIndex < 0) && (payModeRs.recordCount() > 0)) {
				// 未找到缺省收付方式时，用第一个收付方式
				defaultPayModeIndex = 0;
			}
			payModeCombo.setModel(new DefaultComboBoxModel<CodeValue>(
					ctPayMode));

			// 构建【币种】对应表
			RecordSet currencyRs = ((RecordSet[]) value)[1];
			// Each record's code is matched against the home and point currency codes. When both
			// parameters name the same currency, only homeCurrencyId is set here, and
			// pointCurrencyId takes that value just below.
			currNameMap.clear();
			for (int idx = 0; idx < currencyRs.recordCount(); idx++) {
				BigDecimal currId = currencyRs.getRecord(idx).getField("CURR_ID")
						.getNumber();
				String currCode = currencyRs.getRecord(idx).getField("CURR_CODE")
						.getString();

				currNameMap.put(currId, currencyRs.getRecord(idx).getField("CURR_NAME")
						.getString());
				exchRateMap.put(currId, currencyRs.getRecord(idx)
						.getField("EXCH_RATE").getNumber());

				if (currCode.equals(homeCurrencyCode)) {
					homeCurrencyId = currId;
				} else if (currCode.equals(pointCurrencyCode)) {
					pointCurrencyId = currId;
					// The currency's rate is used only when POINT_EXCHANGE_RATE was absent or
					// unparsable.
					if (pointExchangeRate == null) {
						pointExchangeRate = currencyRs.getRecord(idx).getField(
								"EXCH_RATE").getNumber();
					}
				}
			}

			if (pointCurrencyId == null) {
				pointCurrencyId = homeCurrencyId;
			}
		}

		customerUnitHierRs = ((RecordSet[]) value)[2];
		daUnitHierRs = ((RecordSet[]) value)[3];

		// While loading is set, validatePay returns true at once. The writes below, including the
		// TTL_EXPD_VAL validator that calls validatePay, therefore do not check for overpayment
		// before the rows are normalised.
		loading = true;
		try {
			summaryDataSet.setBigDecimal("TTL_EXPD_VAL", totalValue.abs());
			// 计算已付总额
			BigDecimal ttlPayVal = BigDecimal.ZERO;

			if (!payDataSet.isEmpty()) {
				// 处理负收付
				payDataSet.first();
				for (int idx = 0; idx < payDataSet.rowCount(); idx++) {
					// A row whose sign differs from the total's sign is removed. A kept row of a
					// negative total is negated, so all rows are positive while the dialog is
					// open. With a total of -50, a row of 20 is deleted and a row of -20 becomes
					// 20. With a zero total the product is zero, so every row is kept unchanged.
					if ((payDataSet.getBigDecimal("ORG_PAY_VAL").signum() * totalValue
							.signum()) < 0) {
						// The cursor now sits on the following row, which this index
						// visits next.
						payDataSet.deleteRow();
						idx--;
					} else {
						if (totalValue.compareTo(BigDecimal.ZERO) < 0) {
							payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
									.getBigDecimal("ORG_PAY_VAL").negate());
							payDataSet.setBigDecimal("PAY_VAL", payDataSet
									.getBigDecimal("PAY_VAL").negate());
						}
						payDataSet.next();
					}
				}

				// The rows are summed after normalising; for a negative total the sum is the
				// positive amount already refunded.
				payDataSet.first();
				for (int idx = 0; idx < payDataSet.rowCount(); idx++) {
					ttlPayVal = ttlPayVal.add(payDataSet
							.getBigDecimal("PAY_VAL"));
					payDataSet.next();
				}

				// loading is cleared early so that validatePay does run here and computes the
				// change for the existing rows. The finally block clears it again on the empty
				// path.
				loading = false;

				// 调整支付项
				validatePay();
			} else {
				summaryDataSet.setBigDecimal("CHG_VAL", BigDecimal.ZERO);
			}
			summaryDataSet.setBigDecimal("TTL_PAY_VAL", ttlPayVal);
		} finally {
			loading = false;
		}

		// The amount field suggests what is still due, for example "70" when 100 is due and 30 is
		// paid. It is left empty when nothing is due.
		BigDecimal toPayVal = summaryDataSet.getBigDecimal("TTL_EXPD_VAL")
				.subtract(summaryDataSet.getBigDecimal("TTL_PAY_VAL"));

		if (toPayVal.compareTo(BigDecimal.ZERO) <= 0) {
			payValField.setText("");
		} else {
			payValField.setText(toPayVal.abs().toString());
		}

		// A failure to open the display is reported, and the dialog continues without one.
		try {
			String customerDisplayDevice = SysParameterHelper.getValue(
					"COUNTER_CUSTOMER_DISPLAY_DEVICE").trim();

			if (customerDisplayDevice.length() > 0) {
				customerDisplay = CustomerDisplayFactory
						.getDevice(customerDisplayDevice);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}

		displayCdpPayment(false);

		// Runs later on the event queue. Deselecting first makes the next setSelectedIndex raise a
		// SELECTED event even when the default is already selected, so PayModeComboListener fills
		// the currency combo. homeAction then moves focus to the first useful input.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 设置缺省的【收付方式】
				if (payModeCombo.getSelectedIndex() == defaultPayModeIndex) {
					payModeCombo.setSelectedIndex(-1);
				}
				if (defaultPayModeIndex < payModeCombo.getItemCount()) {
					payModeCombo.setSelectedIndex(defaultPayModeIndex);
				}

				homeAction.actionPerformed(null);
			}
		});
	}

	/**
	 * Values for the display's summary: the expected and paid totals.
	 */
	private HashMap<String, Object> buildCdpPaymentSummary() {
		HashMap<String, Object> variables = new HashMap<String, Object>();

		variables.put("TTL_EXPD_VAL", summaryDataSet
				.getBigDecimal("TTL_EXPD_VAL"));
		variables
				.put("TTL_PAY_VAL", summaryDataSet.getBigDecimal("TTL_PAY_VAL"));

		return variables;
	}

	/**
	 * Values of the current payment row for the display. Null fields are left out of the map, and
	 * an empty data set gives null.
	 */
	private HashMap<String, Object> buildCdpPaymentLine() {
		if (payDataSet.isEmpty()) {
			return null;
		}

		HashMap<String, Object> variables = new HashMap<String, Object>();

		for (String fieldName : new String[] { "PAY_MODE_NAME", "CURR_NAME",
				"ORG_PAY_VAL", "EXCH_RATE", "PAY_VAL" }) {
			if (!payDataSet.isNull(fieldName)) {
				Variant v = new Variant();

				payDataSet.getVariant(fieldName, v);
				if (!v.isNull()) {
					variables.put(fieldName, v.getAsObject());
				}
			}
		}

		return variables;
	}

	private HashMap<String, Object> buildCdpPaymentChange() {
		HashMap<String, Object> variables = new HashMap<String, Object>();

		variables.put("PAY_MODE_NAME", summaryDataSet
				.getString("PAY_MODE_NAME"));
		variables.put("CURR_NAME", summaryDataSet.getString("CURR_NAME"));
		variables.put("CHG_VAL", summaryDataSet.getBigDecimal("CHG_VAL"));

		return variables;
	}

	/**
	 * Sends the payment state to the customer display, if one is open. Any exception from the
	 * device is caught and dropped, so payment entry continues.
	 */
	private void displayCdpPayment(boolean completed) {
		if (customerDisplay == null) {
			return;
		}

		try {
			// The summary is sent when the device accepts refreshes, and always when there are no
			// rows yet.
			if (customerDisplay.paymentSummaryRefreshable()
					|| payDataSet.isEmpty()) {
				customerDisplay.displayPaymentSummary(buildCdpPaymentSummary());
			}

			// On completion the change is shown; otherwise the current row is shown, or null once
			// all rows are gone.
			if (completed) {
				customerDisplay
						.displayPaymentChange(buildCdpPaymentChange());
			} else {
				customerDisplay
						.displayPaymentLine(payDataSet.isEmpty() ? null
								: buildCdpPaymentLine());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the components first, then the hotkeys (which write the hint labels that initialize
	 * creates), the keypad, the help key, the window listener and the focus order. An exception
	 * from initialize is only printed, leaving a partly built dialog.
	 */
	private void createDialog() {
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 构建热键
		hotKeys = SysParameterHelper.getValue("DOC_PAY_HOT_KEYS");
		buildHotKey();

		// 注册热键
		registerHotKey();

		// 构建键盘
		keypadFormula = SysParameterHelper.getValue("DOC_PAY_KEYPAD_FORMULA");
		// keypadFormula is kept because settle shows the keypad only when this formula is
		// non-empty.
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);

		pack();

		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());

		// The listener starts the data load when the window opens and routes the close box to the
		// cancel button.
		addWindowListener(new WindowListener());

		// 安装自定义的 焦点控制策略
		Vector<Component> order = new Vector<Component>(8);
		// Focus cycles through these eight components in this order, and MyOwnFocusTraversalPolicy
		// skips those that cannot take input.
		order.add(ttlExpdValField);
		order.add(payModeCombo);
		order.add(currTypeCombo);
		order.add(cardNumField);
		order.add(payValField);
		order.add(deleteButton);
		order.add(confirmButton);
		order.add(cancelButton);
		MyOwnFocusTraversalPolicy newPolicy = new MyOwnFocusTraversalPolicy(
				order);
		// Enter on a focused button runs its action, in addition to the button's usual activation.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		deleteButton.registerKeyboardAction(deleteAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		setFocusTraversalPolicy(newPolicy);

		// 卡号设成大写字符
		cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	}

	/**
	 * Each constructor builds the whole dialog; settle picks the one that matches the owner window
	 * it finds.
	 */
	public DocPayDialog() {
		super();
		createDialog();
	}

	public DocPayDialog(Dialog owner) {
		super(owner);
		createDialog();
	}

	public DocPayDialog(Frame owner) {
		super(owner);
		createDialog();
	}

	/**
	 * Fill in the From component.
	 */
	private void initialize() throws Exception {
		// The lookup data sets are created before the summary columns, whose pick lists refer to
		// them. They stay empty until prepared loads them.
		payModeDataSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();
		summaryDataSet = new StorageDataSet();
		Column summaryDataSetTtlExpdVal = new Column();
		summaryDataSetTtlExpdVal.setModel("COL_MDL.VAL");
		summaryDataSetTtlExpdVal.setColumnName("TTL_EXPD_VAL");
		// Edits of the expected total are checked against the bounds and trigger a recalculation.
		summaryDataSetTtlExpdVal
				.addColumnChangeListener(new SummaryDataSetTtlExpdValColumnChangeListener());
		Column summaryDataSetTtlPayVal = new Column();
		summaryDataSetTtlPayVal.setModel("COL_MDL.VAL");
		summaryDataSetTtlPayVal.setColumnName("TTL_PAY_VAL");
		Column summaryDataSetPayModeId = new Column();
		summaryDataSetPayModeId.setModel("PAY_MODE.PAY_MODE_ID");
		summaryDataSetPayModeId.setVisible(0);
		Column summaryDataSetPayModeName = new Column();
		summaryDataSetPayModeName.setModel("PAY_MODE.PAY_MODE_NAME");
		// The pick list shows the pay mode name for the PAY_MODE_ID that validatePay writes into
		// the summary; the currency columns below work the same way through CURR_ID.
		summaryDataSetPayModeName.setPickList(new PickListDescriptor(
				payModeDataSet, new String[] { "PAY_MODE_ID" },
				new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" },
				"PAY_MODE_NAME", true));
		Column summaryDataSetCurrId = new Column();
		summaryDataSetCurrId.setModel("CURR_TYPE.CURR_ID");
		summaryDataSetCurrId.setVisible(0);
		Column summaryDataSetCurrName = new Column();
		summaryDataSetCurrName.setModel("CURR_TYPE.CURR_NAME");
		summaryDataSetCurrName.setVisible(0);
		summaryDataSetCurrName.setPickList(new PickListDescriptor(
				currencyDataSet, new String[] { "CURR_ID" },
				new String[] { "CURR_NAME" }, new String[] { "CURR_ID" },
				"CURR_NAME", true));
		Column summaryDataSetChgVal = new Column();
		summaryDataSetChgVal.setModel("COL_MDL.VAL");
		summaryDataSetChgVal.setColumnName("CHG_VAL");
		Column summaryDataSetCardNum = new Column();
		summaryDataSetCardNum.setModel("CARD.CARD_NUM");
		Column summaryDataSetExchRate = new Column();
		summaryDataSetExchRate.setModel("CURR_TYPE.EXCH_RATE");
		summaryDataSetExchRate.setPickList(new PickListDescriptor(
				currencyDataSet, new String[] { "CURR_ID" },
				new String[] { "EXCH_RATE" }, new String[] { "CURR_ID" },
				"EXCH_RATE", true));
		Column summaryDataSetRefNum = new Column();
		summaryDataSetRefNum.setModel("RLB_PAY.REF_NUM");
		Column summaryDataSetCardVald = new Column();
		summaryDataSetCardVald.setModel("RLB_PAY.CARD_VALD");
		summaryDataSet.setColumns(new Column[] { summaryDataSetTtlExpdVal,
				summaryDataSetTtlPayVal, summaryDataSetPayModeId,
				summaryDataSetPayModeName, summaryDataSetCurrId,
				summaryDataSetCurrName, summaryDataSetChgVal,
				summaryDataSetCardNum, summaryDataSetExchRate,
				summaryDataSetRefNum, summaryDataSetCardVald });
		summaryDataSet.open();

		// The dialog is modal, so setVisible in settle blocks until dispose. The close box does
		// nothing by itself; windowClosing presses the cancel button so that its device-row check
		// applies.
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		getContentPane().add(leftPanel, BorderLayout.CENTER);

		payPanel = new JPanel();
		payPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
				.getDefault().getCaption("DETAIL_OF"), DataModel.getDefault()
				.getCaption("PAYMENT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		payPanel.setLayout(new BorderLayout());
		leftPanel.add(payPanel, BorderLayout.CENTER);

		payPane = new TableScrollPane();
		payPanel.add(payPane, BorderLayout.CENTER);

		payTable = new JdbTable();
		payTable.setName("payTable");
		// The table is read-only; rows change only through the input fields and the actions.
		payTable.setEditable(false);

		// Sized to about fifteen row heights wide and five row heights tall.
		payPane.setPreferredSize(new Dimension(payTable.getRowHeight()
				* 15, payTable.getRowHeight() * 5));
		payPane.setViewportView(payTable);

		inputPanel = new JPanel();
		GridBagLayout inputPanelLayout = new GridBagLayout();
		// Margin and spacer columns and rows of 5 pixels alternate with the content, so the inputs
		// sit at rows 0, 2, 4 and 6 of column 2.
		inputPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		inputPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		inputPanel.setLayout(inputPanelLayout);
		inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		leftPanel.add(inputPanel, BorderLayout.SOUTH);

		payModeLabel = new JLabel();
		payModeLabel.setText(DataModel.getDefault().getLabel("PAY_MODE"));
		inputPanel.add(payModeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		payModeCombo = new JComboBox();
		payModeCombo.addKeyListener(new PayModeComboKeyAdapter());
		payModeCombo.addItemListener(new PayModeComboListener());
		inputPanel.add(payModeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		currTypeLabel = new JLabel();
		currTypeLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE"));
		inputPanel.add(currTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		currTypeCombo = new JComboBox();
		currTypeCombo.addKeyListener(new CurrTypeComboKeyAdapter());
		// An empty prototype keeps the combo's preferred width from depending on the longest
		// currency name.
		currTypeCombo.setPrototypeDisplayValue("");
		inputPanel.add(currTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		cardNumLabel = new JLabel();
		cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
		inputPanel.add(cardNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cardNumField = new JTextField();
		cardNumField.addKeyListener(new CardNumFieldKeyAdapter());
		inputPanel.add(cardNumField, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		payValLabel = new JLabel();
		payValLabel.setText(res.getString("LBL_GTHR_VAL"));
		inputPanel.add(payValLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		payValField = new JTextField();
		payValField.addKeyListener(new PayValFieldKeyAdapter());
		payValField.addFocusListener(new PayValFocusListener());
		inputPanel.add(payValField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		JPanel eastPanel = new JPanel();
		eastPanel.setLayout(new BorderLayout());
		getContentPane().add(eastPanel, BorderLayout.EAST);

		// 合计面板
		summaryPanel = new JPanel();
		summaryPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SUMMARY"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout rightPanelLayout = new GridBagLayout();
		rightPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		rightPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		summaryPanel.setLayout(rightPanelLayout);
		eastPanel.add(summaryPanel, BorderLayout.WEST);

		// 突出显示的"应付"
		ttlExpdValLabel = new JLabel();
		ttlExpdValLabel.setText(res.getString("LBL_STL_VAL"));
		summaryPanel.add(ttlExpdValLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlExpdValField = new JdbTextField();
		ttlExpdValField.setForeground(SystemColor.textHighlight);
		ttlExpdValField.setDataSet(summaryDataSet);
		ttlExpdValField.setColumnName("TTL_EXPD_VAL");
		ttlExpdValField.setColumns(8);
		Font font = ttlExpdValField.getFont();
		// The expected total, and later the change, use a bold font three times the default size.
		ttlExpdValField.setFont(new Font(font.getName(), Font.BOLD, font
				.getSize() * 3));
		summaryPanel.add(ttlExpdValField, new GridBagConstraints(1, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ttlPayValLabel = new JLabel();
		ttlPayValLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.PAY_VAL"));
		summaryPanel.add(ttlPayValLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlPayValField = new JdbTextField();
		ttlPayValField.setEditable(false);
		ttlPayValField.setDataSet(summaryDataSet);
		ttlPayValField.setColumnName("TTL_PAY_VAL");
		summaryPanel.add(ttlPayValField, new GridBagConstraints(1, 6, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chgPayModeLabel = new JLabel();
		chgPayModeLabel.setText(DataModel.getDefault().getLabel("CHG_PAY_MODE"));
		summaryPanel.add(chgPayModeLabel, new GridBagConstraints(1, 8, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chgPayModeField = new JdbTextField();
		chgPayModeField.setEditable(false);
		chgPayModeField.setDataSet(summaryDataSet);
		chgPayModeField.setColumnName("PAY_MODE_NAME");
		summaryPanel.add(chgPayModeField, new GridBagConstraints(1, 10, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chgCurrTypeLabel = new JLabel();
		chgCurrTypeLabel.setText(DataModel.getDefault().getLabel("CHG_CURR_TYPE"));
		summaryPanel.add(chgCurrTypeLabel, new GridBagConstraints(1, 12, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chgCurrTypeField = new JdbTextField();
		chgCurrTypeField.setEditable(false);
		chgCurrTypeField.setDataSet(summaryDataSet);
		chgCurrTypeField.setColumnName("CURR_NAME");
		summaryPanel.add(chgCurrTypeField, new GridBagConstraints(1, 14, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chgValLabel = new JLabel();
		chgValLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.CHG_VAL"));
		summaryPanel.add(chgValLabel, new GridBagConstraints(1, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chgValField = new JdbTextField();
		chgValField.setEditable(false);
		chgValField.setDataSet(summaryDataSet);
		chgValField.setColumnName("CHG_VAL");
		chgValField.setForeground(SystemColor.textHighlight);
		chgValField.setFont(new Font(font.getName(), Font.BOLD, font.getSize() * 3));
		summaryPanel.add(chgValField, new GridBagConstraints(1, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		summaryPaddingPanel = new JPanel();
		// The padding panel takes all extra vertical space, so the fields stay at the top.
		summaryPanel.add(summaryPaddingPanel, new GridBagConstraints(1, 19, 2,
				1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		hintPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		hintPanel.setLayout(gridBagLayout);
		hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
				"PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(hintPanel, BorderLayout.CENTER);

		hotKeyLabel = new JLabel();
		hintPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		hotKeyDescLabel = new JLabel();
		hintPanel.add(hotKeyDescLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		hintPaddingPanel = new JPanel();
		hintPanel.add(hintPaddingPanel, new GridBagConstraints(1, 1, 2, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// 键盘
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
				"KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(keypadPanel, BorderLayout.EAST);

		buttonPanel = new JPanel();
		GridBagLayout buttonPanelGridBagLayout = new GridBagLayout();
		// Delete sits in column 1, the hint check in column 3, Confirm in column 5 and Cancel in
		// column 7. The padding panel in column 2 takes the spare width, which pushes Delete to
		// the left edge.
		buttonPanelGridBagLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5,
				0, 5 };
		buttonPanelGridBagLayout.rowHeights = new int[] { 5, 0, 5 };
		buttonPanel.setLayout(buttonPanelGridBagLayout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		deleteButton = new JButton();
		deleteButton.setAction(deleteAction);
		buttonPanel.add(deleteButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		buttonPaddingPanel = new JPanel();
		buttonPaddingPanel.setLayout(new BorderLayout());
		buttonPanel.add(buttonPaddingPanel, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		hintSwitchCheck = new JCheckBox();
		buttonPanel.add(hintSwitchCheck, new GridBagConstraints(3, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 15, 0));
		// The hint panel starts visible; settle hides it in keypad mode.
		hintSwitchCheck.setSelected(true);
		hintSwitchCheck.setAction(hintSwitchAction);

		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Parses DOC_PAY_HOT_KEYS, whose entries have the form NAME=keystroke and are joined by ';'.
	 * Each of six names is paired with a default key and an action by array position. A configured
	 * key that fails to parse disables that hotkey, and an absent one falls back to the default.
	 * For example, 'CF=F10' moves Confirm to F10 while HM stays on F7. The hint labels list each
	 * bound key and its action's description as HTML lines.
	 */
	private void buildHotKey() {
		HashMap<String, String> map = new HashMap<String, String>();

		// Entries with no '=', or with nothing after the first '=', are ignored.
		if (hotKeys != null) {
			for (String s : hotKeys.split(";")) {
				if ((s.length() != 0) && (s.indexOf('=') >= 0)
						&& (s.indexOf('=') != (s.length() - 1))) {
					int pos = s.indexOf('=');

					map.put(s.substring(0, pos), s.substring(pos + 1));
				}
			}
		}

		// Names, default keys and actions line up by index: HM/F7 Home, CF/F9 Confirm, ES/ESC
		// Cancel, CL/F11 Reset, DL/F12 Delete, and ^T, which has no default, for the hint switch.
		// ^T therefore gets a key only when it is configured.
		String[] keys = { "HM", "CF", "ES", "CL", "DL", "^T" };
		String[] defaultKeys = { "F7", "F9", "ESC", "F11", "F12", null };
		Action[] actions = { homeAction, confirmAction, cancelAction,
				resetAction, deleteAction, hintSwitchAction };
		StringBuffer hotKeyStr = new StringBuffer("<HTML>");
		StringBuffer hotDescStr = new StringBuffer("<HTML>");

		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String formula = map.get(key);
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(formula);

			if (ks == null) {
				if (formula != null) {
					continue;
				}

				formula = defaultKeys[i];

				if (formula == null) {
					continue;
				}

				ks = KeyStrokeHelper.buildKeyStroke(formula);
			}

			keyStrokeMap.put(key, ks);
			hotKeyStr.append(formula + DataModel.getDefault().promptSymbol
					+ "<BR>");
			hotDescStr.append(actions[i].getValue(Action.SHORT_DESCRIPTION)
					+ "<BR>");
			keyActionMap.put(key, actions[i]);
		}

		hotKeyStr.append("</HTML>");
		hotDescStr.append("</HTML>");
		hotKeyLabel.setText(hotKeyStr.toString());
		hotKeyDescLabel.setText(hotDescStr.toString());
	}

	/**
	 * Binds each hotkey in the content pane's WHEN_IN_FOCUSED_WINDOW map, so the keys work from
	 * any focused component. It runs at creation and on every activation, because deactivation
	 * clears the input map.
	 */
	private void registerHotKey() {
		InputMap inputMap = ((JComponent) getContentPane()).getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		for (String key : keyStrokeMap.keySet()) {
			inputMap.put(keyStrokeMap.get(key), key);
		}

		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

		for (String key : keyActionMap.keySet()) {
			actionMap.put(key, keyActionMap.get(key));
		}
	}

	/**
	 * Clears the whole input map, not only the hotkey entries; the action map keeps its entries
	 * for the next registration.
	 */
	private void deregisterHotKey() {
		((JComponent) getContentPane()).getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
	}

	/**
	 * Checks a new expected total and then recalculates the payments. A null value resets it to
	 * the absolute total passed to settle.
	 */
	private class SummaryDataSetTtlExpdValColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (!value.isNull()) {
				BigDecimal ttlExpdVal = value.getBigDecimal();
				BigDecimal maxNum = maxValue.abs();
				BigDecimal minNum = minValue.abs();

				// The bounds are compared as absolute values, smaller first. With minValue -200
				// and maxValue 100 the allowed range is 100 to 200, so 150 passes and 50 is
				// rejected.
				if (maxNum.compareTo(minNum) < 0) {
					maxNum = minValue.abs();
					minNum = maxValue.abs();
				}

				if ((ttlExpdVal.compareTo(BigDecimal.ZERO) < 0)
						|| (ttlExpdVal.compareTo(minNum) < 0)
						|| (ttlExpdVal.compareTo(maxNum) > 0)) {
					throw new DataAwareException(1004,
							res.getString("MSG_TTL_EXPD_VAL_MUST_BE_VALID"),
							column, ttlExpdValField);
				}
				dataSet.setBigDecimal("TTL_EXPD_VAL", ttlExpdVal);
			} else {
				dataSet.setBigDecimal("TTL_EXPD_VAL", totalValue.abs());
			}

			// Runs on every accepted change, so the change amount follows the new expected total.
			validatePay();
		}
	}

	/**
	 * Ties window events to setup and teardown. Opening registers the summary with the exception
	 * adapter and starts the data load; activation and deactivation swap the keypad and hotkey
	 * state; closing removes both.
	 */
	private class WindowListener extends WindowAdapter {
		@Override
		public void windowActivated(WindowEvent e) {
			// The floating keypad's state is saved, and the keypad is turned off while the
			// built-in one is showing; deactivation restores the saved state.
			floatingKeypadEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadEnabled
					&& !keypadPanel.isVisible());

			registerHotKey();
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			FloatingKeypad.setEnabled(floatingKeypadEnabled);

			deregisterHotKey();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			deregisterHotKey();
			DataSetExceptionAdapter
					.getDefaultAdapter()
					.deregisterDataSets(
							new DataSet[] { summaryDataSet });
		}

		@Override
		public void windowClosing(WindowEvent e) {
			// The close box behaves exactly like Cancel.
			cancelButton.doClick();
		}

		@Override
		public void windowOpened(WindowEvent e) {
			DataSetExceptionAdapter
					.getDefaultAdapter()
					.registerDataSets(
							new DataSet[] { summaryDataSet },
							DocPayDialog.this);

			// prepareData runs as the worker's task, and prepared receives its result through the
			// hook. Until then isIdle is false and the actions ignore input.
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					return prepareData();
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object value) {
					prepared(value);
				}
			});

			worker.start();
		}
	}

	/**
	 * Enter in the pay mode combo moves focus to the next input that accepts it: the currency
	 * combo if it is enabled, then the card field if it is editable, else the amount field.
	 */
	private class PayModeComboKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				if (currTypeCombo.isEnabled()) {
					currTypeCombo.requestFocusInWindow();
				} else {
					if (cardNumField.isEditable()) {
						cardNumField.requestFocusInWindow();
					} else {
						payValField.requestFocusInWindow();
					}
				}
			}
		}
	}

	/**
	 * Enter in the currency combo skips ahead the same way, passing over a read-only card field.
	 */
	private class CurrTypeComboKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				if (cardNumField.isEditable()) {
					cardNumField.requestFocusInWindow();
				} else {
					payValField.requestFocusInWindow();
				}
			}
		}
	}

	/**
	 * Enter in the card field does one of three things. It confirms when the field is empty and
	 * the paid total already covers the expected one; otherwise it requires a number; given a
	 * number, it commits the input with that card.
	 */
	private class CardNumFieldKeyAdapter extends KeyAdapter {
		@SuppressWarnings("unchecked")
		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				if ((cardNumField.getText().trim().length() == 0)
						&& (summaryDataSet.getBigDecimal("TTL_PAY_VAL")
								.compareTo(summaryDataSet
										.getBigDecimal("TTL_EXPD_VAL")) >= 0)) {
					confirmAction.actionPerformed(new ActionEvent(
							confirmAction, 0, (String) confirmAction
									.getValue(Action.ACTION_COMMAND_KEY)));

					return;
				}

				// When the field is read-only, Enter here does nothing further.
				if (cardNumField.isEditable()) {
					if (cardNumField.getText().trim().length() == 0) {
						JOptionPane
								.showMessageDialog(
										DocPayDialog.this,
										MessageFormat
												.format(
														DataModel
																.getDefault()
																.getSentence(
																		"MSG_FIELD_IS_REQUIRED"),
														DataModel
																.getDefault()
																.getCaption(
																		"CARD.CARD_NUM")),
										DocPayDialog.this.getTitle(),
										JOptionPane.ERROR_MESSAGE);
						cardNumField.requestFocusInWindow();

						return;
					}

					commitInput();
				}
			}
		}
	}

	/**
	 * Handles Enter in the amount field. An empty field with the total already paid confirms. For
	 * EGC, point and deposit modes without a card number, it opens the card reader, fills in the
	 * card and a suggested amount, and returns, so that a second Enter commits. In all other cases
	 * it calls commitInput.
	 */
	private class PayValFieldKeyAdapter extends KeyAdapter {
		@SuppressWarnings("unchecked")
		@Override
		public void keyTyped(KeyEvent e) {
			if (payValField.isEditable() && (e.getKeyChar() == '\n')) {
				if ((payValField.getText().trim().length() == 0)
						&& (summaryDataSet.getBigDecimal("TTL_PAY_VAL")
								.compareTo(summaryDataSet
										.getBigDecimal("TTL_EXPD_VAL")) >= 0)) {
					confirmAction.actionPerformed(new ActionEvent(
							confirmAction, 0, (String) confirmAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					return;
				}

				String payModeCode = "";
				if (payModeCombo.getSelectedIndex() >= 0) {
					BigDecimal payModeId = (BigDecimal) ((CodeValue) payModeCombo
							.getSelectedItem()).code;

					payModeCode = payModeCodeMap.get(payModeId);
				}

				String cardNum = cardNumField.getText().trim();
				boolean cardNumReqd = payModeCode.equals(egcPayModeCode)
						|| payModeCode.equals(pointPayModeCode)
						|| depositPayModeCodes.containsKey(payModeCode);

				// An empty amount is an error unless a card still has to be read, in which case
				// the reader below supplies a value.
				if (((payValField.getText().trim().length() == 0) && (!cardNumReqd || (cardNum
						.length() != 0)))) {
					JOptionPane
							.showMessageDialog(
									DocPayDialog.this,
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_FIELD_IS_REQUIRED"),
													DataModel
															.getDefault()
															.getCaption(
																	"RLB_PAY.PAY_VAL")),
									DocPayDialog.this.getTitle(),
									JOptionPane.ERROR_MESSAGE);
					payValField.requestFocusInWindow();

					return;
				}

				if (cardNumReqd && (cardNum.length() == 0)) {
					// 调用读卡器
					{
						// The customer's card number and deposit account id from env seed the card
						// reader.
						String custCardNum = null;
						BigDecimal custDaId = null;

						if (env != null) {
							custCardNum = (String) env.get("CUST_CARD_NUM");
							custDaId = (BigDecimal) env.get("CUST_DA_ID");
						}

						if (payModeCode.equals(pointPayModeCode)) {
							HashMap<String, Object> cardEnv = new HashMap<String, Object>();

							if ((custCardNum != null)
									&& (custCardNum.length() > 0)) {
								cardEnv.put("CARD_NUM", custCardNum);
							}

							// With brand control, the reader may let the user pick brands, using
							// the brand list and values from env.
							if (customerBrandControl) {
								cardEnv.put("BRAND_SELECTABLE", true);
								cardEnv.put("BRAND_LIST",
										DocPayDialog.this.env != null ? DocPayDialog.this.env
												.get("BRAND_LIST") : null);
								cardEnv.put("BRAND_VALUES",
										DocPayDialog.this.env != null ? DocPayDialog.this.env
												.get("BRAND_VALUES") : null);
							}

							cardEnv.put("CUST_UNIT_HIER_RS",
									customerUnitHierRs);
							cardEnv.put("KEYPAD_ENABLED", keypadEnabled);
							cardEnv.put("TTL_VAL", totalValue);

							cardReadRc = CardReadDialog.read(
									DocPayDialog.this, cardEnv, true, true,
									true, false);

							if (cardReadRc == null) {
								return;
							}

							// A zero total skips the suggestion. A non-empty BRAND_PNT_LIST of
							// 'brand=points' pairs becomes 'sum@list'; for example, 'B1=30;B2=20'
							// gives '50@B1=30;B2=20', which commitInput splits at '@'. Otherwise
							// an empty field takes the card's PNT_AVL.
							if (totalValue.compareTo(BigDecimal.ZERO) != 0) {
								String payFml = cardReadRc
										.getField("BRAND_PNT_LIST").getString();

								if (payFml.length() != 0) {
									String[] elements = payFml.split(";");
									BigDecimal payVal = BigDecimal.ZERO;

									for (String element : elements) {
										String[] pair = element.split("=");

										payVal = payVal.add(new BigDecimal(
												pair[1]));
									}

									payValField
											.setText(new StringBuilder(
													payVal.toString())
													.append('@').append(payFml)
													.toString());
								} else if (payValField.getText().length() == 0) {
									payValField.setText(cardReadRc.getField(
											"PNT_AVL").getNumber().toString());
								}
							}
						} else if (payModeCode.equals(egcPayModeCode)
								|| depositPayModeCodes.containsKey(payModeCode)) {
							HashMap<String, Object> cardEnv = new HashMap<String, Object>();

							// A true manual-input setting for this pay mode sets
							// MANUAL_INPUT_FORBIDDEN and passes no card number. Otherwise the
							// customer's card number is passed only when the customer also has a
							// deposit account id.
							if (BoolStr
									.getBoolean(depositCardNumberManualInputForbiddenParser
											.get(new String[] { payModeCode },
													null))) {
								cardEnv.put("MANUAL_INPUT_FORBIDDEN", true);
							} else {
								if ((custCardNum != null)
										&& (custCardNum.length() > 0)
										&& (custDaId != null)) {
									cardEnv.put("CARD_NUM", custCardNum);
								}
							}

							if (payModeCode.equals(egcPayModeCode)) {
								cardEnv.put("EGC_SELECTABLE", true);
							}

							cardEnv.put("DA_UNIT_HIER_RS", daUnitHierRs);
							cardEnv.put("KEYPAD_ENABLED", keypadEnabled);

							cardReadRc = CardReadDialog.read(
									DocPayDialog.this, cardEnv, true, true, false,
									true);

							if (cardReadRc == null) {
								return;
							}

							// 如为负值"收付"，不取缺省值
							if (totalValue.compareTo(BigDecimal.ZERO) >= 0) {
								// Defaults are suggested only when the total is not negative.
								if (payModeCode.equals(egcPayModeCode)) {
									// 找卡取缺省值
									if (totalValue.compareTo(BigDecimal.ZERO) >= 0) {
										// EGC_SN_LIST works like the brand list: its
										// 'serial=value' pairs are summed into 'sum@list'. When it
										// is empty, the suggestion is the EGC balance.
										String payFml = cardReadRc
												.getField("EGC_SN_LIST")
												.getString();

										if (payFml.length() != 0) {
											String[] elements = payFml
													.split(";");
											BigDecimal payVal = BigDecimal.ZERO;

											for (String element : elements) {
												String[] pair = element
														.split("=");

												payVal = payVal
														.add(new BigDecimal(
																pair[1]));
											}

											payValField
													.setText(new StringBuilder(
															payVal.toString())
															.append('@').append(
																	payFml)
															.toString());
										} else {
											payValField.setText(cardReadRc
													.getField("EGC_BAL")
													.getNumber().toString());
										}
									}
								} else {
									// The usable balance is BALANCE minus MIN_BAL. lastPayment
									// holds when exactly one of the MAX_PAY_CNT payments remains.
									BigDecimal balance = cardReadRc.getField(
											"BALANCE").getNumber().subtract(
											cardReadRc.getField("MIN_BAL")
													.getNumber());
									boolean lastPayment = ((cardReadRc
											.getField("MAX_PAY_CNT")
											.getNumber()).subtract(cardReadRc
											.getField("PAY_CNT").getNumber()))
											.compareTo(BigDecimal.ONE) == 0;

									// 找卡取缺省值
									if (totalValue.compareTo(BigDecimal.ZERO) >= 0) {
										BigDecimal payVal = summaryDataSet
												.getBigDecimal("TTL_EXPD_VAL")
												.subtract(
														summaryDataSet
																.getBigDecimal("TTL_PAY_VAL"));

										// The suggestion is the amount still due, reduced to the
										// usable balance, or the whole balance on the last
										// payment. With 100 due, 30 paid, and a balance of 500
										// with a 50 minimum, it is 70; on the last allowed payment
										// it is 450.
										if ((payVal.compareTo(balance) > 0)
												|| lastPayment) {
											payVal = balance;
										}

										payValField.setText(payVal.toString());
									}
								}
							}
						}

						// The card number comes from the read record, and the method returns,
						// leaving the next Enter to commit.
						cardNum = cardReadRc.getField("CARD_NUM").getString();

						cardNumField.setText(cardNum);

						return;
					}
				}

				commitInput();
			}
		}
	}

	private class PayValFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			// Selecting all the text lets a typed amount replace the suggested one.
			payValField.setSelectionStart(0);
			payValField.setSelectionEnd(payValField.getText().length() + 1);
		}
	}

	/**
	 * Refreshes the currency choices, the card field and the input status when a pay mode is
	 * chosen.
	 */
	private class PayModeComboListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// A change also fires DESELECTED for the old item; only the SELECTED event is handled.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			BigDecimal payModeId = (BigDecimal) ((CodeValue) payModeCombo
					.getSelectedItem()).code;
			String payModeCode = payModeCodeMap.get(payModeId);
			// Currencies come from PaymentModeHelper for this pay mode, and their positions in the
			// record set become the combo indexes.
			RecordSet currencyRs = PaymentModeHelper.getCurrencyRecordSet(payModeId);
			Vector<CodeValue> ctCurr = new Vector<CodeValue>();
			int homeCurrencyIndex = -1;
			int pointCurrencyIndex = -1;

			for (int i = 0; i < currencyRs.recordCount(); i++) {
				BigDecimal currId = currencyRs.getRecord(i).getField("CURR_ID")
						.getNumber();

				ctCurr.add(new CodeValue(currId, currNameMap.get(currencyRs
						.getRecord(i).getField("CURR_ID").getNumber())));

				if ((homeCurrencyId != null)
						&& (homeCurrencyId.compareTo(currId) == 0)) {
					homeCurrencyIndex = i;
				} else if ((pointCurrencyId != null)
						&& (pointCurrencyId.compareTo(currId) == 0)) {
					pointCurrencyIndex = i;
				}
			}

			// EGC and deposit modes always offer the home currency, and the point mode always
			// offers the point currency; the currency is appended when the pay mode's own list
			// lacks it.
			if ((homeCurrencyIndex < 0) && (homeCurrencyId != null)
					&& (payModeCode.equals(egcPayModeCode) || depositPayModeCodes
							.containsKey(payModeCode))) {
				ctCurr.add(new CodeValue(homeCurrencyId, currNameMap
						.get(homeCurrencyId)));
				homeCurrencyIndex = ctCurr.size() - 1;
			}

			if ((pointCurrencyIndex < 0) && (pointCurrencyId != null)
					&& payModeCode.equals(pointPayModeCode)) {
				ctCurr.add(new CodeValue(pointCurrencyId, currNameMap
						.get(pointCurrencyId)));
				pointCurrencyIndex = ctCurr.size() - 1;
			}

			// The point mode preselects the point currency and other modes the home currency. The
			// first entry is the fallback when neither is present; with an empty list the index
			// stays -1.
			int index = (payModeCode.equals(pointPayModeCode)
					&& (pointCurrencyIndex >= 0)) ? pointCurrencyIndex
					: homeCurrencyIndex;

			if ((ctCurr.size() > 0) && (index < 0)) {
				index = 0;
			}

			currTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(
					ctCurr));
			currTypeCombo.setSelectedIndex(index);

			// For the point mode, the customer's card number from env is filled in; any other mode
			// clears the field.
			String custCardNum = (env != null) ? (String) env.get("CUST_CARD_NUM") : null;
			if ((custCardNum != null)
					&& (custCardNum.length() > 0)
					&& payModeCode.equals(pointPayModeCode)) {
				cardNumField.setText(custCardNum);
			} else {
				cardNumField.setText("");
			}
			// A card read for the previous mode must not carry its password into the next commit.
			cardReadRc = null;

			// 积分不泛用【余额】
			if (payModeCode.equals(pointPayModeCode)) {
				payValField.setText("");
			}

			showStatus();
		}
	}

	/**
	 * Charges the device for the payment row with the given internal row id. On success it stores
	 * the returned card, reference and serial numbers and splits any deductions the device reports
	 * into rows of their own. On failure it shows the device's message and returns false, after
	 * which commitInput deletes the row.
	 */
	private boolean misPosPay(long row) {
		payDataSet.goToInternalRow(row);

		MisPos misPos = (MisPos) misPosPayModes.get(payDataSet
				.getString("PAY_MODE_CODE"));
		if (misPos == null) {
			return false;
		}

		// The device receives the original-currency amount, the pay mode code, and the customer,
		// owner and operator values taken from env in settle.
		misAfferentInfo.put("PAY_VAL", payDataSet.getBigDecimal("ORG_PAY_VAL"));
		misAfferentInfo.put("PAY_MODE_CODE", payDataSet
				.getString("PAY_MODE_CODE"));
		misAfferentInfo.put("CUST_ID", custId);
		misAfferentInfo.put("CUST_OWNER_ID", custOwnerId);
		misAfferentInfo.put("OP_ENTER", opEnter);
		if (env != null && env.containsKey("DETAIL_DS")) {
			misAfferentInfo.put("DETAIL_DS", env.get("DETAIL_DS"));
		}

		VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String, Object>>();
		returnInfo.value = new HashMap<String, Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();

		// MIS-POS DEVICE Call
		if (!misPos.pay(misAfferentInfo, returnInfo, errMsg)) {
			JOptionPane.showMessageDialog(this, errMsg.value,
					this.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		HashMap<String, Object> misReturnValues = returnInfo.value;

		String cardNum = (String) misReturnValues.get("CARD_NUM");
		String refNum = (String) misReturnValues.get("REF_NUM");
		String swfNum = (String) misReturnValues.get("SWF_NUM");

		// The payment row is posted with the device's identifiers before any deduction rows are
		// added.
		payDataSet.setString("CARD_NUM", cardNum);
		payDataSet.setString("REF_NUM", refNum);
		payDataSet.setString("SWF_NUM", swfNum);
		payDataSet.post();

		// Start Change Payment Section
		ArrayList<BigDecimal[]> ddtPayList = new ArrayList<BigDecimal[]>();

		// Deductions arrive either as DDT_PAY_LIST, which holds 'PAY_MODE_CODE=value' pairs joined
		// by ';', or as a single DDT_PAY_MODE_ID or DDT_PAY_MODE_CODE with DDT_PAY_VAL. A code
		// that resolves takes precedence over the id. Entries with an unknown code or a value that
		// is not a number are skipped.
		String ddtPayFml = (String) misReturnValues.get("DDT_PAY_LIST");
		if ((ddtPayFml != null) && (ddtPayFml.length() > 0)) {
			RecordSet payModeRs = PaymentModeHelper.getRecordSet();

			for (String s : ddtPayFml.split(";")) {
				String[] pair = s.split("=");
				if (pair.length != 2) {
					continue;
				}

				BigDecimal ddtPayModeId = null;
				BigDecimal ddtPayVal = null;

				int index = payModeRs.locate(0, "PAY_MODE_CODE", pair[0], 0);
				if (index >= 0) {
					ddtPayModeId = payModeRs.getRecord(index).getField(
							"PAY_MODE_ID").getNumber();
				}

				try {
					ddtPayVal = new BigDecimal(pair[1]);
				} catch (Exception e) {
				}
				if ((ddtPayModeId == null) || (ddtPayVal == null)) {
					continue;
				}

				ddtPayList.add(new BigDecimal[] { ddtPayModeId, ddtPayVal });
			}
		} else {
			BigDecimal ddtPayModeId = (BigDecimal) misReturnValues
					.get("DDT_PAY_MODE_ID");
			String ddtPayModeCode = (String) misReturnValues
					.get("DDT_PAY_MODE_CODE");
			if (ddtPayModeCode != null) {
				RecordSet payModeRs = PaymentModeHelper.getRecordSet();
				int index = payModeRs.locate(0, "PAY_MODE_CODE", ddtPayModeCode,
						0);

				if (index >= 0) {
					ddtPayModeId = payModeRs.getRecord(index)
							.getField("PAY_MODE_ID").getNumber();
				}
			}
			BigDecimal ddtPayVal = (BigDecimal) misReturnValues
					.get("DDT_PAY_VAL");
			if ((ddtPayModeId == null) || (ddtPayVal == null)) {
				; // Do nothing
			} else {
				ddtPayList.add(new BigDecimal[] { ddtPayModeId, ddtPayVal });
			}
		}

		for (int i = 0; i < ddtPayList.size(); i++) {
			// The cursor is moved back on each pass, because inserting the previous deduction row
			// left it on that new row.
			payDataSet.goToInternalRow(row);
			BigDecimal ddtPayModeId = ddtPayList.get(i)[0];
			BigDecimal ddtPayVal = ddtPayList.get(i)[1];
			BigDecimal orgPayVal = payDataSet.getBigDecimal("ORG_PAY_VAL");
			BigDecimal currId = payDataSet.getBigDecimal("CURR_ID");
			BigDecimal exchRate = payDataSet.getBigDecimal("EXCH_RATE");

			// Each deduction is taken out of the payment row and written as a new row with the
			// same currency, rate and device identifiers; both PAY_VAL values are rounded half-up
			// to two places. With 100 at rate 1 and a deduction of 10, the row becomes 90 and a
			// new row of 10 is added, so the total stays 100.
			payDataSet.setBigDecimal("ORG_PAY_VAL", orgPayVal
					.subtract(ddtPayVal));
			payDataSet.setBigDecimal("PAY_VAL", payDataSet
					.getBigDecimal("ORG_PAY_VAL").multiply(exchRate)
					.setScale(2, RoundingMode.HALF_UP));
			payDataSet.post();

			payDataSet.insertRow(false);
			payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
					"MAX_LINE_NUM").add(BigDecimal.ONE));
			payDataSet.setBigDecimal("PAY_MODE_ID", ddtPayModeId);
			payDataSet.setBigDecimal("CURR_ID", currId);
			payDataSet.setBigDecimal("ORG_PAY_VAL", ddtPayVal);
			payDataSet.setBigDecimal("EXCH_RATE", exchRate);
			payDataSet.setBigDecimal("PAY_VAL", ddtPayVal.multiply(exchRate)
					.setScale(2, RoundingMode.HALF_UP));
			payDataSet.setString("CARD_NUM", cardNum);
			payDataSet.setString("REF_NUM", refNum);
			payDataSet.setString("SWF_NUM", swfNum);
			payDataSet.setString("CARD_VALD", "F");
			payDataSet.post();
		}
		// End Change Payment Section

		misPos.needPrintBill();
		return true;

	}

	/**
	 * Reverses a device payment for the row at the given visible position, sending the row's
	 * amount and its card, reference and serial numbers. It does not change the data set;
	 * DeleteAction deletes the rows once it returns true.
	 */
	private boolean misPosCancel(int row) {
		payDataSet.goToRow(row);

		MisPos misPos = (MisPos) misPosPayModes.get(payDataSet
				.getString("PAY_MODE_CODE"));
		if (misPos == null) {
			return false;
		}

		misAfferentInfo.put("PAY_VAL", payDataSet.getBigDecimal("ORG_PAY_VAL"));
		misAfferentInfo.put("CARD_NUM", payDataSet.getString("CARD_NUM"));
		misAfferentInfo.put("REF_NUM", payDataSet.getString("REF_NUM"));
		misAfferentInfo.put("SWF_NUM", payDataSet.getString("SWF_NUM"));
		misAfferentInfo.put("PAY_MODE_CODE", payDataSet
				.getString("PAY_MODE_CODE"));
		misAfferentInfo.put("CUST_ID", custId);
		misAfferentInfo.put("CUST_OWNER_ID", custOwnerId);
		misAfferentInfo.put("OP_ENTER", opEnter);
		if (env != null && env.containsKey("DETAIL_DS")) {
			misAfferentInfo.put("DETAIL_DS", env.get("DETAIL_DS"));
		}

		VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String, Object>>();
		returnInfo.value = new HashMap<String, Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();

		if (!misPos.cancel(misAfferentInfo, returnInfo, errMsg)) {
			JOptionPane.showMessageDialog(this, errMsg.value,
					this.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		misPos.needPrintBill();
		return true;
	}

	/**
	 * Works like misPosPay but asks the device for a refund, and also passes the SL_DOC_* and
	 * BK_DOC_* values from env. Deductions the device reports are split off into separate rows in
	 * the same way.
	 */
	private boolean misPosRefund(long row) {
		payDataSet.goToInternalRow(row);

		MisPos misPos = (MisPos) misPosPayModes.get(payDataSet
				.getString("PAY_MODE_CODE"));
		if (misPos == null) {
			return false;
		}

		// refund
		misAfferentInfo.put("PAY_VAL", payDataSet.getBigDecimal("ORG_PAY_VAL"));
		misAfferentInfo.put("PAY_MODE_CODE", payDataSet
				.getString("PAY_MODE_CODE"));
		misAfferentInfo.put("CUST_ID", custId);
		misAfferentInfo.put("CUST_OWNER_ID", custOwnerId);
		misAfferentInfo.put("OP_ENTER", opEnter);
		if (env != null) {
			misAfferentInfo.put("SL_DOC_TYPE", env.get("SL_DOC_TYPE"));
			misAfferentInfo.put("SL_DOC_UNIT_ID", env.get("SL_DOC_UNIT_ID"));
			misAfferentInfo.put("SL_DOC_NUM", env.get("SL_DOC_NUM"));
			misAfferentInfo.put("BK_DOC_TYPE", env.get("BK_DOC_TYPE"));
			misAfferentInfo.put("BK_DOC_UNIT_ID", env.get("BK_DOC_UNIT_ID"));
			misAfferentInfo.put("BK_DOC_NUM", env.get("BK_DOC_NUM"));
			if (env.containsKey("DETAIL_DS")) {
				misAfferentInfo.put("DETAIL_DS", env.get("DETAIL_DS"));
			}
		}

		VariantHolder<HashMap<String, Object>> returnInfo = new VariantHolder<HashMap<String, Object>>();
		returnInfo.value = new HashMap<String, Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();

		// MIS-POS 设备调用
		if (!misPos.refund(misAfferentInfo, returnInfo, errMsg)) {
			JOptionPane.showMessageDialog(this, errMsg.value,
					this.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		HashMap<String, Object> misReturnValues = returnInfo.value;

		String cardNum = (String) misReturnValues.get("CARD_NUM");
		String refNum = (String) misReturnValues.get("REF_NUM");
		String swfNum = (String) misReturnValues.get("SWF_NUM");

		payDataSet.setString("CARD_NUM", cardNum);
		payDataSet.setString("REF_NUM", refNum);
		payDataSet.setString("SWF_NUM", swfNum);

		// Start Change Payment Section
		ArrayList<BigDecimal[]> ddtPayList = new ArrayList<BigDecimal[]>();

		String ddtPayFml = (String) misReturnValues.get("DDT_PAY_LIST");
		if ((ddtPayFml != null) && (ddtPayFml.length() > 0)) {
			RecordSet payModeRs = PaymentModeHelper.getRecordSet();

			for (String s : ddtPayFml.split(";")) {
				String[] pair = s.split("=");
				if (pair.length != 2) {
					continue;
				}

				BigDecimal ddtPayModeId = null;
				BigDecimal ddtPayVal = null;

				int index = payModeRs.locate(0, "PAY_MODE_CODE", pair[0], 0);
				if (index >= 0) {
					ddtPayModeId = payModeRs.getRecord(index).getField(
							"PAY_MODE_ID").getNumber();
				}

				try {
					ddtPayVal = new BigDecimal(pair[1]);
				} catch (Exception e) {
				}
				if ((ddtPayModeId == null) || (ddtPayVal == null)) {
					continue;
				}

				ddtPayList.add(new BigDecimal[] { ddtPayModeId, ddtPayVal });
			}
		} else {
			BigDecimal ddtPayModeId = (BigDecimal) misReturnValues
					.get("DDT_PAY_MODE_ID");
			String ddtPayModeCode = (String) misReturnValues
					.get("DDT_PAY_MODE_CODE");
			if (ddtPayModeCode != null) {
				RecordSet payModeRs = PaymentModeHelper.getRecordSet();
				int index = payModeRs.locate(0, "PAY_MODE_CODE", ddtPayModeCode,
						0);

				if (index >= 0) {
					ddtPayModeId = payModeRs.getRecord(index)
							.getField("PAY_MODE_ID").getNumber();
				}
			}
			BigDecimal ddtPayVal = (BigDecimal) misReturnValues
					.get("DDT_PAY_VAL");
			if ((ddtPayModeId == null) || (ddtPayVal == null)) {
				; // Do nothing
			} else {
				ddtPayList.add(new BigDecimal[] { ddtPayModeId, ddtPayVal });
			}
		}

		for (int i = 0; i < ddtPayList.size(); i++) {
			payDataSet.goToInternalRow(row);
			BigDecimal ddtPayModeId = ddtPayList.get(i)[0];
			BigDecimal ddtPayVal = ddtPayList.get(i)[1];
			BigDecimal orgPayVal = payDataSet.getBigDecimal("ORG_PAY_VAL");
			BigDecimal currId = payDataSet.getBigDecimal("CURR_ID");
			BigDecimal exchRate = payDataSet.getBigDecimal("EXCH_RATE");

			payDataSet.setBigDecimal("ORG_PAY_VAL", orgPayVal
					.subtract(ddtPayVal));
			payDataSet.setBigDecimal("PAY_VAL", payDataSet
					.getBigDecimal("ORG_PAY_VAL").multiply(exchRate)
					.setScale(2, RoundingMode.HALF_UP));
			payDataSet.post();

			payDataSet.insertRow(false);
			payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
					"MAX_LINE_NUM").add(BigDecimal.ONE));
			payDataSet.setBigDecimal("PAY_MODE_ID", ddtPayModeId);
			payDataSet.setBigDecimal("CURR_ID", currId);
			payDataSet.setBigDecimal("ORG_PAY_VAL", ddtPayVal);
			payDataSet.setBigDecimal("EXCH_RATE", exchRate);
			payDataSet.setBigDecimal("PAY_VAL", ddtPayVal.multiply(exchRate)
					.setScale(2, RoundingMode.HALF_UP));
			payDataSet.setString("CARD_NUM", cardNum);
			payDataSet.setString("REF_NUM", refNum);
			payDataSet.setString("SWF_NUM", swfNum);
			payDataSet.setString("CARD_VALD", "F");
			payDataSet.post();
		}
		// End Change Payment Section

		misPos.needPrintBill();
		return true;
	}

	/**
	 * Sets which inputs accept entry for the selected pay mode, and enables Delete only when rows
	 * exist; a pay mode must be selected. Card-based modes (EGC, deposit, point) lock the currency
	 * combo. Other modes allow a currency choice only when the combo holds more than one entry.
	 */
	private void showStatus() {
		String payModeCode = payModeCodeMap.get((BigDecimal) ((CodeValue) payModeCombo
				.getSelectedItem()).code);

		if (payModeCode.equals(egcPayModeCode)
				|| depositPayModeCodes.containsKey(payModeCode)) {
			currTypeCombo.setSelectedItem(homeCurrencyId);
			currTypeCombo.setEnabled(false);
		} else if (payModeCode.equals(pointPayModeCode)) {
			currTypeCombo.setSelectedItem(pointCurrencyId);
			currTypeCombo.setEnabled(false);
		} else {
			currTypeCombo.setEnabled(currTypeCombo.getModel().getSize() > 1);
		}

		// A deposit mode whose input mode is SP takes its amount from the card: the card field
		// opens and the amount field locks. commitInput then pays what is due, up to the account
		// balance.
		boolean simpleDepositPayment = depositPayModeCodes
				.containsKey(payModeCode)
				&& depositPaymentInputModes.containsKey(payModeCode)
				&& depositPaymentInputModes.get(payModeCode).equals("SP");

		// Otherwise the card field is editable only for external modes, and only when
		// CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING is set.
		cardNumField
				.setEditable((cardNumberRequiredWhenExternalPaying && (externalPayModeCodes
						.indexOf(payModeCode + ';') >= 0))
						|| simpleDepositPayment);
		payValField.setEditable(!simpleDepositPayment);
		deleteAction.setEnabled(payDataSet.rowCount() > 0);
	}

	/**
	 * Shorter form without an environment map.
	 */
	public static boolean settle(Component parent,
			BigDecimal totalValue, BigDecimal maxValue, BigDecimal minValue,
			RecordSet payModeFilterRs, com.borland.dx.dataset.StorageDataSet payDs) {
		return settle(parent, totalValue, maxValue, minValue, null,
				payModeFilterRs, payDs);
	}

	/**
	 * Shorter form without a unit id for the service-scope lookups.
	 */
	public static boolean settle(Component parent,
			java.math.BigDecimal totalValue, java.math.BigDecimal maxValue,
			java.math.BigDecimal minValue, HashMap<String, Object> env,
			RecordSet payModeFilterRs, com.borland.dx.dataset.StorageDataSet payDs) {
		return settle(parent, null, totalValue, maxValue, minValue, env,
				payModeFilterRs, payDs);
	}

	/**
	 * Shows the dialog for a total and returns true only when ConfirmAction completed. The owner
	 * is the parent itself if it is a Dialog or Frame, else its nearest such ancestor, else none.
	 * The fields the data load reads are set before setVisible, because opening the window starts
	 * the load. setVisible blocks until dispose; rows with a zero PAY_VAL are then removed and the
	 * cursor is left on the first row.
	 */
	public static boolean settle(Component parent, BigDecimal relUnitId,
			BigDecimal totalValue, java.math.BigDecimal maxValue,
			java.math.BigDecimal minValue, HashMap<String, Object> env,
			RecordSet payModeFilterRs, com.borland.dx.dataset.StorageDataSet payDs) {
		DocPayDialog dialog;

		// 查找所属窗口
		if (parent instanceof Dialog) {
			dialog = new DocPayDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new DocPayDialog((Frame) parent);
		} else {
			Container window = parent.getParent();

			while ((window != null)
					&& !((window instanceof Dialog) || (window instanceof Frame))) {
				window = window.getParent();
			}

			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new DocPayDialog((Dialog) window);
				} else {
					dialog = new DocPayDialog((Frame) window);
				}
			} else {
				dialog = new DocPayDialog();
			}
		}

		dialog.relUnitId = relUnitId;
		dialog.env = env;
		dialog.payModeFilterRs = payModeFilterRs;
		
		// KEYPAD_ENABLED, the customer, the owner and the operator come from env. Without env the
		// keypad stays off and these values stay null or empty.
		if (env != null) {
			Boolean b = (Boolean) env.get("KEYPAD_ENABLED");

			dialog.keypadEnabled = (b != null) ? b : false;
			dialog.custId = (BigDecimal) env.get("CUST_ID");
			dialog.custOwnerId = (BigDecimal) env.get("CUST_OWNER_ID");
			dialog.opEnter = (String) env.get("OP_ENTER");
		}
		// Keypad mode needs both the env flag and a non-empty DOC_PAY_KEYPAD_FORMULA. It hides the
		// buttons and hints and gives the combos hotkey support.
		if (dialog.keypadEnabled && (dialog.keypadFormula.length() > 0)) {
			dialog.buttonPanel.setVisible(false);
			dialog.hintPanel.setVisible(false);
			dialog.hintSwitchAction.setEnabled(false);

			// 使"收付方式"、"币种"支持热键
			UIHelper.enableComponentHotKeys(dialog.payModeCombo);
			UIHelper.enableComponentHotKeys(dialog.currTypeCombo);

			dialog.keypadPanel.setVisible(true);
		} else {
			dialog.keypadEnabled = false;
			dialog.buttonPanel.setVisible(true);
			dialog.hintSwitchAction.setEnabled(true);
			dialog.hintPanel.setVisible(dialog.hintSwitchCheck.isSelected());
			dialog.keypadPanel.setVisible(false);
		}

		// 是否负收付
		if (totalValue.compareTo(BigDecimal.ZERO) >= 0) {
			// A zero total counts as a gathering.
			dialog.setTitle(DataModel.getDefault().getCaption("GATHERING"));
		} else {
			// A negative total opens the dialog in refund mode, with red amounts and the refund
			// label.
			dialog.returning = true;
			dialog.setTitle(DataModel.getDefault().getCaption("REFUNDMENT"));
			dialog.ttlExpdValLabel.setForeground(SystemColor.red);
			dialog.ttlExpdValField.setForeground(SystemColor.red);
			dialog.payValLabel.setText(res.getString("LBL_RFND_VAL"));
			dialog.payValLabel.setForeground(SystemColor.red);
			dialog.payValField.setForeground(SystemColor.red);
			dialog.chgValLabel.setForeground(SystemColor.red);
			dialog.chgValField.setForeground(SystemColor.red);
		}

		// 有效性检查
		if (totalValue.compareTo(maxValue) > 0) {
			// The total is clamped into the bounds: 120 with bounds 0 to 100 becomes 100.
			totalValue = maxValue;
		}
		if (totalValue.compareTo(minValue) < 0) {
			totalValue = minValue;
		}

		// The expected total is read-only only when the total and both bounds are a single value,
		// for example all 50.
		if ((totalValue.compareTo(maxValue) == 0)
				&& (maxValue.compareTo(minValue) == 0)) {
			dialog.ttlExpdValField.setEditable(false);
		} else {
			dialog.ttlExpdValField.setEditable(true);
		}

		// assign members
		dialog.payDataSet = payDs;
		dialog.payTable.setDataSet(dialog.payDataSet);
		dialog.totalValue = totalValue;
		dialog.maxValue = maxValue;
		dialog.minValue = minValue;

		// auto adjust the size of DocPayDialog
		dialog.pack();

		// 窗口居中
		dialog.setLocationRelativeTo(parent);

		dialog.setVisible(true);

		// 去除"收付金额"为零的数据
		dialog.payDataSet.first();
		// deleteRow leaves the cursor on the following row, so next() is called only for kept
		// rows.
		while (dialog.payDataSet.inBounds()) {
			if (dialog.payDataSet.getBigDecimal("PAY_VAL").compareTo(
					BigDecimal.ZERO) == 0) {
				dialog.payDataSet.deleteRow();
			} else {
				dialog.payDataSet.next();
			}
		}

		dialog.payDataSet.first();

		return dialog.result;
	}

	/**
	 * Recomputes the paid total and the change from the rows, and returns false after a message
	 * when the rows overpay. Rows fall into three groups by their pay mode flags: EX_PMTD false is
	 * normal, EX_PMTD without GIVE_CHG is exempt, and both flags set is change. It moves the
	 * payDataSet cursor, so callers must navigate again before using a row.
	 */
	private boolean validatePay() {
		// Returns true without checking while prepared is still setting values.
		if (loading)
			return true;
		
		BigDecimal ttlVal = summaryDataSet.getBigDecimal("TTL_EXPD_VAL");
		int ttlCnt = payDataSet.rowCount();
		BigDecimal changeVal = BigDecimal.ZERO;
		BigDecimal exemptVal = BigDecimal.ZERO;
		BigDecimal normalVal = BigDecimal.ZERO;
		int changeCnt = 0;
		int exemptCnt = 0;
		int normalCnt = 0;
		boolean overPayClosed = false;
		DataRow payModeLocate = new DataRow(payModeDataSet, "PAY_MODE_ID");

		for (payDataSet.first(); payDataSet.inBounds(); payDataSet.next()) {
			boolean exPmtd;
			boolean giveChg;
			boolean fixed;

			payModeLocate.setBigDecimal("PAY_MODE_ID", payDataSet
					.getBigDecimal("PAY_MODE_ID"));
			if (payModeDataSet.locate(payModeLocate, Locate.FIRST)) {
				exPmtd = BoolStr.getBoolean(payModeDataSet
						.getString("EX_PMTD"));
				giveChg = BoolStr.getBoolean(payModeDataSet
						.getString("GIVE_CHG"));
				// FIXED defaults to the opposite of GIVE_CHG when the column is absent; a pay mode
				// that is not found counts as normal and fixed.
				fixed = (payModeDataSet.hasColumn("FIXED") != null) ? BoolStr
						.getBoolean(payModeDataSet.getString("FIXED"))
						: !giveChg;
			} else {
				exPmtd = false;
				giveChg = false;
				fixed = true;
			}
			if (!exPmtd) {
				normalVal = normalVal.add(payDataSet.getBigDecimal("PAY_VAL"));
				++normalCnt;
			} else if (!giveChg) {
				exemptVal = exemptVal.add(payDataSet.getBigDecimal("PAY_VAL"));
				++exemptCnt;
			} else {
				changeVal = changeVal.add(payDataSet.getBigDecimal("PAY_VAL"));
				++changeCnt;
			}

			// overPayClosed becomes true when a non-fixed row without change appears before any
			// change row; a later change row opens it again.
			if (giveChg && overPayClosed) {
				overPayClosed = false;
			} else if (!giveChg && !fixed && (changeCnt == 0)) {
				overPayClosed = true;
			}

			// Checked after each row, in data set order. It is an error when normal rows alone
			// exceed the total; when normal and exempt rows already reach it while other rows
			// exist; when all rows so far reach it while more rows follow; or when the total is
			// exceeded while overpay is closed. With 100 due, a first row of 100 followed by any
			// second row is refused.
			if ((normalVal.compareTo(ttlVal) > 0)
					|| ((normalVal.add(exemptVal).compareTo(ttlVal) >= 0) && ((normalCnt
							+ exemptCnt) < ttlCnt))
					|| ((normalVal.add(exemptVal).add(changeVal)
							.compareTo(ttlVal) >= 0) && ((normalCnt
							+ exemptCnt + changeCnt) < ttlCnt))
					|| ((normalVal.add(exemptVal).add(changeVal)
							.compareTo(ttlVal) > 0) && overPayClosed)) {
				JOptionPane.showMessageDialog(this, res
						.getString("MSG_OVERPAY_IS_NOT_ALLOWED"),
						getTitle(), JOptionPane.ERROR_MESSAGE);

				return false;
			}
		}

		// 调整找零
		BigDecimal chgPayModeId = null;
		BigDecimal chgCurrId = null;
		BigDecimal chgExchRate = null;
		BigDecimal chgVal = BigDecimal.ZERO;
		String cardNum = "";
		String refNum = "";
		String cardVald = "F";

		// With overpayment, change is given in the GIVE_CHG row with the largest PAY_VAL (the
		// first one on ties), converted to that row's currency and rounded half-up to two places.
		// With 95 due and a change row of 100 at rate 1, the change is 5; the same 100 paid in a
		// currency at rate 0.5 gives 10 in that currency.
		if ((normalVal.add(exemptVal).add(changeVal).compareTo(ttlVal) > 0)) {
			payDataSet.first();

			BigDecimal maxPayVal = null;
			int rowNum = -1;

			for (int i = 0; i < payDataSet.rowCount(); i++) {
				boolean giveChg;
				payModeLocate.setBigDecimal("PAY_MODE_ID", payDataSet
						.getBigDecimal("PAY_MODE_ID"));
				if (payModeDataSet.locate(payModeLocate, Locate.FIRST)) {
					giveChg = BoolStr.getBoolean(payModeDataSet
							.getString("GIVE_CHG"));
				} else {
					giveChg = false;
				}
				if (giveChg) {
					if (maxPayVal == null) {
						maxPayVal = payDataSet.getBigDecimal("PAY_VAL");
						rowNum = payDataSet.getRow();
					} else {
						if (payDataSet.getBigDecimal("PAY_VAL").compareTo(
								maxPayVal) > 0) {
							maxPayVal = payDataSet.getBigDecimal("PAY_VAL");
							rowNum = payDataSet.getRow();
						}
					}
				}
				payDataSet.next();
			}

			if (rowNum >= 0) {
				payDataSet.goToRow(rowNum);
				chgPayModeId = payDataSet.getBigDecimal("PAY_MODE_ID");
				chgCurrId = payDataSet.getBigDecimal("CURR_ID");
				chgExchRate = payDataSet.getBigDecimal("EXCH_RATE");
				chgVal = normalVal.add(exemptVal).add(changeVal).subtract(
						ttlVal).divide(chgExchRate, 2, RoundingMode.HALF_UP);
				cardNum = payDataSet.getString("CARD_NUM");
				refNum = payDataSet.getString("REF_NUM");
				cardVald = payDataSet.getString("CARD_VALD");
			}
		} else if (changeVal.compareTo(BigDecimal.ZERO) > 0) {
			// 只有一笔启用找零&免找零的收付时用该收付方式找零，否则用本位币
			if (changeCnt <= 1) {
				// Here the rows do not exceed the total, so chgVal comes out zero or negative. For
				// example, 100 due and 60 paid in one change row at rate 1 gives -40.
				payDataSet.first();
				int rowNum = -1;

				for (int i = 0; i < payDataSet.rowCount(); i++) {
					boolean exPmtd;
					boolean giveChg;

					payModeLocate.setBigDecimal("PAY_MODE_ID", payDataSet
							.getBigDecimal("PAY_MODE_ID"));
					if (payModeDataSet.locate(payModeLocate, Locate.FIRST)) {
						exPmtd = BoolStr.getBoolean(payModeDataSet
								.getString("EX_PMTD"));
						giveChg = BoolStr.getBoolean(payModeDataSet
								.getString("GIVE_CHG"));
					} else {
						exPmtd = false;
						giveChg = false;
					}
					if (exPmtd && giveChg) {
						rowNum = payDataSet.getRow();
						break;
					}
					payDataSet.next();
				}

				if (rowNum >= 0) {
					payDataSet.goToRow(rowNum);
					chgPayModeId = payDataSet.getBigDecimal("PAY_MODE_ID");
					chgCurrId = payDataSet.getBigDecimal("CURR_ID");
					chgExchRate = payDataSet.getBigDecimal("EXCH_RATE");
					chgVal = normalVal
							.add(exemptVal)
							.add(changeVal)
							.subtract(ttlVal)
							.divide(chgExchRate, 2,
									RoundingMode.HALF_UP);
					cardNum = null;
					refNum = null;
					cardVald = "F";
				}
			} else {
				chgCurrId = homeCurrencyId;
				chgExchRate = BigDecimal.ONE;
				chgVal = normalVal
						.add(exemptVal)
						.add(changeVal)
						.subtract(ttlVal)
						.divide(chgExchRate, 2, RoundingMode.HALF_UP);
				cardNum = null;
				refNum = null;
				cardVald = "F";
			}
		}

		// copy current field values to the SummaryDataset
		summaryDataSet.setBigDecimal("TTL_PAY_VAL", normalVal.add(exemptVal)
				.add(changeVal));
		summaryDataSet.setBigDecimal("PAY_MODE_ID", chgPayModeId);
		summaryDataSet.setBigDecimal("CURR_ID", chgCurrId);
		summaryDataSet.setBigDecimal("EXCH_RATE", chgExchRate);
		// The stored change is chgVal when the paid total reaches the expected one; otherwise it
		// is the shortfall as a negative number. So 100 due and 70 paid stores -30, even when no
		// change row was found.
		summaryDataSet.setBigDecimal("CHG_VAL", summaryDataSet.getBigDecimal(
				"TTL_PAY_VAL").compareTo(
				summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >= 0 ? chgVal
				: summaryDataSet.getBigDecimal("TTL_PAY_VAL").subtract(
						summaryDataSet.getBigDecimal("TTL_EXPD_VAL")));
		summaryDataSet.setString("CARD_NUM", cardNum);
		summaryDataSet.setString("REF_NUM", refNum);
		summaryDataSet.setString("CARD_VALD", cardVald);

		return true;
	}

	/**
	 * Turns the current input fields into payment rows. It checks the pay mode, currency, card
	 * number and amount, and validates EGC, deposit and point cards through remote stubs. Rows are
	 * then written by mode: a new row for a device mode, merged rows per brand for points, one row
	 * per serial for an EGC list, or otherwise a merged row per pay mode, currency and card. Every
	 * touched row is recorded, so a failed overpay check or device call undoes the change.
	 */
	private void commitInput() {
		// 检查收付方式
		if (payModeCombo.getSelectedIndex() < 0) {
			JOptionPane
					.showMessageDialog(
							DocPayDialog.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"PAY_MODE")),
							getTitle(), JOptionPane.ERROR_MESSAGE);
			payModeCombo.requestFocusInWindow();

			return;
		}

		BigDecimal payModeId = (BigDecimal) ((CodeValue) payModeCombo
				.getSelectedItem()).code;
		String payModeCode = payModeCodeMap.get(payModeId);

		if (currTypeCombo.getSelectedIndex() < 0) {
			JOptionPane
					.showMessageDialog(
							DocPayDialog.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"CURR_TYPE")),
							getTitle(), JOptionPane.ERROR_MESSAGE);
			currTypeCombo.requestFocusInWindow();

			return;
		}

		BigDecimal currId = (BigDecimal) ((CodeValue) currTypeCombo
				.getSelectedItem()).code;

		// 检查卡号及卡的有效性
		String cardNum = cardNumField.getText().trim();

		// EGC, point and deposit modes always need a card number; external modes need one when the
		// parameter says so.
		if ((cardNum.length() == 0)
				&& (payModeCode.equals(egcPayModeCode)
						|| payModeCode.equals(pointPayModeCode)
						|| depositPayModeCodes.containsKey(payModeCode) || (cardNumberRequiredWhenExternalPaying && (externalPayModeCodes
						.indexOf(payModeCode + ';') >= 0)))) {
			JOptionPane
					.showMessageDialog(
							DocPayDialog.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"CARD.CARD_NUM")),
							getTitle(), JOptionPane.ERROR_MESSAGE);
			// Focus goes to the card field only when it is an editable deposit card field;
			// otherwise it goes to the amount field.
			if (cardNumField.isEditable()
					&& depositPayModeCodes.containsKey(payModeCode)) {
				cardNumField.requestFocusInWindow();
			} else {
				payValField.requestFocusInWindow();
			}

			return;
		}

		// 核验【收付金额】（所填数值）
		String payStr = payValField.getText().trim();
		String payFml = "";

		// For EGC, and for points under brand control, the field may hold 'amount@list' as filled
		// in from the card read; points under brand control require the list.
		if (payModeCode.equals(egcPayModeCode)
				|| (payModeCode.equals(pointPayModeCode) && customerBrandControl)) {
			int sep = payStr.indexOf('@');

			if (sep >= 0) {
				payFml = payStr.substring(sep + 1).trim();
				payStr = payStr.substring(0, sep).trim();
			}

			if (payModeCode.equals(pointPayModeCode) && (payFml.length() == 0)) {
				JOptionPane
						.showMessageDialog(
								DocPayDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_INVALID"),
												DataModel
														.getDefault()
														.getCaption(
																"RLB_PAY.PAY_VAL")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				payValField.requestFocusInWindow();

				return;
			}
		}

		BigDecimal payVal = BigDecimal.ZERO;
		// The amount must be a non-negative number, and a list's values must add up to it exactly:
		// '50@B1=30;B2=20' passes, '40@B1=30;B2=20' does not.
		if (payStr.length() != 0) {
			// 检查【收付金额】（所填数值）
			try {
				payVal = new BigDecimal(payStr);
				if (payVal.compareTo(BigDecimal.ZERO) < 0) {
					throw new Exception();
				}
				if (payFml.length() > 0) {
					String[] elements = payFml.split(";");
					BigDecimal val = BigDecimal.ZERO;

					for (String element : elements) {
						String[] pair = element.split("=");

						val = val.add(new BigDecimal(pair[1]));
					}
					if (val.compareTo(payVal) != 0) {
						throw new Exception();
					}
				}
			} catch (Exception e) {
				JOptionPane
						.showMessageDialog(
								DocPayDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_INVALID"),
												DataModel
														.getDefault()
														.getCaption(
																"RLB_PAY.PAY_VAL")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				payValField.requestFocusInWindow();

				return;
			}
		}

		// A zero or empty amount is refused while the amount field is editable. When the field is
		// locked, as for a simple deposit payment, zero passes and the amount is derived from the
		// account below.
		if ((payVal.compareTo(BigDecimal.ZERO) == 0)
				&& ((!payModeCode.equals(egcPayModeCode)
						&& !payModeCode.equals(pointPayModeCode) && !depositPayModeCodes
						.containsKey(payModeCode))
				|| (cardNum.length() != 0))) {
			if (payValField.isEditable()) {
				JOptionPane
						.showMessageDialog(
								DocPayDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												DataModel
														.getDefault()
														.getCaption(
																"RLB_PAY.PAY_VAL")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				payValField.requestFocusInWindow();

				return;
			}
		}

		Record custRc = null;
		RecordSet custBrandRs = null;
		if (payModeCode.equals(egcPayModeCode)
				|| payModeCode.equals(pointPayModeCode)
				|| depositPayModeCodes.containsKey(payModeCode)) {
			// 检查付款收卡金额
			if (payModeCode.equals(pointPayModeCode)
					&& (pointCurrencyId != null)) {
				// Card payments are recorded in the point currency for points and in the home
				// currency otherwise, whatever the combo shows.
				currId = pointCurrencyId;
			} else {
				if (homeCurrencyId != null) {
					currId = homeCurrencyId;
				}
			}

			VariantHolder<Object> key;
			VariantHolder<String> errMsg;
			Record cardRc = null;

			try {
				// Card checks go through a remote stub. Any failure or rule breach below is thrown
				// as an Exception whose message the catch block shows.
				Card card = (Card) new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);

				key = new VariantHolder<Object>();
				errMsg = new VariantHolder<String>();

				// 如果是手工输入的卡号，则需要将卡号转换为主键
				if (cardNumField.isEditable()) {
					// A typed card number is converted to the card key; a number from the card
					// reader is used as it is.
					if (!card.getKeyFromIdString(cardNum, key, errMsg)) {
						throw new Exception(errMsg.value);
					}
					cardNum = (String) key.value;
				}

				VariantHolder<Object> data = new VariantHolder<Object>();

				data.value = new TransientRecordSet();
				if (!card.checkUsable(cardNum, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
				cardRc = ((RecordSet) data.value).getRecord(0);

				if (payModeCode.equals(egcPayModeCode)
						|| depositPayModeCodes.containsKey(payModeCode)) {
					// The card must have a deposit account within service range. With no unit
					// hierarchy, the account's owner must equal the consumer's OWNER_ID; otherwise
					// the hierarchy must appear in daUnitHierRs.
					if (cardRc.getField("DA_ID").isNull()) {
						throw new Exception(MessageFormat.format(res
								.getString("MSG_CARD_DA_NOT_FOUND"), cardNum));
					} else {
						BigDecimal daId = cardRc.getField("DA_ID").getNumber();

						data.value = new TransientRecordSet();

						DepositAccount depositAccount = (DepositAccount) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(DepositAccount.class);

						if (!depositAccount.get(daId, data, errMsg)) {
							throw new Exception(errMsg.value);
						}

						Record daRc = ((RecordSet) data.value).getRecord(0);
						String unitHierId = daRc.getField("UNIT_HIER_ID")
								.getString();
						if (((unitHierId.length() == 0) && (daRc.getField(
								"OWNER_ID").getNumber().compareTo(
								(BigDecimal) Consumer.getDefaultConsumer().getEnv(
										"OWNER_ID")) != 0))
								|| ((unitHierId.length() > 0) && (daUnitHierRs
										.locate(0, "UNIT_HIER_ID", unitHierId,
												0) < 0))) {
							throw new Exception(MessageFormat.format(res
									.getString("MSG_CARD_DA_EXCEEDS_SERVICE_RANGE"),
									cardNum));
						}

						if (payModeCode.equals(egcPayModeCode)) {
							BigDecimal egcBal = daRc.getField("EGC_BAL")
									.getNumber();

							// The EGC balance limits the amount only when the total is not
							// negative.
							if ((totalValue.compareTo(BigDecimal.ZERO) >= 0)
									&& (payVal.compareTo(egcBal) > 0)) {
								throw new Exception(
										MessageFormat
												.format(
														res
																.getString("MSG_CARD_DA_EGC_BAL_IS_NOT_ENOUGH"),
														cardNum));
							}
						} else {
							// An empty account type is compared as '*'. The type must not be among
							// those excluded through env and, when the pay mode lists allowed
							// types, it must be one of them.
							String daType = daRc.getField("DA_TYPE").getString();

							if (daType.length() == 0) {
								daType = "*";
							}

							String types = excludedDaTypes.get(payModeCode);

							if ((types != null) && (types.length() > 0)) {
								boolean found = false;

								for (String type : types.split("[+;]")) {
									if (type.trim().equalsIgnoreCase(daType)) {
										found = true;
										break;
									}
								}

								if (found) {
									throw new Exception(MessageFormat.format(res
											.getString("MSG_INVALID_CARD_DA_TYPE"),
											cardNum));
								}
							}

							types = depositPayModeCodes.get(payModeCode);

							if ((types != null) && (types.length() > 0)) {
								boolean found = false;

								for (String type : types.split("\\+")) {
									if (type.trim().equalsIgnoreCase(daType)) {
										found = true;
										break;
									}
								}

								if (!found) {
									throw new Exception(MessageFormat.format(res
											.getString("MSG_INVALID_CARD_DA_TYPE"),
											cardNum));
								}
							}

							if (!payValField.isEditable()) {
								payVal = BigDecimal.ZERO;
							}

							BigDecimal balance = daRc.getField("BALANCE")
									.getNumber();

							// A zero amount pays what is still due, capped at the balance when the
							// total is not negative: with 100 due, 30 paid and a balance of 50,
							// the amount is 50. An explicit amount above the balance is refused.
							if (payVal.compareTo(BigDecimal.ZERO) == 0) {
								payVal = summaryDataSet.getBigDecimal(
										"TTL_EXPD_VAL").subtract(
										summaryDataSet
												.getBigDecimal("TTL_PAY_VAL"));

								if ((totalValue.compareTo(BigDecimal.ZERO) >= 0)
										&& (balance.compareTo(payVal) < 0)) {
									payVal = balance;
								}
							} else if ((totalValue.compareTo(BigDecimal.ZERO) >= 0)
									&& (payVal.compareTo(balance) > 0)) {
								throw new Exception(MessageFormat.format(res
										.getString("MSG_CARD_DA_BALANCE_IS_NOT_ENOUGH"),
										cardNum));
							}
						}
					}
				} else if (payModeCode.equals(pointPayModeCode)) {
					// A point card needs a customer other than the global one, within the customer
					// service range, checked the same way as for deposit accounts.
					if (cardRc.getField("CUST_ID").isNull()
							|| ((cardRc.getField("CUST_ID")
									.getNumber()
									.compareTo(Global.GLOBAL_ID) == 0))) {
						throw new Exception(MessageFormat.format(res
								.getString("MSG_CARD_CUST_NOT_FOUND"), cardNum));
					} else {
						BigDecimal custId = cardRc.getField("CUST_ID")
								.getNumber();
						BigDecimal ownerId = cardRc.getField("OWNER_ID")
								.getNumber();
						// The result is read from slot 0 (the customer record) and slot 3
						// (per-brand data), the two slots prepared here.
						RecordSet sets[] = new RecordSet[4];

						sets[0] = new TransientRecordSet();
						sets[3] = new TransientRecordSet();
						data.value = sets;

						Customer customer = (Customer) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(Customer.class);

						if (!customer.get(new Object[] { custId, ownerId },
								data, errMsg)) {
							throw new Exception(errMsg.value);
						}

						custRc = ((RecordSet[]) data.value)[0].getRecord(0);
						custBrandRs = ((RecordSet[]) data.value)[3];

						String unitHierId = custRc.getField("UNIT_HIER_ID")
								.getString();
						if (((unitHierId.length() == 0) && (custRc.getField(
								"OWNER_ID").getNumber().compareTo(
								(BigDecimal) Consumer.getDefaultConsumer().getEnv(
										"OWNER_ID")) != 0))
								|| ((unitHierId.length() > 0) && (customerUnitHierRs
										.locate(0, "UNIT_HIER_ID", unitHierId,
												0) < 0))) {
							throw new Exception(MessageFormat.format(res
									.getString("MSG_CARD_CUST_EXCEEDS_SERVICE_RANGE"),
									cardNum));
						}

						// Unless negative points are allowed or this is a refund, each brand's
						// points in the list must not exceed that brand's PNT_AVL, and an unknown
						// brand also fails. Without a list, the amount must not exceed the
						// customer's PNT_AVL.
						if (!negativePointAllowed
								&& (totalValue.compareTo(BigDecimal.ZERO) >= 0)) {
							boolean overLimit = false;

							if (customerBrandControl && (custBrandRs != null)
									&& (payFml.length() > 0)) {
								String[] elements = payFml.split(";");

								for (String element : elements) {
									String[] pair = element.split("=");
									int index = custBrandRs.locate(0,
											"BRAND_ID", pair[0], 0);

									if ((index < 0)
											|| (new BigDecimal(pair[1]).compareTo(custBrandRs
													.getRecord(index)
													.getField("PNT_AVL")
													.getNumber()) > 0)) {
										overLimit = true;
										break;
									}
								}
							} else {
								BigDecimal pntAvl = custRc.getField("PNT_AVL")
										.getNumber();

								overLimit = payVal.compareTo(pntAvl) > 0;
							}

							if (overLimit) {
								throw new Exception(
										MessageFormat
												.format(
														res
																.getString("MSG_CARD_CUST_PNT_AVL_IS_NOT_ENOUGH"),
														cardNum));
							}
						}
					}
				}
			} catch (Exception e) {
				// Focus follows the same rule as for a missing card number.
				JOptionPane.showMessageDialog(DocPayDialog.this, e
						.getMessage(), DocPayDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				if (cardNumField.isEditable()
						&& depositPayModeCodes.containsKey(payModeCode)) {
					cardNumField.requestFocusInWindow();
				} else {
					payValField.requestFocusInWindow();
				}

				return;
			}
		}

		// rowsChanged is cleared on each commit, so a rollback covers only this input.
		rowsChanged.clear();
		if (payFormat == null) {
			payFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(payDataSet, payFormat);
		}

		boolean failed = false;

		// A device mode always gets a new row, stored with a null snapshot so that a rollback
		// deletes it. The device is called only after validatePay accepts the row.
		if (misPosPayModes.containsKey(payModeCode)) {
			payDataSet.insertRow(false);
			payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
					"MAX_LINE_NUM").add(BigDecimal.ONE));
			payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
			payDataSet.setBigDecimal("CURR_ID", currId);
			payDataSet.setBigDecimal("ORG_PAY_VAL", payVal);
			payDataSet.setBigDecimal("EXCH_RATE", exchRateMap.get(currId));
			payDataSet.setBigDecimal("PAY_VAL", payVal.multiply(payDataSet
					.getBigDecimal("EXCH_RATE")));
			payDataSet.setString("CARD_VALD", "F");
			payDataSet.post();

			rowsChanged.put(new Long(payDataSet.getInternalRow()), null);
		} else if (pointPayModeCode.equals(payModeCode)) {
			// DATE_TYPE from env is one of the keys into the encash formula.
			String dateType = null;
			if (env != null) {
				dateType = (String) env.get("DATE_TYPE");
			}
			// The password comes from the card read when it has one, otherwise from CUST_CARD_PSWD
			// in env.
			String cardPswd = ((cardReadRc != null) && !cardReadRc.getField(
					"CARD_PSWD").isNull()) ? cardReadRc.getField("CARD_PSWD")
					.getString() : ((env != null) ? (String) env.get("CUST_CARD_PSWD") : null);
			DataRow locateRow;

			// Existing point rows are matched by pay mode, currency and card; under brand control
			// they are also matched by brand, which is kept in SWF_NUM.
			if (customerBrandControl) {
				locateRow = new DataRow(payDataSet, new String[] {
						"PAY_MODE_ID", "CURR_ID", "CARD_NUM", "SWF_NUM" });
			} else {
				locateRow = new DataRow(payDataSet, new String[] {
						"PAY_MODE_ID", "CURR_ID", "CARD_NUM" });
			}

			locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
			locateRow.setBigDecimal("CURR_ID", currId);
			locateRow.setString("CARD_NUM", cardNum);

			// BRAND_VALUES gives per-brand limits as 'brand=value' pairs joined by ';'.
			String brandValues = (env != null) ? (String) env.get("BRAND_VALUES") : null;
			HashMap<String, BigDecimal> brandLimits = new HashMap<String, BigDecimal>();

			if (customerBrandControl && (brandValues != null)
					&& (brandValues.length() > 0)) {
				for (String element : brandValues.split(";")) {
					String[] pair = element.split("=");

					if (pair.length >= 2) {
						brandLimits.put(pair[0], new BigDecimal(pair[1]));
					}
				}
			}

			String[] elements = customerBrandControl ? payFml.split(";") : null;

			// Under brand control the loop runs once per list entry; otherwise it runs once with
			// the whole amount.
			for (int i = 0; i < (customerBrandControl ? elements.length : 1); i++) {
				String brandId = null;
				BigDecimal brandVal;

				if (customerBrandControl) {
					String[] pair = elements[i].split("=");

					brandId = pair[0];
					brandVal = new BigDecimal(pair[1]);
					locateRow.setString("SWF_NUM", brandId);
				} else {
					brandVal = payVal;
				}

				// A matched row is saved to rowsChanged before its points are added, so a later
				// failure can restore it.
				if (payDataSet.locate(locateRow, Locate.FIRST)) {
					Record rc = new Record(payFormat);

					DataSetHelper.saveRowToRecord(payDataSet, rc);
					rowsChanged.put(new Long(payDataSet.getInternalRow()), rc);

					payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
							.getBigDecimal("ORG_PAY_VAL").add(brandVal));
					payDataSet.post();
				} else {
					payDataSet.insertRow(false);
					payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
							"MAX_LINE_NUM").add(BigDecimal.ONE));
					payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
					payDataSet.setBigDecimal("CURR_ID", currId);
					payDataSet.setBigDecimal("ORG_PAY_VAL", brandVal);
					payDataSet.setString("SWF_NUM", brandId);
					payDataSet.setString("CARD_NUM", cardNum);
					payDataSet.setString("CARD_PSWD", cardPswd);
					payDataSet.setString("CARD_VALD", "F");
					payDataSet.post();

					rowsChanged.put(new Long(payDataSet.getInternalRow()), null);
				}

				String custGrade = "#";

				if (custRc != null) {
					custGrade = custRc.getField("CUST_GRD").getString();
				}

				if (customerBrandControl && (custBrandRs != null)) {
					int index = custBrandRs.locate(0, "BRAND_ID", brandId, 0);

					if (index >= 0) {
						custGrade = custBrandRs.getRecord(index).getField(
								"CUST_GRD").getString();
					}
				}

				// When an encash formula is set, it is looked up by customer grade, date type and
				// brand, with the row's points as the numeric argument. The grade is taken per
				// brand when known and is '#' when there is no customer record.
				PatternedCodeTable pointParser = null;
				if (payModeCode.equals(pointPayModeCode)
						&& (pointEncashFormula.length() > 0)) {
					pointParser = new PatternedCodeTable(pointEncashFormula);
				}

				BigDecimal exchRate = pointExchangeRate;
				BigDecimal fnlOrgPayVal = null;
				BigDecimal fnlPayVal = null;

				if (pointParser != null) {
					String numStr = pointParser.get(new String[] { custGrade,
							dateType, brandId }, new BigDecimal[] { payDataSet
							.getBigDecimal("ORG_PAY_VAL") });

					if ((numStr != null) && (numStr.trim().length() > 0)) {
						String[] numParts = numStr.split(":");

						// A 'per:val' result pays val for each full per points. With '100:1' and
						// 350 points, times is 3, the row becomes 300 points worth 3, and the rate
						// is 0.01 at the EXCH_RATE column's scale. A result with a single number
						// is taken as the rate.
						if (numParts.length == 2) {
							BigDecimal per = new BigDecimal(numParts[0].trim());
							BigDecimal val = new BigDecimal(numParts[1].trim());
							BigDecimal times = new BigDecimal(Math.floor(payDataSet
									.getBigDecimal("ORG_PAY_VAL").divide(per,
											2, RoundingMode.HALF_UP).doubleValue())).setScale(
									0, RoundingMode.HALF_UP);

							fnlOrgPayVal = per.multiply(times);
							fnlPayVal = val.multiply(times);

							if (per.compareTo(BigDecimal.ZERO) != 0) {
								exchRate = val.divide(per, payDataSet
										.getColumn("EXCH_RATE").getScale(),
										RoundingMode.HALF_UP);
							}
						} else if (numParts.length == 1) {
							exchRate = new BigDecimal(numParts[0].trim())
									.setScale(payDataSet.getColumn("EXCH_RATE")
											.getScale(), RoundingMode.HALF_UP);
						}
					}
				}

				// Without a formula result, the parameter rate is used, and 1 when that is also
				// null.
				if (exchRate == null) {
					exchRate = BigDecimal.ONE;
				}

				payDataSet.setBigDecimal("EXCH_RATE", exchRate);
				if ((fnlOrgPayVal != null) && (fnlPayVal != null)) {
					payDataSet.setBigDecimal("ORG_PAY_VAL", fnlOrgPayVal);
					payDataSet.setBigDecimal("PAY_VAL", fnlPayVal);
				} else {
					payDataSet.setBigDecimal("PAY_VAL", payDataSet
							.getBigDecimal("ORG_PAY_VAL").multiply(exchRate));
				}

				// A positive limit caps the brand's PAY_VAL from above and a negative limit caps
				// it from below: with a limit of 20, 25 fails; with -20, -25 fails. A failure
				// stops the loop, and the whole commit is rolled back.
				if (brandId != null) {
					BigDecimal val = payDataSet.getBigDecimal("PAY_VAL");
					BigDecimal brandLimit = brandLimits.get(brandId);

					if ((brandLimit != null)
							&& (((brandLimit.compareTo(BigDecimal.ZERO) >= 0) && (val
									.compareTo(brandLimit) > 0)) || ((brandLimit
									.compareTo(BigDecimal.ZERO) < 0) && (val
									.compareTo(brandLimit) < 0)))) {
						JOptionPane
								.showMessageDialog(
										DocPayDialog.this,
										MessageFormat
												.format(
														res
																.getString("MSG_CARD_CUST_BRAND_PNT_PAID_EXCEEDS_LIMIT"),
														cardNum, brandId),
										DocPayDialog.this.getTitle(),
										JOptionPane.ERROR_MESSAGE);
						payValField.requestFocusInWindow();

						failed = true;
						break;
					}
				}
			}
		} else if (payModeCode.equals(egcPayModeCode) && (payFml.length() > 0)) {
			// Each serial in an EGC list becomes its own row; a serial already present for this
			// card fails the commit.
			BigDecimal exchRate = exchRateMap.get(currId);
			String cardPswd = ((cardReadRc != null) && !cardReadRc.getField(
					"CARD_PSWD").isNull()) ? cardReadRc.getField("CARD_PSWD")
					.getString() : null;
			DataRow locateRow = new DataRow(payDataSet, new String[] { "PAY_MODE_ID",
					"CURR_ID", "CARD_NUM", "SWF_NUM" });

			locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
			locateRow.setBigDecimal("CURR_ID", currId);
			locateRow.setString("CARD_NUM", cardNum);

			for (String element : payFml.split(";")) {
				String[] pair = element.split("=");

				locateRow.setString("SWF_NUM", pair[0]);
				if (payDataSet.locate(locateRow, Locate.FIRST)) {
					failed = true;
					JOptionPane
							.showMessageDialog(
									DocPayDialog.this,
									MessageFormat.format(
											res.getString("MSG_DUPLICATED_EGC_SN"),
											pair[0]), DocPayDialog.this.getTitle(),
									JOptionPane.ERROR_MESSAGE);
					break;
				}

				payDataSet.insertRow(false);
				payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
				payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
				payDataSet.setBigDecimal("CURR_ID", currId);
				payDataSet.setBigDecimal("ORG_PAY_VAL", new BigDecimal(pair[1]));
				payDataSet.setBigDecimal("EXCH_RATE", exchRate);
				payDataSet.setBigDecimal("PAY_VAL", new BigDecimal(pair[1])
						.multiply(exchRate));
				payDataSet.setString("CARD_NUM", cardNum);
				payDataSet.setString("SWF_NUM", pair[0]);
				payDataSet.setString("CARD_PSWD", cardPswd);
				payDataSet.setString("CARD_VALD", "F");
				payDataSet.post();

				rowsChanged.put(new Long(payDataSet.getInternalRow()), null);
			}
		} else {
			// Other modes either add to an existing row with the same pay mode, currency and card,
			// recomputing PAY_VAL at that row's own rate, or insert a new row at the currency's
			// default rate.
			DataRow locateRow = new DataRow(payDataSet, new String[] {
					"PAY_MODE_ID", "CURR_ID", "CARD_NUM" });

			locateRow.setBigDecimal("PAY_MODE_ID", payModeId);
			locateRow.setBigDecimal("CURR_ID", currId);
			locateRow.setString("CARD_NUM", cardNum);

			payDataSet.first();
			if (payDataSet.locate(locateRow, Locate.FIRST)) {
				Record rc = new Record(payFormat);

				DataSetHelper.saveRowToRecord(payDataSet, rc);
				rowsChanged.put(new Long(payDataSet.getInternalRow()), rc);

				payDataSet.setBigDecimal("ORG_PAY_VAL", payDataSet
						.getBigDecimal("ORG_PAY_VAL").add(payVal));
				payDataSet.setBigDecimal("PAY_VAL", payDataSet
						.getBigDecimal("ORG_PAY_VAL").multiply(
								payDataSet.getBigDecimal("EXCH_RATE")));
				payDataSet.post();
			} else {
				payDataSet.insertRow(false);
				payDataSet.setBigDecimal("LINE_NUM", payDataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
				payDataSet.setBigDecimal("PAY_MODE_ID", payModeId);
				payDataSet.setBigDecimal("CURR_ID", currId);
				payDataSet.setBigDecimal("ORG_PAY_VAL", payVal);
				payDataSet.setBigDecimal("EXCH_RATE", exchRateMap.get(currId));
				payDataSet.setBigDecimal("PAY_VAL", payVal.multiply(payDataSet
						.getBigDecimal("EXCH_RATE")));
				payDataSet.setString("CARD_NUM", cardNum);
				if ((cardReadRc != null) && !cardReadRc.getField("CARD_PSWD").isNull()) {
					payDataSet.setString("CARD_PSWD", cardReadRc
							.getField("CARD_PSWD").getString());
				}
				payDataSet.setString("CARD_VALD", "F");
				payDataSet.post();

				rowsChanged.put(new Long(payDataSet.getInternalRow()), null);
			}
		}

		// A failed row step or overpay check skips the device call and rolls back.
		if (!failed && validatePay()) {
			if (misPosPayModes.containsKey(payModeCode)) {
				// On the device path rowsChanged holds exactly one entry, the new payment row.
				long currentRow = rowsChanged.keySet().iterator().next();

				// A sale calls misPosPay and a refund calls misPosRefund. If the device fails, the
				// new row is deleted and the totals are recomputed.
				if ((!returning && !misPosPay(currentRow))
						|| (returning && !misPosRefund(currentRow))) {
					payDataSet.goToInternalRow(currentRow);
					payDataSet.deleteRow();
	
					validatePay();
					return;
				}
			}

			displayCdpPayment(false);

			// On success, the inputs are cleared for the next payment.
			cardNumField.setText("");
			cardReadRc = null;
			payValField.setText("");

			// Focus returns to an editable deposit card field; otherwise it goes to the amount
			// field once the total is fully paid, so Enter can confirm, and to the pay mode combo
			// when it is not.
			if (cardNumField.isEditable()
					&& depositPayModeCodes.containsKey(payModeCode)) {
				cardNumField.requestFocusInWindow();
			} else if (summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
					summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >= 0) {
				payValField.requestFocusInWindow();
			} else {
				payModeCombo.requestFocusInWindow();
			}
			showStatus();
		} else {
			// Rollback: updated rows get their saved values back, inserted rows are deleted, and
			// then the totals are recomputed.
			for (Long row : rowsChanged.keySet()) {
				payDataSet.goToInternalRow(row);
				
				Record rc = rowsChanged.get(row);

				if (rc != null) {
					DataSetHelper.loadRowFromRecord(payDataSet, rc);
				} else {
					payDataSet.deleteRow();
				}
			}

			validatePay();
		}
	}

	/**
	 * 按指定顺序遍历焦点，跳过不可编辑或禁用的组件。
	 */
	private class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {
		/**
		 * A copy of the order given to the constructor; positions in it define the traversal.
		 */
		Vector<Component> order;

		public MyOwnFocusTraversalPolicy(Vector<Component> order) {
			this.order = new Vector<Component>(order.size());
			this.order.addAll(order);
		}

		@Override
		public Component getComponentAfter(Container focusCycleRoot,
				Component aComponent) {
			// The next index wraps from the last component back to 0. A skipped component is
			// passed over by recursing from it, so several unusable components in a row are
			// skipped.
			int idx = (order.indexOf(aComponent) + 1) % order.size();

			Component component = order.get(idx);
			if (component instanceof javax.swing.JTextField) {
				if (!((javax.swing.JTextField) component).isEditable()) {
					return getComponentAfter(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof javax.swing.JButton) {
				if (!((javax.swing.JButton) component).isEnabled()) {
					return getComponentAfter(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof javax.swing.JComboBox) {
				if (!((javax.swing.JComboBox) component).isEnabled()) {
					return getComponentAfter(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof JdbTextField) {
				if (!((com.borland.dbswing.JdbTextField) component)
						.isEditable()) {
					return getComponentAfter(focusCycleRoot, component);
				}
				return component;
			} else {
				return component;
			}
		}

		@Override
		public Component getComponentBefore(Container focusCycleRoot,
				Component aComponent) {
			// The previous index wraps from the first component to the last one.
			int idx = order.indexOf(aComponent) - 1;
			if (idx < 0) {
				idx = order.size() - 1;
			}

			Component component = order.get(idx);
			if (component instanceof javax.swing.JTextField) {
				if (!((javax.swing.JTextField) component).isEditable()) {
					return getComponentBefore(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof javax.swing.JButton) {
				if (!((javax.swing.JButton) component).isEnabled()) {
					return getComponentBefore(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof javax.swing.JComboBox) {
				if (!((javax.swing.JComboBox) component).isEnabled()) {
					return getComponentBefore(focusCycleRoot, component);
				}
				return component;
			} else if (component instanceof JdbTextField) {
				if (!((com.borland.dbswing.JdbTextField) component)
						.isEditable()) {
					return getComponentBefore(focusCycleRoot, component);
				}
				return component;
			} else {
				return component;
			}
		}

		/**
		 * The first and default component is the expected-total field, returned whether or not it
		 * is editable.
		 */
		@Override
		public Component getDefaultComponent(Container focusCycleRoot) {
			return this.order.get(0);
		}

		@Override
		public Component getLastComponent(Container focusCycleRoot) {
			return this.order.lastElement();
		}

		@Override
		public Component getFirstComponent(Container focusCycleRoot) {
			return this.order.get(0);
		}
	}
}
