// Stand-in for the ERP's goods receipt note (GRN, lines GRN_DTL) service: a document home over its tables.
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import host.DocumentHome;

public class GoodsReceiptNoteWaiter extends DocumentHome implements GoodsReceiptNoteHome {
    public GoodsReceiptNoteWaiter() {
        super("GRN", new String[] {"GRN_DTL"}, new String[] {"UNIT_ID", "GRN_NUM"}, "GRN_NUM", "PROGRESS");
    }
}
