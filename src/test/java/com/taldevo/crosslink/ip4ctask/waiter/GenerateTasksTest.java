/*
 * Runs the employee, product, member, point bill, voucher and retail bill generation tasks through
 * Host.command and checks the ERP rows they write. Setup seeds unit HQ (1), over U2 (2), over
 * shops S10 and S11, plus two colours, two specs of group 1 and members M1 and M2; codes in the
 * incoming rows resolve to these ids. A task command reads the TALDEVO_ staging row named by param
 * and writes its STATE and REASON back. A receive command stages the CSV files written by csv, and
 * a later run processes them. Exit code 0 means success and 1 a refusal, after which the target
 * tables gain nothing.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.HostTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The generate tasks for employees, products, members, point bills, vouchers and retail bills, run as the start runs them. */
class GenerateTasksTest extends HostTest {
    /**
     * JUnit creates a fresh directory for each test to hold the CSV files.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void erp() throws Exception {
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_TYPE, OWNER_ID) VALUES (1, 'HQ', 'U', NULL), (2, 'U2', 'U', 1),"
                + " (10, 'S10', 'S', 2), (11, 'S11', 'S', 2)",
            "INSERT INTO SYS_USER (USER_ID, USER_CODE) VALUES (9, 'TALDEVO_INTF_USER')",
            "INSERT INTO COLOR (COLOR_ID, COLOR_CODE) VALUES (1, 'RED'), (2, 'BLU')",
            "INSERT INTO SPEC (SPEC_ID, SPEC_GRP_ID, SPEC_NAME) VALUES (5, 1, 'M'), (6, 1, 'L')",
            "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_NUM) VALUES (100, 2, 'M1'), (101, 2, 'M2')",
            "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE) VALUES (100, 'M1'), (101, 'M2')",
            "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (100, 2, 'M1')");
    }

    /**
     * Writes the lines, header first, as UTF-8 to name.csv and returns the path for use as a
     * receive argument; reusing a name overwrites the earlier file.
     */
    private String csv(String name, String... lines) throws Exception {
        Path file = dir.resolve(name + ".csv");
        Files.write(file, List.of(lines), StandardCharsets.UTF_8);
        return file.toString();
    }

    @Test
    void employeeIsAddedThenUpdatedWithItsShop() throws Exception {
        sql("INSERT INTO TALDEVO_EMPLOYEE (EMPL_CODE, FULL_NAME, ACT_TYPE, OWNER_CODE, STATION, PRSNL_STATUS, BIRTHDAY, STATE)"
                + " VALUES ('E1', '张三', 'ADD', 'U2', 'S10', 'A', '1990-01-02', 'S'), ('E2', '李四', 'ADD', 'U2', 'S99', 'A', NULL, 'S')");

        // E1 names owner U2 and station S10, so the employee gets OWNER_ID 2 and a SHOP_EMP row
        // for shop 10.
        assertEquals(0, Host.command("task", "TALDEVO_EMPL_GEN", "param=E1"));
        assertEquals("Y|新增成功", lastTask());
        assertEquals("E1|张三|2|1990-01-02|10", text("SELECT EMPL_NUM, EMPL_NAME, OWNER_ID, BIRTHDAY, SHOP_ID"
                + " FROM EMPLOYEE A INNER JOIN SHOP_EMP B ON A.EMPL_ID = B.EMPL_ID"));

        // Switching to UPDATE with owner HQ and station S11 moves the same employee to owner 1 and
        // shop 11.
        sql("UPDATE TALDEVO_EMPLOYEE SET ACT_TYPE = 'UPDATE', FULL_NAME = '张三丰', OWNER_CODE = 'HQ', STATION = 'S11' WHERE EMPL_CODE = 'E1'");
        assertEquals(0, Host.command("task", "TALDEVO_EMPL_GEN", "param=E1"));
        assertEquals("Y|更新成功", lastTask());
        assertEquals("E1|张三丰|1|11", text("SELECT EMPL_NUM, EMPL_NAME, OWNER_ID, SHOP_ID FROM EMPLOYEE A INNER JOIN SHOP_EMP B"
                + " ON A.EMPL_ID = B.EMPL_ID"));
        assertEquals("Y|", text("SELECT STATE, REASON FROM TALDEVO_EMPLOYEE WHERE EMPL_CODE = 'E1'"));

        // Station S99 does not exist, so the task exits 1. The staging row gets N and the reason,
        // and an INTF_TASK_LOG entry names EMPL_CODE=E2; no second employee is made.
        assertEquals(1, Host.command("task", "TALDEVO_EMPL_GEN", "param=E2"));
        assertEquals("N|STATION[S99]不存在", lastTask());
        assertEquals("N|STATION[S99]不存在", text("SELECT STATE, REASON FROM TALDEVO_EMPLOYEE WHERE EMPL_CODE = 'E2'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM INTF_TASK_LOG WHERE TITLE = '员工数据' AND CONTENT LIKE '%EMPL_CODE=E2%'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM EMPLOYEE"));
    }

