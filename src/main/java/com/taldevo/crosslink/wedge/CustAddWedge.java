/*
 * Hands a newly added customer to the TaldevoCustAddSendToCrmHome waiter as a TALDEVO_CUST_ADD
 * task, unless the WEB_CUST_ADD environment value is "T". run unpacks the customer and owner ids,
 * opens one NamedStatement on the TxUnit connection and passes it to sendToCrm, which reads the
 * personnel code and name for the task remarks. Every failure, including a refusal from the
 * waiter, is rethrown with the prefix "CustAddWedge error:" and the original message.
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCustAddSendToCrmHome;

import java.math.BigDecimal;

public class CustAddWedge implements Wedge {

    private static final String SQL_SELECT_CUST =
            "select B.PRSNL_CODE, B.FULL_NAME FROM (CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "
                    + "WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID";

    @Override
    public Object run(Object value) throws Exception {

        NamedStatement st = null;
        try {
            String webCustAdd = (String) WaiterFactory.getEnv("WEB_CUST_ADD");
            // With the flag at "T" nothing is queried or sent and run reports success; a missing
            // flag takes the normal path.
            if (webCustAdd != null && webCustAdd.equals("T")) {
                return true;
            }
            // Element 0 is the customer id and element 1 the owner id.
            BigDecimal custId = (BigDecimal) ((Object[]) value)[0];
            BigDecimal ownerId = (BigDecimal) ((Object[]) value)[1];
            st = new NamedStatement(TxUnit.getConnection());
            sendToCrm(st, custId, ownerId);
            return true;
        } catch (Exception e) {
            throw new Exception(new StringBuilder("CustAddWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }


    private void sendToCrm(NamedStatement st, BigDecimal custId, BigDecimal ownerId) throws Exception {
        st.prepare(SQL_SELECT_CUST);
        st.setBigDecimal("CUST_ID", custId);
        st.setBigDecimal("OWNER_ID", ownerId);
        RecordSet custDs = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), custDs);
        // If no row matches both this id and this owner, no task is sent and run still returns
        // true.
        if (custDs.recordCount() > 0) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_CUST_ADD");
            taskEntity.setExtDocNum(custId);
            // intValue drops any fraction, so an owner id of 12 becomes the text "12".
            taskEntity.setParam(String.valueOf(ownerId.intValue()));
            taskEntity.setRemarks(String.format("新增会员,会员编号=%s,会员名称=%s",
                    custDs.getRecord(0).getField("PRSNL_CODE").getString(),
                    custDs.getRecord(0).getField("FULL_NAME").getString()));
            TaldevoCustAddSendToCrmHome taldevoCustAddSendToCrmHome =
                    (TaldevoCustAddSendToCrmHome) WaiterFactory.getWaiter(TaldevoCustAddSendToCrmHome.class);
            VariantHolder<String> errMsg = new VariantHolder<>();
            // A false result means the waiter refused, and its errMsg text becomes the thrown
            // message.
            if (!taldevoCustAddSendToCrmHome.execute(taskEntity, errMsg)) {
                throw new Exception(errMsg.value);
            }
        }
    }

}
