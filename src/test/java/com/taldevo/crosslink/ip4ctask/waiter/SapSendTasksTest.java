/*
 * Each test inserts source rows into TALDEVO view tables and runs one SAP send task per document
 * through Host.command. It then reads the STATE and MSG of the newest INTF_TASK row and the
 * flattened FIELDS strings that SAP recorded per part, ordered by document and line. Voucher
 * numbers count up from 4900000001 within a test, so the order of the task calls fixes which
 * number each call expects. Refused or not-found documents leave no SAP_DOC row, so later line
 * lookups see only accepted documents.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.util.List;

/** The SAP send tasks, run as the start runs them; SAP's stand-in keeps what it received in SAP_DOC and SAP_DOC_LINE. */
class SapSendTasksTest extends HostTest {

    /** Runs the task and gives the STATE and MSG stored on its INTF_TASK row. */
    private static List<Object> task(String type, String... fields) throws Exception {
        // Builds the command line as "task", the type code, then each key=value field in the given
        // order. The exit code of Host.command is not checked here, because the tests assert on
        // the stored STATE instead.
        String[] args = new String[fields.length + 2];
        args[0] = "task";
        args[1] = type;
        System.arraycopy(fields, 0, args, 2, fields.length);
        Host.command(args);
        // Ordering by TASK_ID descending puts the row of the task just run first, so earlier tasks
        // in the same test do not hide its result.
        return List.of(value("SELECT STATE FROM INTF_TASK ORDER BY TASK_ID DESC"), value("SELECT MSG FROM INTF_TASK ORDER BY TASK_ID DESC"));
    }

    /**
     * Sorting by DOC_NO and then LINE_NO keeps the lines of each document together, in the order
     * the documents were accepted; sublists in the tests depend on this order.
     */
    private static List<Object> lines(String part) throws Exception {
        return rows("SELECT FIELDS FROM SAP_DOC_LINE WHERE PART = ? ORDER BY DOC_NO, LINE_NO", part).stream()
                .map(r -> r.get("FIELDS")).toList();
    }

    /**
     * The SLC and SRC views share one column layout, so only the table prefix and the NUM column
     * change with kind. Each call gives one header and two detail lines (ITEM 10 and 20). The
     * header YHNO carries a trailing space, and the expected header line shows YHNO without it.
     * ERDAT, AEDAT and SP_DAT are filled but do not appear in the sent header.
     */
    private static void insertSlc(String kind, String num) throws Exception {
        update("INSERT INTO TALDEVO_" + kind + "_UPLOAD_VIEW (UNIT_ID, " + kind + "_NUM, MANDT, YHNO, KUNNR, KUNNR2, SALES_ORG, TYPE, STATUS,"
                + " VGBEL, VBELN, DOC_DAT, AMOUNT, SUM_VALUE, ERDAT, ERNAME, AEDAT, AENAME, SP_NAME, SP_DAT, REJ_RESON, MARK) VALUES (2, ?,"
                + " '800', ?, 'K1', 'K2', '1000', 'A', '1', 'V1', 'B1', DATE '2024-03-05', 3, 300, '20240301', '张三', '20240302', '李四',"
                + " '王五', '20240303', '', 'M')", num, num + " ");
        update("INSERT INTO TALDEVO_" + kind + "_UPLOAD_DTL_VIEW (UNIT_ID, " + kind + "_NUM, MANDT, YHNO, ITEM, MATNR, QTY, PRICE, VGBEL,"
                + " VGPOS, VBELN, POSNR) VALUES (2, ?, '800', ?, '10', 'M1', 1, 100, 'V1', '1', 'B1', '10'),"
                + " (2, ?, '800', ?, '20', 'M2', 2, 100, 'V1', '2', 'B1', '20')", num, num, num, num);
    }

