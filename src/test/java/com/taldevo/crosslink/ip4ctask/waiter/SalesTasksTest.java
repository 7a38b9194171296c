/*
 * Runs the sales contract, order, price note, return receipt and check result tasks through
 * Host.command. Each reads the TALDEVO_ staging row named by param and writes ERP documents. Setup
 * seeds units HQ, U2 and U3 (1 to 3), warehouses W1 (20) and W2 (21), SKU1 and SKU2 of class PC1
 * (30), and SKU3 of class PC2 (31). A task either exits 0 and marks its staging row Y, or exits 1,
 * marks it N with the reason and writes no document. Market values come from RETAIL_PRICE for the
 * product's class, and a class without a price leaves them null.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.HostTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The generate tasks of sales contracts, orders, price notes and return receipts, and the check results, run as the start runs them. */
class SalesTasksTest extends HostTest {

    @BeforeEach
    void erp() throws Exception {
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_TYPE) VALUES (1, 'HQ', 'U'), (2, 'U2', 'U'), (3, 'U3', 'U'), (20, 'W1', 'W'),"
                + " (21, 'W2', 'W')",
            "INSERT INTO SYS_USER (USER_ID, USER_CODE) VALUES (9, 'TALDEVO_INTF_USER')",
            "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (30, 'PC1'), (31, 'PC2')",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CLS_ID, PROD_CODE) VALUES (300, 30, 'SKU1'), (301, 30, 'SKU2'), (302, 31, 'SKU3')");
    }

    @Test
    void contractIsAddedThenAdjustedByItsQuantityDifferences() throws Exception {
        // Contract type N sets IS_SPOT T and PSC_TYPE PS. The retail price of 199 covers class 30
        // for vendee 3 only.
        sql("INSERT INTO SLC_TYPE (SLC_TYPE, IS_CMS, IS_SPOT, PSC_TYPE) VALUES ('N', 'F', 'T', 'PS')",
            "INSERT INTO RETAIL_PRICE (RETAILER_ID, SHOP_ID, PRICE_TYPE, PROD_CLS_ID, FNL_PRICE) VALUES (3, 0, 'PB', 30, 199)",
            "INSERT INTO TALDEVO_SLC (UNIT_CODE, SLC_NUM, ACT_TYPE, SLC_TYPE, VENDEE_CODE, VDR_WAREH_CODE, PROGRESS, DOC_DATE, STATE)"
                + " VALUES ('U2', 'C1', 'ADD', 'N', 'U3', 'W1', 'CN', '2024-03-01', 'S'), ('U2', 'C2', 'ADD', 'N', 'U3', NULL, 'CK', NULL, 'S')",
            "INSERT INTO TALDEVO_SLC_DTL (UNIT_CODE, SLC_NUM, PROD_CODE, QTY, FNL_PRICE, TAX_RATE) VALUES ('U2', 'C1', 'SKU1', 5, 100, 0.13),"
                + " ('U2', 'C1', 'SKU3', 3, 100, 0.13), ('U2', 'C2', 'SKU2', 1, 100, 0.13)");

        assertEquals(0, Host.command("task", "TALDEVO_SLC_GEN", "param=U2,C1"));
        assertEquals(0, Host.command("task", "TALDEVO_SLC_GEN", "param=U2,C2"));
        // On success this task leaves its message null rather than a text.
        assertEquals("Y|null", lastTask());
        // Staging progress CN is stored as CF, while CK stays CK. Each contract gets its own PSC
        // number, and C2's missing warehouse and date stay null.
        assertEquals("C1|PSC00000001|3|20|T|PS|CF|2024-03-01; C2|PSC00000002|3|null|T|PS|CK|null", text("SELECT SLC_NUM, PSC_NUM,"
                + " VENDEE_ID, VDR_WAREH_ID, IS_SPOT, PSC_TYPE, PROGRESS, DOC_DATE FROM SLC WHERE UNIT_ID = 2 ORDER BY SLC_NUM"));
        // SKU1 of class 30 gets 199 each, so 5 × 199 = 995; SKU3 of class 31 has no price, so both
        // values are null.
        assertEquals("300|5|199|995; 302|3|null|null", text("SELECT PROD_ID, QTY, MK_UNIT_PRICE, MKV FROM PSC_DTL"
                + " WHERE PSC_NUM = 'PSC00000001' ORDER BY PROD_ID"));

        // The update raises SKU1 from 5 to 7 and replaces SKU3 (3) with SKU2 (4).
        sql("UPDATE TALDEVO_SLC SET ACT_TYPE = 'UPDATE' WHERE SLC_NUM = 'C1'",
            "UPDATE TALDEVO_SLC_DTL SET QTY = 7 WHERE SLC_NUM = 'C1' AND PROD_CODE = 'SKU1'",
            "UPDATE TALDEVO_SLC_DTL SET PROD_CODE = 'SKU2', QTY = 4 WHERE SLC_NUM = 'C1' AND PROD_CODE = 'SKU3'");
        assertEquals(0, Host.command("task", "TALDEVO_SLC_GEN", "param=U2,C1"));
        // The update yields an adjustment contract, SLC00000001 with PSC00000003, based on C1 and
        // PSC00000001.
        assertEquals("PSC00000003|C1|PSC00000001|CF", text("SELECT PSC_NUM, BASE_SLC_NUM, BASE_PSC_NUM, PROGRESS FROM SLC"
                + " WHERE SLC_NUM = 'SLC00000001'"));
        // Only differences are written: SKU1 +2, SKU2 +4 and SKU3 −3, each at 100. Tax is the
        // value minus value / 1.13, so 200 − 176.99 = 23.01 and −300 gives −34.51. Market value
        // uses 199 for class 30, so 2 × 199 = 398.
        assertEquals("300|2|200|23.01|398; 301|4|400|46.02|796; 302|-3|-300|-34.51|null", text("SELECT PROD_ID, QTY, VAL, TAX, MKV"
                + " FROM PSC_DTL WHERE PSC_NUM = 'PSC00000003' ORDER BY PROD_ID"));

        // Going back to 5 SKU1 and 3 SKU3 matches the first contract. Differences are taken
        // against that contract, not against it plus the adjustment, so nothing is left to write.
        sql("UPDATE TALDEVO_SLC_DTL SET QTY = 5 WHERE SLC_NUM = 'C1' AND PROD_CODE = 'SKU1'",
            "UPDATE TALDEVO_SLC_DTL SET PROD_CODE = 'SKU3', QTY = 3 WHERE SLC_NUM = 'C1' AND PROD_CODE = 'SKU2'");
        assertEquals(1, Host.command("task", "TALDEVO_SLC_GEN", "param=U2,C1"));
        assertEquals("N|销售合同无更改", lastTask());
        assertEquals("C1|N|销售合同无更改; C2|Y|", text("SELECT SLC_NUM, STATE, REASON FROM TALDEVO_SLC ORDER BY SLC_NUM"));
        // The count is C1, C2 and the single adjustment.
        assertEquals(3L, value("SELECT COUNT(*) FROM SLC"));

        // Against the first contract the only change is SKU1 by 0.5, so adjustment PSC00000004
        // carries a fractional quantity.
        sql("UPDATE TALDEVO_SLC_DTL SET QTY = 5.5 WHERE SLC_NUM = 'C1' AND PROD_CODE = 'SKU1'");
        assertEquals(0, Host.command("task", "TALDEVO_SLC_GEN", "param=U2,C1"));
        assertEquals("300|0.5", text("SELECT PROD_ID, QTY FROM PSC_DTL WHERE PSC_NUM = 'PSC00000004'"));
    }

    @Test
    void orderIsAddedOnItsContractAndAnUpdateRefused() throws Exception {
        // Contract C1 of unit 2 already exists with PSC1. The price of 159 is for retailer 2, the
        // order's own unit, not the contract's vendee 3.
        sql("INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, IS_CMS, IS_SPOT, PSC_TYPE, VENDEE_ID) VALUES (2, 'C1', 'PSC1', 'F', 'T', 'PS', 3)",
            "INSERT INTO RETAIL_PRICE (RETAILER_ID, SHOP_ID, PRICE_TYPE, PROD_CLS_ID, FNL_PRICE) VALUES (2, 0, 'PB', 30, 159)",
            "INSERT INTO TALDEVO_SLO (UNIT_CODE, SLO_NUM, ACT_TYPE, SLC_NUM, RCV_WAREH_CODE, DELIV_WAREH_CODE, PROGRESS, STATE) VALUES"
                + " ('U2', 'O1', 'ADD', 'C1', 'W2', 'W1', 'CK', 'S'), ('U2', 'O2', 'UPDATE', 'C1', NULL, 'W1', 'CK', 'S')",
            "INSERT INTO TALDEVO_SLO_DTL (UNIT_CODE, SLO_NUM, PROD_CODE, QTY, FNL_PRICE) VALUES ('U2', 'O1', 'SKU1', 2, 100),"
                + " ('U2', 'O1', 'SKU3', 1, 50), ('U2', 'O2', 'SKU1', 1, 100)");

        assertEquals(0, Host.command("task", "TALDEVO_SLO_GEN", "param=U2,O1"));
        assertEquals("Y|null", lastTask());
        // The order takes C1's PSC number, receiving warehouse W2 (21) and delivery warehouse W1
        // (20), and keeps progress CK.
        assertEquals("O1|C1|PSC1|21|20|CK", text("SELECT SLO_NUM, SLC_NUM, PSC_NUM, RCV_WAREH_ID, DELIV_WAREH_ID, PROGRESS FROM SLO"
                + " WHERE UNIT_ID = 2"));
        // SKU1 is valued 2 × 159 = 318, while SKU3 of class 31 gets no price.
        assertEquals("300|2|100|159|318; 302|1|50|null|null", text("SELECT PROD_ID, QTY, FNL_PRICE, MK_UNIT_PRICE, MKV FROM SLO_DTL"
                + " WHERE SLO_NUM = 'O1' ORDER BY PROD_ID"));

        // An UPDATE of an order is refused outright, so no second SLO row appears.
        assertEquals(1, Host.command("task", "TALDEVO_SLO_GEN", "param=U2,O2"));
        assertEquals("N|不支持销售单的修改", lastTask());
        assertEquals("O1|Y|; O2|N|不支持销售单的修改", text("SELECT SLO_NUM, STATE, REASON FROM TALDEVO_SLO ORDER BY SLO_NUM"));
        assertEquals(1L, value("SELECT COUNT(*) FROM SLO"));
    }

    @Test
    void priceNoteIsAddedWithItsScopeAndExecuted() throws Exception {
        // P1 has hierarchy 1 and scope U with two vendees; P2 has no hierarchy, yet HAND_ON is T.
        sql("INSERT INTO TALDEVO_SPN (UNIT_CODE, SPN_NUM, ACT_TYPE, UNIT_HIER_ID, HAND_ON, PRC_SCP, PROGRESS, EFF_DATE, STATE) VALUES"
                + " ('U2', 'P1', 'ADD', 1, 'T', 'U', 'EX', '2024-04-01', 'S'), ('U2', 'P2', 'ADD', NULL, 'T', 'A', 'CK', NULL, 'S')",
            "INSERT INTO TALDEVO_SPN_DTL (UNIT_CODE, SPN_NUM, PROD_CLS_CODE, FNL_PRICE) VALUES ('U2', 'P1', 'PC1', 100), ('U2', 'P1', 'PC2', 50),"
                + " ('U2', 'P2', 'PC1', 90)",
            "INSERT INTO TALDEVO_SPN_UNIT (UNIT_CODE, SPN_NUM, VENDEE_CODE) VALUES ('U2', 'P1', 'U3'), ('U2', 'P1', 'HQ')");

        assertEquals(0, Host.command("task", "TALDEVO_SPN_GEN", "param=U2,P1"));
        assertEquals("Y|生成销售价格单[U2,SPN00000001]", lastTask());
        assertEquals("SPN00000001|1|U|2024-04-01|EX", text("SELECT SPN_NUM, UNIT_HIER_ID, PRC_SCP, EFF_DATE, PROGRESS FROM SPN"
                + " WHERE UNIT_ID = 2"));
        // Class codes PC1 and PC2 resolve to 30 and 31.
        assertEquals("30|100; 31|50", text("SELECT PROD_CLS_ID, FNL_PRICE FROM SPN_DTL WHERE SPN_NUM = 'SPN00000001' ORDER BY 1"));
        // Vendees HQ and U3 resolve to 1 and 3, each paired with vender 2.
        assertEquals("2|1; 2|3", text("SELECT VENDER_ID, VENDEE_ID FROM SPN_SCP WHERE SPN_NUM = 'SPN00000001' ORDER BY 2"));

        // Passing a note down without a hierarchy is refused.
        assertEquals(1, Host.command("task", "TALDEVO_SPN_GEN", "param=U2,P2"));
        assertEquals("N|无组织层级不允许向下传递", lastTask());
        assertEquals("P1|Y|; P2|N|无组织层级不允许向下传递", text("SELECT SPN_NUM, STATE, REASON FROM TALDEVO_SPN ORDER BY SPN_NUM"));
        assertEquals(1L, value("SELECT COUNT(*) FROM SPN"));
    }

    @Test
    void priceNoteWithoutProgressStopsConfirmed() throws Exception {
        // The row has only scope A, with no progress or dates.
        sql("INSERT INTO TALDEVO_SPN (UNIT_CODE, SPN_NUM, ACT_TYPE, PRC_SCP, STATE) VALUES ('U2', 'P1', 'ADD', 'A', 'S')");

        assertEquals(0, Host.command("task", "TALDEVO_SPN_GEN", "param=U2,P1"));
        assertEquals("Y|生成销售价格单[U2,SPN00000001]", lastTask());
        // Missing progress becomes CF.
        assertEquals("CF", value("SELECT PROGRESS FROM SPN"));
    }

    @Test
    void receiptNoteOfAReturnIsReceivedWithTheResultsQuantities() throws Exception {
        // The return contracts hold the original prices, tax rates and retail prices that the
        // receipt values are computed from.
        sql("INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM) VALUES (2, 'R1', 'RT1'), (2, 'R2', 'RT2')",
            "INSERT INTO RTC_DTL (RTC_NUM, PROD_ID, QTY, FNL_PRICE, TAX_RATE, MK_UNIT_PRICE) VALUES ('RT1', 300, 5, 100, 0.13, 199),"
                + " ('RT1', 301, 2, 50, 0.13, 99), ('RT1', 302, 1, 10, 0.13, 19), ('RT2', 300, 1, 100, 0.13, 199)",
            "INSERT INTO TALDEVO_RCV_TASK_RESULT (UNIT_CODE, TASK_DOC_TYPE, TASK_DOC_UNIT_CODE, TASK_DOC_NUM, ACT_TYPE, WAREH_CODE, STATE)"
                + " VALUES ('U2', 'SRC', 'U2', 'R1', 'ADD', 'W1', 'S'), ('U2', 'SRC', 'U2', 'R2', 'ADD', 'W1', 'S')",
            "INSERT INTO TALDEVO_RCV_TASK_RESULT_DTL (UNIT_CODE, TASK_DOC_TYPE, TASK_DOC_UNIT_CODE, TASK_DOC_NUM, PROD_CODE, QTY) VALUES"
                + " ('U2', 'SRC', 'U2', 'R1', 'SKU1', 4), ('U2', 'SRC', 'U2', 'R1', 'SKU2', 2), ('U2', 'SRC', 'U2', 'R2', 'SKU3', 1)");

        // Param order is unit, document type, document unit and document number.
        assertEquals(0, Host.command("task", "TALDEVO_SRC_GRN_GEN", "param=U2,SRC,U2,R1"));
        // R1 becomes GRN00000001 at warehouse W1 (20) with progress RV.
        assertEquals("Y|生成入库单[U2,GRN00000001],进度已入库", lastTask());
        assertEquals("GRN00000001|20|SRC|2|R1|RV", text("SELECT GRN_NUM, WAREH_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM,"
                + " PROGRESS FROM GRN WHERE UNIT_ID = 2"));
        // Values use the RTC_DTL prices. SKU1: 4 × 100 = 400, tax 400 − 400/1.13 = 46.02, market 4
        // × 199 = 796. SKU2: 2 × 50 = 100, tax 11.5, market 2 × 99 = 198.
        assertEquals("SKU1|4|400|46.02|796; SKU2|2|100|11.5|198", text("SELECT PROD_CODE, QTY, VAL, TAX, MKV FROM GRN_DTL"
                + " WHERE GRN_NUM = 'GRN00000001' ORDER BY PROD_CODE"));

        // RT2 has no SKU3 line, so R2 is refused.
        assertEquals(1, Host.command("task", "TALDEVO_SRC_GRN_GEN", "param=U2,SRC,U2,R2"));
        assertEquals("N|商品[SKU3]在原单不存在或者已入库", lastTask());
        assertEquals("R1|Y|生成入库单[U2,GRN00000001],进度已入库; R2|N|商品[SKU3]在原单不存在或者已入库", text("SELECT TASK_DOC_NUM, STATE,"
                + " REASON FROM TALDEVO_RCV_TASK_RESULT ORDER BY TASK_DOC_NUM"));
        // Receiving R1 again is refused on SKU2, whose 2 pieces are already received, and still
        // only one GRN exists.
        assertEquals(1, Host.command("task", "TALDEVO_SRC_GRN_GEN", "param=U2,SRC,U2,R1"));
        assertEquals("N|商品[SKU2]在原单不存在或者已入库", lastTask());
        assertEquals(1L, value("SELECT COUNT(*) FROM GRN"));
    }

    @Test
    void contractCheckResultAbolishesTheContract() throws Exception {
        sql("INSERT INTO SLC (UNIT_ID, SLC_NUM, PROGRESS) VALUES (2, 'C1', 'CK')",
            "INSERT INTO TALDEVO_SLC_CK_RESULT (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'C1', 'S'), ('U2', 'C9', 'S')");

        assertEquals(0, Host.command("task", "TALDEVO_SLC_CHECK", "param=U2,C1"));
        assertEquals("Y|成功", lastTask());
        // The check result moves C1 from CK to AB.
        assertEquals("AB", value("SELECT PROGRESS FROM SLC"));

        assertEquals(1, Host.command("task", "TALDEVO_SLC_CHECK", "param=U2,C9"));
        // The missing key is shown as unit id 2 and number C9.
        assertEquals("N|单据[SLC,[2, C9]]不存在", lastTask());
        assertEquals("C1|Y|; C9|N|单据[SLC,[2, C9]]不存在", text("SELECT SLC_NUM, STATE, REASON FROM TALDEVO_SLC_CK_RESULT ORDER BY 1"));
    }

    @Test
    void returnCheckResultResumesTheReturnsAndAbolishesARejectedOne() throws Exception {
        // Both returns start suspended in CK. Purchase return P1 on RT1 is suspended, and P2 on
        // RT2 is not. R1 arrives with SRC_STATE F and R2 with T.
        sql("INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SUSPENDED, PROGRESS) VALUES (2, 'R1', 'RT1', 'T', 'CK'), (2, 'R2', 'RT2', 'T', 'CK')",
            "INSERT INTO RTC (RTC_NUM) VALUES ('RT1'), ('RT2')",
            "INSERT INTO PRC (UNIT_ID, PRC_NUM, RTC_NUM, SUSPENDED, PROGRESS) VALUES (3, 'P1', 'RT1', 'T', 'CK'), (3, 'P2', 'RT2', 'F', 'CK')",
            "INSERT INTO TALDEVO_SRC_CK_RESULT (UNIT_CODE, SRC_NUM, SRC_STATE, STATE) VALUES ('U2', 'R1', 'F', 'S'), ('U2', 'R2', 'T', 'S'),"
                + " ('U2', 'R9', 'F', 'S')");

        assertEquals(0, Host.command("task", "TALDEVO_SRC_CHECK", "param=U2,R1"));
        // SRC_STATE F resumes R1 and its purchase return P1, then abolishes R1; P1 keeps progress
        // CK.
        assertEquals("Y|解挂退销合同:R1,解挂退购合同:P1,作废退销合同:R1", lastTask());
        assertEquals(0, Host.command("task", "TALDEVO_SRC_CHECK", "param=U2,R2"));
        // With SRC_STATE T, R2 is only resumed. P2 was already not suspended and is not listed.
        assertEquals("Y|解挂退销合同:R2", lastTask());
        assertEquals("R1|F|AB; R2|F|CK", text("SELECT SRC_NUM, SUSPENDED, PROGRESS FROM SRC ORDER BY 1"));
        assertEquals("P1|F|CK; P2|F|CK", text("SELECT PRC_NUM, SUSPENDED, PROGRESS FROM PRC ORDER BY 1"));

        assertEquals(1, Host.command("task", "TALDEVO_SRC_CHECK", "param=U2,R9"));
        // R9 has no SRC row, so it is refused and its result row alone is marked N.
        assertEquals("N|表[SRC]中记录[2,R9]不存在", lastTask());
        assertEquals("R1|Y|; R2|Y|; R9|N|表[SRC]中记录[2,R9]不存在", text("SELECT SRC_NUM, STATE, REASON FROM TALDEVO_SRC_CK_RESULT ORDER BY 1"));
    }

    @Test
    void returnCheckResultOfAReturnWithoutPurchaseReturnAbolishesIt() throws Exception {
        // No PRC row exists for RT1.
        sql("INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SUSPENDED, PROGRESS) VALUES (2, 'R1', 'RT1', 'T', 'CK')",
            "INSERT INTO RTC (RTC_NUM) VALUES ('RT1')",
            "INSERT INTO TALDEVO_SRC_CK_RESULT (UNIT_CODE, SRC_NUM, SRC_STATE, STATE) VALUES ('U2', 'R1', 'F', 'S')");

        assertEquals(0, Host.command("task", "TALDEVO_SRC_CHECK", "param=U2,R1"));
        // Without a purchase return, the message lists only resuming and abolishing R1.
        assertEquals("Y|解挂退销合同:R1,作废退销合同:R1", lastTask());
        assertEquals("F|AB", text("SELECT SUSPENDED, PROGRESS FROM SRC"));
    }
}
