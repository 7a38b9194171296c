/*
 * Lets the workbench take payment by customer voucher, with the voucher settled through a remote
 * CrmPay service. loadProperties copies the device id, name and capability switches from a
 * Properties set, and the can* and needPrintBill getters report them back to the caller. In pay,
 * the customer ids are checked first, then the cashier is asked for a voucher number. The order
 * goes to a CrmPay stub built on the default consumer's session, and the receipt map the service
 * filled is then extended with payment fields. Failures reach the caller as a false return with
 * text in errMsg, never as a thrown exception.
 */
package com.taldevo.crosslink.device;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.device.intf.CrmPay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;

public class MisPosCrmPay extends FunctionFrame implements MisPos {

  private String id;
  private String name;
  /**
   * Capability flags start false, and loadProperties only ever sets them to true, so a second call
   * never turns a flag off.
   */
  private boolean needPrintBill = false;
  private boolean canSignIn = false;
  private boolean canSignOut = false;
  private boolean canPay = false;
  private boolean canCancel = false;
  private boolean canRefund = false;
  private boolean canQueryBalance = false;
  private boolean canSettleAccounts = false;
  private boolean canReprintLast = false;
  private boolean canReprintAppointed = false;
  private boolean canReprintLastsettleAccountsBill = false;

  public void loadProperties(Properties properties) {

    // Properties.getProperty returns null for a missing key, so id and name stay null when "id" or
    // "device_name" is absent.
    this.id = properties.getProperty("id");
    this.name = properties.getProperty("device_name");
    // A flag is changed only when BoolStr.getBoolean accepts the value; otherwise it keeps its
    // current value.
    if (BoolStr.getBoolean(properties.getProperty("needPrint"))) {
      this.needPrintBill = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canSignIn"))) {
      this.canSignIn = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canSignOut"))) {
      this.canSignOut = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canPay"))) {
      this.canPay = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canCancel"))) {
      this.canCancel = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canRefund"))) {
      this.canRefund = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canQueryBalance"))) {
      this.canQueryBalance = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))) {
      this.canSettleAccounts = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canReprintLast"))) {
      this.canReprintLast = true;
    }
    if (BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))) {
      this.canReprintAppointed = true;
    }
    if (BoolStr
            .getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))) {
      this.canReprintLastsettleAccountsBill = true;
    }

  }

  public boolean canCancel() {
    return canCancel;
  }

  public boolean canPay() {
    return canPay;
  }

  public boolean canQueryBalance() {
    return canQueryBalance;
  }

  public boolean canRefund() {
    return canRefund;
  }

  public boolean canReprintAppointed() {
    return canReprintAppointed;
  }

  public boolean canReprintLast() {
    return canReprintLast;
  }

  public boolean canReprintLastsettleAccountsBill() {
    return canReprintLastsettleAccountsBill;
  }

  public boolean canSettleAccounts() {
    return canSettleAccounts;
  }

  public boolean canSignIn() {
    return canSignIn;
  }

  public boolean canSignOut() {
    return canSignOut;
  }

  public boolean needPrintBill() {
    return needPrintBill;
  }

  public boolean cancel(HashMap<String, Object> misAfferentInfo,
                        VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return true;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Expects PAY_VAL, CUST_ID and CUST_OWNER_ID in misAfferentInfo as BigDecimal. Any other type
   * makes the cast throw, and the catch below turns that into an errMsg and a false return.
   */
  public boolean pay(HashMap<String, Object> misAfferentInfo,
                     VariantHolder<HashMap<String, Object>> receiptInfo,
                     VariantHolder<String> errMsg) {
    try {
      BigDecimal payVal = (BigDecimal) misAfferentInfo.get("PAY_VAL");
      BigDecimal custId = (BigDecimal) misAfferentInfo.get("CUST_ID");
      BigDecimal custOwnerId = (BigDecimal) misAfferentInfo.get("CUST_OWNER_ID");
      // Both customer ids are checked before the dialog opens, so the cashier is never asked for a
      // voucher that could not be used.
      if (custId == null || custOwnerId == null) {
        throw new Exception("无顾客信息，不能使用此支付");
      }
      String voucherNum = JOptionPane.showInputDialog("请输入券号！");
      // A null or empty entry stops the payment before any remote call is made.
      if (voucherNum == null || voucherNum.length() == 0) {
        throw new Exception("无券信息，不能使用此支付");
      }

      // A new stub is created on every call from the default consumer's current session, so no
      // connection state is kept in this object.
      CrmPay crmPay = (CrmPay) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(CrmPay.class);

      // Values are sent as strings. For example, a PAY_VAL of 12.50 goes out as "12.50" through
      // String.valueOf, which calls BigDecimal.toString.
      HashMap<String, String> misInfo = new HashMap<String, String>();
      misInfo.put("VOUCHER_NUM", voucherNum);
      misInfo.put("total_fee", String.valueOf(payVal));
      misInfo.put("CUST_ID", String.valueOf(custId));
      misInfo.put("CUST_OWNER_ID", String.valueOf(custOwnerId));
      // The service fills receiptInfo and errMsg. On a false result, its message is thrown again
      // so that it passes through the same catch as local errors.
      if (!crmPay.pay(misInfo, receiptInfo, errMsg)) {
        throw new Exception(errMsg.value);
      }
      // Adds the caller's original PAY_VAL object, the voucher number as REF_NUM and an empty
      // SWF_NUM to the map the service placed in receiptInfo.value.
      receiptInfo.value.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));
      receiptInfo.value.put("REF_NUM", voucherNum);
      receiptInfo.value.put("SWF_NUM", "");
      return true;

    } catch (Exception e) {

      // Every failure ends here: the exception goes to ExceptionFormat.format together with
      // errMsg, and false is returned, so callers must check the result.
      ExceptionFormat.format(e, errMsg);
      return false;

    }
  }

  public boolean queryBalance(HashMap<String, Object> misAfferentInfo,
                              VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean refund(HashMap<String, Object> misAfferentInfo,
                        VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return true;
  }

  public boolean reprintAppointed(HashMap<String, Object> misAfferentInfo,
                                  VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean reprintLast(HashMap<String, Object> misAfferentInfo,
                             VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean reprintLastsettleAccountsBill(
          HashMap<String, Object> misAfferentInfo,
          VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean settleAccounts(HashMap<String, Object> misAfferentInfo,
                                VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean signIn(HashMap<String, Object> misAfferentInfo,
                        VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

  public boolean signOut(HashMap<String, Object> misAfferentInfo,
                         VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    return false;
  }

}
