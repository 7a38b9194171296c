// Stand-in for the ERP's sales pricing note (SPN, lines SPN_DTL, scope SPN_SCP) service: a document home over its tables.
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
import host.DocumentHome;

public class SalesPricingNoteWaiter extends DocumentHome implements SalesPricingNoteHome {
    public SalesPricingNoteWaiter() {
        super("SPN", new String[] {"SPN_DTL", "SPN_SCP"}, new String[] {"UNIT_ID", "SPN_NUM"}, "SPN_NUM", "PROGRESS");
    }
}
