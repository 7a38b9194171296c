/*
 * Lets the workbench take payment by card, with the card settled through a remote SapPay service.
 * It follows the same pattern as the voucher device: loadProperties sets the id, name and
 * capability flags, and the getters report them. In pay, the card number and password come from
 * SapPayDialog and are sent with the amount to a SapPay stub. The card number is then written into
 * the receipt as REF_NUM. cancel reads the card number back from REF_NUM and sends it with the
 * amount, so a later cancel only works if the caller passes the receipt's REF_NUM back in.
 * Failures reach the caller as a false return with text in errMsg.
 */
package com.taldevo.crosslink.device;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.device.client.SapPayDialog;
import com.taldevo.crosslink.device.intf.SapPay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;

public class MisPosSapPay extends FunctionFrame implements MisPos {

  private String id;
  private String name;
  /**
   * Capability flags start false, and loadProperties only sets them to true, so repeated loads
   * never clear one.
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

    // Properties.getProperty gives null for an absent key, leaving id or name null.
    this.id = properties.getProperty("id");
    this.name = properties.getProperty("device_name");
    // When BoolStr.getBoolean rejects the value, the flag keeps whatever it already held.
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

  /**
   * Expects REF_NUM as a String, which is the card number pay stores there, and PAY_VAL as a
   * BigDecimal. A wrong type throws in the cast, and the catch reports it through errMsg.
   */
  public boolean cancel(HashMap<String, Object> misAfferentInfo,
                        VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) {
    try {
      String cardNum = (String) misAfferentInfo.get("REF_NUM");
      BigDecimal payVal = (BigDecimal) misAfferentInfo.get("PAY_VAL");

      // A new stub is built from the default consumer's session on each call.
      SapPay sapPay = (SapPay) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SapPay.class);

      HashMap<String, String> misInfo = new HashMap<String, String>();
      misInfo.put("CARD_NUM", cardNum);
      misInfo.put("total_fee", String.valueOf(payVal));

      // The service fills receiptInfo and errMsg. Unlike pay, cancel adds no fields of its own to
      // the receipt.
      if (!sapPay.cancel(misInfo, receiptInfo, errMsg)) {
        throw new Exception(errMsg.value);
      }

      return true;
    } catch (Exception e) {

      ExceptionFormat.format(e, errMsg);
      return false;

    }
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean pay(HashMap<String, Object> misAfferentInfo,
                     VariantHolder<HashMap<String, Object>> receiptInfo,
                     VariantHolder<String> errMsg) {
    try {
      BigDecimal payVal = (BigDecimal) misAfferentInfo.get("PAY_VAL");

      // Card data comes from SapPayDialog.read, with this frame passed in. The map it returns
      // carries STATUS, CARD_NUM, PASSWORD and ERR_MSG.
      HashMap<String, Object> cardInfo = SapPayDialog.read(this);
      String status = (String) cardInfo.get("STATUS");
      String cardNum = (String) cardInfo.get("CARD_NUM");
      String password = (String) cardInfo.get("PASSWORD");
      String msg = (String) cardInfo.get("ERR_MSG");
      // Any STATUS other than "T", including a missing one, stops the payment with the dialog's
      // ERR_MSG as the exception text. This check runs before a stub is built, so nothing reaches
      // the service.
      if (!"T".equals(status)) {
        throw new Exception(msg);
      }
      SapPay sapPay = (SapPay) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SapPay.class);

      // The password travels with the card number and amount. For example, a PAY_VAL of 30.00 is
      // sent as the string "30.00".
      HashMap<String, String> misInfo = new HashMap<String, String>();
      misInfo.put("CARD_NUM", cardNum);
      misInfo.put("PASSWORD", password);
      misInfo.put("total_fee", String.valueOf(payVal));
      // If the service returns false, its errMsg text is thrown again so that the shared catch
      // handles it.
      if (!sapPay.pay(misInfo, receiptInfo, errMsg)) {
        throw new Exception(errMsg.value);
      }
      // REF_NUM holds the card number, and cancel reads the card number back from this key.
      // SWF_NUM is set to empty and PAY_VAL is the caller's original object.
      receiptInfo.value.put("PAY_VAL", misAfferentInfo.get("PAY_VAL"));
      receiptInfo.value.put("REF_NUM", cardNum);
      receiptInfo.value.put("SWF_NUM", "");
      return true;

    } catch (Exception e) {

      // Every failure path ends here: ExceptionFormat.format receives the exception and errMsg,
      // and the method returns false instead of throwing.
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
