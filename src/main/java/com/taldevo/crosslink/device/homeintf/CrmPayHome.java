package com.taldevo.crosslink.device.homeintf;

import com.taldevo.crosslink.device.intf.CrmPay;

/**
 * 接口CRM支付Home

 */
public interface CrmPayHome extends CrmPay {

}