    @Test
    void productClassIsAddedThenUpdatedKeepingItsSingleSpecAndEdition() throws Exception {
        String columns = "INSERT INTO TALDEVO_PRODUCT (PROD_CLS_CODE, PROD_NAME, ACT_TYPE, PROD_CODE, MULTI_COLOR, MULTI_SPEC,"
                + " MULTI_EDITION, COLOR_CODE, SPEC_GRP_ID, SPEC_CODE, EDITION, STATE) VALUES ";
        sql(columns + "('P1', '衬衫', 'ADD', 'P1-R', 'T', 'F', 'F', 'RED', 1, 'M', 'A', 'S'),"
                + " ('P1', '衬衫', 'ADD', 'P1-B', 'T', 'F', 'F', 'BLU', 1, 'M', 'A', 'S'),"
                + " ('P2', '外套', 'ADD', 'P2-X', 'F', 'F', 'F', 'XXX', 1, 'M', 'A', 'S')");

        // P1 has many colours but one spec and one edition. The class therefore keeps spec 5 (M)
        // and edition A with COLOR_ID -1. Each product keeps its own colour (RED 1, BLU 2), with
        // spec -1 and edition #.
        assertEquals(0, Host.command("task", "TALDEVO_PROD_GEN", "param=P1"));
        assertEquals("Y|新增成功", lastTask());
        assertEquals("衬衫|-1|5|A", text("SELECT PROD_NAME, COLOR_ID, SPEC_ID, EDITION FROM PROD_CLS"));
        assertEquals("P1-B|2|-1|#; P1-R|1|-1|#", text("SELECT PROD_CODE, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT ORDER BY PROD_CODE"));

        // The update renames every P1 row and adds P1-G, giving three products under the one class
        // with spec and edition unchanged.
        sql("UPDATE TALDEVO_PRODUCT SET ACT_TYPE = 'UPDATE', PROD_NAME = '新衬衫' WHERE PROD_CLS_CODE = 'P1'",
            columns + "('P1', '新衬衫', 'UPDATE', 'P1-G', 'T', 'F', 'F', 'BLU', 1, 'M', 'A', 'S')");
        assertEquals(0, Host.command("task", "TALDEVO_PROD_GEN", "param=P1"));
        assertEquals("新衬衫|-1|5|A", text("SELECT PROD_NAME, COLOR_ID, SPEC_ID, EDITION FROM PROD_CLS"));
        assertEquals(3L, value("SELECT COUNT(*) FROM PRODUCT A INNER JOIN PROD_CLS B ON A.PROD_CLS_ID = B.PROD_CLS_ID"));
        assertEquals("Y", text("SELECT DISTINCT STATE FROM TALDEVO_PRODUCT WHERE PROD_CLS_CODE = 'P1'"));

        // Colour XXX is unknown, so P2 fails and no second class is made.
        assertEquals(1, Host.command("task", "TALDEVO_PROD_GEN", "param=P2"));
        assertEquals("N|颜色代码[XXX]不存在", text("SELECT STATE, REASON FROM TALDEVO_PRODUCT WHERE PROD_CLS_CODE = 'P2'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM PROD_CLS"));
    }

