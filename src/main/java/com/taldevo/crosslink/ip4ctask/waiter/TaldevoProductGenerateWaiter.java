/*
 * Turns the staged TALDEVO_PRODUCT rows for one product class code, taken from the task parameter,
 * into a product class add or modify through ProductClassHome. execute loads the rows and picks
 * add or update from the first row's ACT_TYPE. It then writes a Y or N state with a reason to
 * TALDEVO_PROD_GEN through TaldevoDbListenHome, even when the add or update failed. add and update
 * each build a header record and, when colors or specs vary, one detail record per staged row.
 * Both save the class while the session runs as the interface user holding a passkey, then restore
 * the session. Any failure ends with a rollback and a false return.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.NotExistException;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.types.Global;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoProductGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns TALDEVO_PRODUCT rows for one product class code into a product class add or modify, then
 * records the outcome through TaldevoDbListenHome.
 */
public class TaldevoProductGenerateWaiter implements TaldevoProductGenerateHome {

    private static Logger log = LoggerFactory.getLogger(TaldevoProductGenerateWaiter.class);

    /**
     * Returns every staged row of one class; the first row supplies the header fields and the
     * action, and each row can become one detail record.
     */
    private static final String SQL_SELECT = "SELECT * FROM TALDEVO_PRODUCT WHERE PROD_CLS_CODE = :PROD_CLS_CODE";

    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        // Created in the try so that the finally block can close it; add, update and getSpecId
        // reuse it for their own queries.
        NamedStatement st = null;
        try {
            TaskEntity taskEntity = (TaskEntity) key;
            st = new NamedStatement(TxUnit.getConnection());
            String prodClsCode = taskEntity.getParam();
            RecordSet masterDs = new RecordSet();

            st.prepare(SQL_SELECT);
            st.setString("PROD_CLS_CODE", prodClsCode);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
            // With no staged rows there is no ACT_TYPE to act on, so execute fails before any
            // state is written to TALDEVO_PROD_GEN.
            if (masterDs.recordCount() == 0) {
                throw new RecordNotFindException("TALDEVO_PRODUCT", prodClsCode);
            }
            // Attaches the loaded rows to the task's log under the name "master" before any change
            // is tried.
            LogHelper.registerFile("商品数据", new String[]{"master"}, new RecordSet[]{masterDs}, taskEntity);

            Record masteRecord = masterDs.getRecord(0);
            // Only the exact value "ADD" chooses add; any other value, including null, goes to
            // update.
            String actType = masteRecord.getField("ACT_TYPE").getString();
            String state = "Y";
            String reason = "";
            // The inner catch turns a failed add or update into state "N" with a reason, so that
            // the outcome can still be recorded below before the failure is raised again.
            try {
                if ("ADD".equals(actType)) {
                    add(st, masterDs);
                    msg.value = "新增成功";
                } else {
                    update(st, masterDs);
                    msg.value = "更新成功";
                }
            } catch (Exception e) {
                state = "N";
                // The reason written to the state table is the formatted exception passed through
                // Utils.leftString with a limit of 200, and it also becomes the message.
                reason = Utils.leftString(ExceptionFormat.format(e), 200);
                msg.value = reason;
                log.error("execute", e);
            }
            TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
            VariantHolder<String> errMsg = new VariantHolder<>();
            // Records the outcome keyed by the class code; if the state cannot be written, execute
            // fails even when the add or update worked.
            if (!taldevoDbListenHome.updateState("TALDEVO_PROD_GEN", new String[]{"PROD_CLS_CODE", "STATE", "REASON"}, new String[]{prodClsCode, state, reason}, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // Raises the earlier failure again only after its state was recorded, so the outer
            // catch can mark the rollback and return false.
            if (state.equals("N")) {
                throw new Exception(reason);
            }
            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            // Marks the transaction unit for rollback instead of rolling back directly; the caller
            // sees false and the formatted message in msg.
            TxUnit.setRollback();
            return false;
        } finally {
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Builds a new class from an empty structure. The header copies the first staged row, and a
     * detail record is added per row only when MULTI_COLOR or MULTI_SPEC is "T". Example: three
     * rows with MULTI_COLOR "T" and MULTI_SPEC "F" give a header with COLOR_ID set to UNKNOWN_ID
     * and three details, each with its own color and SPEC_ID set to UNKNOWN_ID.
     */
    private void add(NamedStatement st, RecordSet ds) throws Exception {
        ProductClassHome productClass = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
        VariantHolder<Object> prodClsData = new VariantHolder<>();
        VariantHolder<Object> newKey = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();

        if (!productClass.getStructure(prodClsData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        // The structure holds the header set at index 0 and the detail set at index 1, the same
        // order the delta array uses below.
        RecordSet prodClsDs = ((RecordSet[]) prodClsData.value)[0];
        RecordSet prodClsDtlDs = ((RecordSet[]) prodClsData.value)[1];

        Record record = prodClsDs.append();

        RecordUtils.copyRecord(ds.getRecord(0), record, null, new String[]{"UPD_TIME"}, new String[]{"SALES_DATE", "EXPD_DATE"});
        // The save below runs with owner id 1 and the id of the user TALDEVO_INTF_USER, not the
        // caller's identity.
        BigDecimal ownerId = BigDecimal.ONE;
        BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
        // Each flag is true only for the exact string "T"; null or any other value counts as not
        // varying.
        boolean multiColor = "T".equals(ds.getRecord(0).getField("MULTI_COLOR").getString());
        boolean multiSpec = "T".equals(ds.getRecord(0).getField("MULTI_SPEC").getString());
        boolean multiEdition = "T".equals(ds.getRecord(0).getField("MULTI_EDITION").getString());
        // A header carries a concrete color only when colors do not vary and COLOR_CODE is
        // non-empty; otherwise it gets UNKNOWN_ID.
        if (!multiColor) {
            String colorCode = ds.getRecord(0).getField("COLOR_CODE").getString();
            if (colorCode == null || colorCode.length() == 0) {
                record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
            } else {
                record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, ds.getRecord(0).getField("COLOR_CODE").getString(), ""));
            }
        } else {
            record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
        }
        if (!multiSpec) {
            String specCode = ds.getRecord(0).getField("SPEC_CODE").getString();
            if (specCode == null || specCode.length() == 0) {
                record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
            } else {
                // Specs are looked up by group id and name, and getSpecId throws if no match
                // exists, which fails the whole add.
                record.getField("SPEC_ID").setNumber(getSpecId(st, ds.getRecord(0).getField("SPEC_GRP_ID").getString(), ds.getRecord(0).getField("SPEC_CODE").getString()));
            }
        } else {
            record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
        }
        if (!multiEdition) {
            record.getField("EDITION").setString(ds.getRecord(0).getField("EDITION").getString());
        } else {
            // "#" marks a header whose edition varies per detail.
            record.getField("EDITION").setString("#");
        }

        record.post();

        if (multiColor || multiSpec) {
            // Every staged row becomes a detail, and the row's own fields are copied first; the
            // ids set below overwrite the copied values.
            for (int i = 0; i < ds.recordCount(); i++) {
                record = prodClsDtlDs.append();
                record.copyFrom(ds.getRecord(i), null);
                String colorCode = ds.getRecord(i).getField("COLOR_CODE").getString();
                if (colorCode == null || colorCode.length() == 0) {
                    record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
                } else {
                    record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, colorCode, ""));
                }
                if (multiSpec) {
                    record.getField("SPEC_ID").setNumber(getSpecId(st, ds.getRecord(i).getField("SPEC_GRP_ID").getString(), ds.getRecord(i).getField("SPEC_CODE").getString()));
                } else {
                    record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
                }
                // When editions do not vary, the header holds the edition and each detail gets
                // "#"; otherwise the detail keeps the edition copied from its row.
                if (!multiEdition) {
                    record.getField("EDITION").setString("#");
                }
                record.post();
            }
        }

        // Converts both record sets into change sets, header first, for ProductClassHome.add.
        DeltaRecordSet delta[] = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(prodClsDs, delta[0]);
        RecordSetHelper.saveToDeltaRecordSet(prodClsDtlDs, delta[1]);
        SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        // Read before grantPasskey, so the finally block revokes only a passkey this method
        // granted and leaves one the caller already held.
        boolean hasPasskey = sysUserPa.hasPasskey();
        // The session's owner and user ids are saved so they can be put back after the save,
        // whether it succeeds or fails.
        BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
        // act as the interface user with a passkey, then restore the session context
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            sysUserPa.grantPasskey();
            if (!productClass.add(null, delta, newKey, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
        }

    }

    /**
     * Loads the existing class by the first row's PROD_CLS_CODE and fills in the header the same
     * way add does. Details are only appended, for staged rows whose PROD_CODE is not yet present;
     * existing details are left as loaded. The result is saved with ProductClassHome.modify.
     */
    private void update(NamedStatement st, RecordSet ds) throws Exception {
        ProductClassHome productClass = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
        VariantHolder<Object> prodClsData = new VariantHolder<>();
        VariantHolder<Object> newKey = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();

        String prodClsCode = ds.getRecord(0).getField("PROD_CLS_CODE").getString();
        // Fails with the home's message if no class with this code can be loaded.
        if (!productClass.get(prodClsCode, prodClsData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        RecordSet prodClsDs = ((RecordSet[]) prodClsData.value)[0];
        RecordSet prodClsDtlDs = ((RecordSet[]) prodClsData.value)[1];

        Record record = prodClsDs.getRecord(0);
        // Read from the loaded header before the staged values are copied in, so modify receives
        // the id that was loaded.
        BigDecimal prodClsId = record.getField("PROD_CLS_ID").getNumber();
        RecordUtils.copyRecord(ds.getRecord(0), record, null, new String[]{"UPD_TIME"}, new String[]{"SALES_DATE", "EXPD_DATE"});

        BigDecimal ownerId = BigDecimal.ONE;
        BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
        boolean multiColor = "T".equals(ds.getRecord(0).getField("MULTI_COLOR").getString());
        boolean multiSpec = "T".equals(ds.getRecord(0).getField("MULTI_SPEC").getString());
        boolean multiEdition = "T".equals(ds.getRecord(0).getField("MULTI_EDITION").getString());
        String colorCode = ds.getRecord(0).getField("COLOR_CODE").getString();
        String specCode = ds.getRecord(0).getField("SPEC_CODE").getString();
        // As in add: the header takes the first row's color, spec and edition only when they do not
        // vary; an empty code maps to Global.UNKNOWN_ID.
        if (!multiColor && colorCode != null && colorCode.length() != 0) {
            record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, ds.getRecord(0).getField("COLOR_CODE").getString(), ""));
        } else {
            record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
        }
        if (!multiSpec && specCode != null && specCode.length() != 0) {
            record.getField("SPEC_ID").setNumber(getSpecId(st, ds.getRecord(0).getField("SPEC_GRP_ID").getString(), ds.getRecord(0).getField("SPEC_CODE").getString()));
        } else {
            record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
        }
        if (!multiEdition) {
            record.getField("EDITION").setString(ds.getRecord(0).getField("EDITION").getString());
        } else {
            record.getField("EDITION").setString("#");
        }

        record.post();

        // Details are handled only when color or spec varies, as in add.
        if (multiColor || multiSpec) {
            for (int i = 0; i < ds.recordCount(); i++) {
                String prodCode = ds.getRecord(i).getField("PROD_CODE").getString();
                // Looks up an existing detail with this PROD_CODE; a negative position means it is
                // absent and a new detail is appended, while a found row is not changed.
                int pos = prodClsDtlDs.locate(0, "PROD_CODE", prodCode, 0);
                if (pos < 0) {
                    record = prodClsDtlDs.append();
                    record.copyFrom(ds.getRecord(i), null);
                    if (multiColor) {
                        // Unlike add, a new detail here always looks up its COLOR_CODE when colors
                        // vary, with no fallback to UNKNOWN_ID for an empty code.
                        record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, ds.getRecord(i).getField("COLOR_CODE").getString(), ""));
                    } else {
                        record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
                    }
                    if (multiSpec) {
                        record.getField("SPEC_ID").setNumber(getSpecId(st, ds.getRecord(i).getField("SPEC_GRP_ID").getString(), ds.getRecord(i).getField("SPEC_CODE").getString()));
                    } else {
                        record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
                    }
                    if (!multiEdition) {
                        record.getField("EDITION").setString("#");
                    }
                    record.post();
                }
            }
        }

        DeltaRecordSet delta[] = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(prodClsDs, delta[0]);
        RecordSetHelper.saveToDeltaRecordSet(prodClsDtlDs, delta[1]);
        SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        boolean hasPasskey = sysUserPa.hasPasskey();
        BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
        // act as the interface user with a passkey, then restore the session context
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            sysUserPa.grantPasskey();
            // Applies the change sets to the class with the id loaded above, under the same
            // temporary identity and passkey handling as add.
            if (!productClass.modify(prodClsId, delta, newKey, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
        }
    }


    private static final String SQL_SELECT_SPEC_ID = "SELECT SPEC_ID FROM SPEC WHERE SPEC_GRP_ID =:SPEC_GRP_ID AND SPEC_NAME = :SPEC_NAME";

    /**
     * Re-prepares the shared statement, replacing any earlier query on it, and returns SPEC_ID
     * from the first matching row. It throws NotExistException with "group,name" when no row
     * matches or SPEC_ID is null.
     */
    private BigDecimal getSpecId(NamedStatement st, String specGrpId, String specName) throws Exception {
        st.prepare(SQL_SELECT_SPEC_ID);
        st.setString("SPEC_GRP_ID", specGrpId);
        st.setString("SPEC_NAME", specName);
        ResultSet rs = st.executeQuery();
        BigDecimal id = null;
        if (rs.next()) {
            id = rs.getBigDecimal("SPEC_ID");
        }
        // Closes the result set before the statement is prepared again for the next lookup.
        rs.close();
        if (id == null) {
            throw new NotExistException("尺码代码", String.format("%s,%s", specGrpId, specName));
        }
        return id;
    }


}
