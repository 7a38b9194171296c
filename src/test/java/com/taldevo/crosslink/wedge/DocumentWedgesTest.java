/*
 * Runs each document wedge through the start's wedge command and checks both what it prints and
 * what it leaves in the database. Every test inserts its rows with sql(), calls wedge() one or
 * more times, then reads the effects back through small queries that flatten rows into strings.
 * tasks() reads the registered interface tasks, returnable() reads what vendee 3 may still return
 * to vender 1, and sentToSap() reads the contracts written to SAP_DOC_LINE. stock() and returns()
 * hold the rows shared by the stock-document tests and the return-contract tests.
 */
package com.taldevo.crosslink.wedge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.econnect.plant.WaiterFactory;
import host.Host;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** The document wedges, run by the start's `wedge` as the document's action runs them, and the tasks they register. */
class DocumentWedgesTest extends HostTest {

    /** What `wedge CLASS ARG...` prints: the wedge's result or its error. */
    private static String wedge(String... args) throws Exception {
        // Puts the command name first, so wedge("GdnDeliverWedge", "2", "GDN1") runs the start
        // with wedge GdnDeliverWedge 2 GDN1. trim() drops the trailing line break, so results
        // compare as "true" or as "<Class> error:<message>".
        String[] command = new String[args.length + 1];
        command[0] = "wedge";
        System.arraycopy(args, 0, command, 1, args.length);
        return printed(command).trim();
    }

    /** The registered tasks: type, document type, unit, number, warehouse and state. */
    private static List<String> tasks() throws Exception {
        // CONCAT_WS skips NULL values rather than printing them, so a task with no warehouse reads
        // as five words (TALDEVO_STB_SEND GDN 2 GDN1 X) while the ADJS task also shows warehouse
        // 11. The tasks come in TASK_ID order, the order lastTask in HostTest also reads as the
        // order of registration.
        return rows("SELECT CONCAT_WS(' ', TYPE_CODE, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, WAREH_ID, STATE) T FROM INTF_TASK"
                + " ORDER BY TASK_ID").stream().map(r -> (String) r.get("T")).toList();
    }

    /** What vendee 3 may still return to vender 1: PROD_ID=QTY. */
    private static List<String> returnable() throws Exception {
        // QTY is cast to INT so quantities print as whole numbers, such as 1=8, whatever their
        // scale. A product with no control row does not appear at all, which the P2 checks below
        // rely on.
        return rows("SELECT CONCAT_WS('=', PROD_ID, CAST(QTY AS INT)) Q FROM TALDEVO_RTN_QTY_CTL WHERE VENDEE_ID = 3 AND VENDER_ID = 1"
                + " ORDER BY PROD_ID").stream().map(r -> (String) r.get("Q")).toList();
    }

    /** The contracts SAP received: the number and the count of lines of each. */
    private static List<Object> sentToSap() throws Exception {
        // For each header row of part CS_JMYH_HEADER, REGEXP_SUBSTR takes the YHNO=... pair out of
        // the FIELDS text, and the correlated subquery counts the IT_JMYH_ITEM rows that share its
        // DOC_NO. A two-line contract therefore reads YHNO=SLC1 2.
        return rows("SELECT CONCAT_WS(' ', REGEXP_SUBSTR(FIELDS, 'YHNO=\\w+'), (SELECT COUNT(*) FROM SAP_DOC_LINE L WHERE L.DOC_NO = H.DOC_NO"
                + " AND L.PART = 'IT_JMYH_ITEM')) V FROM SAP_DOC_LINE H WHERE PART = 'CS_JMYH_HEADER'").stream().map(r -> r.get("V")).toList();
    }

