/*
 * Server-side SapPay implementation built on two RFC wrappers. pay passes the card number,
 * password and amount to SapTicketFreezeRfc, and cancel passes the card number to
 * SapTicketUnfreezeRfc. Each response is read as an Object array holding a Boolean success flag
 * and a message. A false flag becomes an exception, whose message is formatted into errMsg like
 * any other failure, and the method returns false.
 */
package com.taldevo.crosslink.device.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.device.homeintf.SapPayHome;
import com.taldevo.crosslink.ip4ctask.rfc.SapTicketFreezeRfc;
import com.taldevo.crosslink.ip4ctask.rfc.SapTicketUnfreezeRfc;

import java.math.BigDecimal;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAP支付异形数据包
 * 
 */
public class SapPayWaiter implements SapPayHome {

  private static Logger log = LoggerFactory.getLogger(SapPayWaiter.class);

  @Override
  public boolean pay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException {
    try {
      // 支付
      BigDecimal payVal = new BigDecimal(misInfo.get("total_fee"));
      String cardNum = misInfo.get("CARD_NUM");
      String password = misInfo.get("PASSWORD");
      SapTicketFreezeRfc rfc = new SapTicketFreezeRfc();
      // Only the card number and the amount are logged. The password goes to the RFC but not into
      // the log.
      log.info(String.format("pay--cardNum=%s,payVal=%s", cardNum, payVal));
      Object response = rfc.execute(new Object[] { cardNum, password, payVal });
      // The response must be an Object[] with a Boolean at index 0 and a String at index 1. Any
      // other shape throws ClassCastException, which the catch below handles.
      boolean isSuccess = (Boolean) ((Object[]) response)[0];
      String msg = (String) ((Object[]) response)[1];
      log.info(String.format("pay--isSuccess=%s,msg=%s", BoolStr.getDescription(isSuccess), msg));
      // Throwing here sends the RFC's message through the same ExceptionFormat path as every other
      // failure.
      if (!isSuccess) {
        throw new Exception(msg);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  @Override
  public boolean cancel(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException {
    try {
      // 取消
      String cardNum = misInfo.get("CARD_NUM");
      BigDecimal payVal = new BigDecimal(misInfo.get("total_fee"));
      // A negative total_fee skips the unfreeze call and reports success, while zero and positive
      // amounts go on. For example, "-5" returns true at once, but "0" calls the RFC.
      if (payVal.compareTo(BigDecimal.ZERO) < 0) {
        return true;
      }
      SapTicketUnfreezeRfc rfc = new SapTicketUnfreezeRfc();
      log.info(String.format("cancel--cardNum=%s", cardNum));
      Object response = rfc.execute(cardNum);
      boolean isSuccess = (Boolean) ((Object[]) response)[0];
      String msg = (String) ((Object[]) response)[1];
      log.info(String.format("cancel--isSuccess=%s,msg=%s", BoolStr.getDescription(isSuccess), msg));
      if (!isSuccess) {
        throw new Exception(msg);
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }
}