    @Test
    void receivedProductClassIsAddedThenUpdated() throws Exception {
        String master = "PROD_CLS_CODE,PROD_NAME,MULTI_COLOR,MULTI_SPEC,MULTI_EDITION,SPEC_GRP_ID,EDITION";
        String dtl = "PROD_CODE,COLOR_CODE,SPEC_CODE";
        // Q1 arrives as master and detail files and is multi-spec. The class carries spec -1 along
        // with colour -1 and edition B, and product Q1-M resolves RED to 1 and M to 5.
        assertEquals(0, Host.command("receive", "TALDEVO_PROD1_GEN", csv("m", master, "Q1,裤子,F,T,F,1,B"), csv("d", dtl, "Q1-M,RED,M")));
        Host.command("run");
        assertEquals("Y|新增成功", lastTask());
        assertEquals("裤子|-1|-1|B", text("SELECT PROD_NAME, COLOR_ID, SPEC_ID, EDITION FROM PROD_CLS"));
        assertEquals("Q1-M|1|5|#", text("SELECT PROD_CODE, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT"));

        // Receiving the same class again is an update: the name changes and Q1-L is added with
        // spec 6 beside Q1-M.
        Host.command("receive", "TALDEVO_PROD1_GEN", csv("m", master, "Q1,长裤,F,T,F,1,B"), csv("d", dtl, "Q1-M,RED,M", "Q1-L,RED,L"));
        Host.command("run");
        assertEquals("Y|更新成功", lastTask());
        assertEquals("长裤", value("SELECT PROD_NAME FROM PROD_CLS"));
        assertEquals("Q1-L|6; Q1-M|5", text("SELECT PROD_CODE, SPEC_ID FROM PRODUCT ORDER BY PROD_CODE"));

        // Q2's detail names colour XXX, so the run fails and no class is added.
        Host.command("receive", "TALDEVO_PROD1_GEN", csv("m", master, "Q2,裙子,T,F,F,1,B"), csv("d", dtl, "Q2-X,XXX,M"));
        Host.command("run");
        assertEquals("N|颜色代码[XXX]不存在", lastTask());
        assertEquals(1L, value("SELECT COUNT(*) FROM PROD_CLS"));
    }

    @Test
    void receivedMemberIsAddedThenUpdated() throws Exception {
        sql("INSERT INTO CUST_GRD (CUST_GRD, DISC_RATE) VALUES ('VIP', 0.9)");
        String head = "ACT_TYPE,CUST_CODE,OWNER_CODE,SV_UNIT_CODE,FULL_NAME,MOBILE_NUM,CUST_GRD,USERDEFINE1,BIRTHDAY";
        // M5 becomes a CUST row and a SYS_PRSNL row sharing its id. It gets owner 2, service unit
        // 10, the grade's discount 0.9, SHARED T and both statuses A, and USERDEFINE1 is stored as
        // the VIC_PROGRAM attribute.
        assertEquals(0, Host.command("receive", "TALDEVO_CUST_GEN", csv("c", head, "ADD,M5,U2,S10,王五,13800000000,VIP,WEB,1988-08-08")));
        Host.command("run");
        assertEquals("Y|成功", lastTask());
        assertEquals("王五|2|10|13800000000|1988-08-08|0.9|T|A|A", text("SELECT CUST_NAME, A.OWNER_ID, SV_UNIT_ID, A.MOBILE_NUM,"
                + " BIRTHDAY, DISC_RATE, SHARED, PRSNL_STATUS, CUST_STATUS FROM CUST A INNER JOIN SYS_PRSNL B ON A.CUST_ID = B.PRSNL_ID"
                + " WHERE B.PRSNL_CODE = 'M5'"));
        assertEquals("VIC_PROGRAM|WEB", text("SELECT ATTR_TYPE, ATTR_VAL FROM CUST_ATTR"));

        // An empty SV_UNIT_CODE clears the service unit to null. The new USERDEFINE1 replaces the
        // attribute value, so there is still one CUST_ATTR row.
        Host.command("receive", "TALDEVO_CUST_GEN", csv("c", head, "UPDATE,M5,U2,,王五五,13900000000,VIP,APP,"));
        Host.command("run");
        assertEquals("Y|成功", lastTask());
        assertEquals("王五五|null|13900000000", text("SELECT CUST_NAME, SV_UNIT_ID, MOBILE_NUM FROM CUST WHERE CUST_NUM = 'M5'"));
        assertEquals("VIC_PROGRAM|APP", text("SELECT ATTR_TYPE, ATTR_VAL FROM CUST_ATTR"));

        // Service unit S99 does not exist, so M6 is not created.
        Host.command("receive", "TALDEVO_CUST_GEN", csv("c", head, "ADD,M6,U2,S99,赵六,,VIP,WEB,"));
        Host.command("run");
        assertEquals("N|服务组织代码[S99]不存在", lastTask());
        assertEquals(0L, value("SELECT COUNT(*) FROM CUST WHERE CUST_NUM = 'M6'"));
    }

