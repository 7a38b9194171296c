// Stand-in for the ip4c platform's task log: writes a readable text of what it is given to INTF_TASK_LOG.
package com.crosslink.ip4c.common.utils;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.plant.TxUnit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class LogHelper {
    private static final String SQL_INSERT = "INSERT INTO INTF_TASK_LOG (TASK_ID, TYPE_CODE, TITLE, DOC_TYPE, UNIT_ID, DOC_NUM,"
            + " CONTENT, LOG_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

    public static void registerDoc(String msg, String docType, BigDecimal unitId, String docNum, TaskEntity task) throws Exception {
        write(task, msg, docType, unitId, docNum, msg);
    }

    public static void registerFile(String title, String[] names, RecordSet[] data, TaskEntity task) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            text.append('[').append(names[i]).append("]\n");
            render(data[i], text, 0);
        }
        write(task, title, null, null, null, text.toString());
    }

    public static void registerFile(String title, Object data, TaskEntity task) throws Exception {
        StringBuilder text = new StringBuilder();
        render(data, text, 0);
        write(task, title, null, null, null, text.toString());
    }

    /** In a transaction of its own (as @TxMode(2)): the log stays when the task rolls back. */
    private static void write(TaskEntity task, String title, String docType, BigDecimal unitId, String docNum, String content)
            throws Exception {
        TxUnit.run(2, () -> {
            try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(SQL_INSERT)) {
                ps.setBigDecimal(1, task == null ? null : task.getTaskId());
                ps.setString(2, task == null ? null : task.getTypeCode());
                ps.setString(3, title);
                ps.setString(4, docType);
                ps.setBigDecimal(5, unitId);
                ps.setString(6, docNum);
                ps.setString(7, content);
                return ps.executeUpdate();
            }
        });
    }

    /** Records as lines of NAME=value; beans by their getters; lists, arrays and maps by their elements. */
    public static void render(Object data, StringBuilder text, int depth) throws Exception {
        if (data == null || data instanceof CharSequence || data instanceof Number || data instanceof Date
                || data instanceof Boolean || depth > 3) {
            text.append(data);
        } else if (data instanceof RecordSet) {
            RecordSet rs = (RecordSet) data;
            for (int i = 0; i < rs.recordCount(); i++) {
                for (int f = 0; f < rs.getFormat().getFieldCount(); f++) {
                    String name = rs.getFormat().getFieldFormat(f).getName();
                    text.append(f == 0 ? "" : ", ").append(name).append('=').append(rs.getRecord(i).getField(name).getString());
                }
                text.append('\n');
            }
        } else if (data instanceof Object[] || data instanceof Collection) {
            for (Object item : data instanceof Object[] ? java.util.Arrays.asList((Object[]) data) : (Collection<?>) data) {
                render(item, text, depth + 1);
                text.append('\n');
            }
        } else if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                text.append(entry.getKey()).append('=');
                render(entry.getValue(), text, depth + 1);
                text.append('\n');
            }
        } else {
            text.append(data.getClass().getSimpleName()).append('{');
            String sep = "";
            Method[] methods = data.getClass().getMethods();
            java.util.Arrays.sort(methods, java.util.Comparator.comparing(Method::getName));
            for (Method m : methods) {
                if (m.getParameterCount() == 0 && m.getName().startsWith("get") && !m.getName().equals("getClass")
                        && !Modifier.isStatic(m.getModifiers())) {
                    text.append(sep).append(m.getName().substring(3)).append('=');
                    render(m.invoke(data), text, depth + 1);
                    sep = ", ";
                }
            }
            text.append('}');
        }
    }
}
