/*
 * Loads the single detail line of one PEB document, identified by a shop id and document number,
 * and passes it to a SOAP voucher stub. run opens a NamedStatement on the transaction connection
 * from TxUnit, hands it and the key to sendToCrm, and closes it in finally whether or not an error
 * occurs. sendToCrm joins the PEB header and detail rows with product, product class, personnel
 * and unit tables. It rejects any result other than exactly one row, then chooses the production
 * or non-production stub from the PROFILES setting.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.common.Configure;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.Wedge;
import com.taldevo.crosslink.ip4ctask.wsdl.prd.VIC_spcDRP_spcNew_spcVoucherStub;

import java.math.BigDecimal;

public class PebExcuteWedge implements Wedge {
    /**
     * Returns customer code, quantity, points, shop code, product code and list price for each
     * detail line; because every join is inner, a detail whose product, class, customer or shop
     * has no match yields no row.
     */
    private static final String SQL_SELECT_PEB =
        "SELECT " +
            "D.PRSNL_CODE AS CUST_CODE, " +
            "B.QTY, " +
            "B.PNT, " +
            "E.UNIT_CODE AS SHOP_CODE, " +
            "C.PROD_CODE, " +
            "C1.LST_PRICE " +
        "FROM (((((PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND " +
            "A.PEB_NUM = B.PEB_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = " +
            "C.PROD_ID )) INNER JOIN PROD_CLS C1 ON (C.PROD_CLS_ID = " +
            "C1.PROD_CLS_ID )) INNER JOIN SYS_PRSNL D ON (A.CUST_ID = " +
            "D.PRSNL_ID )) INNER JOIN SYS_UNIT E ON (A.SHOP_ID = " +
            "E.UNIT_ID ))" +
        "WHERE A.SHOP_ID = :SHOP_ID AND " +
            "A.PEB_NUM = :PEB_NUM";


@SuppressWarnings({"RedundantThrows"})
@Override
    public Object run(Object value) throws Exception {
        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            sendToCrm(st, value);
            return true;
        } catch (Exception e) {
            // The new exception carries only the original message, not the cause.
            throw new Exception("PebExcuteWedge error:" + e.getMessage());
        } finally {
            if (st != null) st.close();
        }
    }

    private void sendToCrm(NamedStatement st, Object value) throws Exception {
        // value must be an Object[] with a BigDecimal shop id at index 0 and a String document
        // number at index 1; any other shape fails here with a ClassCastException.
        BigDecimal shopId = (BigDecimal) ((Object[]) value)[0];
        String pebNum = (String) ((Object[]) value)[1];
  /*
  CUST_CODE
  Amount
  Points
  SHOP_CODE
   ProdCode
   ListPrice
   */
        RecordSet ds = new RecordSet();
        st.prepare(SQL_SELECT_PEB);
        st.setBigDecimal("SHOP_ID", shopId);
        st.setString("PEB_NUM", pebNum);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // Both zero rows and two or more detail lines end here, so only one-line documents are
        // sent.
        if (ds.recordCount() != 1) {
            throw new Exception("CRM上传接口只支持1行明细");
        }
        String profiles = (String) Configure.Ip4cTopic.get("PROFILES");
        // Only the exact string PRD selects the production stub; null or any other value uses the
        // non-production one.
        if ("PRD".equals(profiles)) {
            VIC_spcDRP_spcNew_spcVoucherStub.execute(ds);
        } else {
            com.taldevo.crosslink.ip4ctask.wsdl.VIC_spcDRP_spcNew_spcVoucherStub.execute(ds);
        }
    }
}