    @Test
    void receivedMemberUpdateStoresItsProgramBesideOtherAttributes() throws Exception {
        // M1 already has a VIC_LEVEL attribute that must survive an update adding VIC_PROGRAM; a
        // file with only five columns is accepted.
        sql("INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) VALUES (100, 2, 'VIC_LEVEL', 'GOLD')");
        Host.command("receive", "TALDEVO_CUST_GEN", csv("c", "ACT_TYPE,CUST_CODE,OWNER_CODE,FULL_NAME,USERDEFINE1", "UPDATE,M1,U2,张一,APP"));
        Host.command("run");
        assertEquals("Y|成功", lastTask());
        assertEquals("VIC_LEVEL|GOLD; VIC_PROGRAM|APP", text("SELECT ATTR_TYPE, ATTR_VAL FROM CUST_ATTR ORDER BY 1"));
    }

    @Test
    void receivedPointBillsAreAddedCheckedAndExecuted() throws Exception {
        sql("INSERT INTO CUST_CARD (CUST_ID, OWNER_ID, CARD_NUM) VALUES (100, 2, 'C100')");
        String master = csv("m", "UNIT_CODE,BPB_NUM,PROGRESS,DOC_DATE,REMARKS", "U2,B1,CK,2024-03-01,月度", "U2,B2,EX,2024-03-02,月度");
        String head = "BPB_NUM,CUST_CODE,CARD_NUM,ADJ_POINTS,REMARKS";

        // Card C999 is not on file, so the whole receive is refused with exit 1 and nothing is
        // staged in TALDEVO_BPB_GENERATE.
        assertEquals(1, Host.command("receive", "TALDEVO_BPB_GEN", master, csv("d", head, "B1,M1,C999,10,")));
        assertEquals(0L, value("SELECT COUNT(*) FROM TALDEVO_BPB_GENERATE"));

        // Three detail rows over two bills: B1 has two members and B2 has one. Blank card numbers
        // are stored as null.
        assertEquals(0, Host.command("receive", "TALDEVO_BPB_GEN", master, csv("d", head, "B1,M1,C100,10,生日", "B1,M2,,-5,退货",
                "B2,M1,,7,生日")));
        Host.command("run");
        // Each incoming bill gets its own task and a new number in order, B1 becoming BPB00000001
        // and B2 BPB00000002. Each keeps its date and its progress, CK or EX.
        assertEquals("Y|生成积分调整清单[U2,BPB00000001]; Y|生成积分调整清单[U2,BPB00000002]",
                text("SELECT STATE, MSG FROM INTF_TASK ORDER BY TASK_ID"));
        assertEquals("BPB00000001|2024-03-01|CK; BPB00000002|2024-03-02|EX", text("SELECT BPB_NUM, DOC_DATE, PROGRESS FROM BPB"
                + " WHERE UNIT_ID = 2 ORDER BY BPB_NUM"));
        // Member codes M1 and M2 resolve to customers 100 and 101 under owner 2, and signed point
        // adjustments are kept as given.
        assertEquals("BPB00000001|100|2|C100|10; BPB00000001|101|2|null|-5; BPB00000002|100|2|null|7", text("SELECT BPB_NUM,"
                + " CUST_ID, CUST_OWNER_ID, CARD_NUM, ADJ_POINTS FROM BPB_DTL ORDER BY BPB_NUM, CUST_ID"));
    }

