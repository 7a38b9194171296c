// Stand-in helper: reads ERP tables into record sets for the stand-in services and client helpers.
package host;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;

import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Collections;

public final class ErpQuery {
    private ErpQuery() {
    }

    /** The rows of the query, its values given as parameters; in the caller's transaction, or one of its own. */
    public static RecordSet query(String sql, Object... params) {
        try {
            return TxUnit.run(0, () -> {
                try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(sql)) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    RecordSet set = new RecordSet();
                    RecordSetHelper.loadFromResultSet(ps.executeQuery(), set);
                    return set;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A lookup by code: true with the rows in data.value when the query finds any, else false with
     * "caption [code] does not exist" (MSG_DOC_DOES_NOT_EXIST) in errMsg.
     */
    public static boolean find(String caption, Object code, VariantHolder<Object> data, VariantHolder<String> errMsg, String sql,
            Object... params) {
        RecordSet rows = query(sql, params);
        if (rows.recordCount() == 0) {
            errMsg.value = notFound(caption, code);
            return false;
        }
        if (data != null) {
            data.value = rows;
        }
        return true;
    }

    /** The price (UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE) of the query's first row in price.value; false when it finds none. */
    public static boolean price(VariantHolder<PriceValue> price, String sql, Object... params) {
        RecordSet rows = query(sql, params);
        if (rows.recordCount() == 0) {
            return false;
        }
        Record row = rows.getRecord(0);
        PriceValue value = new PriceValue();
        value.unitPrice = row.getField("UNIT_PRICE").getNumber();
        value.discountRate = row.getField("DISC_RATE").getNumber();
        value.finalPrice = row.getField("FNL_PRICE").getNumber();
        value.taxRate = row.getField("TAX_RATE").getNumber();
        price.value = value;
        return true;
    }

    public static String notFound(String caption, Object code) {
        return MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption(caption),
                String.valueOf(code));
    }

    /** "?, ?, ?" for n values. */
    public static String marks(int n) {
        return String.join(", ", Collections.nCopies(Math.max(n, 1), "?"));
    }
}
