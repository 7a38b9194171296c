/*
 * These tests run TALDEVO_CUST_ADD against a customer and check what CRM received in CRM_MEMBER.
 * The member code that comes back is written into the person's records for the owner in the task's
 * param only. The system name sent depends on the PROFILES setting, and the endpoint comes from
 * settings. Customers created and then changed by TALDEVO_CUST_GEN are sent with their current
 * values, and a customer unknown to the given owner fails without writing anything.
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

class TaldevoCustAddSendToCrmWaiterTest extends HostTest {

    /**
     * Person 7 has owner rows for owners 1 and 2 but is a customer of owner 1 only. Grade, gender,
     * occupation, service unit 5 and waiter 3 are stored as codes or IDs, so the send has to
     * resolve them into the names and codes the test expects.
     */
    private static void customer() throws Exception {
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE) VALUES (5, 'S05')",
            "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, MOBILE_NUM, GENDER) VALUES (7, 'C007', '王芳', '13800000007', 'F'),"
                + " (3, 'E03', '李店员', NULL, 'M')",
            "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (7, 1, 'C007'), (7, 2, 'C007')",
            "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_GRD, SV_UNIT_ID, WAITER_ID, OCCUPATION) VALUES (7, 1, 'G', 5, 3, 'T')",
            "INSERT INTO CUST_GRD (CUST_GRD, CUST_GRD_NAME) VALUES ('G', '金卡')",
            "INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION) VALUES ('GENDER', 'F', '女'), ('OCCUPATION', 'T', '教师')",
            "INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) VALUES (7, 1, 'PROGRAM', 'POS')");
    }

    /**
     * An empty first CSV column becomes null in JUnit, so an unset profile must send TEST, and PRD
     * sends PRD.
     */
    @ParameterizedTest
    @CsvSource({",TEST", "PRD,PRD"})
    void memberCodeOfTheCrmIsWrittenBack(String profile, String system) throws Exception {
        Settings.set("PROFILES", profile);
        customer();

        assertEquals(0, Host.command("task", "TALDEVO_CUST_ADD", "extDocNum=7", "param=1"));

        Map<String, Object> member = rows("SELECT * FROM CRM_MEMBER").get(0);
        String code = (String) member.get("MEMBER_CODE");
        assertEquals(List.of("王芳", "13800000007", system, Settings.get("URL_TALDEVO_CUST_ADD_SEND_TO_CRM")),
                List.of(member.get("FULL_NAME"), member.get("MOBILE_NUM"), member.get("SYSTEM"), member.get("ENDPOINT")));
        String data = (String) member.get("MEMBER_DATA");
        // Each expected pair comes from a join: grade G gives 金卡, GENDER F gives 女, unit 5 gives
        // S05, waiter 3 gives E03, and occupation T gives 教师.
        for (String sent : List.of("PRSNL_CODE=C007", "CUST_GRD_NAME=金卡", "GENDER_NAME=女", "SV_UNIT_CODE=S05", "WAITER_CODE=E03",
                "OCCUPATION_NAME=教师", "ATTR_VAL=POS")) {
            assertTrue(data.contains(sent), sent);
        }
        // The member code returned by CRM replaces the person's code C007.
        assertEquals(code, value("SELECT PRSNL_CODE FROM SYS_PRSNL WHERE PRSNL_ID = 7"));
        // Only owner 1, the one given as param, gets the new code, while owner 2 keeps C007.
        assertEquals(List.of(code, "C007"), rows("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER ORDER BY OWNER_ID").stream()
                .map(r -> r.get("PRSNL_NUM")).toList());
        assertEquals(Map.of("STATE", "Y", "MSG", "同步成功"), rows("SELECT STATE, MSG FROM INTF_TASK").get(0));
    }

    @Test
    void generatedAndUpdatedMembersAreSentAsTheyNowAre() throws Exception {
        customer();
        // The generate rows are processed in ID order. Row 3 changes C6's mobile after C6 was
        // added with the same number as C5.
        sql("INSERT INTO SYS_USER (USER_ID, USER_CODE) VALUES (9, 'TALDEVO_INTF_USER')",
            "INSERT INTO TALDEVO_CUST_GENERATE (ID, ACT_TYPE, CUST_CODE, OWNER_CODE, FULL_NAME, MOBILE_NUM, GENDER) VALUES"
                + " (1, 'ADD', 'C5', 'S05', '张丽', '13816881234', 'F'), (2, 'ADD', 'C6', 'S05', '赵敏', '13816881234', 'F'),"
                + " (3, 'UPDATE', 'C6', 'S05', '赵敏', '13916880000', 'F')");
        for (String id : List.of("1", "2", "3")) {
            assertEquals(0, Host.command("task", "TALDEVO_CUST_GEN", "extDocNum=" + id));
        }
        // Customers that the generate tasks created under owner 5 are each sent for that owner.
        for (Object id : rows("SELECT CUST_ID FROM CUST WHERE OWNER_ID = 5 ORDER BY CUST_NUM").stream().map(r -> r.get("CUST_ID")).toList()) {
            assertEquals(0, Host.command("task", "TALDEVO_CUST_ADD", "extDocNum=" + id, "param=5"));
        }

        // C6 appears once, with the updated mobile 13916880000, so a send reads the customer as it
        // is now.
        assertEquals("张丽|13816881234|GENDER=F; 赵敏|13916880000|GENDER=F", text("SELECT FULL_NAME, MOBILE_NUM,"
                + " REGEXP_SUBSTR(MEMBER_DATA, 'GENDER=\\w*') FROM CRM_MEMBER ORDER BY MEMBER_CODE"));
    }

    @Test
    void customerUnknownToTheOwnerFailsAndChangesNothing() throws Exception {
        customer();

        // Owner 2 has no CUST row for customer 7, so the task exits with 1 and nothing is written
        // back.
        assertEquals(1, Host.command("task", "TALDEVO_CUST_ADD", "extDocNum=7", "param=2"));

        assertEquals(Map.of("STATE", "N", "MSG", "会员不存在:CUST_ID=7,OWNER_ID=2"), rows("SELECT STATE, MSG FROM INTF_TASK").get(0));
        assertEquals(0L, value("SELECT COUNT(*) FROM CRM_MEMBER"));
        assertEquals("C007", value("SELECT PRSNL_CODE FROM SYS_PRSNL WHERE PRSNL_ID = 7"));
    }
}
