/*
 * Sends an SLC document, keyed by an Object[] of unit id and SLC number, to the
 * TaldevoSlcSendToSapHome waiter as a TALDEVO_SLC_SEND task when a single-row check passes. run
 * opens a NamedStatement on the TxUnit connection and calls sendToSap. It closes the statement in
 * finally and rethrows any failure with an "SlcCheckWedge error:" prefix on its message.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;

import java.math.BigDecimal;

public class SlcCheckWedge implements Wedge {
    /**
     * The SYS_PRSNL join drops documents whose operator has personnel code TALDEVO_INTF_USER, so
     * they return no row. The LEFT join on PUC keeps the row when no PUC exists, but several PUC
     * rows for one PSC give several rows.
     */
    private final static String SQL_SELECT =
            "SELECT A.VENDEE_ID, B.UNIT_ID, D.PUC_NUM, D.UNIT_ID AS PUC_UNIT_ID " +
                    "FROM PSC A " +
                    "JOIN SLC B ON A.PSC_NUM=B.PSC_NUM " +
                    "JOIN SYS_PRSNL C ON A.OPR_ID=C.PRSNL_ID " +
                    "LEFT OUTER JOIN PUC D ON A.PSC_NUM = D.PSC_NUM " +
                    "WHERE C.PRSNL_CODE<>'TALDEVO_INTF_USER' AND B.UNIT_ID= :UNIT_ID AND B.SLC_NUM= :SLC_NUM"
                    ;

    public Object run(Object key) throws Exception {
        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            sendToSap(st, key);
            return Boolean.TRUE;
        }catch (Exception e){
            throw new Exception(new StringBuilder("SlcCheckWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }

    private void sendToSap(NamedStatement st,Object key) throws Exception {
        // key must be an Object[] holding a BigDecimal unit id at index 0 and a String SLC number
        // at index 1. Any other shape throws a ClassCastException, which run wraps.
        BigDecimal unitId = (BigDecimal) ((Object[])key)[0];
        String slcNum =(String) ((Object[]) key)[1];

        st.prepare(SQL_SELECT);
        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("SLC_NUM",slcNum);

        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        // Zero rows (for example an SLC made by TALDEVO_INTF_USER), several rows, or a unit other
        // than 1 skip the send without error.
        if (ds.recordCount() == 1 && unitId.intValue() == 1) {
            VariantHolder<String> errMsg = new VariantHolder<>();

            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_SLC_SEND");
            taskEntity.setSrcDocNum(slcNum);
            taskEntity.setSrcDocType("SLC");
            taskEntity.setSrcDocUnitId(unitId);

            TaldevoSlcSendToSapHome taldevoSlcSendToSapHome = (TaldevoSlcSendToSapHome) WaiterFactory.getWaiter(TaldevoSlcSendToSapHome.class);
            // On a false result the waiter's errMsg becomes the exception message, which run then
            // prefixes.
            if (!taldevoSlcSendToSapHome.execute(taskEntity,errMsg)) {
                throw new Exception(errMsg.value);
            }
        }
    }
}
