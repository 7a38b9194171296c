// Stand-in for the ERP's brands (BRAND).
package com.jalratro.crosslink.product.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

public class BrandHelper {
    public static RecordSet getRecordSet() {
        return ErpQuery.query("SELECT BRAND_ID, BRAND_NAME FROM BRAND ORDER BY BRAND_ID");
    }
}