    /**
     * Unit 2 (a BSC partner of owner 1) delivers and receives in warehouses 10 (DP) and 11: GDN1 from SLO1 of the OR
     * contract SLC1, GDN2 (ADJS) from SLC2 of another type, GDN3 and GRN2 with zero lines; vendee 3 may return 5 of P1.
     */
    private static void stock() throws Exception {
        // GDN1 reaches its contract through STB GDN1 → SLO1 → PSO1 → PSC1 (vendee 3, vender 1),
        // and the sales contract on PSC1 is SLC1 of type OR. GDN2 points straight at SLC2 of type
        // NR. GRN1 and GRN2 have no source document, and every line of GDN3 and GRN2 has quantity
        // 0.
        sql("INSERT INTO PRODUCT (PROD_ID, PROD_CODE) VALUES (1, 'P1'), (2, 'P2')",
            "INSERT INTO PARTNER (OWNER_ID, PTNR_ID, PCR_LVL) VALUES (1, 2, 'A'), (1, 3, 'B')",
            "INSERT INTO WAREH (WAREH_ID, WAREH_PROP) VALUES (10, 'DP'), (11, 'ZY')",
            "INSERT INTO PSC (PSC_NUM, VENDEE_ID, VENDER_ID) VALUES ('PSC1', 3, 1), ('PSC2', 3, 1)",
            "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE) VALUES (1, 'SLC1', 'PSC1', 'OR'), (1, 'SLC2', 'PSC2', 'NR')",
            "INSERT INTO PSO (PSO_NUM, PSC_NUM) VALUES ('PSO1', 'PSC1')",
            "INSERT INTO SLO (UNIT_ID, SLO_NUM, PSO_NUM) VALUES (1, 'SLO1', 'PSO1')",
            "INSERT INTO STB (UNIT_ID, STB_NUM, WAREH_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM) VALUES"
                + " (2, 'GDN1', 10, 'SLO', 1, 'SLO1'), (2, 'GDN2', 11, 'SLC', 1, 'SLC2'), (2, 'GDN3', 10, 'SLC', 1, 'SLC1'),"
                + " (2, 'GRN1', 10, NULL, NULL, NULL), (2, 'GRN2', 10, NULL, NULL, NULL)",
            "INSERT INTO GDN (UNIT_ID, GDN_NUM, DELIV_MODE) VALUES (2, 'GDN1', 'SELL'), (2, 'GDN2', 'ADJS'), (2, 'GDN3', 'SELL')",
            "INSERT INTO GRN (UNIT_ID, GRN_NUM, RCV_MODE) VALUES (2, 'GRN1', 'PURC'), (2, 'GRN2', 'PURC')",
            "INSERT INTO STB_DTL (UNIT_ID, STB_NUM, PROD_ID, QTY) VALUES (2, 'GDN1', 1, 3), (2, 'GDN1', 2, 2), (2, 'GDN2', 1, 1),"
                + " (2, 'GDN2', 2, 0), (2, 'GDN3', 1, 0), (2, 'GDN3', 2, 0), (2, 'GRN1', 1, 4), (2, 'GRN1', 2, 1), (2, 'GRN2', 1, 0),"
                + " (2, 'GRN2', 2, 0)",
            "INSERT INTO TALDEVO_RTN_QTY_CTL (VENDEE_ID, VENDER_ID, PROD_ID, QTY) VALUES (3, 1, 1, 5)");
    }

    /** The return contracts of vendee 3 to vender 1: SRC1 (RE) returns 2 of P1 and 1 of P2, SRC2 is of another type. */
    private static void returns() throws Exception {
        // RTC2 holds 4 of P1 but belongs to SRC2 of type NR. Only P1 has a control row, starting
        // at 5, so the tests can show which return types move it.
        sql("INSERT INTO PRODUCT (PROD_ID, PROD_CODE) VALUES (1, 'P1'), (2, 'P2')",
            "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (3, 'E03')",
            "INSERT INTO RTC (RTC_NUM, VENDEE_ID, VENDER_ID, OPR_ID) VALUES ('RTC1', 3, 1, 3), ('RTC2', 3, 1, 3)",
            "INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SRC_TYPE) VALUES (1, 'SRC1', 'RTC1', 'RE'), (1, 'SRC2', 'RTC2', 'NR')",
            "INSERT INTO RTC_DTL (RTC_NUM, PROD_ID, QTY) VALUES ('RTC1', 1, 2), ('RTC1', 2, 1), ('RTC2', 1, 4)",
            "INSERT INTO TALDEVO_RTN_QTY_CTL (VENDEE_ID, VENDER_ID, PROD_ID, QTY) VALUES (3, 1, 1, 5)");
    }

    @Test
    void custAddSendsTheNewMemberToTheCrmUnlessItCameFromThere() throws Exception {
        // Person 7 is both the customer and owner 1's person, with code and number both C007.
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (7, 'C007', '王芳')",
            "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (7, 1, 'C007')",
            "INSERT INTO CUST (CUST_ID, OWNER_ID) VALUES (7, 1)");

        // With WEB_CUST_ADD registered as T, the wedge still prints true but writes no CRM_MEMBER
        // row.
        WaiterFactory.registerEnv("WEB_CUST_ADD", "T");
        assertEquals("true", wedge("CustAddWedge", "7", "1"));
        assertEquals(0L, value("SELECT COUNT(*) FROM CRM_MEMBER"));