    @Test
    void slcSendUploadsSlcAndSrcDocuments() throws Exception {
        insertSlc("SLC", "SLC1");
        insertSlc("SRC", "SRC1");

        // Both kinds are accepted, and the voucher number rises by one per accepted document,
        // giving 4900000001 and then 4900000002.
        assertEquals(List.of("Y", "EV_MSG=S:已接收,凭证4900000001 "),
                task("TALDEVO_SLC_SEND", "srcDocType=SLC", "srcDocUnitId=2", "srcDocNum=SLC1"));
        assertEquals(List.of("Y", "EV_MSG=S:已接收,凭证4900000002 "),
                task("TALDEVO_SLC_SEND", "srcDocType=SRC", "srcDocUnitId=2", "srcDocNum=SRC1"));
        // The document type selects the view and the key is unit and number, so SLC1 asked for as
        // SRC is not found. The message names that view and the key [2,SLC1], and the task ends in
        // state N.
        assertEquals(List.of("N", "表[TALDEVO_SRC_UPLOAD_VIEW]中记录[2,SLC1]不存在"),
                task("TALDEVO_SLC_SEND", "srcDocType=SRC", "srcDocUnitId=2", "srcDocNum=SLC1"));

        // DOC_DAT DATE '2024-03-05' is sent as 20240305, and numbers get four decimals: AMOUNT 3
        // becomes 3.0000 and SUM_VALUE 300 becomes 300.0000.
        String header = "MANDT=800, YHNO=%s, KUNNR=K1, KUNNR2=K2, SALES_ORG=1000, TYPE=A, STATUS=1, VGBEL=V1, VBELN=B1,"
                + " DOC_DAT=20240305, AMOUNT=3.0000, SUM_VALUE=300.0000, ERNAME=张三, AENAME=李四, SP_NAME=王五, REJ_RESON=, MARK=M";
        // Only two headers exist, so the failed third task sent nothing.
        assertEquals(List.of(String.format(header, "SLC1"), String.format(header, "SRC1")), lines("CS_JMYH_HEADER"));
        // The first two item lines belong to SLC1 because its document number is lower; SRC1's
        // lines follow them.
        assertEquals(List.of(
                "MANDT=800, YHNO=SLC1, ITEM=10, MATNR=M1, QTY=1.0000, PRICE=100.0000, VGBEL=V1, VGPOS=1, VBELN=B1, POSNR=10",
                "MANDT=800, YHNO=SLC1, ITEM=20, MATNR=M2, QTY=2.0000, PRICE=100.0000, VGBEL=V1, VGPOS=2, VBELN=B1, POSNR=20"),
                lines("IT_JMYH_ITEM").subList(0, 2));
        // Both document kinds go to the same SAP function.
        assertEquals(List.of("ZDRP_TO_SAP_JMYH", "ZDRP_TO_SAP_JMYH"), rows("SELECT FUNC_NAME FROM SAP_DOC ORDER BY DOC_NO")
                .stream().map(r -> r.get("FUNC_NAME")).toList());
    }

    @Test
    void adjsSendPostsTheLossWithNegatedQuantities() throws Exception {
        sql("INSERT INTO TALDEVO_ADJS_VIEW (UNIT_ID, GDN_NUM, SRC_DOC_NUM, FSCL_DATE, WAREH_CODE, PROD_CODE, QTY) VALUES"
                + " (2, 'GDN1', 'STB1', DATE '2024-03-05', 'W01', 'P1', 3), (2, 'GDN1', 'STB1', DATE '2024-03-05', 'W01', 'P2', 1.5)");

        assertEquals(List.of("Y", "MBLNR=4900000001,MESSAGE=物料凭证4900000001已过账"),
                task("TALDEVO_ADJS_SEND", "srcDocType=GDN", "srcDocUnitId=2", "srcDocNum=GDN1"));
        // The lookup keys on unit and number, so the same GDN1 under unit 3 is missing, and the
        // message names the key [3,GDN1].
        assertEquals(List.of("N", "表[GDN]中记录[3,GDN1]不存在"),
                task("TALDEVO_ADJS_SEND", "srcDocType=GDN", "srcDocUnitId=3", "srcDocNum=GDN1"));

        // One header goes out per document: FSCL_DATE becomes BLDAT, WAREH_CODE becomes LGORT and
        // SRC_DOC_NUM becomes BKTXT.
        assertEquals(List.of("BLDAT=20240305, LGORT=W01, BKTXT=STB1"), lines("IV_INPUT"));
        // Each quantity is sent with its sign flipped, so 3 becomes -3.0000 and 1.5 becomes
        // -1.5000.
        assertEquals(List.of("MATNR=P1, MENGE=-3.0000", "MATNR=P2, MENGE=-1.5000"), lines("PDSL"));
    }

