// Stand-in for the ERP's product colour lookup: whether a class has products of a colour.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

public class ProductColorHelper {
    /** The class and colour pairs the products have, with the class's columns and COLOR_CODE. */
    static final String SQL_COLORS = "SELECT DISTINCT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "
            + "B.COLOR_ID, D.COLOR_CODE, D.COLOR_NAME FROM (PRODUCT B INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
            + "INNER JOIN COLOR D ON (B.COLOR_ID = D.COLOR_ID)";

    /** For Object[]{class id, colour id}: the pair in data.value when data is given; false with a message when the class has no such colour. */
    public static boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        Object[] ids = (Object[]) key;
        return ErpQuery.find("COLOR", ids[1], data, errMsg, SQL_COLORS + " WHERE B.PROD_CLS_ID = ? AND B.COLOR_ID = ?", ids[0], ids[1]);
    }
}
