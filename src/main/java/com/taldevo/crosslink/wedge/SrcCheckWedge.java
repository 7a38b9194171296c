/*
 * Handles the check of an SRC document, keyed by an Object[] of unit id and SRC number, in two
 * steps that share one NamedStatement on the TxUnit connection. flushRtnQtyCtl runs first: for
 * SRC_TYPE "RE" it checks each RTC_DTL line against the TALDEVO_RTN_QTY_CTL limits for the
 * vendee/vender pair and lowers those limits. suspendAndSendToSap then suspends the sales return
 * contract and suspends the linked PRC as TALDEVO_INTF_USER under the PRC's unit. It then hands a
 * TALDEVO_SLC_SEND task to TaldevoSlcSendToSapHome. Any exception is rethrown with an
 * "SrcCheckWedge error:" prefix.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome;
import com.taldevo.crosslink.ip4ctask.utils.Utils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

/**
 * 用于销退审核去冲减限制销退数量
 *
 */
public class SrcCheckWedge implements Wedge {

    /**
     * The shared SELECT has no WHERE clause. Each method appends its own filter, and only
     * suspendAndSendToSap excludes the interface personnel code.
     */
    private final static String SQL_SELECT =
            "SELECT A.VENDEE_ID, A.VENDER_ID, D.PRC_NUM, B.SRC_TYPE, D.UNIT_ID AS PRC_UNIT_ID " +
                    "FROM RTC A " +
                    "JOIN SRC B ON A.RTC_NUM = B.RTC_NUM " +
                    "JOIN SYS_PRSNL C ON A.OPR_ID = C.PRSNL_ID " +
                    "LEFT OUTER JOIN PRC D ON A.RTC_NUM = D.RTC_NUM " +
                    ""
                    ;

    public Object run(Object key) throws Exception {
        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            // Because this call comes first, a return quantity over its limit throws before any
            // contract is suspended or any task is sent. Each method re-prepares the shared
            // statement.
            flushRtnQtyCtl(st, key);
            suspendAndSendToSap(st, key);
            return Boolean.TRUE;
        }catch (Exception e){
            throw new Exception(new StringBuilder("SrcCheckWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }

    private void flushRtnQtyCtl(NamedStatement st,Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[])key)[0];
        String srcNum =(String) ((Object[]) key)[1];

        st.prepare(SQL_SELECT +
                " WHERE B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM");

        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("SRC_NUM",srcNum);

        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        // Zero rows, or several rows from the LEFT join on PRC, skip the limit check. Unlike
        // suspendAndSendToSap, this query does not exclude documents made by TALDEVO_INTF_USER.
        if (ds.recordCount() == 1 && "RE".equals(ds.getRecord(0).getField("SRC_TYPE").getString())) {
            BigDecimal vendeeId = ds.getRecord(0).getField("VENDEE_ID").getNumber();
            BigDecimal venderId = ds.getRecord(0).getField("VENDER_ID").getNumber();

            st.prepare("SELECT B.PROD_ID, C.PROD_CODE, B.QTY " +
                            "FROM SRC A " +
                            "INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM) " +
                            "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM "
                    );

            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("SRC_NUM",srcNum);

            RecordSet dtlDs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

            // All control rows for the vendee/vender pair are loaded once, and each detail line is
            // then matched to its product in memory.
            st.prepare(String.format("SELECT * FROM TALDEVO_RTN_QTY_CTL WHERE VENDEE_ID = %s AND VENDER_ID = %s "
                           ,vendeeId,venderId));
            RecordSet rtnQtyCtlDs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rtnQtyCtlDs);

            PreparedStatement pstm = st.getConnection().
                    prepareStatement(String.format("UPDATE TALDEVO_RTN_QTY_CTL SET QTY = QTY - ? WHERE VENDEE_ID = %s AND VENDER_ID = %s AND PROD_ID = ? "
                    ,vendeeId,venderId));

            for (int i =0; i< dtlDs.recordCount(); i++){
                Record rc = dtlDs.getRecord(i);
                // A negative index is treated as no control row for this PROD_ID, so that product
                // is neither checked nor updated.
                int idx = rtnQtyCtlDs.locate(0,"PROD_ID",rc.getField("PROD_ID").getNumber(),0);

                if (idx >= 0){
                    Record ctlRc = rtnQtyCtlDs.getRecord(idx);
                    // The comparison uses the in-memory remainder. Example: limit 10, then two
                    // lines of 6 and 5 for one product: 6 passes and leaves 4, then 5 > 4 throws.
                    // A line equal to the remainder passes and leaves 0.
                    if(rc.getField("QTY").getNumber()
                            .compareTo(ctlRc.getField("QTY").getNumber()) > 0){
                        pstm.close();
                        // The message shows the remaining in-memory limit as an int. The throw
                        // comes before executeBatch, so none of this call's batched decrements
                        // reach the table.
                        throw new Exception(String.format("商品【%s】超出期货可退数量, 可退数量为：%s"
                                ,rc.getField("PROD_CODE").getString()
                                , ctlRc.getField("QTY").getInt()));
                    }
                    // What this line takes is no longer there for a later line of the same product.
                    ctlRc.getField("QTY").setNumber(ctlRc.getField("QTY").getNumber().subtract(rc.getField("QTY").getNumber()));
                    // The UPDATE subtracts from the stored QTY in SQL, not from the in-memory
                    // figure, so each batched line takes its own quantity off the row.
                    pstm.setInt(1,rc.getField("QTY").getInt());
                    pstm.setInt(2,rc.getField("PROD_ID").getInt());
                    pstm.addBatch();
                }
            }
            // The batch runs only after every matched line has passed its limit, so the decrements
            // are applied together.
            pstm.executeBatch();
            pstm.close();
        }
    }