    @Test
    void stbSendUploadsTransferOutAndIn() throws Exception {
        // STB2 has no transfer-in number or date and no detail rows, which sets up the refusal
        // checked further down.
        sql("INSERT INTO TALDEVO_STB_RESULT_VIEW (UNIT_ID, STB_NUM, BILLNO, FORM, SALENO, PURCNO, DRP_OUT_NO, OUTDATE, DRP_IN_NO, INDATE,"
                + " LGORT_OUT, LGORT_IN, DRP_DATE, DRP_TIME, DIFF) VALUES (2, 'STB1', 'STB1', 'DB', 'S1', 'P1', 'GDN1', '20240305',"
                + " 'GRN1', '20240306', 'W01', 'W02', '20240306', '101500', 'N'), (2, 'STB2', 'STB2', 'DB', 'S2', 'P2', 'GDN2',"
                + " '20240305', '', '', 'W01', 'W02', '20240305', '090000', 'N')",
            "INSERT INTO TALDEVO_STB_RESULT_DTL_VIEW (UNIT_ID, STB_NUM, MATNR, MENGE, MENGE_OUT, MENGE_IN) VALUES"
                + " (2, 'STB1', 'M1', 5, 5, 4), (2, 'STB1', 'M2', 2, 2, 2)");

        // The GDN and GRN sends read the same STB1 rows and each post their own document, so they
        // get consecutive vouchers.
        assertEquals(List.of("Y", "ERR_FLG=T,MBLNR=4900000001,MESSAGE=物料凭证4900000001已过账"),
                task("TALDEVO_STB_SEND", "srcDocType=GDN", "srcDocUnitId=2", "srcDocNum=STB1"));
        assertEquals(List.of("Y", "ERR_FLG=T,MBLNR=4900000002,MESSAGE=物料凭证4900000002已过账"),
                task("TALDEVO_STB_SEND", "srcDocType=GRN", "srcDocUnitId=2", "srcDocNum=STB1"));
        // When SAP answers with a message and no voucher, the task fails with state N, and the
        // message carries the function name and SAP's text.
        assertEquals(List.of("N", "SAP接口[ZAFS_F_DRP2ECC_BSC]返回消息[单据没有明细]"),
                task("TALDEVO_STB_SEND", "srcDocType=GDN", "srcDocUnitId=2", "srcDocNum=STB2"));

        // Index 1 is the header of the second accepted document, the GRN send. It shows every
        // result-view column passed through as text.
        assertEquals("BILLNO=STB1, FORM=DB, SALENO=S1, PURCNO=P1, DRP_OUT_NO=GDN1, OUTDATE=20240305, DRP_IN_NO=GRN1, INDATE=20240306,"
                + " LGORT_OUT=W01, LGORT_IN=W02, DRP_DATE=20240306, DRP_TIME=101500, DIFF=N", lines("IV_INPUT").get(1));
        // Entries 2 and 3 are the items of the second document, because each STB1 document carries
        // two lines.
        assertEquals(List.of("MATNR=M1, MENGE=5.0000, MENGE_OUT=5.0000, MENGE_IN=4.0000",
                "MATNR=M2, MENGE=2.0000, MENGE_OUT=2.0000, MENGE_IN=2.0000"), lines("SFHITEM").subList(2, 4));
        // The refused STB2 call kept no document, so only the two accepted sends count.
        assertEquals(2L, value("SELECT COUNT(*) FROM SAP_DOC"));
    }

