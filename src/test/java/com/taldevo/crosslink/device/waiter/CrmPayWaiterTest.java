/*
 * Checks CrmPayHome's voucher payment against seeded rows: personnel 7 coded M00000007, customer 7
 * under owner 1, and a 50-unit voucher V1 for that member. A successful pay records one
 * CRM_VOUCHER_USE row, and paying the same voucher again then fails. An unknown voucher or
 * customer fails and records nothing. The reason for a refusal comes back in errMsg.
 */
package com.taldevo.crosslink.device.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.taldevo.crosslink.device.homeintf.CrmPayHome;
import host.HostTest;
import host.Settings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CrmPayWaiterTest extends HostTest {
    /**
     * Shared by every pay call; each assertion reads the message left by the call just before it.
     */
    private final VariantHolder<String> errMsg = new VariantHolder<>();
    private CrmPayHome crmPay;

    @BeforeEach
    void customerWithVoucher() throws Exception {
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (7, 'M00000007')",
            "INSERT INTO CUST (CUST_ID, OWNER_ID) VALUES (7, 1)",
            "INSERT INTO CRM_VOUCHER (VOUCHER_NUM, MEMBER_CODE, AMOUNT) VALUES ('V1', 'M00000007', 50)");
        crmPay = (CrmPayHome) WaiterFactory.getWaiter(CrmPayHome.class);
    }

    /** What MisPosCrmPay sends. */
    private boolean pay(String voucherNum, String custId) throws Exception {
        // Map.of returns an immutable map, so its entries are copied into a HashMap before being
        // passed on.
        HashMap<String, String> misInfo = new HashMap<>(Map.of("VOUCHER_NUM", voucherNum, "total_fee", "50.00", "CUST_ID", custId,
                "CUST_OWNER_ID", "1"));
        return crmPay.pay(misInfo, new VariantHolder<>(), errMsg);
    }

    @Test
    void payInThePrdProfileRedeemsTheCustomersVoucherOnce() throws Exception {
        Settings.set("PROFILES", "PRD");

        // errMsg.value is the assertion message, so a failing run shows the refusal text.
        assertTrue(pay("V1", "7"), errMsg.value);

        // The recorded use carries the voucher's member code, the fee as sent, PRD as SYSTEM and
        // the endpoint configured in Settings.
        assertEquals(List.of(Map.of("VOUCHER_NUM", "V1", "MEMBER_CODE", "M00000007", "PAY_VAL", "50.00", "SYSTEM", "PRD",
                "ENDPOINT", Settings.get("URL_TALDEVO_VOUCHERNUM_SEND_TO_CRM"))), rows("SELECT * FROM CRM_VOUCHER_USE"));
        assertFalse(pay("V1", "7"));
        assertEquals("券号[V1]已使用", errMsg.value);
    }

    @Test
    void unknownVoucherOrCustomerFails() throws Exception {
        assertFalse(pay("V9", "7"));
        assertEquals("券号[V9]不存在", errMsg.value);
        // Customer 9 has no CUST row; after all three failures in this test no use row exists.
        assertFalse(pay("V1", "9"));
        assertEquals(0L, value("SELECT COUNT(*) FROM CRM_VOUCHER_USE"));
    }
}
