/*
 * Runs TALDEVO_RLB_SEND2 for one shop's slip and checks the MTM order it produced. Line remarks
 * and prices are comma-joined in row order, and payments are joined as code=value. Amounts are
 * rounded to two places, and the endpoint and timeout come from settings. Sending the same slip
 * twice is refused by MTM, and a slip without lines fails as not found.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.HostTest;
import host.Settings;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

class TaldevoRlbSendToMtmWaiterTest extends HostTest {

    @Test
    void slipLinesAndPaymentsGoToMtmOnce() throws Exception {
        Settings.set("URL_TALDEVO_RLB_SEND_TO_MTM", "http://127.0.0.1:9/mtm/WS_DP_Pos.asmx");
        Settings.set("SOAP_TIMEOUT", "1500");
        // Shop 6 reuses the number R001, and its line must not appear in shop 5's order. Prices of
        // 12.345 test the rounding.
        sql("INSERT INTO RLB (SHOP_ID, RLB_NUM) VALUES (5, 'R001'), (6, 'R001')",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CODE) VALUES (1, 'P1'), (2, 'P2')",
            "INSERT INTO RLB_DTL (SHOP_ID, RLB_NUM, PROD_ID, FNL_PRICE, REMARKS) VALUES (5, 'R001', 1, 12.345, 'MTM-A'),"
                + " (5, 'R001', 2, 300, 'MTM-B'), (6, 'R001', 1, 1, 'MTM-X')",
            "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE) VALUES (1, 'J00091'), (2, '99')",
            "INSERT INTO RLB_PAY (SHOP_ID, RLB_NUM, PAY_MODE_ID, PAY_VAL) VALUES (5, 'R001', 1, 300), (5, 'R001', 2, 12.345)");

        assertEquals(0, Host.command("task", "TALDEVO_RLB_SEND2", "srcDocUnitId=5", "srcDocNum=R001"));

        // 12.345 is sent as 12.35, and 300 as 300.00. The ORD_PRICE pairs follow the order of the
        // payment rows, and the timeout setting of 1500 arrives as the numeric TIMEOUT_MS.
        assertEquals(List.of(Map.of("ORD_PAPER", "R001", "ORD_PRICE", "J00091=300.00,99=12.35", "ITEM_NAME", "MTM-A,MTM-B",
                "ITEM_PRICE", "12.35,300.00", "ENDPOINT", "http://127.0.0.1:9/mtm/WS_DP_Pos.asmx", "TIMEOUT_MS", new BigDecimal(1500))),
                rows("SELECT * FROM MTM_ORDER"));
        assertEquals("Y", value("SELECT STATE FROM INTF_TASK"));

        // MTM rejects a slip number it already holds, so the second send exits with 1 and the task
        // stores MTM's reason.
        assertEquals(1, Host.command("task", "TALDEVO_RLB_SEND2", "srcDocUnitId=5", "srcDocNum=R001"));
        assertEquals("MTM接口返回:单号[R001]已存在", value("SELECT MSG FROM INTF_TASK ORDER BY TASK_ID DESC"));
    }

    @Test
    void slipWithoutLinesFails() throws Exception {
        sql("INSERT INTO RLB (SHOP_ID, RLB_NUM) VALUES (5, 'R001')");

        // The slip's lines are read with its header, so a slip with no lines is reported as a
        // missing record in RLB.
        assertEquals(1, Host.command("task", "TALDEVO_RLB_SEND2", "srcDocUnitId=5", "srcDocNum=R001"));

        assertEquals(Map.of("STATE", "N", "MSG", "表[RLB]中记录[5,R001]不存在"), rows("SELECT STATE, MSG FROM INTF_TASK").get(0));
        assertEquals(0L, value("SELECT COUNT(*) FROM MTM_ORDER"));
    }
}
