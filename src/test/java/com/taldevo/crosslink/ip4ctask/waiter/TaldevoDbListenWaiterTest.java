/*
 * Running TALDEVO_DB_LISTEN scans the TALDEVO inbound tables for rows in state X and registers one
 * queued INTF_TASK per row, with its type, parameters, remarks and resolved source document. At
 * the same time it marks the rows it took, so a later listen skips them. All marks and
 * registrations belong to one transaction, and a failing insert undoes every one. updateState
 * writes a row's state and reason on its own, so its write stays even when the caller's
 * transaction rolls back.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import host.Host;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

class TaldevoDbListenWaiterTest extends HostTest {

    @Test
    void listenMarksPendingRowsAndRegistersOneTaskEach() throws Exception {
        // Employee E2 is already in state Y, and the two product rows are identical. The other
        // tables hold one pending row each, so nine tasks are expected.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE) VALUES (2, 'U2'), (3, 'U3')",
            "INSERT INTO TALDEVO_EMPLOYEE (EMPL_CODE, FULL_NAME, STATE) VALUES ('E1', '张三', 'X'), ('E2', '李四', 'Y')",
            "INSERT INTO TALDEVO_PRODUCT (PROD_CLS_CODE, PROD_NAME, STATE) VALUES ('P1', '衬衫', 'X'), ('P1', '衬衫', 'X')",
            "INSERT INTO TALDEVO_SLC (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'SLC1', 'X')",
            "INSERT INTO TALDEVO_SLO (UNIT_CODE, SLO_NUM, STATE) VALUES ('U2', 'SLO1', 'X')",
            "INSERT INTO TALDEVO_RCV_TASK_RESULT (UNIT_CODE, TASK_DOC_TYPE, TASK_DOC_UNIT_CODE, TASK_DOC_NUM, STATE)"
                + " VALUES ('U2', 'SRC', 'U3', 'SRC9', 'X')",
            "INSERT INTO TALDEVO_SPN (UNIT_CODE, SPN_NUM, STATE) VALUES ('U2', 'SPN1', 'X')",
            "INSERT INTO TALDEVO_CAV (UNIT_CODE, CAV_NUM, STATE) VALUES ('U2', 'CAV1', 'X')",
            "INSERT INTO TALDEVO_SLC_CK_RESULT (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'SLC1', 'X')",
            "INSERT INTO TALDEVO_SRC_CK_RESULT (UNIT_CODE, SRC_NUM, SRC_STATE, STATE) VALUES ('U3', 'SRC9', 'T', 'X')");

        assertEquals(0, Host.command("task", "TALDEVO_DB_LISTEN"));

        List<Map<String, Object>> tasks = rows("SELECT TYPE_CODE, PARAM, REMARKS, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM"
                + " FROM INTF_TASK WHERE STATE = 'X' ORDER BY TASK_ID");
        // E2 gets no task, and the duplicate product rows yield a single PROD_GEN task. The order
        // follows the table scan, which is fixed.
        assertEquals(List.of("TALDEVO_EMPL_GEN", "TALDEVO_PROD_GEN", "TALDEVO_SLC_GEN", "TALDEVO_SLO_GEN", "TALDEVO_SRC_GRN_GEN",
                "TALDEVO_SPN_GEN", "TALDEVO_CAV_GEN", "TALDEVO_SLC_CHECK", "TALDEVO_SRC_CHECK"),
                tasks.stream().map(t -> t.get("TYPE_CODE")).toList());
        assertEquals("E1", tasks.get(0).get("PARAM"));
        assertEquals("员工编码[E1]员工名称[张三]", tasks.get(0).get("REMARKS"));
        // A receive-task result puts all four key values, comma-joined, into PARAM.
        assertEquals("U2,SRC,U3,SRC9", tasks.get(4).get("PARAM"));
        assertEquals("SLC", tasks.get(7).get("SRC_DOC_TYPE"));
        // Unit code U2 is resolved through SYS_UNIT to 2; compareTo is used so a different
        // BigDecimal scale still matches.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) tasks.get(7).get("SRC_DOC_UNIT_ID")));
        // The SRC check takes its unit from the row's own U3 (id 3), not from a separate unit
        // column, and its remarks include SRC_STATE T.
        assertEquals("退销合同[U3,SRC9],审核标志[T]", tasks.get(8).get("REMARKS"));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) tasks.get(8).get("SRC_DOC_UNIT_ID")));
        assertEquals("SRC9", tasks.get(8).get("SRC_DOC_NUM"));
        assertEquals("Y", value("SELECT STATE FROM TALDEVO_EMPLOYEE WHERE EMPL_CODE = 'E2'"));
        // Every SRC check row has left state X for S, which shows that taken rows are marked.
        assertEquals(0L, value("SELECT COUNT(*) FROM TALDEVO_SRC_CK_RESULT WHERE STATE <> 'S'"));

        sql("INSERT INTO TALDEVO_SLC (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'SLC2', 'X')",
            "INSERT INTO INTF_TASK (TYPE_CODE, STATE) VALUES ('TALDEVO_DB_LISTEN', 'X')");
        // The run prints task 11 with its state and an empty message. Task 11 is the inserted
        // listen task: the first command's own row plus its nine registrations make ten.
        assertTrue(printed("run").lines().toList().contains("11 TALDEVO_DB_LISTEN Y "), "a task without message prints none");
        // Only SLC2 is new, so the count goes from 11 to 12, because rows marked earlier are not
        // registered again.
        assertEquals(12L, value("SELECT COUNT(*) FROM INTF_TASK"), "the queued listen registers the new row only");
        // The SLC_GEN task for SLC2 runs in the same run and fails, because SLC2 is not in the SLC
        // source.
        assertEquals("N|表[SLC]中记录[U2,SLC2]不存在", lastTask(), "the task it registers runs in the same run");
        assertEquals(0L, value("SELECT COUNT(*) FROM INTF_TASK WHERE STATE = 'X'"));
    }

    @Test
    void listenFailureRollsBackEveryMark() throws Exception {
        // Unit code NOPE resolves to no unit ID, and the added constraint then rejects the
        // SLC_CHECK insert, which makes the listen fail after it has already handled the employee.
        sql("INSERT INTO TALDEVO_EMPLOYEE (EMPL_CODE, FULL_NAME, STATE) VALUES ('E1', '张三', 'X')",
            "INSERT INTO TALDEVO_SLC_CK_RESULT (UNIT_CODE, SLC_NUM, STATE) VALUES ('NOPE', 'SLC1', 'X')",
            "ALTER TABLE INTF_TASK ADD CONSTRAINT UNIT_KNOWN CHECK (TYPE_CODE <> 'TALDEVO_SLC_CHECK' OR SRC_DOC_UNIT_ID IS NOT NULL)");

        // After the failure, E1 is still X and has no task, so the mark and the registration made
        // before the failing insert were both undone.
        assertEquals(1, Host.command("task", "TALDEVO_DB_LISTEN"));
        assertEquals("X", value("SELECT STATE FROM TALDEVO_EMPLOYEE"));
        assertEquals(0L, value("SELECT COUNT(*) FROM INTF_TASK WHERE TYPE_CODE = 'TALDEVO_EMPL_GEN'"));
    }

    @Test
    void updateStateKeepsItsWriteWhenTheCallerRollsBack() throws Exception {
        sql("INSERT INTO TALDEVO_SLC (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'SLC1', 'S')");
        TaldevoDbListenHome home = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
        VariantHolder<String> errMsg = new VariantHolder<>();

        // The unit of work runs updateState and then asks for a rollback. Because the write
        // remains afterwards, updateState must commit apart from its caller.
        TxUnit.run(1, () -> {
            assertTrue(home.updateState("TALDEVO_SLC_GEN", new String[] {"UNIT_CODE", "SLC_NUM", "STATE", "REASON"},
                    new String[] {"U2", "SLC1", "N", "价格缺失"}, errMsg));
            TxUnit.setRollback();
            return null;
        });
        assertEquals(List.of(Map.of("STATE", "N", "REASON", "价格缺失")), rows("SELECT STATE, REASON FROM TALDEVO_SLC"));

        // An unknown type code returns false and puts its reason into errMsg.
        assertFalse(home.updateState("TALDEVO_XXX", new String[] {"STATE"}, new String[] {"Y"}, errMsg));
        assertEquals("不支持的typeCode[TALDEVO_XXX]", errMsg.value);
        assertFalse(home.updateState("TALDEVO_SLC_GEN", new String[] {"UNIT_CODE", "STATE"}, new String[] {"U2"}, errMsg));
        assertEquals("keys.length=2,values.length=1", errMsg.value);
        assertEquals("N", value("SELECT STATE FROM TALDEVO_SLC"));
    }

}
