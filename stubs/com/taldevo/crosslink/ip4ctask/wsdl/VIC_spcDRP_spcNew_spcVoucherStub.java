// Stand-in for the test CRM web service "VIC DRP New Voucher" (host.CrmSystem); the production stub in .prd does the same.
package com.taldevo.crosslink.ip4ctask.wsdl;

import com.jalratro.econnect.dataformat.RecordSet;
import host.CrmSystem;

public class VIC_spcDRP_spcNew_spcVoucherStub {

    /** Issues the vouchers of the rows; returns their numbers. */
    public static String execute(RecordSet ds) throws Exception {
        return CrmSystem.newVoucher(CrmSystem.TEST, ds);
    }
}
