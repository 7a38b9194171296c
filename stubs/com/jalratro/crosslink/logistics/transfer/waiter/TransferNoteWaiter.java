// Stand-in for the ERP's transfer note service: a document home over TFN with its lines TFN_DTL and boxes TFN_BXI, numbered per unit.
package com.jalratro.crosslink.logistics.transfer.waiter;

import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import host.DocumentHome;

public class TransferNoteWaiter extends DocumentHome implements TransferNoteHome {
    public TransferNoteWaiter() {
        super("TFN", new String[] {"TFN_DTL", "TFN_BXI"}, new String[] {"UNIT_ID", "TFN_NUM"}, "TFN_NUM", "PROGRESS");
    }
}
