/*
 * Locks an amount on a stored-value card through ZFX_SD_CZCARD_LOCK. The input is an Object[] of
 * card number, password and amount as BigDecimal. Failures are reported in the returned {Boolean
 * success, error text} array instead of being thrown.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import java.math.BigDecimal;

/**
 * 储值卡锁定 (ZFX_SD_CZCARD_LOCK)
 * SapTicketFreeze
 *
 */
public class SapTicketFreezeRfc extends TaldevoRfc {

	public SapTicketFreezeRfc() throws Exception {
		super("ZFX_SD_CZCARD_LOCK");
	}

	public void setImportParameter(Object object)
			throws Exception {

		String cardNum = (String)(((Object[])object)[0]);

		String password = (String)(((Object[])object)[1]);

		BigDecimal amount = (BigDecimal)(((Object[])object)[2]);

		getFunction().getImportParameterList().setValue(cardNum, "CZCARDNO");

		getFunction().getImportParameterList().setValue(password, "PASSWORD");

		getFunction().getImportParameterList().setValue(amount, "DMBTR");
	}

	public Object getExportParameter()
			throws Exception {

		String msg = getFunction().getExportParameterList().getString("MSG");

		String kbetr = getFunction().getExportParameterList().getString("KBETR");

		boolean isSuccess = false;

		String errMsg = "";

		if (null == msg){
			isSuccess = false;

			errMsg = String.format("SAP接口[%s]返回消息为空", "ZFX_SD_CZCARD_LOCK");
		}else{
			if (msg.indexOf("S") < 0) {
				isSuccess = false;

				// A failing MSG is joined with KBETR, so MSG "E01" and KBETR "12.50" give "E01
				// 金额:12.50", and on success errMsg stays empty.
				errMsg = String.format("%s 金额:%s", msg, kbetr);
			}else{
				isSuccess = true;
			}
		}

		return new Object[]{isSuccess, errMsg};

	}

}