    @Test
    void sspSendUploadsThePlan() throws Exception {
        sql("INSERT INTO TALDEVO_SSP_VIEW (UNIT_ID, SSP_NUM, KUNNR, GJAHR, YUE, RENWU) VALUES (2, 'SSP1', 'K1', 2024, 3, 1000),"
                + " (2, 'SSP3', 'K1', 2024, 4, 500)",
            "INSERT INTO TALDEVO_SSP_DTL_VIEW (UNIT_ID, SSP_NUM, KUNNR, GJAHR, YUE, ZEILE, ZPERNR, ZNAME, RENWU) VALUES"
                + " (2, 'SSP1', 'K1', 2024, 3, 1, 1001, '张三', 600), (2, 'SSP1', 'K1', 2024, 3, 2, 1002, '李四', 400)");

        // SSP1 has a header and two detail lines, so SAP accepts it and returns a voucher within
        // its text.
        assertEquals(List.of("Y", "zno=0,ztype=S,text=任务已保存,凭证4900000001"),
                task("TALDEVO_SSP_SEND", "srcDocType=SSP", "srcDocUnitId=2", "srcDocNum=SSP1"));
        // SSP2 was never inserted, so the lookup fails before anything is sent.
        assertEquals(List.of("N", "表[TALDEVO_SSP_VIEW]中记录[2,SSP2]不存在"),
                task("TALDEVO_SSP_SEND", "srcDocType=SSP", "srcDocUnitId=2", "srcDocNum=SSP2"));
        // SSP3 has a header but no detail rows, and SAP refuses it.
        assertEquals(List.of("N", "SAP接口[ZFX_SD_TASK]返回消息[任务没有明细]"),
                task("TALDEVO_SSP_SEND", "srcDocType=SSP", "srcDocUnitId=2", "srcDocNum=SSP3"));

        // Only SSP1's header remains, because the refused SSP3 document was not kept. RENWU 1000
        // is sent as 1000.0000.
        assertEquals(List.of("KUNNR=K1, GJAHR=2024, YUE=3, RENWU=1000.0000"), lines("IT_HEADER"));
        assertEquals(List.of("KUNNR=K1, GJAHR=2024, YUE=3, ZEILE=1, ZPERNR=1001, ZNAME=张三, RENWU=600.0000",
                "KUNNR=K1, GJAHR=2024, YUE=3, ZEILE=2, ZPERNR=1002, ZNAME=李四, RENWU=400.0000"), lines("IT_ITEM"));
    }

