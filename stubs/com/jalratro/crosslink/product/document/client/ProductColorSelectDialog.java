// Stand-in for the ERP's product colour selection: the class and colour pairs of the products in a modal list.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;

public class ProductColorSelectDialog {

    /** The chosen pairs (the columns of ProductColorHelper), or null; the second and last arguments are not used. */
    public static RecordSet select(Component owner, Object condition, boolean multi, boolean all) {
        return SelectDialog.select(owner, "COLOR", ErpQuery.query(ProductColorHelper.SQL_COLORS + " ORDER BY C.PROD_CLS_CODE, D.COLOR_CODE"),
                new String[] {"PROD_CLS_CODE", "COLOR_CODE", "COLOR_NAME"}, multi);
    }
}
