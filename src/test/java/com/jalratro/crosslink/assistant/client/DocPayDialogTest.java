/*
 * Drives the payment dialog through its Swing components against a seeded database, then checks
 * the result string it returns. Each test opens the dialog through a Workbench on a background
 * future and picks pay modes in the first combo. It types amounts and presses Enter, and fires hot
 * keys from the content pane's action map. It then reads the future, whose text is Y or N followed
 * by one line per payment row: the mode code, the amount twice, and any extra keys. Setup seeds
 * one currency, seven pay modes and the system parameters that name the default, deposit,
 * formula-mapped and external modes.
 */
package com.jalratro.crosslink.assistant.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.MisPos;
import host.PosCounter;
import host.ScreenTest;
import host.Workbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class DocPayDialogTest extends ScreenTest {
    /**
     * Future of the current open call; each open replaces it, so a test that opens twice reads
     * only the latest dialog's result.
     */
    private CompletableFuture<Object> counter;

    @BeforeEach
    void payModes() throws Exception {
        // CASH is the only mode seeded with both flags 'T', and it is the mode an unselected
        // payment falls back to in the refund test.
        sql("INSERT INTO CURR_TYPE VALUES (1, 'CNY', '人民币', 1)",
            "INSERT INTO PAY_MODE VALUES (1, 'CASH', '现金', 'T', 'T'), (2, 'BANK', '银行卡', 'F', 'F'), (3, 'DP', '储值', 'F', 'F'),"
                + " (4, 'SAP', 'SAP储值卡', 'F', 'F'), (5, 'CRM', 'CRM券', 'F', 'F'), (6, 'VI', '代金券', 'F', 'F'), (7, 'VISA', 'VISA卡', 'F', 'F')",
            "INSERT INTO PAY_MODE_CURR SELECT PAY_MODE_ID, 1 FROM PAY_MODE",
            "INSERT INTO SYS_PARAMETER VALUES ('HOME_CURRENCY_CODE', 'CNY'), ('DEFAULT_PAY_MODE_CODE', 'CASH'), ('DEPOSIT_PAY_MODE_CODE', 'DP'),"
                + " ('MIS_POS_PAY_MODE_FORMULA', 'SAP=SAP_CARD;CRM=CRM_VOUCHER'), ('EXTERNAL_PAY_MODE_CODES', 'VISA'),"
                + " ('CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING', 'T')");
    }

    /** The start's `open DocPayDialog ARGS`, once the dialog has loaded its pay modes. */
    private DocPayDialog open(String... args) throws Exception {
        Workbench workbench = new Workbench();
        // Runs the open call off the test thread because it completes only once the dialog closes,
        // carrying the result string.
        counter = async(() -> workbench.open("DocPayDialog", args));
        return ready();
    }

    private static DocPayDialog ready() throws Exception {
        DocPayDialog dialog = find(DocPayDialog.class, 0);
        // The second combo gaining items is the readiness signal; until then selecting a pay mode
        // could find an empty list.
        waitFor(() -> combo(1).getItemCount() > 0);
        return dialog;
    }

    private static JComboBox<?> combo(int n) {
        return all(JComboBox.class).get(n);
    }

    /** The card number (0) and amount (1) fields. */
    private static JTextField field(int n) {
        // Drops data-bound JdbTextFields and fields of other windows, so index 0 and 1 are only
        // the dialog's own plain fields, in the order all() lists them.
        return all(JTextField.class).stream().filter(f -> !(f instanceof JdbTextField) && SwingUtilities.getWindowAncestor(f) instanceof DocPayDialog)
                .toList().get(n);
    }

    private static void select(String payMode) throws Exception {
        edt(() -> {
            // Compares each item's display text; if several match, the last one wins, and no match
            // leaves the selection as it was.
            for (int i = 0; i < combo(0).getItemCount(); i++) {
                if (combo(0).getItemAt(i).toString().equals(payMode)) {
                    combo(0).setSelectedIndex(i);
                }
            }
        });
    }

    private static void pay(String payMode, String amount) throws Exception {
        select(payMode);
        edt(() -> field(1).setText(amount));
        enter(field(1));
    }

    private static void enter(JTextField field) {
        // Posted with invokeLater rather than run through edt() because Enter can open a modal
        // dialog (the card reader), which would block a waiting call.
        SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n')));
    }

    /** Runs the action of a hot key (CF confirm, ES cancel, DL delete). */
    private static void key(String hotKey) throws Exception {
        DocPayDialog dialog = find(DocPayDialog.class, 0);
        // Looks the action up by its hot-key name in the content pane's action map, so an unknown
        // name gives a null action and fails on the event thread.
        SwingUtilities.invokeLater(() -> ((JComponent) dialog.getContentPane()).getActionMap().get(hotKey)
                .actionPerformed(new ActionEvent(dialog, 0, hotKey)));
    }

    private static void rows(int count) throws Exception {
        // Polls the first JdbTable, which holds the payment rows, until it has exactly the
        // expected count.
        waitFor(() -> all(JdbTable.class).get(0).getRowCount() == count);
    }

    /** Reads the card in the card reader, which Enter in the amount field opens. */
    private static void readCard(String cardNum) throws Exception {
        // Enter on the amount field is what opens the reader; the reader's own first text field
        // then takes the number.
        enter(field(1));
        CardReadDialog reader = find(CardReadDialog.class, 0);
        edt(() -> all(JTextField.class).stream().filter(f -> SwingUtilities.getWindowAncestor(f) == reader).findFirst().get().setText(cardNum));
        press(reader, "确定");
        // Waits for the reader to close so later steps see the dialog's updated amount.
        waitFor(() -> !reader.isShowing());
    }

    private static void press(Window window, String text) {
        AbstractButton button = all(AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == window).findFirst().get();
        SwingUtilities.invokeLater(button::doClick);
    }

    private String result() throws Exception {
        // Throws a TimeoutException if the dialog has not closed within 10 seconds.
        return counter.get(10, TimeUnit.SECONDS).toString();
    }

    @Test
    void plainModesPayTheAmountInTwoRowsOnceEnoughIsPaid() throws Exception {
        open("100");
        // The first argument is prefilled into the amount field.
        assertEquals("100", field(1).getText());
        pay("现金", "60");
        rows(1);
        key("CF");
        // 60 of 100 is short, so confirm is refused with a message and the dialog stays open.
        assertEquals("已付金额不足！", message());
        pay("银行卡", "40");
        rows(2);
        key("CF");

        // 60 cash plus 40 bank covers the 100, so confirm succeeds with one line per row.
        assertEquals("Y\nCASH 60 60\nBANK 40 40", result());
    }

    @Test
    void aNegativeAmountIsARefundWhoseRowsComeBackNegative() throws Exception {
        open("-100");
        // Enter on the prefilled -100 pays it in the default CASH mode without a mode being
        // selected.
        enter(field(1));
        rows(1);
        key("CF");

        assertEquals("Y\nCASH -100 -100", result());
    }

    @Test
    void theCardReadLimitsADepositPaymentToTheBalance() throws Exception {
        // Card C100 has a deposit balance of 50, below the 100 due.
        sql("INSERT INTO DA (DA_ID, CARD_NUM, OWNER_ID, BALANCE) VALUES (1, 'C100', 1, 50)");
        open("100");
        select("储值");
        // Typed in lower case; the messages show C100, so the card number comes back upper-cased.
        readCard("c100");
        // The amount is cut from 100 to the 50.00 balance, and 80 is then refused as over the
        // balance.
        assertEquals("50.00", field(1).getText());
        edt(() -> field(1).setText("80"));
        enter(field(1));
        assertEquals("卡[C100]的存款余额不足！", message());
        edt(() -> field(1).setText("50"));
        enter(field(1));
        rows(1);

        // A second read with an unknown card is refused and adds no row.
        readCard("X9");
        edt(() -> field(1).setText("10"));
        enter(field(1));
        assertEquals("卡[X9]没有存款账户！", message());
        key("ES");

        // Cancelling still returns the paid deposit row, with its card number, under N.
        assertEquals("N\nDP 50 50 CARD_NUM=C100", result());
    }

    /** Pays 100 in the SAP mode with card 8800, as SapPayDialog asks. */
    private static void paySap(String password) throws Exception {
        pay("SAP储值卡", "100");
        // The first password field takes the card number and the second takes the password.
        JPasswordField card = find(JPasswordField.class, 0);
        edt(() -> {
            card.setText("8800");
            all(JPasswordField.class).get(1).setText(password);
        });
        press(SwingUtilities.getWindowAncestor(card), "确定");
    }

    @Test
    void theSapModeFreezesTheAmountAndDeletingTheRowUnfreezesIt() throws Exception {
        // Card 8800 has password 123456 and a balance of 500.
        sql("INSERT INTO SAP_CARD (CARD_NO, PASSWORD, BALANCE) VALUES ('8800', '123456', 500)");
        open("100");
        paySap("123456");
        rows(1);
        // A successful SAP payment freezes the paid 100 on the card.
        assertEquals(new BigDecimal("100.00"), value("SELECT FROZEN FROM SAP_CARD"));
        key("DL");
        // Delete asks for confirmation; once it is answered, the row goes and the frozen amount
        // returns to 0.00.
        assertEquals("确定要取消此支付吗？", message());
        rows(0);
        assertEquals(new BigDecimal("0.00"), value("SELECT FROZEN FROM SAP_CARD"));
        paySap("000000");
        // A wrong password is refused with the device's error text and adds no row.
        assertEquals("E:储值卡密码错误 金额:0", message());
        rows(0);
        key("ES");

        assertEquals("N", result());
    }

    @Test
    void deletingARefundsSapRowKeepsTheOtherRows() throws Exception {
        open("-100");
        pay("现金", "40");
        rows(1);
        pay("SAP储值卡", "60");
        rows(2);
        // With no confirmation in between, delete here removes only the later SAP row and leaves
        // the cash row, negative as a refund.
        key("DL");
        key("ES");

        assertEquals("N\nCASH -40 -40", result());
    }

    @Test
    void theCrmModeRedeemsTheCustomersVoucherAndNeedsACustomer() throws Exception {
        // Personnel 7 carries member code M00000007, and voucher V1 of 50 belongs to that member.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (7, 'M00000007')", "INSERT INTO CUST (CUST_ID, OWNER_ID) VALUES (7, 1)",
            "INSERT INTO CRM_VOUCHER (VOUCHER_NUM, MEMBER_CODE, AMOUNT) VALUES ('V1', 'M00000007', 50)");
        // The extra arguments 7 and 1 match customer 7 and its owner 1.
        open("50", "7", "1");
        pay("CRM券", "50");
        JOptionPane voucher = find(JOptionPane.class, 0);
        edt(() -> {
            // The CRM mode prompts for the voucher through an input JOptionPane; the input and the
            // OK value answer it.
            voucher.setInputValue("V1");
            voucher.setValue(JOptionPane.OK_OPTION);
        });
        rows(1);
        key("CF");
        assertEquals("Y\nCRM 50 50 REF_NUM=V1", result());
        // Redeeming records the voucher's use against the customer's member code.
        assertEquals("M00000007", value("SELECT MEMBER_CODE FROM CRM_VOUCHER_USE WHERE VOUCHER_NUM = 'V1'"));

        open("50");
        pay("CRM券", "50");
        // Opened without customer arguments, the CRM mode is refused and no row is added.
        assertEquals("无顾客信息，不能使用此支付", message());
        rows(0);
    }

    @Test
    void aRefundDropsTheCallersRowsOfTheOtherSignAndNegatesEveryOther() throws Exception {
        // The caller's payment data set gets rows of +10 and -60 for a refund total of -100.
        StorageDataSet payments = PosCounter.payments();
        for (String amount : new String[] {"10", "-60"}) {
            payments.insertRow(false);
            payments.setBigDecimal("PAY_MODE_ID", BigDecimal.ONE);
            payments.setBigDecimal("CURR_ID", BigDecimal.ONE);
            payments.setBigDecimal("EXCH_RATE", BigDecimal.ONE);
            payments.setBigDecimal("ORG_PAY_VAL", new BigDecimal(amount));
            payments.setBigDecimal("PAY_VAL", new BigDecimal(amount));
        }
        BigDecimal total = new BigDecimal(-100);
        Workbench workbench = new Workbench();
        // Calls settle on a background future because it returns only after the dialog closes.
        CompletableFuture<Boolean> settled = async(() -> DocPayDialog.settle(workbench.getFrame(), total, total, total, null, payments));
        ready();
        // The +10 row has the opposite sign to the -100 refund and is dropped, while -60 counts as
        // 60 paid, so 100 - 60 = 40 is prefilled.
        assertEquals("40", field(1).getText());
        key("ES");

        assertEquals(false, settled.get(10, TimeUnit.SECONDS));
        assertEquals(1, payments.getRowCount());
        // After cancel, the kept row is handed back with its original sign, -60.
        assertEquals(new BigDecimal("-60"), payments.getBigDecimal("PAY_VAL"));
    }

    /** Makes VI a MIS-POS mode whose device splits two 10s in cash off each payment and refund. */
    @SuppressWarnings("unchecked")
    private static void deducting(DocPayDialog dialog) throws Exception {
        // Replaces the VI entry of the dialog's private map of devices by pay mode code, so VI
        // payments go through this stub.
        Field devices = DocPayDialog.class.getDeclaredField("misPosPayModes");
        devices.setAccessible(true);
        ((HashMap<String, Object>) devices.get(dialog)).put("VI", new MisPos() {
            public void loadProperties(Properties properties) { }

            public boolean needPrintBill() {
                return false;
            }

            public boolean pay(HashMap<String, Object> info, VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> errMsg) {
                receipt.value.put("REF_NUM", "R1");
                // Two CASH deductions of 10 each, which the dialog turns into separate rows.
                receipt.value.put("DDT_PAY_LIST", "CASH=10;CASH=10");
                return true;
            }

            public boolean cancel(HashMap<String, Object> info, VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> errMsg) {
                return true;
            }

            public boolean refund(HashMap<String, Object> info, VariantHolder<HashMap<String, Object>> receipt, VariantHolder<String> errMsg) {
                // A refund returns the same receipt as a payment, so the signs in the result come
                // from the dialog.
                return pay(info, receipt, errMsg);
            }
        });
    }

    @Test
    void aMisPosDevicesDeductionsComeOffItsRowAndGoWithIt() throws Exception {
        deducting(open("100"));
        pay("代金券", "100");
        rows(3);
        key("CF");
        // 100 is split into VI 80 plus two CASH 10 rows, all carrying the device's reference
        // number.
        assertEquals("Y\nVI 80 80 REF_NUM=R1\nCASH 10 10 REF_NUM=R1\nCASH 10 10 REF_NUM=R1", result());

        deducting(open("-100"));
        pay("代金券", "100");
        rows(3);
        key("CF");
        // In a refund the same split comes back with every row negated.
        assertEquals("Y\nVI -80 -80 REF_NUM=R1\nCASH -10 -10 REF_NUM=R1\nCASH -10 -10 REF_NUM=R1", result());

        deducting(open("100"));
        pay("代金券", "100");
        rows(3);
        // Selects the VI row; deleting it after confirmation removes its deduction rows too, so
        // cancel returns N with no rows.
        edt(() -> all(JdbTable.class).get(0).setRowSelectionInterval(0, 0));
        key("DL");
        assertEquals("确定要取消此支付吗？", message());
        key("ES");
        assertEquals("N", result());
    }

    @Test
    void aBlankAmountIsRequiredAfterAResetAndConfirmsWhenNothingIsDue() throws Exception {
        open("100");
        pay("现金", "60");
        rows(1);
        // CL clears all rows and leaves the amount field blank.
        key("CL");
        rows(0);
        enter(field(1));
        // Enter on a blank amount is refused with a message.
        assertEquals("收付金额不能为空！", message());
        key("ES");
        assertEquals("N", result());

        open("0");
        // With nothing due, a blank amount does not block confirm, which returns Y with no rows.
        edt(() -> field(1).setText(" "));
        key("CF");
        assertEquals("Y", result());
    }

    @Test
    void onlyExternalModesNeedACardNumber() throws Exception {
        open("100");
        pay("VISA卡", "100");
        // VISA is an external mode, and the parameters require a card number for it, so it is
        // refused.
        assertEquals("卡号不能为空！", message());
        // VI is not external, so the same empty card number is accepted.
        pay("代金券", "100");
        rows(1);
        key("CF");

        assertEquals("Y\nVI 100 100", result());
    }

    @Test
    void shiftTabFromTheAmountSkipsTheDisabledFieldsBackwards() throws Exception {
        DocPayDialog dialog = open("100");

        // The focus policy goes back from the amount field straight to the pay-mode combo, past
        // the disabled fields between them.
        assertSame(combo(0), dialog.getFocusTraversalPolicy().getComponentBefore(dialog, field(1)));
    }
}
