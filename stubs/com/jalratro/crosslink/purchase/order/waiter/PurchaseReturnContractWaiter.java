// Stand-in for the ERP's purchase return contract (PRC, lines RTC_DTL by RTC_NUM) service: a document home over its tables.
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import host.DocumentHome;

public class PurchaseReturnContractWaiter extends DocumentHome implements PurchaseReturnContractHome {
    public PurchaseReturnContractWaiter() {
        super("PRC", new String[] {"RTC_DTL"}, new String[] {"UNIT_ID", "PRC_NUM"}, "PRC_NUM", "PROGRESS", "RTC_NUM");
    }
}
