/*
 * Checks a received GRN and queues its interface task. The key is an array of unit id and STB
 * number. run opens one NamedStatement on the TxUnit connection and passes it first to validate,
 * then to registerSendSapTask, and each re-prepares it. Because validate throws, a document with
 * only zero quantities never reaches the registration. Failures are rethrown with the prefix
 * "GrnReceiveWedge error:".
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;

/**
 * Runs on receipt of a GRN. It rejects documents whose lines are all zero, then registers the
 * TALDEVO_STB_SEND task with source type GRN.
 */
public class GrnReceiveWedge implements Wedge {
    /**
     * Returns a row only when the STB's warehouse has WAREH_PROP "DP" and the receive mode is
     * SLRT, PURC or TRAN. The GRN number is matched against the STB number.
     */
    private static final String SQL_SELECT =
            "select c.wareh_prop,b.RCV_MODE from stb a join grn b on a.unit_id=b.unit_id and a.stb_num=b.grn_num"
                    + " join wareh c on a.wareh_id=c.wareh_id where wareh_prop='DP' and b.RCV_MODE in ('SLRT','PURC','TRAN')"
                    + " and a.unit_id=:UNIT_ID and a.stb_num=:STB_NUM";

    @Override
    public Object run(Object key) throws Exception {

        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            // 校验明细数量
            validate(st, key);
            // 注册提交核发接口
            registerSendSapTask(st, key);
            return true;
        } catch (Exception e) {
            throw new Exception(new StringBuilder("GrnReceiveWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }

    private void validate(NamedStatement st, Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; // UNIT_ID
        String stbNum = (String) ((Object[]) key)[1]; // STB_NUM
        RecordSet stbDtlDs = new RecordSet();
        st.prepare("SELECT QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0");
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDtlDs);
        // Only lines with nonzero QTY are counted; a document with no lines at all also yields 0
        // and is refused.
        if (stbDtlDs.recordCount() == 0) {
            throw new Exception("明细数量全为0不能入库");
        }
    }

    private void registerSendSapTask(NamedStatement st, Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; // UNIT_ID
        String stbNum = (String) ((Object[]) key)[1]; // STB_NUM
        st.prepare(SQL_SELECT);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("STB_NUM", stbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // Exactly one matching row registers the task. Another warehouse property or receive mode
        // gives no row, and nothing is registered.
        if (ds.recordCount() == 1) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_STB_SEND");
            taskEntity.setSrcDocNum(stbNum);
            taskEntity.setSrcDocType("GRN");
            taskEntity.setSrcDocUnitId(unitId);
            InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
            interfaceTaskHome.register(taskEntity);
        }
    }
}