    @Test
    void voucherIsAddedCheckedOrPostedAndItsSourceRowMarked() throws Exception {
        // Account 50 links vender U2 (2) to vendee HQ (1), which V1 and V2 resolve to; V3 names
        // vendee XX and has no date.
        sql("INSERT INTO CA (CA_ID, VENDER_ID, VENDEE_ID) VALUES (50, 2, 1)",
            "INSERT INTO TALDEVO_CAV (UNIT_CODE, CAV_NUM, ACT_TYPE, PROGRESS, DOC_DATE, STATE) VALUES"
                + " ('U2', 'V1', 'ADD', 'CK', '2024-03-01', 'S'), ('U2', 'V2', 'ADD', 'PS', '2024-03-02', 'S'), ('U2', 'V3', 'ADD', 'CK', NULL, 'S')",
            "INSERT INTO TALDEVO_CAV_DTL (UNIT_CODE, CAV_NUM, VENDER_CODE, VENDEE_CODE, VAL) VALUES"
                + " ('U2', 'V1', 'U2', 'HQ', 100), ('U2', 'V2', 'U2', 'HQ', 200), ('U2', 'V3', 'U2', 'XX', 1)");

        // V1 becomes CAV00000001 with progress CK, and V2 with PS follows as CAV00000002; both
        // detail lines get CA_ID 50.
        assertEquals(0, Host.command("task", "TALDEVO_CAV_GEN", "param=U2,V1"));
        assertEquals("Y|生成往来账凭证[U2,CAV00000001]", lastTask());
        assertEquals(0, Host.command("task", "TALDEVO_CAV_GEN", "param=U2,V2"));
        assertEquals("CAV00000001|2024-03-01|CK|50|100; CAV00000002|2024-03-02|PS|50|200", text("SELECT A.CAV_NUM, DOC_DATE,"
                + " PROGRESS, CA_ID, VAL FROM CAV A INNER JOIN CAV_DTL B ON A.UNIT_ID = B.UNIT_ID AND A.CAV_NUM = B.CAV_NUM"
                + " WHERE A.UNIT_ID = 2 ORDER BY A.CAV_NUM"));

        // No account links U2 to XX, so V3 is refused. Its source row is marked N with that
        // reason, while V1 and V2 are marked Y, and only two vouchers exist.
        assertEquals(1, Host.command("task", "TALDEVO_CAV_GEN", "param=U2,V3"));
        assertEquals("N|往来账户[U2,XX]不存在", lastTask());
        assertEquals("V1|Y|; V2|Y|; V3|N|往来账户[U2,XX]不存在", text("SELECT CAV_NUM, STATE, REASON FROM TALDEVO_CAV ORDER BY CAV_NUM"));
        assertEquals(2L, value("SELECT COUNT(*) FROM CAV"));
    }

    @Test
    void receivedRetailBillIsAddedWithLinesAndPayments() throws Exception {
        sql("INSERT INTO PRODUCT (PROD_ID, PROD_CLS_ID, PROD_CODE) VALUES (300, 30, 'SKU1'), (301, 30, 'SKU2')",
            "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE) VALUES (1, 'CASH'), (2, 'CARD')");
        String master = "SHOP_CODE,RLB_NUM,CUST_CODE,DOC_DATE,TTL_QTY,TTL_VAL";
        // The second line is 2 pieces at 100 with rate 0.75, giving 75 each and 150. With the
        // first line's 100, the bill totals 3 pieces and 250, matching 50 cash plus 200 card.
        String dtl = csv("d", "PROD_CODE,QTY,UNIT_PRICE,DISC_RATE,FNL_PRICE,VAL", "SKU1,1,100,1,100,100", "SKU2,2,100,0.75,75,150");
        String pay = csv("p", "PAY_MODE_CODE,PAY_VAL", "CASH,50", "CARD,200");

        assertEquals(0, Host.command("receive", "TALDEVO_RLB_GEN", csv("m", master, "S10,R1,M1,2024-03-05,3,250"), dtl, pay));
        Host.command("run");
        assertEquals("Y|成功", lastTask());
        // Shop S10 resolves to shop 10 and its owner unit 2, and member M1 to customer 100 under
        // owner 2; the bill is stored with APV_REQD F.
        assertEquals("10|R1|2|2024-03-05|F|100|2|3", text("SELECT SHOP_ID, RLB_NUM, UNIT_ID, DOC_DATE, APV_REQD, CUST_ID,"
                + " CUST_OWNER_ID, TTL_QTY FROM RLB"));
        // Each line also keeps its final price as ORG_FNL_PRICE and gets GROUP_ID 0.
        assertEquals("300|1|100|100|0; 301|2|75|75|0", text("SELECT PROD_ID, QTY, FNL_PRICE, ORG_FNL_PRICE, GROUP_ID FROM RLB_DTL"
                + " WHERE SHOP_ID = 10 AND RLB_NUM = 'R1' ORDER BY PROD_ID"));
        assertEquals("1|50; 2|200", text("SELECT PAY_MODE_ID, PAY_VAL FROM RLB_PAY WHERE SHOP_ID = 10 AND RLB_NUM = 'R1' ORDER BY 1"));

        // Customer code M9 does not exist, so R2 is refused and only R1 remains.
        Host.command("receive", "TALDEVO_RLB_GEN", csv("m", master, "S10,R2,M9,2024-03-05,3,250"), dtl, pay);
        Host.command("run");
        assertEquals("N|顾客编码[M9]不正确", lastTask());
        assertEquals(1L, value("SELECT COUNT(*) FROM RLB"));
    }
}
