/*
 * Reads the usable balance of a stored-value card from ZFX_CZCARD_READ. The input is an Object[]
 * of card number and password, and the result is {KBETR as BigDecimal, MSG}, returned without any
 * success check, so callers must judge MSG themselves.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import java.math.BigDecimal;

/**
 * 中间者读取储值卡里可以使用的金额接口
 * SapCardRead
 */
public class SapCardReadRfc extends TaldevoRfc {

	public SapCardReadRfc() throws Exception {
		super("ZFX_CZCARD_READ");
	}

	public void setImportParameter(Object object)
			throws Exception {

		String cardNum = (String)(((Object[])object)[0]); //参数1

		String password = (String)(((Object[])object)[1]); //参数2

		getFunction().getImportParameterList().setValue(cardNum, "CZCARDNO");

		getFunction().getImportParameterList().setValue(password, "PASSWORD");

	}

	public Object getExportParameter()
			throws Exception {

		BigDecimal kbetr = getFunction().getExportParameterList().getBigDecimal("KBETR");
		String msg = getFunction().getExportParameterList().getString("MSG");

		return new Object[]{kbetr, msg};

	}

}
