// Stand-in for the ERP's selection of a colour of a product class: its colours in a modal list.
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;
import java.math.BigDecimal;

public class ColorInProductSelectDialog {

    /** The chosen colours of the class (the columns of ProductColorHelper), or null. */
    public static RecordSet select(Component owner, BigDecimal prodClsId, boolean multi) {
        return SelectDialog.select(owner, "COLOR", ErpQuery.query(ProductColorHelper.SQL_COLORS + " WHERE B.PROD_CLS_ID = ? ORDER BY D.COLOR_CODE",
                prodClsId), new String[] {"COLOR_CODE", "COLOR_NAME"}, multi);
    }
}
