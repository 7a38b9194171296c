/*
 * Runs TALDEVO_RLB_SEND1 for a slip row in TALDEVO_RLBTOCRM_VIEW, then checks the order CRM
 * stored, the task state and message, and the sent data written to the task log.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.HostTest;
import host.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;
import java.util.Map;

class TaldevoRlbSendToCrmWaiterTest extends HostTest {

    /**
     * An empty profile column becomes null and sends TEST, while PRD sends PRD.
     */
    @ParameterizedTest
    @CsvSource({",TEST", "PRD,PRD"})
    void slipIsSentAsCrmOrder(String profile, String system) throws Exception {
        Settings.set("PROFILES", profile);
        sql("INSERT INTO TALDEVO_RLBTOCRM_VIEW (UNIT_ID, RLB_NUM, SMEMBERID, SPOINTS, SVOUCHERNUM, SDATE, SAMOUNT, SDIVISION, ORDERNUM)"
                + " VALUES (5, 'R001', 'M00000007', 120, 'V00000002', TIMESTAMP '2024-03-05 14:07:09', 199.5, 'D01', 'S05-R001')");

        assertEquals(0, Host.command("task", "TALDEVO_RLB_SEND1", "srcDocUnitId=5", "srcDocNum=R001"));

        Map<String, Object> order = rows("SELECT * FROM CRM_ORDER").get(0);
        // Points are sent as the whole number 120. The timestamp becomes month/day/year with
        // 24-hour time, so 2024-03-05 14:07:09 becomes 03/05/2024 14:07:09, and the amount 199.5
        // gets two decimals, giving 199.50.
        assertEquals(List.of("S05-R001", "M00000007", "120", "V00000002", "03/05/2024 14:07:09", "199.50", "D01", system,
                Settings.get("URL_TALDEVO_RLB_SEND_TO_CRM")), List.of(order.get("ORDER_NUM"), order.get("MEMBER_CODE"),
                order.get("POINTS"), order.get("VOUCHER_NUM"), order.get("ORDER_DATE"), order.get("AMOUNT"), order.get("DIVISION"),
                order.get("SYSTEM"), order.get("ENDPOINT")));
        // The success message joins the order number with the order ID that CRM returned.
        assertEquals(Map.of("STATE", "Y", "MSG", "订单[S05-R001]已接收,CRM单号" + order.get("ORDER_ID")),
                rows("SELECT STATE, MSG FROM INTF_TASK").get(0));
        // The log entry titled 发送数据 holds the request body, which includes the order number field.
        assertTrue(((String) value("SELECT CAST(CONTENT AS VARCHAR) FROM INTF_TASK_LOG WHERE TITLE = '发送数据'")).contains("OrderNum=S05-R001"));
    }

    @Test
    void unknownSlipFails() throws Exception {
        // A missing slip fails with exit 1 before any order reaches CRM.
        assertEquals(1, Host.command("task", "TALDEVO_RLB_SEND1", "srcDocUnitId=5", "srcDocNum=R404"));

        assertEquals(Map.of("STATE", "N", "MSG", "表[TALDEVO_RLBTOCRM_VIEW]中记录[5,R404]不存在"), rows("SELECT STATE, MSG FROM INTF_TASK").get(0));
        assertEquals(0L, value("SELECT COUNT(*) FROM CRM_ORDER"));
    }
}
