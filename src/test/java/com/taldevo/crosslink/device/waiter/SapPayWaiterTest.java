package com.taldevo.crosslink.device.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.taldevo.crosslink.device.homeintf.SapPayHome;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class SapPayWaiterTest extends HostTest {

    private static HashMap<String, String> info(String password, String fee) {
        return new HashMap<>(Map.of("CARD_NUM", "C1", "PASSWORD", password, "total_fee", fee));
    }

    @Test
    void payFreezesTheAmountAndCancelUnfreezesIt() throws Exception {
        sql("INSERT INTO SAP_CARD (CARD_NO, PASSWORD, BALANCE, FROZEN) VALUES ('C1', '123456', 500, 100)");
        SapPayHome home = (SapPayHome) WaiterFactory.getWaiter(SapPayHome.class);
        VariantHolder<HashMap<String, Object>> receipt = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();

        assertTrue(home.pay(info("123456", "150"), receipt, errMsg));
        assertEquals(new BigDecimal("250.00"), value("SELECT FROZEN FROM SAP_CARD"));

        assertFalse(home.pay(info("123456", "300"), receipt, errMsg));
        assertEquals("E:储值卡余额不足 金额:250.00", errMsg.value);
        assertFalse(home.pay(info("000000", "1"), receipt, errMsg));
        assertEquals("E:储值卡密码错误 金额:0", errMsg.value);

        assertTrue(home.cancel(info("", "-150"), receipt, errMsg));
        assertEquals(new BigDecimal("250.00"), value("SELECT FROZEN FROM SAP_CARD"));
        assertTrue(home.cancel(info("", "150"), receipt, errMsg));
        assertEquals(new BigDecimal("0.00"), value("SELECT FROZEN FROM SAP_CARD"));
    }
}
