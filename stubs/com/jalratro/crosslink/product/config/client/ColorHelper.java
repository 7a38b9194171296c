// Stand-in for the ERP's colours (COLOR).
package com.jalratro.crosslink.product.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

public class ColorHelper {
    public static RecordSet getRecordSet() {
        return ErpQuery.query("SELECT COLOR_ID, COLOR_CODE, COLOR_NAME FROM COLOR ORDER BY COLOR_CODE");
    }
}
