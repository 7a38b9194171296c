/*
 * Handles one task whose parameter names a unit code and a voucher number. It reads the matching
 * TALDEVO_CAV header and TALDEVO_CAV_DTL rows, logs them, and for an ADD action builds a voucher
 * through CurrentAccountVoucherHome under the unit's owner id and the interface user. Errors
 * inside the build are caught into a state and reason so that updateState always runs once the
 * rows are loaded. Only after that is a build failure rethrown, which logs it, sets rollback and
 * returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCavGenerateHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a current account voucher from TALDEVO_CAV rows and writes the outcome, Y or N with a
 * reason, back through TaldevoDbListenHome.
 */
public class TaldevoCavGenerateWaiter implements TaldevoCavGenerateHome {

    private static Logger log = LoggerFactory.getLogger(TaldevoCavGenerateWaiter.class);

    /**
     * Both queries select by the same unit code and voucher number pair, bound freshly before each
     * query.
     */
    private static final String SQL_SELECT = "SELECT * FROM TALDEVO_CAV WHERE UNIT_CODE = :UNIT_CODE AND CAV_NUM = :CAV_NUM";
    private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_CAV_DTL WHERE UNIT_CODE = :UNIT_CODE AND CAV_NUM = :CAV_NUM";

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        NamedStatement st = null;
        try {
            TaskEntity taskEntity = (TaskEntity) key;

            st = new NamedStatement(TxUnit.getConnection());
            // For example, "U01,C100" gives unitCode U01 and cavNum C100. "U01" alone, or three
            // parts, fails here, before any state is recorded.
            String[] params = taskEntity.getParam().split(",");
            if (params.length != 2) {
                throw new Exception(String.format("taks param error:%s", taskEntity.getParam()));
            }
            String unitCode = params[0];
            String cavNum = params[1];
            // 读取主表数据
            RecordSet masterDs = new RecordSet();
            st.prepare(SQL_SELECT);
            st.setString("UNIT_CODE", unitCode);
            st.setString("CAV_NUM", cavNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
            if (masterDs.recordCount() == 0) {
                // A missing header also fails before updateState, so no state row is written for
                // it.
                throw new RecordNotFindException("TALDEVO_CAV", taskEntity.getParam());
            }

            // 读取明细表数据
            RecordSet dtlDs = new RecordSet();
            st.prepare(SQL_SELECT_DTL);
            st.setString("UNIT_CODE", unitCode);
            st.setString("CAV_NUM", cavNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
            // The loaded rows are logged before any checks, so they are kept even when the build
            // fails.
            LogHelper.registerFile("往来凭证数据", new String[]{"master", "detail"}, new RecordSet[]{masterDs, dtlDs}, taskEntity);
            Record masterRecord = masterDs.getRecord(0);
            String actType = masterRecord.getField("ACT_TYPE").getString();

            // These stay Y and empty unless the inner catch replaces them.
            String state = "Y";
            String reason = "";
            try {
                // Any action other than ADD becomes state N with this message as the reason.
                if (!"ADD".equals(actType)) {
                    throw new Exception(String.format("操作类型[%s]不支持", actType));
                }
                BigDecimal unitId = GetIdUtils.getUnitId(st, masterRecord.getField("UNIT_CODE").getString(), "");
                String progress = masterRecord.getField("PROGRESS").getString();
                CurrentAccountVoucherHome currentAccountVoucherHome = (CurrentAccountVoucherHome) WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
                VariantHolder<Object> cavData = new VariantHolder<>();
                VariantHolder<String> errMsg = new VariantHolder<>();
                // The holder is seeded with two TransientRecordSets before getStructure, and
                // afterwards it is read as a RecordSet array with the header at 0 and the detail
                // at 1.
                cavData.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
                if (!currentAccountVoucherHome.getStructure(cavData, errMsg)) {
                    throw new Exception(errMsg.value);
                }
                RecordSet cavDs = ((RecordSet[]) cavData.value)[0];
                RecordSet cavDtlDs = ((RecordSet[]) cavData.value)[1];

                Record record = cavDs.append();
                // Compared with the header date fields, this list also carries EXPD_DATE.
                RecordUtils.copyRecord(masterRecord, record, null, new String[]{"OP_TIME", "PROGRESS"}, new String[]{"DOC_DATE", "FSCL_DATE", "EXPD_DATE"});
                record.post();

                for (int i = 0; i < dtlDs.recordCount(); i++) {
                    // CA_ID is resolved from the VENDER_CODE and VENDEE_CODE pair before the row
                    // is appended, so a failed lookup leaves no partly filled detail row.
                    BigDecimal caId = GetIdUtils.getCaId(st, dtlDs.getRecord(i).getField("VENDER_CODE").getString(), dtlDs.getRecord(i).getField("VENDEE_CODE").getString(), "");
                    record = cavDtlDs.append();
                    RecordUtils.copyRecord(dtlDs.getRecord(i), record, null, null, new String[]{"REQD_DATE"});
                    record.getField("CA_ID").setNumber(caId);
                    record.post();
                }
                // Six slots: header and detail deltas are filled, two more are empty deltas, and
                // the last two are null.
                DeltaRecordSet[] cavDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), null, null};
                RecordSetHelper.saveToDeltaRecordSet(cavDs, cavDelta[0]);
                RecordSetHelper.saveToDeltaRecordSet(cavDtlDs, cavDelta[1]);

                // 增加操作员口令码
                SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
                // Remembered so that only a passkey granted here is revoked.
                boolean hasPasskey = sysUserPa.hasPasskey();

                BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
                // The acting user becomes the one named TALDEVO_INTF_USER, and the owner becomes
                // the unit.
                BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
                try {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                    WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
                    sysUserPa.grantPasskey();
                    VariantHolder<Object> newKey = new VariantHolder<>();
                    VariantHolder<Object> backFill = new VariantHolder<>();
                    if (!currentAccountVoucherHome.add(null, cavDelta, newKey, backFill, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    if (!currentAccountVoucherHome.confirm(newKey.value, null, errMsg)) {
                        throw new Exception(errMsg.value);
                    }
                    // "CK" stops after check, and "PS" checks then posts. Any other progress value
                    // leaves the voucher confirmed only.
                    if ("CK".equals(progress)) {
                        if (!currentAccountVoucherHome.check(newKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                    }
                    if ("PS".equals(progress)) {
                        if (!currentAccountVoucherHome.check(newKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                        if (!currentAccountVoucherHome.post(newKey.value, null, errMsg)) {
                            throw new Exception(errMsg.value);
                        }
                    }
                    // The generated voucher number is kept apart, so updateState still marks the
                    // source row under its own number.
                    String newCavNum = (String) ((Object[]) newKey.value)[1];
                    msg.value = String.format("生成往来账凭证[%s,%s]", unitCode, newCavNum);
                    LogHelper.registerDoc(msg.value, "CAV", unitId, newCavNum, taskEntity);
                } finally {
                    // 撤销操作员口令码
                    if (!hasPasskey) {
                        sysUserPa.revokePasskey();
                    }
                    // The caller's owner and user are restored whether or not the voucher was
                    // created.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
                    WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
                }
            } catch (Exception e) {
                state = "N";
                // The formatted error is cut to 200 characters by leftString. The same text is
                // stored as the reason and returned in msg.
                reason = Utils.leftString(ExceptionFormat.format(e), 200);
                msg.value = reason;
                log.error("execute", e);
            }
            // Runs for both outcomes, recording STATE and REASON against the task's unit code and
            // voucher number.
            TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
            VariantHolder<String> errMsg = new VariantHolder<>();
            if (!taldevoDbListenHome.updateState("TALDEVO_CAV_GEN", new String[]{"UNIT_CODE", "CAV_NUM", "STATE", "REASON"}, new String[]{unitCode, cavNum, state, reason}, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // A failed build is rethrown only after its state is recorded, so the task still ends
            // with rollback and false.
            if (state.equals("N")) {
                throw new Exception(reason);
            }
            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        } finally {
            // Close errors are swallowed so they cannot replace the result already decided.
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
            }
        }
    }
}
