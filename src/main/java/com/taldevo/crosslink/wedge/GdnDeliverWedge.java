/*
 * Carries out the checks and follow-ups of a GDN delivery in a fixed order. The key is an array of
 * unit id and STB number, and the STB number also serves as the GDN number. run opens one
 * NamedStatement on the TxUnit connection and passes it through each step in turn. First the
 * detail lines are checked, then the return-quantity counters are raised, and last interface tasks
 * are queued through InterfaceTaskHome. Each step re-prepares the shared statement before use.
 * Failures are rethrown with the prefix "GdnDeliverWedge error:".
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class GdnDeliverWedge implements Wedge {

    /**
     * This header query is shared by flushRtnQtyCtl and registerAdjsSendSapTask. It joins the GDN
     * to its STB row and gives delivery mode, warehouse and source document, and both methods read
     * only the first row.
     */
    private static final String SQL_SELECT_ADJS =
            "SELECT A.DELIV_MODE, B.WAREH_ID,B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM FROM (GDN A INNER JOIN STB B ON (A.GDN_NUM = B.STB_NUM AND A.UNIT_ID = B.UNIT_ID))"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM ";

    /**
     * Returns a row only when the STB's warehouse has WAREH_PROP "DP" and the delivery mode is
     * SELL, PURT or TRAN. Because "ADJS" is not in that list, a document that gets
     * TALDEVO_ADJS_SEND never also gets TALDEVO_STB_SEND.
     */
    private static final String SQL_SELECT =
            "SELECT C.WAREH_PROP,B.DELIV_MODE FROM STB A JOIN GDN B ON A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM"
                    + " JOIN WAREH C ON A.WAREH_ID = C.WAREH_ID WHERE WAREH_PROP = 'DP' AND B.DELIV_MODE IN ('SELL','PURT','TRAN')"
                    + " AND A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM";

    @Override
    public Object run(Object key) throws Exception {

        NamedStatement st = null;
        try {
            // validate runs first, so a document whose lines are all zero throws before any
            // counter changes or any task is registered.
            st = new NamedStatement(TxUnit.getConnection());
            // 校验明细数量
            validate(st, key);
            // 调整个企业返量
            flushRtnQtyCtl(st, key);
            // 调整核准下推接口
            registerAdjsSendSapTask(st, key);
            // 注册提交核发接口
            registerSendSapTask(st, key);

            return true;
        } catch (Exception e) {
            throw new Exception(new StringBuilder("GdnDeliverWedge error:").append(e.getMessage()).toString());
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
        // Only lines with nonzero QTY are counted. A document with no lines at all also counts 0
        // and is refused.
        if (stbDtlDs.recordCount() == 0) {
            throw new Exception("明细数量全为0不能出库");
        }
    }

    private void registerAdjsSendSapTask(NamedStatement st, Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; // UNIT_ID
        String stbNum = (String) ((Object[]) key)[1]; // STB_NUM
        st.prepare(SQL_SELECT_ADJS);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("GDN_NUM", stbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        String delivMode = ds.getRecord(0).getField("DELIV_MODE").getString();
        BigDecimal warehId = ds.getRecord(0).getField("WAREH_ID").getNumber();
        // Only DELIV_MODE "ADJS" goes on; any other mode returns without a task.
        if ("ADJS".equals(delivMode)) {
            // The task is registered only when a partner row for this unit exists with PCR_LVL "A"
            // under owner 1. Only its existence is checked.
            st.prepare("select pcr_lvl from partner where owner_id= 1 and ptnr_id= :UNIT_ID AND pcr_lvl = 'A'");
            st.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = st.executeQuery();
            boolean find = rs.next();
            rs.close();
            if (find) {
                TaskEntity taskEntity = new TaskEntity();
                taskEntity.setTypeCode("TALDEVO_ADJS_SEND");
                taskEntity.setSrcDocNum(stbNum);
                taskEntity.setSrcDocType("GDN");
                taskEntity.setSrcDocUnitId(unitId);
                // Unlike the STB_SEND task, this one also carries the warehouse id.
                taskEntity.setWarehId(warehId);
                InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
                interfaceTaskHome.register(taskEntity);
            }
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
        // Exactly one matching row registers TALDEVO_STB_SEND. Another warehouse property or
        // delivery mode gives no row, and nothing is registered.
        if (ds.recordCount() == 1) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_STB_SEND");
            taskEntity.setSrcDocNum(stbNum);
            taskEntity.setSrcDocType("GDN");
            taskEntity.setSrcDocUnitId(unitId);
            InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
            interfaceTaskHome.register(taskEntity);
        }
    }

    /**
     * Uses the same lookup as GdnDeliverReverseWedge but adds instead of subtracts. A line of 3 on
     * a counter at 5 makes 8, and the subtraction there brings the same 3 back off, to 5.
     */
    private void flushRtnQtyCtl(NamedStatement st, Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; // UNIT_ID
        String stbNum = (String) ((Object[]) key)[1]; // STB_NUM

        st.prepare(SQL_SELECT_ADJS);
        st.setBigDecimal("UNIT_ID", unitId);
        st.setString("GDN_NUM", stbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        String srcDocType = ds.getRecord(0).getField("SRC_DOC_TYPE").getString();
        BigDecimal srcDocUnitId = ds.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber();
        String srcDocNum = ds.getRecord(0).getField("SRC_DOC_NUM").getString();

        //查找源单信息
        boolean isQuery = false;
        boolean isFlush = false; //是否需要调整企业返量
        ResultSet rs = null;
        // Only SLO and SLC sources are queried; for any other type isFlush stays false and no
        // counter changes.
        if ("SLO".equals(srcDocType)) {
            st.prepare
                    (" SELECT A2.SLC_TYPE, C.VENDEE_ID, C.VENDER_ID FROM SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM) INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM) "
                            + "INNER JOIN SLC A2 ON (A2.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :DOC_NUM ");
            isQuery = true;
        } else if ("SLC".equals(srcDocType)) {
            st.prepare("SELECT A.SLC_TYPE, B.VENDEE_ID, B.VENDER_ID FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :DOC_NUM ");
            isQuery = true;
        }
        BigDecimal vendeeId = null;
        BigDecimal venderId = null;
        if (isQuery) {
            st.setBigDecimal("UNIT_ID", srcDocUnitId);
            st.setString("DOC_NUM", srcDocNum);
            rs = st.executeQuery();
            // Only the first row counts, and only an SLC_TYPE of "OR" enables the adjustment.
            if (rs.next() && "OR".equals(rs.getString("SLC_TYPE"))) {
                vendeeId = rs.getBigDecimal("VENDEE_ID");
                venderId = rs.getBigDecimal("VENDER_ID");
                isFlush = true;
            }
            rs.close();
        }
        if (isFlush) {
            //返量更新数据库
            NamedStatement update = new NamedStatement(TxUnit.getConnection());
            // The vendee and vender ids are fixed for the document and formatted into the SQL
            // text; QTY and PROD_ID are bound for each line.
            update.prepare(String.format(
                    "UPDATE TALDEVO_RTN_QTY_CTL SET QTY = QTY + :QTY WHERE VENDEE_ID = %s AND VENDER_ID = %s AND PROD_ID = :PROD_ID ",
                    vendeeId, venderId));
            NamedStatement insert = new NamedStatement(TxUnit.getConnection());
            insert.prepare(String.format(
                    "INSERT INTO TALDEVO_RTN_QTY_CTL(VENDEE_ID, VENDER_ID, PROD_ID, QTY) VALUES(%s, %s, :PROD_ID, :QTY)",
                    vendeeId, venderId));

            st.prepare("SELECT B.PROD_ID, B.QTY FROM STB_DTL B WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("STB_NUM", stbNum);
            RecordSet stbDtl = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), stbDtl);

            for (int i = 0; i < stbDtl.recordCount(); i++) {
                Record rc = stbDtl.getRecord(i);
                BigDecimal prodId = rc.getField("PROD_ID").getNumber();
                BigDecimal qty = rc.getField("QTY").getNumber();
                update.setBigDecimal("QTY", qty);
                update.setBigDecimal("PROD_ID", prodId);

                // The insert runs only when the update matched no row, so a repeated product in
                // one document keeps adding to the same counter. Two lines of 2 and 3 insert 2,
                // then update it to 5.
                if (update.executeUpdate() == 0) {
                    insert.setBigDecimal("QTY", qty);
                    insert.setBigDecimal("PROD_ID", prodId);
                    insert.executeUpdate();
                }
            }
            update.close();
            insert.close();
        }
    }
}
