// Stand-in for the ERP's sales return contract (SRC, lines RTC_DTL by RTC_NUM) service: a document home over its tables.
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import host.DocumentHome;

public class SalesReturnContractWaiter extends DocumentHome implements SalesReturnContractHome {
    public SalesReturnContractWaiter() {
        super("SRC", new String[] {"RTC_DTL"}, new String[] {"UNIT_ID", "SRC_NUM"}, "SRC_NUM", "PROGRESS", "RTC_NUM");
    }
}
