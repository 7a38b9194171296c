// Stand-in for the ERP's batch point adjustment bill (BPB, lines BPB_DTL) service: a document home over its tables.
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import host.DocumentHome;

public class BatchPointAdjustmentBillWaiter extends DocumentHome implements BatchPointAdjustmentBillHome {
    public BatchPointAdjustmentBillWaiter() {
        super("BPB", new String[] {"BPB_DTL"}, new String[] {"UNIT_ID", "BPB_NUM"}, "BPB_NUM", "PROGRESS");
    }
}
