/*
 * Base class for this project's RFC wrappers: it names the SAP function to BaseRfc, then reads six
 * connection settings from Configure.Ip4cTopic and connects.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.crosslink.ip4c.common.Configure;
import com.taldevo.crosslink.ip4ctask.types.Ip4cTaskConstants;

/**
 * 从Configure.Ip4cTopic 里取出SAP连接参数并连接<br>
 * 如果没有，那么为BaseRfc赋null默认值
 * 
 */
public abstract class TaldevoRfc extends BaseRfc {

	/**
	 * 配置SAP连接参数
	 * @param FuncName  SAP调用接口
	 */
	public TaldevoRfc(String FuncName) throws Exception {
		super(FuncName);
		String client = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_CLIENT);
		String user = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_USER);
		String passwd = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_PASSWD);
		String lang = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_LANG);
		String ashost = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_ASHOST);
		String sysnr = (String) Configure.Ip4cTopic.get(Ip4cTaskConstants.SAP_RFC_SYSNR);
		// Each setting is cast to String without a check, so a value of another type fails the
		// constructor with ClassCastException; connect runs only after all six are read.
		connect(client, user, passwd, lang, ashost, sysnr);
	}
}
