// Stand-in for the ip4c task platform's task registry: copies each task into INTF_TASK, state X, at the call.
package com.crosslink.ip4c.task.waiter;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class InterfaceTaskWaiter implements InterfaceTaskHome {
    private static final String SQL_INSERT = "INSERT INTO INTF_TASK (TYPE_CODE, PARAM, REMARKS, SRC_DOC_TYPE, SRC_DOC_UNIT_ID,"
            + " SRC_DOC_NUM, EXT_DOC_NUM, WAREH_ID, STATE, REG_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'X', CURRENT_TIMESTAMP)";

    @Override
    public boolean register(TaskEntity task) throws Exception {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, task.getTypeCode());
            ps.setString(2, task.getParam());
            ps.setString(3, task.getRemarks());
            ps.setString(4, task.getSrcDocType());
            ps.setBigDecimal(5, task.getSrcDocUnitId());
            ps.setString(6, task.getSrcDocNum());
            ps.setBigDecimal(7, task.getExtDocNum());
            ps.setBigDecimal(8, task.getWarehId());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                task.setTaskId(new BigDecimal(keys.getString(1)));
            }
        }
        return true;
    }

    @Override
    public boolean batchRegister(TaskEntity[] tasks) throws Exception {
        for (TaskEntity task : tasks) {
            register(task);
        }
        return true;
    }
}
