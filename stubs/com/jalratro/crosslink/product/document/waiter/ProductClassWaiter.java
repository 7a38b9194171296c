// Stand-in for the ERP's product class (PROD_CLS) with its products (PRODUCT) service: a document home over its tables.
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import host.DocumentHome;

public class ProductClassWaiter extends DocumentHome implements ProductClassHome {
    public ProductClassWaiter() {
        super("PROD_CLS", new String[] {"PRODUCT"}, new String[] {"PROD_CLS_ID"}, "PROD_CLS_CODE", null);
    }
}
