package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

class TaskRunnerTest extends HostTest {

    @Test
    void runExecutesPendingTasksAndStoresTheirOutcome() throws Exception {
        sql("INSERT INTO TALDEVO_SLC (UNIT_CODE, SLC_NUM, STATE) VALUES ('U2', 'SLC1', 'X')",
            "INSERT INTO INTF_TASK (TYPE_CODE, STATE) VALUES ('TALDEVO_DB_LISTEN', 'X'), ('TALDEVO_PEB', 'X')");

        assertEquals(0, Host.command("run"));

        List<Map<String, Object>> tasks = rows("SELECT TYPE_CODE, STATE, MSG FROM INTF_TASK ORDER BY TASK_ID");
        assertEquals("Y", tasks.get(0).get("STATE"));
        assertEquals(Map.of("TYPE_CODE", "TALDEVO_PEB", "STATE", "N", "MSG", "任务类型[TALDEVO_PEB]没有对应的服务"), tasks.get(1));
        assertEquals("TALDEVO_SLC_GEN", tasks.get(2).get("TYPE_CODE"));
        assertTrue(List.of("Y", "N").contains(tasks.get(2).get("STATE")), "a task the listener registered runs in the same run");
        assertEquals(0L, value("SELECT COUNT(*) FROM INTF_TASK WHERE STATE = 'X'"));
    }
}
