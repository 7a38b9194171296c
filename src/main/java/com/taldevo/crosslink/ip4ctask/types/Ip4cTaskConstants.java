package com.taldevo.crosslink.ip4ctask.types;

/**
 * 本Crosslink所有用的常量定义
 * 
 */
public interface Ip4cTaskConstants {

	/** 接口用户Code */
	public static final String INTF_USER_CODE = "TALDEVO_INTF_USER";
	/** 客户发送到CRM WebService 地址 */
	public static final String URL_TALDEVO_CUST_ADD_SEND_TO_CRM = "URL_TALDEVO_CUST_ADD_SEND_TO_CRM";
	/** 员工信息发送到CRM webservice 地址 */
	public static final String URL_TALDEVO_PEB_SEND_TO_CRM = "URL_TALDEVO_PEB_SEND_TO_CRM";
	/** 销售凭证发送到CRM webservice 地址 */
	public static final String URL_TALDEVO_VOUCHERNUM_SEND_TO_CRM = "URL_TALDEVO_VOUCHERNUM_SEND_TO_CRM";
	/** 礼券(RLB)信息发送到CRM 同步销售返账 接口 webservice 地址*/
	public static final String URL_TALDEVO_RLB_SEND_TO_CRM = "URL_TALDEVO_RLB_SEND_TO_CRM";

	/** 礼券(RLB)信息发送到MTM 耗费礼品 接口 webservice 地址 */
	public static final String URL_TALDEVO_RLB_SEND_TO_MTM = "URL_TALDEVO_RLB_SEND_TO_MTM";
	/** 散板退货(BK)礼券(RLB)信息发送到MTM 耗费礼品 接口 webservice 地址 */
	public static final String URL_TALDEVO_BK_RLB_SEND_TO_MTM = "URL_TALDEVO_BK_RLB_SEND_TO_MTM";
	/** WebService超时参数 */
	public static final String SOAP_TIMEOUT = "SOAP_TIMEOUT";
	/** 调用SAP接口所需参数 */
	public static final String SAP_RFC_CLIENT = "SAP_RFC_CLIENT";
	/**
	 * These values are configuration keys, not settings. TaldevoRfc looks each one up in
	 * Configure.Ip4cTopic and casts it to String, so changing a value changes which setting is
	 * read.
	 */
	public static final String SAP_RFC_USER = "SAP_RFC_USER";
	public static final String SAP_RFC_PASSWD = "SAP_RFC_PASSWD";
	public static final String SAP_RFC_LANG = "SAP_RFC_LANG";
	public static final String SAP_RFC_ASHOST = "SAP_RFC_ASHOST";
	/**
	 * The system number is read as a String and passed to connect unchanged.
	 */
	public static final String SAP_RFC_SYSNR = "SAP_RFC_SYSNR";
	/** 存储地点code */
	public static final String CODE_TYPE_LGORT = "TALDEVO_LGORT";
	/** 产品组code */
	public static final String CODE_TYPE_PRDHA = "TALDEVO_PRDHA";

}
