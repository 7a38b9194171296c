// Stand-in for the ERP's product selection: the products in a modal list.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;

public class ProductSelectDialog {

    /** The chosen products (the columns of ProductHelper), or null; the second and last arguments are not used. */
    public static RecordSet select(Component owner, Object condition, boolean multi, boolean all) {
        return SelectDialog.select(owner, "PRODUCT", ErpQuery.query(ProductHelper.SQL_PRODUCTS + " ORDER BY B.PROD_CODE"),
                new String[] {"PROD_CODE", "PROD_NAME"}, multi);
    }
}
