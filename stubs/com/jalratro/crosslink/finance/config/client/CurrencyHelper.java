// Stand-in for the ERP's currency list: CURR_TYPE.
package com.jalratro.crosslink.finance.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

public class CurrencyHelper {

    /** CURR_ID, CURR_CODE, CURR_NAME and EXCH_RATE of every currency. */
    public static RecordSet getRecordSet() {
        return ErpQuery.query("SELECT CURR_ID, CURR_CODE, CURR_NAME, EXCH_RATE FROM CURR_TYPE ORDER BY CURR_ID");
    }
}
