package com.taldevo.crosslink.device.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * CRM支付ACCOUNT Intf
 * 
 *
 */
public interface CrmPay {

  /**
   * @param misInfo
   *          参数
   * @param receiptInfo
   *          数据包
   * @param errMsg
   *          错误信息
   * @return 交易成功或者失败
   * @throws RemoteException
   *           远程异常
   */
  @TxMode(0)
  public boolean pay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;
  
  /**
   * @param misInfo
   *          参数
   * @param receiptInfo
   *          数据包
   * @param errMsg
   *          错误信息
   * @return 交易取消成功或者失败
   * @throws RemoteException
   *           远程异常
   */
  @TxMode(0)
  public boolean cancel(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

}
