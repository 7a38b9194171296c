/*
 * Gives back the return-quantity limits for an SRC of type "RE" when it is unchecked. run opens a
 * NamedStatement on the TxUnit connection and calls flushRtnQtyCtl, rethrowing errors with an
 * "SrcUncheckWedge error:" prefix. flushRtnQtyCtl reads the header row and loads the RTC_DTL lines
 * and the TALDEVO_RTN_QTY_CTL rows for the vendee/vender pair. It then adds each line's quantity
 * back to its product's control row in one batch.
 */
package com.taldevo.crosslink.wedge;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

/**
 * 用于反审核时恢复可退数量
 */
public class SrcUncheckWedge implements Wedge {
    /**
     * This is the same query as in SrcCheckWedge. The only filter appended is unit and SRC number,
     * so documents from any operator are handled.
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
            flushRtnQtyCtl(st, key);
            return Boolean.TRUE;
        }catch (Exception e){
            throw new Exception(new StringBuilder("SrcUncheckWedge error:").append(e.getMessage()).toString());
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

        // This is the same single-row and "RE" condition under which SrcCheckWedge lowers the
        // limits.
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

            st.prepare(String.format("SELECT * FROM TALDEVO_RTN_QTY_CTL WHERE VENDEE_ID = %s AND VENDER_ID = %s "
                    ,vendeeId,venderId));
            RecordSet rtnQtyCtlDs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rtnQtyCtlDs);

            PreparedStatement pstm = st.getConnection().
                    prepareStatement(String.format("UPDATE TALDEVO_RTN_QTY_CTL SET QTY = QTY + ? WHERE VENDEE_ID = %s AND VENDER_ID = %s AND PROD_ID = ? "
                            ,vendeeId,venderId));

            for (int i =0; i< dtlDs.recordCount(); i++){
                Record rc = dtlDs.getRecord(i);
                // There is no limit check on the way back: every line with a control row is added.
                // Products without one are skipped, and no control row is inserted.
                int idx = rtnQtyCtlDs.locate(0,"PROD_ID",rc.getField("PROD_ID").getNumber(),0);

                if (idx >= 0){
                    // Each line adds its own quantity to the stored value. Example: a stored 4
                    // with lines of 6 and 5 for one product ends at 15 after the batch.
                    pstm.setInt(1,rc.getField("QTY").getInt());
                    pstm.setInt(2,rc.getField("PROD_ID").getInt());
                    pstm.addBatch();
                }
            }
            // All additions are applied in one batch after the loop, and the statement is closed
            // afterwards.
            pstm.executeBatch();
            pstm.close();
        }
    }
}
