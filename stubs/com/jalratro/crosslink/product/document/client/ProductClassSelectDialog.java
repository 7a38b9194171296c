// Stand-in for the ERP's product class selection: the classes in a modal list.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;

public class ProductClassSelectDialog {

    /** The chosen classes (the columns of ProductClassHelper), or null; the second and last arguments are not used. */
    public static RecordSet select(Component owner, Object condition, boolean multi, boolean all) {
        return SelectDialog.select(owner, "PROD_CLS", ErpQuery.query(ProductClassHelper.SQL_CLASSES + " ORDER BY PROD_CLS_CODE"),
                new String[] {"PROD_CLS_CODE", "PROD_NAME"}, multi);
    }
}
