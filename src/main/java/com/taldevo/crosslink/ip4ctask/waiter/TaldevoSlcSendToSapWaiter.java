/*
 * Builds a contract upload payload from database views and sends it through SlcUploadRfc,
 * reporting the outcome through the boolean return and the msg holder. execute takes the unit id,
 * document number and document type from the TaskEntity key. On one NamedStatement over the
 * current TxUnit connection, it reads a header row and its detail rows from either the SLC or the
 * SRC upload views. It copies them into a SlcUploadEntity with an Item array, logs the payload
 * against the task, then makes the call. Any failure along the way is caught, logged and formatted
 * into msg instead of propagating.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.entity.SlcUploadEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;
import com.taldevo.crosslink.ip4ctask.rfc.SlcUploadRfc;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoSlcSendToSapWaiter implements TaldevoSlcSendToSapHome {
    private static Logger log = LoggerFactory.getLogger(TaldevoSlcSendToSapWaiter.class);
    /**
     * Both WHERE fragments bind UNIT_ID plus a document number, so the SLC and SRC branches differ
     * only in view names and the name of the number column.
     */
    private static final String SQL_WHERE_SLC = " WHERE UNIT_ID= :UNIT_ID AND SLC_NUM= :SLC_NUM";
    private static final String SQL_WHERE_SRC = " WHERE UNIT_ID= :UNIT_ID AND SRC_NUM= :SRC_NUM";
    private static final String SQL_SELECT_SLC = "SELECT * FROM TALDEVO_SLC_UPLOAD_VIEW " + SQL_WHERE_SLC;
    private static final String SQL_SELECT_SLC_DTL = "SELECT * FROM TALDEVO_SLC_UPLOAD_DTL_VIEW " + SQL_WHERE_SLC;
    private static final String SQL_SELECT_SRC = "SELECT * FROM TALDEVO_SRC_UPLOAD_VIEW " + SQL_WHERE_SRC;
    private static final String SQL_SELECT_SRC_DTL = "SELECT * FROM TALDEVO_SRC_UPLOAD_DTL_VIEW " + SQL_WHERE_SRC;


    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        // The key must be a TaskEntity; any other object raises ClassCastException, which the
        // catch below turns into a false return.
        NamedStatement st = null;
        try {
            TaskEntity taskEntity = (TaskEntity) key;
            BigDecimal unitId = taskEntity.getSrcDocUnitId();
            String docNum = taskEntity.getSrcDocNum();
            String docType = taskEntity.getSrcDocType();
            // One statement serves the header and detail queries; each prepare replaces the
            // previous SQL, so both parameters are bound again after every prepare.
            st = new NamedStatement(TxUnit.getConnection());

            RecordSet ds = new RecordSet();
            RecordSet dtlDs = new RecordSet();
            // Only the exact type "SLC" reads the SLC views; every other value, including null,
            // falls through to the SRC views.
            if ("SLC".equals(docType)) {
                st.prepare(SQL_SELECT_SLC);
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("SLC_NUM", docNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                // A missing header aborts before the detail query. The key text is "unitId,docNum"
                // with the unit id truncated to an int, so unit 12 and "A001" give "12,A001".
                if (ds.recordCount() == 0)
                    throw new RecordNotFindException("TALDEVO_SLC_UPLOAD_VIEW", String.format("%d,%s", unitId.intValue(), docNum));
                st.prepare(SQL_SELECT_SLC_DTL);
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("SLC_NUM", docNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

            } else {
                st.prepare(SQL_SELECT_SRC);
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("SRC_NUM", docNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
                if (ds.recordCount() == 0)
                    throw new RecordNotFindException("TALDEVO_SRC_UPLOAD_VIEW", String.format("%d,%s", unitId.intValue(), docNum));
                st.prepare(SQL_SELECT_SRC_DTL);
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("SRC_NUM", docNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
            }

            // Only the first header row is mapped, even if the view returns several. String
            // columns are trimmed, while DOC_DAT, AMOUNT and SUM_VALUE keep their date and numeric
            // values.
            SlcUploadEntity entity = new SlcUploadEntity();
            entity.setMANDT(ds.getRecord(0).getField("MANDT").getString().trim());
            entity.setYHNO(ds.getRecord(0).getField("YHNO").getString().trim());
            entity.setKUNNR(ds.getRecord(0).getField("KUNNR").getString().trim());
            entity.setKUNNR2(ds.getRecord(0).getField("KUNNR2").getString().trim());
            entity.setSALES_ORG(ds.getRecord(0).getField("SALES_ORG").getString().trim());
            entity.setTYPE(ds.getRecord(0).getField("TYPE").getString().trim());
            entity.setSTATUS(ds.getRecord(0).getField("STATUS").getString().trim());
            entity.setVGBEL(ds.getRecord(0).getField("VGBEL").getString().trim());
            entity.setVBELN(ds.getRecord(0).getField("VBELN").getString().trim());
            entity.setDOC_DAT(ds.getRecord(0).getField("DOC_DAT").getDate());
            entity.setAMOUNT(ds.getRecord(0).getField("AMOUNT").getNumber());
            entity.setSUM_VALUE(ds.getRecord(0).getField("SUM_VALUE").getNumber());
            entity.setERDAT(ds.getRecord(0).getField("ERDAT").getString().trim());
            entity.setERNAME(ds.getRecord(0).getField("ERNAME").getString().trim());
            entity.setAEDAT(ds.getRecord(0).getField("AEDAT").getString().trim());
            entity.setAENAME(ds.getRecord(0).getField("AENAME").getString().trim());
            entity.setSP_NAME(ds.getRecord(0).getField("SP_NAME").getString().trim());
            entity.setSP_DAT(ds.getRecord(0).getField("SP_DAT").getString().trim());
            entity.setREJ_RESON(ds.getRecord(0).getField("REJ_RESON").getString().trim());
            entity.setMARK(ds.getRecord(0).getField("MARK").getString().trim());
            // With no detail rows setItems is never called, so the entity is sent with whatever
            // items it holds by default.
            if (dtlDs.recordCount() > 0) {
                entity.setItems(new SlcUploadEntity.Item[dtlDs.recordCount()]);
                // Items keep the detail query's row order: array index i holds detail row i.
                for (int i = 0; i < dtlDs.recordCount(); i++) {
                    SlcUploadEntity.Item item = new SlcUploadEntity.Item();
                    item.setMANDT(dtlDs.getRecord(i).getField("MANDT").getString().trim());
                    item.setYHNO(dtlDs.getRecord(i).getField("YHNO").getString().trim());
                    item.setITEM(dtlDs.getRecord(i).getField("ITEM").getString().trim());
                    item.setMATNR(dtlDs.getRecord(i).getField("MATNR").getString().trim());
                    item.setQTY(dtlDs.getRecord(i).getField("QTY").getNumber());
                    item.setPRICE(dtlDs.getRecord(i).getField("PRICE").getNumber());
                    item.setVGBEL(dtlDs.getRecord(i).getField("VGBEL").getString().trim());
                    item.setVGPOS(dtlDs.getRecord(i).getField("VGPOS").getString().trim());
                    item.setVBELN(dtlDs.getRecord(i).getField("VBELN").getString().trim());
                    item.setPOSNR(dtlDs.getRecord(i).getField("POSNR").getString().trim());
                    entity.getItems()[i] = item;
                }
            }
            // The outgoing entity is logged against the task before the remote call, so the
            // payload is recorded even when the call fails.
            LogHelper.registerFile("发送数据", entity, taskEntity);

            SlcUploadRfc rfc = new SlcUploadRfc();
            Object response = rfc.execute(entity);
            // The RFC response is treated as a plain message string; a non-String result throws
            // ClassCastException and ends in the catch.
            String evMsg = (String) response;
            // A successful run reports, for a response of "OK", the text "EV_MSG=OK " including
            // its trailing space.
            msg.value = String.format("EV_MSG=%s ", evMsg);

            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            return false;
        } finally {
            // Close failures are swallowed so they cannot replace the result that is already being
            // returned.
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
            }
        }
    }

}
