/*
 * Turns a batch point adjustment request into a batch point adjustment bill in two steps. receive
 * hands the incoming data to Ip4cReceiveHelper with the master and detail temporary table names,
 * the key column and the TALDEVO_BPB_GEN task code. execute later loads those rows back by the
 * task's external document number and builds the bill through BatchPointAdjustmentBillHome. While
 * the bill is added and advanced, the session's OWNER_ID and USER_ID topics are switched to the
 * unit and the interface user, and the saved values are put back afterwards. Both methods report
 * failure by returning false with a formatted message and marking the transaction for rollback.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.crosslink.ip4c.utils.waiter.ValidateUtils;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoBpbGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoBpbGenerateWaiter implements TaldevoBpbGenerateHome {

    private static final Logger log = LoggerFactory.getLogger(TaldevoBpbGenerateWaiter.class);

    /**
     * The names go to the helper in master-then-detail order, which matches the recordSets[0] and
     * recordSets[1] use in validate and processTask.
     */
    private static final String TABLE_NAME_MASTER = "TALDEVO_BPB_GENERATE";
    private static final String TABLE_NAME_DTL = "TALDEVO_BPB_GENERATE_DTL";
    private static final String REF_NUM_ID = "TALDEVO_BPB_GENERATE_ID";

    /**
     * Returns true once the helper finishes. Any exception, including a failed lookup in validate,
     * is logged, formatted into errMsg, and the transaction is set to roll back.
     */
    public boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws RemoteException {
        try {
            Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
                // Checks only references: the unit code of the first master row, and each detail
                // row's customer code and card number. The looked-up ids are thrown away, so these
                // calls are made only for their checks.
                protected void validate() throws Exception {
                    RecordSet masterDs = recordSets[0];
                    RecordSet dtlDs = recordSets[1];

                    String unitCode = masterDs.getRecord(0).getField("UNIT_CODE").getString();
                    GetIdUtils.getUnitId(st, unitCode, "");
                    if (dtlDs.recordCount() > 0) {
                        for (int i = 0; i < dtlDs.recordCount(); i++) {
                            String custCode = dtlDs.getRecord(i).getField("CUST_CODE").getString();
                            GetIdUtils.getCustId(st, custCode, "");
                            String cardNum = dtlDs.getRecord(i).getField("CARD_NUM").getString();
                            // A null or empty CARD_NUM skips the card check, so a detail row may
                            // have no card number.
                            if (cardNum != null && cardNum.length() > 0) {
                                ValidateUtils.cardNumExists(st, cardNum, "");
                            }
                        }
                    }

                }

                // taskEntities is indexed by master row position, so task i receives the UNIT_CODE
                // and BPB_NUM of master record i in its remarks.
                protected void processTask() throws Exception {
                    RecordSet masterDs = recordSets[0];

                    for (int i = 0; i < masterDs.recordCount(); i++) {
                        Record record = masterDs.getRecord(i);
                        taskEntities[i].setRemarks(String.format("组织代码[%s]清单编号[%s]", record.getField("UNIT_CODE").getString(), record.getField("BPB_NUM").getString()));
                    }
                }
            };
            // The cast requires data to be an Object[].
            receiveHelper.execute((Object[]) data, new String[]{TABLE_NAME_MASTER, TABLE_NAME_DTL}, REF_NUM_ID, "TALDEVO_BPB_GEN", taskData);
            return true;
        } catch (Exception e) {
            log.error("receive", e);
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        // Declared outside the try so the outer finally can close it on every path.
        NamedStatement st = null;
        try {
            TaskEntity taskEntity = (TaskEntity) key;
            // The external document number is the key used to load both temporary tables.
            BigDecimal id = taskEntity.getExtDocNum();

            st = new NamedStatement(TxUnit.getConnection());
            // 读取主表数据
            RecordSet masterDs = Utils.loadTempTable(st, TABLE_NAME_MASTER, id);
            // A missing master row fails the task. An empty detail set does not, and produces a
            // bill with no detail rows.
            if (masterDs.recordCount() == 0) {
                throw new RecordNotFindException(TABLE_NAME_MASTER, id.toString());
            }

            // 读取明细表数据
            RecordSet dtlDs = Utils.loadTempTable(st, TABLE_NAME_DTL, id);

            BatchPointAdjustmentBillHome batchPointAdjustmentBillHome = (BatchPointAdjustmentBillHome) WaiterFactory.getWaiter(BatchPointAdjustmentBillHome.class);

            VariantHolder<Object> bpbData = new VariantHolder<>();
            VariantHolder<String> errMsg = new VariantHolder<>();
            // getStructure fills bpbData with a RecordSet array: index 0 is the bill header and
            // index 1 is the bill detail.
            if (!batchPointAdjustmentBillHome.getStructure(bpbData, errMsg)) {
                throw new Exception(errMsg.value);
            }
            RecordSet bpbDs = ((RecordSet[]) bpbData.value)[0];
            RecordSet bpbDtlDs = ((RecordSet[]) bpbData.value)[1];

            Record masterRecord = masterDs.getRecord(0);
            String unitCode = masterRecord.getField("UNIT_CODE").getString();
            String progress = masterRecord.getField("PROGRESS").getString();
            BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");

            Record record = bpbDs.append();
            // Only the first master row is copied. PROGRESS is read separately and decides below
            // how far the bill is advanced.
            RecordUtils.copyRecord(masterRecord, record, null, new String[]{"OP_TIME", "PROGRESS"}, new String[]{"DOC_DATE", "FSCL_DATE"});
            record.post();

            // Prepared once and rebound for each detail row. A customer code matches a personnel
            // code whose PRSNL_ID equals the CUST_ID, and the row takes both that CUST_ID and the
            // customer's OWNER_ID.
            st.prepare("SELECT A.CUST_ID, A.OWNER_ID FROM (CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) WHERE B.PRSNL_CODE = :CUST_CODE");
            ResultSet rs;
            for (int i = 0; i < dtlDs.recordCount(); i++) {
                record = bpbDtlDs.append();
                RecordUtils.copyRecord(dtlDs.getRecord(i), record, null, null, null);
                st.setString("CUST_CODE", dtlDs.getRecord(i).getField("CUST_CODE").getString());
                rs = st.executeQuery();
                // Only the first match is used. An unknown code aborts the whole bill before add
                // is called.
                if (rs.next()) {
                    record.getField("CUST_ID").setNumber(rs.getBigDecimal("CUST_ID"));
                    record.getField("CUST_OWNER_ID").setNumber(rs.getBigDecimal("OWNER_ID"));
                } else {
                    throw new Exception(String.format("顾客编码[%s]不存在", dtlDs.getRecord(i).getField("CUST_CODE").getString()));
                }
                rs.close();
                record.post();
            }

            DeltaRecordSet[] bpbDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(bpbDs, bpbDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(bpbDtlDs, bpbDelta[1]);

            // 增加操作员口令码
            SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // Remembered so the finally block revokes the passkey only when the user did not
            // already hold one.
            boolean hasPasskey = sysUserPa.hasPasskey();

            // Saved so the finally block can restore the caller's identity after the bill calls.
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
            try {
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
                sysUserPa.grantPasskey();
                VariantHolder<Object> newKey = new VariantHolder<>();
                VariantHolder<Object> dataBackfill = new VariantHolder<>();
                // add and confirm always run. PROGRESS "CK" adds check, and "EX" adds check then
                // execute, so a value such as "NW" leaves the bill confirmed only.
                if (!batchPointAdjustmentBillHome.add(null, bpbDelta, newKey, dataBackfill, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                if (!batchPointAdjustmentBillHome.confirm(newKey.value, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                if ("CK".equals(progress)) {
                    if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }
                if ("EX".equals(progress)) {
                    if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    if (!batchPointAdjustmentBillHome.execute(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                }
                // The second element of the key array is the bill number, which is used in the
                // message and the document log.
                String bpbNum = (String) ((Object[]) newKey.value)[1];
                msg.value = String.format("生成积分调整清单[%s,%s]", unitCode, bpbNum);
                LogHelper.registerDoc(msg.value, "BPB", unitId, bpbNum, taskEntity);
                log.info(msg.value);
            } finally {
                // 撤销操作员口令码
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
                // Restored on success and failure alike, so later work in the session runs as the
                // original owner and user.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
            }
            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        } finally {
            // A close error is swallowed so it cannot replace the result or exception already
            // produced.
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
            }
        }
    }
}
