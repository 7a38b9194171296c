// Stand-in for the ERP's pay mode list: PAY_MODE and the currencies each mode takes (PAY_MODE_CURR).
package com.jalratro.crosslink.retail.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

import java.math.BigDecimal;

public class PaymentModeHelper {

    /** PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, EX_PMTD (exempt from the amount due) and GIVE_CHG (gives change). */
    public static RecordSet getRecordSet() {
        return ErpQuery.query("SELECT PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, EX_PMTD, GIVE_CHG FROM PAY_MODE ORDER BY PAY_MODE_ID");
    }

    /** CURR_ID of each currency the mode takes. */
    public static RecordSet getCurrencyRecordSet(BigDecimal payModeId) {
        return ErpQuery.query("SELECT CURR_ID FROM PAY_MODE_CURR WHERE PAY_MODE_ID = ? ORDER BY CURR_ID", payModeId);
    }
}
