// Stand-in for the ERP's sales order (SLO, lines SLO_DTL) service: a document home over its tables.
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import host.DocumentHome;

public class SalesOrderWaiter extends DocumentHome implements SalesOrderHome {
    public SalesOrderWaiter() {
        super("SLO", new String[] {"SLO_DTL"}, new String[] {"UNIT_ID", "SLO_NUM"}, "SLO_NUM", "PROGRESS");
    }
}
