// Stand-in for the ERP's product lookup: a product (PRODUCT with its class) by its code, or by class, colour, spec number and edition.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

import java.awt.Component;

public class ProductHelper {
    /** The product columns the screens read: PROD_ID, PROD_CODE, the class (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, ...), COLOR_ID, SPEC_ID, EDITION. */
    static final String SQL_PRODUCTS = "SELECT B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, "
            + "B.COLOR_ID, C.SPEC_GRP_ID, B.SPEC_ID, B.EDITION FROM PRODUCT B INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

    /**
     * The product in data.value ([0]) for a product code, or for Object[]{class code, colour code,
     * "#" + spec number, edition}; false with "product [code] does not exist" when there is none.
     */
    public static boolean getByNumber(Object key, boolean exact, Component owner, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        if (key instanceof Object[]) {
            Object[] parts = (Object[]) key;
            String spec = String.valueOf(parts[2]).replaceFirst("^#", "");
            return ErpQuery.find("PRODUCT", String.join("/", String.valueOf(parts[0]), String.valueOf(parts[1]), spec, String.valueOf(parts[3])),
                    data, errMsg, SQL_PRODUCTS + " WHERE C.PROD_CLS_CODE = ? AND B.COLOR_ID = (SELECT COLOR_ID FROM COLOR WHERE COLOR_CODE = ?) "
                    + "AND B.SPEC_ID = (SELECT SPEC_ID FROM SPEC WHERE SPEC_GRP_ID = C.SPEC_GRP_ID AND SPEC_NUM = ?) AND COALESCE(B.EDITION, '') = ?",
                    parts[0], parts[1], spec, parts[3] == null ? "" : parts[3]);
        }
        return ErpQuery.find("PRODUCT", key, data, errMsg, SQL_PRODUCTS + " WHERE B.PROD_CODE = ?", key);
    }
}
