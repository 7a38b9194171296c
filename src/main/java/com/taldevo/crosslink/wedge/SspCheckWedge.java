/*
 * For an SSP document keyed by an Object[] of unit id and SSP number, registers a TALDEVO_SSP_SEND
 * interface task through InterfaceTaskHome when Utils.unitIsBSC returns true. Errors are rethrown
 * with an "SspCheckWedge error:" prefix.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.taldevo.crosslink.ip4ctask.utils.Utils;

import java.math.BigDecimal;

public class SspCheckWedge implements Wedge {
    public Object run(Object key) throws Exception {
        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            registerSendSapTask(st, key);
            return Boolean.TRUE;
        }catch (Exception e){
            throw new Exception(new StringBuilder("SspCheckWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }

    private void registerSendSapTask(NamedStatement st,Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[])key)[0];
        String sspNum =(String) ((Object[]) key)[1];

        // Unit 1 is passed first and the document's own unit second. SrcCheckWedge instead passes
        // the document unit and the vendee id.
        if (Utils.unitIsBSC(st,BigDecimal.ONE,unitId)) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_SSP_SEND");
            taskEntity.setSrcDocNum(sspNum);
            taskEntity.setSrcDocType("SSP");
            taskEntity.setSrcDocUnitId(unitId);

            InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
            // The task is registered, whereas the SLC and SRC wedges call
            // TaldevoSlcSendToSapHome.execute and fail on a false result.
            interfaceTaskHome.register(taskEntity);
        }
    }
}
