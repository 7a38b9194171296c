// Stand-in for the host's card reader: the card number and password are typed; it reads the card's points or deposit account.
package com.jalratro.crosslink.assistant.client;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CardReadDialog extends JDialog {
    private static final String[] FIELDS = {"CARD_NUM", "CARD_PSWD", "BRAND_PNT_LIST", "PNT_AVL", "EGC_SN_LIST", "EGC_BAL", "BALANCE",
        "MIN_BAL", "MAX_PAY_CNT", "PAY_CNT"};
    private final JTextField cardNumField = new JTextField(16);
    private final JPasswordField passwordField = new JPasswordField(16);
    private Record result;

    private CardReadDialog(Window owner, String cardNum, boolean customer, boolean account) {
        super(owner, "读卡", ModalityType.APPLICATION_MODAL);
        cardNumField.setText(cardNum);
        JButton confirm = new JButton(DataModel.getDefault().getCaption("CONFIRM"));
        JButton cancel = new JButton(DataModel.getDefault().getCaption("CANCEL"));
        confirm.addActionListener(e -> confirm(customer, account));
        cancel.addActionListener(e -> dispose());
        getContentPane().setLayout(new GridLayout(3, 2, 5, 5));
        getContentPane().add(new JLabel(DataModel.getDefault().getLabel("CARD.CARD_NUM")));
        getContentPane().add(cardNumField);
        getContentPane().add(new JLabel("密码"));
        getContentPane().add(passwordField);
        getContentPane().add(confirm);
        getContentPane().add(cancel);
        pack();
    }

    /**
     * Reads a card: env CARD_NUM gives its number beforehand; the customer's points (PNT_AVL) when
     * customer is set, its deposit account (BALANCE, MIN_BAL, EGC_BAL, MAX_PAY_CNT, PAY_CNT) when account
     * is set, 0 where the card has none. The stand-in has no card slot: the number is always typed.
     * Returns null when cancelled.
     */
    public static Record read(Component parent, HashMap<String, Object> env, boolean cardNumber, boolean password, boolean customer,
            boolean account) {
        Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        Object cardNum = env == null ? null : env.get("CARD_NUM");
        CardReadDialog dialog = new CardReadDialog(owner, cardNum == null ? "" : cardNum.toString(), customer, account);
        dialog.passwordField.setEnabled(password);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return dialog.result;
    }

    private void confirm(boolean customer, boolean account) {
        String cardNum = cardNumField.getText().trim().toUpperCase();
        try {
            if (cardNum.isEmpty()) {
                throw new Exception("卡号不能为空！");
            }
            RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
            VariantHolder<Object> data = new VariantHolder<>();
            VariantHolder<String> errMsg = new VariantHolder<>();
            if (!((Card) proxy.newStub(Card.class)).checkUsable(cardNum, data, errMsg)) {
                throw new Exception(errMsg.value);
            }
            Record card = ((RecordSet) data.value).getRecord(0);
            RecordFormat format = new RecordFormat("CARD");
            for (String field : FIELDS) {
                format.appendField(new RecordFieldFormat(field));
            }
            Record read = new Record(format);
            for (String field : FIELDS) {
                read.getField(field).setValue(field.endsWith("_LIST") ? "" : BigDecimal.ZERO);
            }
            read.getField("CARD_NUM").setValue(cardNum);
            String pswd = new String(passwordField.getPassword());
            read.getField("CARD_PSWD").setValue(pswd.isEmpty() ? null : pswd);
            if (customer && !card.getField("CUST_ID").isNull()) {
                if (!((Customer) proxy.newStub(Customer.class)).get(new Object[] {card.getField("CUST_ID").getNumber(),
                    card.getField("OWNER_ID").getNumber()}, data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                copy(((RecordSet[]) data.value)[0].getRecord(0), read, "PNT_AVL");
            }
            if (account && !card.getField("DA_ID").isNull()) {
                if (!((DepositAccount) proxy.newStub(DepositAccount.class)).get(card.getField("DA_ID").getNumber(), data, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                copy(((RecordSet) data.value).getRecord(0), read, "BALANCE", "MIN_BAL", "EGC_BAL", "MAX_PAY_CNT", "PAY_CNT");
            }
            result = read;
            dispose();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void copy(Record from, Record to, String... fields) {
        for (String field : fields) {
            if (!from.getField(field).isNull()) {
                to.getField(field).setValue(from.getField(field).getNumber());
            }
        }
    }
}
