// Stand-in for the ERP's current account voucher (CAV, lines CAV_DTL) service: a document home over its tables.
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import host.DocumentHome;

public class CurrentAccountVoucherWaiter extends DocumentHome implements CurrentAccountVoucherHome {
    public CurrentAccountVoucherWaiter() {
        super("CAV", new String[] {"CAV_DTL"}, new String[] {"UNIT_ID", "CAV_NUM"}, "CAV_NUM", "PROGRESS");
    }
}
