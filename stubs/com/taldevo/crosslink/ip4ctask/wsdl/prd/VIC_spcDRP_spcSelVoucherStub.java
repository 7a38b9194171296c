// Stand-in for the production CRM web service "VIC DRP Sel Voucher" (host.CrmSystem); the test stub in .wsdl does the same.
package com.taldevo.crosslink.ip4ctask.wsdl.prd;

import host.CrmSystem;

public class VIC_spcDRP_spcSelVoucherStub {

    /** Redeems the member's voucher for the amount paid; fails with the CRM's message. */
    public static String execute(String voucherNum, String payVal, String custCode) throws Exception {
        return CrmSystem.redeemVoucher(CrmSystem.PRD, voucherNum, payVal, custCode);
    }
}
