// Stand-in for the ERP's retail bill (RLB; lines RLB_DTL, payments RLB_PAY) service: a document home over its tables.
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import host.DocumentHome;

public class RetailBillWaiter extends DocumentHome implements RetailBillHome {
    public RetailBillWaiter() {
        super("RLB", new String[] {"RLB_DTL", "RLB_PAY"}, new String[] {"SHOP_ID", "RLB_NUM"}, "RLB_NUM", "PROGRESS");
    }
}
