/*
 * Releases the lock on a stored-value card through ZFX_SD_CZCARD_UNLOCK, taking a plain String
 * card number rather than an array. It returns {Boolean success, error text} instead of throwing,
 * and success means MSG is non-null and holds an upper-case "S".
 */
package com.taldevo.crosslink.ip4ctask.rfc;

/**
 * 储值卡解锁 (ZFX_SD_CZCARD_UNLOCK)
 * SapTicketUnfreeze
 *
 */
public class SapTicketUnfreezeRfc extends TaldevoRfc {

	public SapTicketUnfreezeRfc() throws Exception {
		super("ZFX_SD_CZCARD_UNLOCK");
	}

	public void setImportParameter(Object object)
			throws Exception {
		String cardNum = (String)object;

		getFunction().getImportParameterList().setValue(cardNum, "CZCARDNO");
	}

	public Object getExportParameter()
			throws Exception {

		String msg = getFunction().getExportParameterList().getString("MSG");

		boolean isSuccess = false;

		String errMsg = "";

		if (null == msg){
			isSuccess = false;

			errMsg = String.format("SAP接口[%s]返回消息为空", "ZFX_SD_CZCARD_UNLOCK");
		}else{
			if (msg.indexOf("S") < 0) {
				isSuccess = false;

				errMsg = String.format("SAP接口[%s]返回消息[%s]", "ZFX_SD_CZCARD_UNLOCK", msg);
			}else{
				isSuccess = true;
			}
		}

		return new Object[]{isSuccess, errMsg};

	}

}
