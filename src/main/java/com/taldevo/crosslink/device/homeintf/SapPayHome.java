package com.taldevo.crosslink.device.homeintf;

import com.taldevo.crosslink.device.intf.SapPay;

/**
 * 接口SAP支付Home

 */
public interface SapPayHome extends SapPay {

}
