/*
 * Server-side CrmPay implementation. pay looks up the customer's PRSNL_CODE by CUST_ID and
 * CUST_OWNER_ID on the transaction's connection, then passes VOUCHER_NUM, total_fee and that code
 * to one of two VIC_spcDRP_spcSelVoucherStub classes chosen by the PROFILES setting. Any exception
 * is written into errMsg and turns into false. cancel always returns true without doing any work.
 */
package com.taldevo.crosslink.device.waiter;

import com.crosslink.ip4c.common.Configure;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.device.homeintf.CrmPayHome;
import com.taldevo.crosslink.ip4ctask.wsdl.prd.VIC_spcDRP_spcSelVoucherStub;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * CRM支付异形数据包
 * 
 */
public class CrmPayWaiter implements CrmPayHome {

  @Override
  public boolean pay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException {
    NamedStatement st = null;
    try {
      // 支付
      String payVal = misInfo.get("total_fee");
      // CUST_ID and CUST_OWNER_ID must be numeric strings. A missing or non-numeric value throws,
      // and pay returns false through the catch.
      BigDecimal custId = new BigDecimal(misInfo.get("CUST_ID"));
      BigDecimal custOwnerId = new BigDecimal(misInfo.get("CUST_OWNER_ID"));
      // 获取客户代码
      st = new NamedStatement(TxUnit.getConnection());
      st.prepare("SELECT B.PRSNL_CODE FROM (CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
      st.setBigDecimal("CUST_ID", custId);
      st.setBigDecimal("OWNER_ID", custOwnerId);
      ResultSet rs = st.executeQuery();
      // The code expects the query to return a row. With no row, reading PRSNL_CODE throws
      // SQLException and pay returns false.
      rs.next();
      String custCode = rs.getString("PRSNL_CODE");
      rs.close();
      // 卡号
      String voucherNum = misInfo.get("VOUCHER_NUM");
      String profiles = (String) Configure.Ip4cTopic.get("PROFILES");
      // Only the exact value "PRD" selects the stub in the prd package. Any other value, including
      // null, uses the other stub.
      if ("PRD".equals(profiles)){
        VIC_spcDRP_spcSelVoucherStub.execute(voucherNum, payVal, custCode);
      } else {
        com.taldevo.crosslink.ip4ctask.wsdl.VIC_spcDRP_spcSelVoucherStub.execute(voucherNum, payVal, custCode);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    } finally {
      // The statement is closed whether pay succeeds or fails, and a close error is ignored so it
      // cannot change the returned result.
      try {
        if (st != null) {
          st.close();
        }
      } catch (SQLException ex) {
      }
    }
  }

  @Override
  public boolean cancel(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException {
    return true;
  }
}