        // Once the environment entry is gone, the same call writes a member, and that member's
        // code must equal both the person's PRSNL_CODE and the owner's PRSNL_NUM.
        WaiterFactory.deregisterEnv("WEB_CUST_ADD");
        assertEquals("true", wedge("CustAddWedge", "7", "1"));
        Object code = value("SELECT MEMBER_CODE FROM CRM_MEMBER WHERE FULL_NAME = '王芳'");
        assertEquals(List.of(code, code), List.of(value("SELECT PRSNL_CODE FROM SYS_PRSNL"), value("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER")));
    }

    @Test
    void gdnDeliverAddsReturnableQuantitiesAndRegistersTheSapSends() throws Exception {
        stock();

        // GDN1 delivers 3 of P1 and 2 of P2, so P1's returnable quantity rises from 5 to 8 and P2
        // gets a new row of 2. GDN2, an ADJS delivery against an NR contract, leaves both
        // unchanged; had it counted, P1 would read 9.
        assertEquals("true", wedge("GdnDeliverWedge", "2", "GDN1"));
        assertEquals("true", wedge("GdnDeliverWedge", "2", "GDN2"));
        // All of GDN3's lines are 0, so it is refused, and it registers no task.
        assertEquals("GdnDeliverWedge error:明细数量全为0不能出库", wedge("GdnDeliverWedge", "2", "GDN3"));

        assertEquals(List.of("1=8", "2=2"), returnable());
        // GDN1 registers TALDEVO_STB_SEND with no warehouse, and GDN2 registers TALDEVO_ADJS_SEND
        // with warehouse 11, both in state X.
        assertEquals(List.of("TALDEVO_STB_SEND GDN 2 GDN1 X", "TALDEVO_ADJS_SEND GDN 2 GDN2 11 X"), tasks());
    }

    @Test
    void gdnDeliverReverseTakesTheQuantitiesBack() throws Exception {
        stock();

        // The reverse subtracts GDN1's quantities: P1 goes from 5 to 5 − 3 = 2, and P2, which had
        // no row, goes to −2, so the quantity can go below zero. GDN2 again changes nothing.
        assertEquals("true", wedge("GdnDeliverReverseWedge", "2", "GDN1"));
        assertEquals("true", wedge("GdnDeliverReverseWedge", "2", "GDN2"));

        assertEquals(List.of("1=2", "2=-2"), returnable());
    }

    @Test
    void grnReceiveRegistersTheSapSendAndRefusesZeroLines() throws Exception {
        stock();

        // GRN1, although it has no source document, still registers TALDEVO_STB_SEND. GRN2's
        // all-zero lines are refused and add no task.
        assertEquals("true", wedge("GrnReceiveWedge", "2", "GRN1"));
        assertEquals("GrnReceiveWedge error:明细数量全为0不能入库", wedge("GrnReceiveWedge", "2", "GRN2"));

        assertEquals(List.of("TALDEVO_STB_SEND GRN 2 GRN1 X"), tasks());
    }

    @Test
    void pebExcuteSendsTheOneLinePointBillToTheCrm() throws Exception {
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE) VALUES (5, 'S05')",
            "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (7, 'C007')",
            "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, LST_PRICE) VALUES (1, 'PC1', 199)",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (1, 'P1', 1), (2, 'P2', 1)",
            "INSERT INTO PEB (SHOP_ID, PEB_NUM, CUST_ID) VALUES (5, 'PEB1', 7), (5, 'PEB2', 7)",
            "INSERT INTO PEB_DTL (SHOP_ID, PEB_NUM, PROD_ID, QTY, PNT) VALUES (5, 'PEB1', 1, 1, 100), (5, 'PEB2', 1, 1, 100),"
                + " (5, 'PEB2', 2, 2, 50)");

        // PEB1 has one line (1 of P1, 100 points). The voucher carries member code C007, shop code
        // S05, and an amount of 199, equal to the list price of P1's class PC1. PEB2 has two lines
        // and is refused.
        assertEquals("true", wedge("PebExcuteWedge", "5", "PEB1"));
        assertEquals("PebExcuteWedge error:CRM上传接口只支持1行明细", wedge("PebExcuteWedge", "5", "PEB2"));

        assertEquals(List.of("C007 S05 P1 1.0000 100.0000 199.0000 TEST"), rows("SELECT CONCAT_WS(' ', MEMBER_CODE, SHOP_CODE,"
                + " PROD_CODE, QTY, POINTS, AMOUNT, SYSTEM) V FROM CRM_VOUCHER").stream().map(r -> r.get("V")).toList());
    }

    @Test
    void rlbExecuteChecksTheReceiptRegistersItsSendsAndUnsubscribesABackReceipt() throws Exception {
        sql("INSERT INTO PARTNER (OWNER_ID, PTNR_ID, PCR_LVL) VALUES (1, 2, 'A')",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CODE) VALUES (1, 'P1')",
            "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE) VALUES (1, 'CASH'), (2, 'SAP'), (3, 'CARD')",
            // R1: a DZ001 sale of a customer paid by cash and SAP card; R2 returns its cash part only; R3: a DZ001 sale
            // with no seller on a line; R4 pays twice with one SAP card; R5: a cash sale, R6 and R7 return part of it;
            // R8 takes R1 back, R9 takes R5 back; R10, in shop 6, returns part of R9.
            "INSERT INTO RLB (SHOP_ID, RLB_NUM, UNIT_ID, CUST_ID, RLB_KIND, RLB_ATTR_1, SL_SHOP_ID, SL_RLB_NUM, BK_RLB_NUM) VALUES"
                + " (5, 'R1', 2, 7, 'S', 'DZ001', NULL, NULL, NULL), (5, 'R2', 2, NULL, 'S', NULL, 5, 'R1', NULL),"
                + " (5, 'R3', 2, NULL, 'S', 'DZ001', NULL, NULL, NULL), (5, 'R4', 2, NULL, 'S', NULL, NULL, NULL, NULL),"
                + " (5, 'R5', 2, NULL, 'S', NULL, NULL, NULL, NULL), (5, 'R6', 2, NULL, 'S', NULL, 5, 'R5', NULL),"
                + " (5, 'R7', 2, NULL, 'S', NULL, 5, 'R5', NULL), (5, 'R8', 2, NULL, 'B', NULL, NULL, NULL, 'R1'),"
                + " (5, 'R9', 2, NULL, 'B', NULL, NULL, NULL, 'R5'), (6, 'R10', 2, NULL, 'S', NULL, 5, 'R9', NULL)",
            "INSERT INTO RLB_DTL (SHOP_ID, RLB_NUM, PROD_ID, FNL_PRICE, REMARKS, SELLER_ID) VALUES (5, 'R1', 1, 100, 'A', 3),"
                + " (5, 'R1', 1, 50, 'B', 3), (5, 'R3', 1, 10, 'A', 3), (5, 'R3', 1, 10, 'B', 0)",
            "INSERT INTO RLB_PAY (SHOP_ID, RLB_NUM, PAY_MODE_ID, PAY_VAL, REF_NUM) VALUES (5, 'R1', 1, 100, NULL), (5, 'R1', 2, 50, 'C1'),"
                + " (5, 'R2', 1, -100, NULL), (5, 'R4', 2, 20, 'C2'), (5, 'R4', 2, 30, 'C2'), (5, 'R5', 1, 200, NULL),"
                + " (5, 'R6', 1, -120, NULL), (5, 'R7', 3, -10, NULL), (6, 'R10', 1, -50, NULL)");

        // R1 is a DZ001 sale for customer 7, paid partly with the pay mode coded SAP (reference
        // C1). It passes and registers three tasks.
        assertEquals("true", wedge("RlbExecuteWedge", "5", "R1"));
        // R2 returns only R1's cash part, and R1 also had a SAP-mode payment, so it is refused.
        assertEquals("RlbExecuteWedge error:原小票有SAP储值卡支付，需整单退", wedge("RlbExecuteWedge", "5", "R2"));
        // R3's second line has seller 0, which counts as no seller.
        assertEquals("RlbExecuteWedge error:必须输入营业员", wedge("RlbExecuteWedge", "5", "R3"));
        // R4 uses reference C2 on two SAP-mode payments.
        assertEquals("RlbExecuteWedge error:SAP充储值卡单张小票不允许多次使用", wedge("RlbExecuteWedge", "5", "R4"));
        // R7 pays with CARD, a mode that its original R5 never used.
        assertEquals("RlbExecuteWedge error:原小票无此支付方式[CARD]", wedge("RlbExecuteWedge", "5", "R7"));
        // R7 now returns 100 in cash. Together with R6's 120, that makes 220 against R5's 200, so
        // it is refused even though R6 has not been executed yet.
        sql("UPDATE RLB_PAY SET PAY_MODE_ID = 1, PAY_VAL = -100 WHERE RLB_NUM = 'R7'");
        assertEquals("RlbExecuteWedge error:不能大于原小票的对应支付方式的金额", wedge("RlbExecuteWedge", "5", "R7"));
        // R7's payments are removed, so R6 alone (120 of 200) goes through.
        sql("DELETE FROM RLB_PAY WHERE RLB_NUM = 'R7'");
        assertEquals("true", wedge("RlbExecuteWedge", "5", "R6"));
        // R10, in shop 6, returns against R9 of shop 5 and passes. The unit field of every RLB
        // task holds the shop id, here 6.
        assertEquals("true", wedge("RlbExecuteWedge", "6", "R10"));
        // Only R1 gets the SEND1 and SEND2 tasks; R6 and R10 each get TALDEVO_RLB_SEND alone.
        assertEquals(List.of("TALDEVO_RLB_SEND RLB 5 R1 X", "TALDEVO_RLB_SEND1 RLB 5 R1 X", "TALDEVO_RLB_SEND2 RLB 5 R1 X",
                "TALDEVO_RLB_SEND RLB 5 R6 X", "TALDEVO_RLB_SEND RLB 6 R10 X"), tasks());

        // The run works through the registered tasks, and R1's TALDEVO_RLB_SEND2 must end in state
        // Y.
        Host.command("run");
        assertEquals("Y", value("SELECT STATE FROM INTF_TASK WHERE TYPE_CODE = 'TALDEVO_RLB_SEND2'"));
        // The back receipt R8 (kind B, BK_RLB_NUM R1) is executed after that run and writes one
        // MTM_UNSUBSCRIBE row for R1 with a 30000 ms timeout. BigDecimal equality includes scale,
        // so TIMEOUT_MS must come back with scale 0.
        assertEquals("true", wedge("RlbExecuteWedge", "5", "R8"));
        assertEquals(List.of(Map.of("ORD_PAPER", "R1", "ENDPOINT", "http://127.0.0.1:8080/mtm/WSUnsubscribe.asmx", "TIMEOUT_MS",
                new BigDecimal(30000))), rows("SELECT * FROM MTM_UNSUBSCRIBE"));
    }

    @Test
    void slcCheckSendsTheContractToSapAtOnce() throws Exception {
        sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (3, 'E03'), (9, 'TALDEVO_INTF_USER')",
            "INSERT INTO PSC (PSC_NUM, VENDEE_ID, VENDER_ID, OPR_ID) VALUES ('PSC1', 2, 1, 3), ('PSC2', 2, 1, 9)",
            "INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE) VALUES (1, 'SLC1', 'PSC1', 'OR'), (1, 'SLC2', 'PSC2', 'OR')",
            "INSERT INTO PUC (UNIT_ID, PUC_NUM, PSC_NUM) VALUES (2, 'PUC1', 'PSC1')",
            "INSERT INTO TALDEVO_SLC_UPLOAD_VIEW VALUES (1, 'SLC1', '800', 'SLC1', 'K2', 'K1', '1000', 'A', '1', '', '', DATE '2024-03-05',"
                + " 3, 300, '', '', '', '', '', '', '', '')",
            "INSERT INTO TALDEVO_SLC_UPLOAD_DTL_VIEW (UNIT_ID, SLC_NUM, MANDT, YHNO, ITEM, MATNR, QTY, PRICE, VGBEL, VGPOS, VBELN, POSNR)"
                + " VALUES (1, 'SLC1', '800', 'SLC1', '10', 'P1', 1, 100, '', '', '', ''), (1, 'SLC1', '800', 'SLC1', '20', 'P2', 2, 100,"
                + " '', '', '', '')");

        // SLC1 has an upload header, two detail rows and operator E03. SLC2's operator is
        // TALDEVO_INTF_USER and it has no upload rows. Both print true, but only SLC1 reaches
        // SAP_DOC_LINE.
        assertEquals("true", wedge("SlcCheckWedge", "1", "SLC1"));
        assertEquals("true", wedge("SlcCheckWedge", "1", "SLC2"));

        assertEquals(List.of("YHNO=SLC1 2"), sentToSap());
    }

    @Test
    void srcCheckLowersTheReturnableQuantitiesSuspendsTheReturnAndSendsItToSap() throws Exception {
        returns();
        sql("INSERT INTO SYS_USER (USER_ID, USER_CODE) VALUES (9, 'TALDEVO_INTF_USER')",
            "INSERT INTO PRC (UNIT_ID, PRC_NUM, RTC_NUM) VALUES (2, 'PRC1', 'RTC1')",
            "INSERT INTO RTC (RTC_NUM, VENDEE_ID, VENDER_ID, OPR_ID) VALUES ('RTC3', 3, 1, 3), ('RTC4', 3, 1, 3)",
            "INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SRC_TYPE) VALUES (1, 'SRC3', 'RTC3', 'RE'), (2, 'SRC4', 'RTC4', 'RE')",
            "INSERT INTO RTC_DTL (RTC_NUM, PROD_ID, QTY) VALUES ('RTC3', 1, 4), ('RTC3', 2, 1), ('RTC4', 1, 2), ('RTC4', 1, 2)",
            "INSERT INTO TALDEVO_SRC_UPLOAD_VIEW VALUES (1, 'SRC1', '800', 'SRC1', 'K3', 'K1', '1000', 'A', '1', '', '', DATE '2024-03-05',"
                + " 3, 300, '', '', '', '', '', '', '', '')",
            "INSERT INTO TALDEVO_SRC_UPLOAD_DTL_VIEW (UNIT_ID, SRC_NUM, MANDT, YHNO, ITEM, MATNR, QTY, PRICE, VGBEL, VGPOS, VBELN, POSNR)"
                + " VALUES (1, 'SRC1', '800', 'SRC1', '10', 'P1', 2, 100, '', '', '', ''), (1, 'SRC1', '800', 'SRC1', '20', 'P2', 1, 100,"
                + " '', '', '', '')");

        // SRC1 returns 2 of P1 and 1 of P2: P1's control goes from 5 to 3, while P2, which has no
        // control row, passes and gets no row.
        assertEquals("true", wedge("SrcCheckWedge", "1", "SRC1"));
        // SRC3 asks for 4 of P1 when only 3 remain after SRC1.
        assertEquals("SrcCheckWedge error:商品【P1】超出期货可退数量, 可退数量为：3", wedge("SrcCheckWedge", "1", "SRC3"));
        // SRC4, in unit 2, asks for 4 of P1 in two lines of 2. The 1 in its message is 3 less the
        // first line's 2, yet after the refusal the control still reads 3.
        assertEquals("SrcCheckWedge error:商品【P1】超出期货可退数量, 可退数量为：1", wedge("SrcCheckWedge", "2", "SRC4"));

        assertEquals(List.of("1=3"), returnable());
        // SRC1, and PRC1 (the purchase return contract on the same RTC1), end suspended (T). The
        // rest stay F, including the refused SRC3 and SRC4.
        assertEquals(List.of("PRC1 T", "SRC1 T", "SRC2 F", "SRC3 F", "SRC4 F"), rows("SELECT CONCAT_WS(' ', PRC_NUM, SUSPENDED) V FROM PRC"
                + " UNION ALL SELECT CONCAT_WS(' ', SRC_NUM, SUSPENDED) FROM SRC ORDER BY 1").stream().map(r -> r.get("V")).toList());
        assertEquals(List.of("YHNO=SRC1 2"), sentToSap());
        // After the checks, OWNER_ID 1 is left as a topic in the session's context.
        assertEquals(new BigDecimal(1), WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
    }

    @Test
    void srcUncheckGivesTheReturnableQuantitiesBack() throws Exception {
        returns();

        // Unchecking SRC1 gives back its 2 of P1 (5 + 2 = 7). SRC2, of type NR, gives nothing back
        // even though its RTC2 holds 4, and P2 still gets no row.
        assertEquals("true", wedge("SrcUncheckWedge", "1", "SRC1"));
        assertEquals("true", wedge("SrcUncheckWedge", "1", "SRC2"));

        assertEquals(List.of("1=7"), returnable());
    }

    @Test
    void sspCheckRegistersTheSapSendForABscUnit() throws Exception {
        sql("INSERT INTO PARTNER (OWNER_ID, PTNR_ID, PCR_LVL) VALUES (1, 2, 'A'), (1, 3, 'B')");

        // Unit 2 is a level A partner of owner 1 and gets a TALDEVO_SSP_SEND task. Unit 3, level
        // B, prints true but gets none. SSP1 itself needs no rows.
        assertEquals("true", wedge("SspCheckWedge", "2", "SSP1"));
        assertEquals("true", wedge("SspCheckWedge", "3", "SSP1"));

        assertEquals(List.of("TALDEVO_SSP_SEND SSP 2 SSP1 X"), tasks());
    }
}
