/*
 * Checks that SapPayHome.pay refuses an amount above the card's balance minus its frozen part, and
 * that the frozen amount is left untouched.
 */
package com.taldevo.crosslink.device.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.taldevo.crosslink.device.homeintf.SapPayHome;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class SapPayWaiterTest extends HostTest {

    @Test
    void payBeyondTheUnfrozenBalanceIsRefused() throws Exception {
        sql("INSERT INTO SAP_CARD (CARD_NO, PASSWORD, BALANCE, FROZEN) VALUES ('C1', '123456', 500, 250)");
        SapPayHome home = (SapPayHome) WaiterFactory.getWaiter(SapPayHome.class);
        VariantHolder<String> errMsg = new VariantHolder<>();

        assertFalse(home.pay(new HashMap<>(Map.of("CARD_NUM", "C1", "PASSWORD", "123456", "total_fee", "300")), new VariantHolder<>(),
                errMsg));
        // Card C1 holds 500 with 250 frozen, so 250 is available; the fee of 300 exceeds it, and
        // the message reports 250.00.
        assertEquals("E:储值卡余额不足 金额:250.00", errMsg.value);
        // FROZEN is still 250, so the refused payment froze nothing extra.
        assertEquals(new BigDecimal("250.00"), value("SELECT FROZEN FROM SAP_CARD"));
    }
}
