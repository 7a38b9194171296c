/*
 * Looks up a card's balance in SAP by running SapCardReadRfc with the card number and password.
 * Failures never escape as exceptions: they are written into errMsg and the method returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.homeintf.SapCardReadHome;
import com.taldevo.crosslink.ip4ctask.rfc.SapCardReadRfc;

import java.math.BigDecimal;

/**
 * 卡类Waiter<br>
 * 实现按卡号查询SAP返回金额.<br>
 * 
 */
public class SapCardReadWaiter implements SapCardReadHome {
	@Override
	public boolean getBalance(String cardNum, String password, VariantHolder<BigDecimal> balance,
			VariantHolder<String> errMsg) {
		try {
			// 创建RFC并进行调用
			SapCardReadRfc sapCardRead = new SapCardReadRfc();//SAP会员卡金额查询
			Object response = sapCardRead.execute(new Object[] { cardNum, password });

			balance.value = ((BigDecimal) ((Object[]) response)[0]);
			String retMsg = (String) ((Object[]) response)[1];

			// A null message counts as success. A message not starting with S is a failure, but
			// balance has already been filled by that point.
			if (retMsg != null && !retMsg.startsWith("S")) {//如果失败，抛出异常
				throw new Exception(retMsg);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

}
