// Stand-in for the ERP's product class lookup: a class (PROD_CLS) by its code.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

import java.awt.Component;

public class ProductClassHelper {
    static final String SQL_CLASSES = "SELECT PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, SPEC_GRP_ID, QTY_DIGIT, MULTI_COLOR, COLOR_ID, "
            + "MULTI_EDITION, EDITION FROM PROD_CLS";

    /** The class in ((RecordSet[]) data.value)[0]; false with "class [code] does not exist" when there is none. */
    public static boolean get(String code, boolean exact, Component owner, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        VariantHolder<Object> found = new VariantHolder<>();
        if (!ErpQuery.find("PROD_CLS", code, found, errMsg, SQL_CLASSES + " WHERE PROD_CLS_CODE = ?", code)) {
            return false;
        }
        RecordSet rows = (RecordSet) found.value;
        RecordSet target = ((RecordSet[]) data.value)[0];
        target.setFormat(rows.getFormat());
        for (int i = 0; i < rows.recordCount(); i++) {
            target.load(rows.getRecord(i));
        }
        return true;
    }
}
