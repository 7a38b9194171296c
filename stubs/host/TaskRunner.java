// Stand-in host helper: the ip4c runner; executes tasks through the home task-types.properties maps their type code to.
package host;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class TaskRunner {
    private static final Properties TYPES = new Properties();

    static {
        try (InputStream in = TaskRunner.class.getResourceAsStream("/task-types.properties")) {
            TYPES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TaskRunner() {
    }

    /** The home interface task-types.properties maps the type code to. */
    public static Class<?> home(String typeCode) throws ClassNotFoundException {
        String home = TYPES.getProperty(typeCode, "").trim();
        if (home.isEmpty()) {
            throw new IllegalArgumentException("任务类型[" + typeCode + "]没有对应的服务");
        }
        return Class.forName(home);
    }

    /** Runs the task through its type's home; false with the message when it fails or has no home. */
    public static boolean execute(TaskEntity task, VariantHolder<String> msg) {
        try {
            InterfaceExecute waiter = (InterfaceExecute) WaiterFactory.getWaiter(home(task.getTypeCode()));
            return waiter.execute(task, msg);
        } catch (Throwable e) {
            msg.value = ExceptionFormat.format(e);
            return false;
        }
    }

    /** Executes one registered task and stores Y or N with the message on its INTF_TASK row. */
    public static boolean executeAndStore(TaskEntity task, VariantHolder<String> msg) throws Exception {
        boolean done = execute(task, msg);
        TxUnit.run(2, () -> {
            try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(
                    "UPDATE INTF_TASK SET STATE = ?, MSG = ?, EXEC_TIME = CURRENT_TIMESTAMP WHERE TASK_ID = ?")) {
                ps.setString(1, done ? "Y" : "N");
                ps.setString(2, msg.value);
                ps.setBigDecimal(3, task.getTaskId());
                return ps.executeUpdate();
            }
        });
        return done;
    }

    /** Executes pending tasks, those registered meanwhile too, until none is left; returns how many ran. */
    public static int runPending() throws Exception {
        int count = 0;
        for (List<TaskEntity> tasks = pending(); !tasks.isEmpty(); tasks = pending()) {
            for (TaskEntity task : tasks) {
                VariantHolder<String> msg = new VariantHolder<>();
                boolean done = executeAndStore(task, msg);
                System.out.println(task.getTaskId() + " " + task.getTypeCode() + " " + (done ? "Y " : "N ")
                        + (msg.value == null ? "" : msg.value));
                count++;
            }
        }
        return count;
    }

    private static List<TaskEntity> pending() throws Exception {
        return TxUnit.run(2, () -> {
            List<TaskEntity> tasks = new ArrayList<>();
            try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(
                    "SELECT * FROM INTF_TASK WHERE STATE = 'X' ORDER BY TASK_ID"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TaskEntity task = new TaskEntity();
                    task.setTaskId(rs.getBigDecimal("TASK_ID"));
                    task.setTypeCode(rs.getString("TYPE_CODE"));
                    task.setParam(rs.getString("PARAM"));
                    task.setRemarks(rs.getString("REMARKS"));
                    task.setSrcDocType(rs.getString("SRC_DOC_TYPE"));
                    task.setSrcDocUnitId(rs.getBigDecimal("SRC_DOC_UNIT_ID"));
                    task.setSrcDocNum(rs.getString("SRC_DOC_NUM"));
                    task.setExtDocNum(rs.getBigDecimal("EXT_DOC_NUM"));
                    task.setWarehId(rs.getBigDecimal("WAREH_ID"));
                    tasks.add(task);
                }
            }
            return tasks;
        });
    }
}
