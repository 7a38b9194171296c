// Stand-in for the ERP's sales contract (SLC, lines PSC_DTL by PSC_NUM) service: a document home over its tables.
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import host.DocumentHome;

public class SalesContractWaiter extends DocumentHome implements SalesContractHome {
    public SalesContractWaiter() {
        super("SLC", new String[] {"PSC_DTL"}, new String[] {"UNIT_ID", "SLC_NUM"}, "SLC_NUM", "PROGRESS", "PSC_NUM");
    }
}