    @Test
    void rlbSendUploadsTheSlipAndFailsOnSapsRefusal() throws Exception {
        // The RLB parts use two decimals, and 300.005 is expected as 300.01, so the value is
        // rounded upward at the half. ZRATE 0.12345 keeps four places, which gives 0.1235. RLB2
        // has no card, org, detail or seller rows.
        sql("INSERT INTO TALDEVO_RLB_VIEW (UNIT_ID, RLB_NUM, SALESFLOW, PARTN_NUMB, SUM_VALUE, AMOUNT, CASH, BANK_VALUE, DAIJIN_VALUE,"
                + " CARD_VALUE, CZCARD_VALUE, HKCARD_VALUE, CFLAG) VALUES (2, 'RLB1', 'F1', 'K1', 300.005, 10, 5, 100, 20, 0, 80, 0, 'N'),"
                + " (2, 'RLB2', 'F2', 'K1', 0, 0, 0, 0, 0, 0, 0, 0, 'N')",
            "INSERT INTO TALDEVO_RLB_CARD_VIEW (UNIT_ID, RLB_NUM, CZCARDNO, NSUMECASH) VALUES (2, 'RLB1', 'C1', 80)",
            "INSERT INTO TALDEVO_RLB_ORG_VIEW (UNIT_ID, RLB_NUM, ZSALESFLOW) VALUES (2, 'RLB1', 'Z1')",
            "INSERT INTO TALDEVO_RLB_DTL_VIEW (UNIT_ID, RLB_NUM, SALESFLOW, MATERIAL, REQ_QTY, COND_VALUE, USAGE_IND, DOC_DATE, REQ_TIME,"
                + " CUST_MAT35, ERDAT, CASH_VALUE) VALUES (2, 'RLB1', 'F1', 'M1', 1, 100, 'A', DATE '2024-03-05', '101500', 'C35',"
                + " DATE '2024-03-06', 100), (2, 'RLB1', 'F1', 'M2', 2, 200, 'A', DATE '2024-03-05', '101600', 'C36', DATE '2024-03-06', 120)",
            "INSERT INTO TALDEVO_RLB_SELLER_VIEW (UNIT_ID, RLB_NUM, KUNNR, DOC_DATE, SALESFLOW, ZPERNR, ZNAME, CASH, ZCARD_VALUE, ZRATE,"
                + " ZFLAG) VALUES (2, 'RLB1', 'K1', DATE '2024-03-05', 'F1', '1001', '张三', 5, 80, 0.12345, 'I')");

        assertEquals(List.of("Y", "MSG=S:已接收,凭证4900000001"),
                task("TALDEVO_RLB_SEND", "srcDocType=RLB", "srcDocUnitId=2", "srcDocNum=RLB1"));
        assertEquals(List.of("N", "SAP接口[ZFX_SD_SALEFLOW_DEAL]返回消息[E:交易没有明细]"),
                task("TALDEVO_RLB_SEND", "srcDocType=RLB", "srcDocUnitId=2", "srcDocNum=RLB2"));

        // The org view's ZSALESFLOW is stored on the document row itself and not as a line.
        // Reading a single value also shows that only RLB1's document exists.
        assertEquals("ZSALESFLOW=Z1", value("SELECT FIELDS FROM SAP_DOC"));
        assertEquals(List.of("SALESFLOW=F1, PARTN_NUMB=K1, SUM_VALUE=300.01, AMOUNT=10.00, CASH=5.00, BANK_VALUE=100.00,"
                + " DAIJIN_VALUE=20.00, CARD_VALUE=0.00, CZCARD_VALUE=80.00, HKCARD_VALUE=0.00, CFLAG=N"), lines("ZSALES_HEADER"));
        assertEquals(List.of("SALESFLOW=F1, MATERIAL=M1, REQ_QTY=1.00, COND_VALUE=100.00, USAGE_IND=A, DOC_DATE=20240305,"
                + " REQ_TIME=101500, CUST_MAT35=C35, ERDAT=20240306, CASH_VALUE=100.00", "SALESFLOW=F1, MATERIAL=M2, REQ_QTY=2.00,"
                + " COND_VALUE=200.00, USAGE_IND=A, DOC_DATE=20240305, REQ_TIME=101600, CUST_MAT35=C36, ERDAT=20240306, CASH_VALUE=120.00"),
                lines("IT_ZSALESFLOW"));
        assertEquals(List.of("KUNNR=K1, DOC_DATE=20240305, SALESFLOW=F1, ZPERNR=1001, ZNAME=张三, CASH=5.00, ZCARD_VALUE=80.00,"
                + " ZRATE=0.1235, ZFLAG=I"), lines("IT_DRP"));
        // The card view's NSUMECASH column is sent under the name CONSUMECASH.
        assertEquals(List.of("CZCARDNO=C1, CONSUMECASH=80.00"), lines("IT_CARD_CONSUME"));
    }
}
