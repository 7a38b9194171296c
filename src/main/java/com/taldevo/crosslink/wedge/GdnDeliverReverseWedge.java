/*
 * Looks up the source document of a GDN and, when that source resolves to a contract of type "OR",
 * walks the document's STB_DTL lines to lower the matching return-quantity counters. run takes an
 * array of unit id and STB number, opens one NamedStatement on the TxUnit connection and hands it
 * to flushRtnQtyCtl. That method re-prepares the shared statement for each query and uses its own
 * update and insert statements for the counter rows. Failures are rethrown with the prefix
 * "GdnDeliverReverseWedge error:".
 */
package com.taldevo.crosslink.wedge;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Undoes the return-quantity change made on delivery. For each STB_DTL line of the document it
 * subtracts the quantity from TALDEVO_RTN_QTY_CTL for the vendee, vender and product.
 */
public class GdnDeliverReverseWedge implements Wedge {
    /**
     * Joins the GDN header to its STB row by unit and number; here only the three SRC_DOC columns
     * of the first row are used.
     */
    private static final String SQL_SELECT =
            "SELECT A.DELIV_MODE, B.WAREH_ID,B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM FROM (GDN A INNER JOIN STB B ON (A.GDN_NUM = B.STB_NUM AND A.UNIT_ID = B.UNIT_ID))"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM ";

    @Override
    public Object run(Object key) throws Exception {

        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            // 调整企业返量
            flushRtnQtyCtl(st, key);
            return true;
        } catch (Exception e) {
            throw new Exception(new StringBuilder("GdnDeliverReverseWedge error:").append(e.getMessage()).toString());
        } finally {
            if (st != null) st.close();
        }
    }

    private void flushRtnQtyCtl(NamedStatement st, Object key) throws Exception {
        // Element 0 is the unit id and element 1 the STB number, which is also bound as the GDN
        // number.
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; // UNIT_ID
        String stbNum = (String) ((Object[]) key)[1]; // STB_NUM

        st.prepare(SQL_SELECT);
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
        // Only SLO and SLC sources have a query; any other source type leaves isQuery false and
        // the method ends without changes.
        if ("SLO".equals(srcDocType)) {
            // An SLO reaches the vendee and vender through its PSO, that PSO's PSC and the SLC on
            // that PSC.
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
            // Only the first result row is checked; no row, or an SLC_TYPE other than "OR", leaves
            // isFlush false.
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
            // The vendee and vender ids are the same for every line, so they are written into the
            // SQL text once. For example, 101 and 7 give "VENDEE_ID = 101 AND VENDER_ID = 7". Only
            // QTY and PROD_ID are bound per line.
            update.prepare(String.format(
                    "UPDATE TALDEVO_RTN_QTY_CTL SET QTY = QTY - :QTY WHERE VENDEE_ID = %s AND VENDER_ID = %s AND PROD_ID = :PROD_ID ",
                    vendeeId, venderId));
            NamedStatement insert = new NamedStatement(TxUnit.getConnection());
            insert.prepare(String.format(
                    "INSERT INTO TALDEVO_RTN_QTY_CTL(VENDEE_ID, VENDER_ID, PROD_ID, QTY) VALUES(%s, %s, :PROD_ID, :QTY)",
                    vendeeId, venderId));

            // All lines are read, including those with QTY 0. Such a line leaves an existing
            // counter unchanged, but it inserts a zero row when none exists.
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

                // Zero updated rows means no control row exists yet for this vendee, vender and
                // product, so one is inserted with the quantity taken off: a line of 3 gives -3.
                if (update.executeUpdate() == 0) {
                    insert.setBigDecimal("QTY", qty.negate());
                    insert.setBigDecimal("PROD_ID", prodId);
                    insert.executeUpdate();
                }
            }
            update.close();
            insert.close();
        }
    }
}