    private void suspendAndSendToSap(NamedStatement st,Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[])key)[0];
        String srcNum =(String) ((Object[]) key)[1];

        st.prepare(SQL_SELECT +
                " WHERE C.PRSNL_CODE <> 'TALDEVO_INTF_USER' AND B.UNIT_ID = :UNIT_ID AND B.SRC_NUM = :SRC_NUM");

        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("SRC_NUM",srcNum);

        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        // The && order means Utils.unitIsBSC is queried only when the single-row and unit checks
        // already hold.
        if (ds.recordCount() == 1 && unitId.intValue() == 1
                && !Utils.unitIsBSC(st,unitId,ds.getRecord(0).getField("VENDEE_ID").getNumber())) {
            // 非接口用户创建，SRC单据账套号为1，购货方不是BSC
            VariantHolder<String> errMsg = new VariantHolder<>();

            SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class);
            // The sales contract is suspended with the original key. A failure here throws before
            // the PRC or the session is touched.
            if (!salesReturnContractHome.suspend(key,null,errMsg)) {
                throw new Exception(errMsg.value);
            }

            String prcNum = ds.getRecord(0).getField("PRC_NUM").getString();
            BigDecimal prcUnitId = ds.getRecord(0).getField("PRC_UNIT_ID").getNumber();

            SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // Remembers whether the user already held the passkey, so the finally block revokes
            // only a passkey granted here.
            boolean hasPasskey = sysUserPa.hasPasskey();

            // The current owner and user topics are saved so the finally block can restore them
            // even when the PRC suspend throws.
            BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

            try {
                // The PRC is suspended with its own unit as owner and the interface user as user.
                // These session topics are in force only inside this try.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
                sysUserPa.grantPasskey();

                PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
                if (!purchaseReturnContractHome.suspend(new Object[]{prcUnitId, prcNum}, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            } finally {
                // The topics are restored whatever the outcome, so later work in the session runs
                // as the original owner and user again.
                if (!hasPasskey)
                    sysUserPa.revokePasskey();

                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",oldOwnerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID",oldUserId);
            }

            // The task is built only after both suspends succeed. It reuses the TALDEVO_SLC_SEND
            // type code with source type "SRC".
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_SLC_SEND");
            taskEntity.setSrcDocNum(srcNum);
            taskEntity.setSrcDocType("SRC");
            taskEntity.setSrcDocUnitId(unitId);

            TaldevoSlcSendToSapHome taldevoSlcSendToSapHome = (TaldevoSlcSendToSapHome) WaiterFactory.getWaiter(TaldevoSlcSendToSapHome.class);
            if (!taldevoSlcSendToSapHome.execute(taskEntity,errMsg)) {
                throw new Exception(errMsg.value);
            }
        }
    }
}
