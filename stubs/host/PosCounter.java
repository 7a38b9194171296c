// Stand-in host: the ERP client's POS counter: the payment rows of a sale, settled in the payment dialog (DocPayDialog).
package host;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public final class PosCounter {
    private static final String[] COLUMNS = {"LINE_NUM", "MAX_LINE_NUM", "PAY_MODE_ID", "PAY_MODE_CODE", "PAY_MODE_NAME", "CURR_ID",
        "CURR_NAME", "ORG_PAY_VAL", "EXCH_RATE", "PAY_VAL", "CARD_NUM", "REF_NUM", "SWF_NUM", "CARD_VALD", "CARD_PSWD"};
    private static final List<String> HIDDEN = List.of("MAX_LINE_NUM", "PAY_MODE_ID", "PAY_MODE_CODE", "CURR_ID", "CARD_VALD", "CARD_PSWD");

    public final StorageDataSet payments = payments();
    public boolean paid;

    /**
     * The payment rows (RLB_PAY) with the columns the dialog reads: the pay mode's code and name and
     * the currency's name come from PAY_MODE_ID and CURR_ID; a new row's MAX_LINE_NUM is the largest
     * LINE_NUM so far (0 for none).
     */
    public static StorageDataSet payments() {
        StorageDataSet payModes = new StorageDataSet();
        DataSetHelper.loadFromRecordSet(payModes, PaymentModeHelper.getRecordSet());
        StorageDataSet currencies = new StorageDataSet();
        DataSetHelper.loadFromRecordSet(currencies, CurrencyHelper.getRecordSet());
        Column[] columns = new Column[COLUMNS.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Column();
            columns[i].setModel("RLB_PAY." + COLUMNS[i]);
            columns[i].setVisible(HIDDEN.contains(COLUMNS[i]) ? 0 : 1);
            String key = COLUMNS[i].startsWith("PAY_MODE_") ? "PAY_MODE_ID" : "CURR_ID";
            if (COLUMNS[i].endsWith("_CODE") || COLUMNS[i].endsWith("_NAME")) {
                columns[i].setPickList(new PickListDescriptor(key.equals("CURR_ID") ? currencies : payModes, new String[] {key},
                        new String[] {COLUMNS[i]}, new String[] {key}, COLUMNS[i], false));
            }
        }
        StorageDataSet payments = new StorageDataSet();
        payments.setColumns(columns);
        payments.open();
        payments.addEditListener(new EditAdapter() {
            @Override
            public void inserted(DataSet dataSet) {
                BigDecimal max = BigDecimal.ZERO;
                Variant lineNum = new Variant();
                for (int row = 0; row < dataSet.getRowCount(); row++) {
                    dataSet.getVariant("LINE_NUM", row, lineNum);
                    max = lineNum.isNull() ? max : max.max(lineNum.getBigDecimal());
                }
                dataSet.setBigDecimal("MAX_LINE_NUM", max);
            }
        });
        return payments;
    }

    /**
     * `open DocPayDialog AMOUNT [CUST_ID CUST_OWNER_ID]`: the amount is due and fixed (negative: a
     * refund); the customer is the sale's.
     */
    public static PosCounter settle(Component parent, String... args) {
        BigDecimal total = new BigDecimal(args[0]);
        HashMap<String, Object> env = new HashMap<>();
        if (args.length > 2) {
            env.put("CUST_ID", new BigDecimal(args[1]));
            env.put("CUST_OWNER_ID", new BigDecimal(args[2]));
        }
        PosCounter counter = new PosCounter();
        counter.paid = DocPayDialog.settle(parent, total, total, total, env, null, counter.payments);
        return counter;
    }

    /** Y (paid) or N, then a line per row: pay mode, amount in its currency, amount, and the card and reference numbers. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(paid ? "Y" : "N");
        for (int row = 0; row < payments.getRowCount(); row++) {
            text.append('\n').append(value(row, "PAY_MODE_CODE")).append(' ').append(value(row, "ORG_PAY_VAL")).append(' ')
                    .append(value(row, "PAY_VAL"));
            for (String column : new String[] {"CARD_NUM", "REF_NUM"}) {
                text.append(value(row, column).isEmpty() ? "" : " " + column + "=" + value(row, column));
            }
        }
        return text.toString();
    }

    private String value(int row, String column) {
        Variant value = new Variant();
        payments.getVariant(column, row, value);
        return value.getAsObject() instanceof BigDecimal ? value.getBigDecimal().stripTrailingZeros().toPlainString() : value.getString();
    }
}
