package com.taldevo.crosslink.ip4ctask.types;

/**
 * Task codes are identified by their value, not their constant name. Some values differ from the
 * name: TALDEVO_RLB_SEND_TO_SAP is "TALDEVO_RLB_SEND", while the CRM and MTM variants add "1" and
 * "2". Keep every value distinct and compare by value.
 */
public interface TypeCode {
	/** 客户发送到CRM任务类型 */
	public static final String TALDEVO_CUST_ADD_SEND_TO_CRM = "TALDEVO_CUST_ADD";
	/** 客户信息生成 */
	public static final String TALDEVO_CUST_GENERATE = "TALDEVO_CUST_GEN";
	/** DB-LISTEN任务类型 */
	public static final String TALDEVO_DB_LISTEN = "TALDEVO_DB_LISTEN";
	/** 员工信息生成 */
	public static final String TALDEVO_EMPLOYEE_GENERATE = "TALDEVO_EMPL_GEN";
	/** 礼券(RLB)信息生成 */
	public static final String TALDEVO_RLB_GENERATE = "TALDEVO_RLB_GEN";
	/** 产品1信息生成 */
	public static final String TALDEVO_PROD1_GENERATE = "TALDEVO_PROD1_GEN";
	/** 产品信息生成 */
	public static final String TALDEVO_PROD_GENERATE = "TALDEVO_PROD_GEN";
	/** 商品库存价格（销售系统） */
	public static final String TALDEVO_SLC_GENERATE = "TALDEVO_SLC_GEN";
	/** 商品销售价格（销售系统） */
	public static final String TALDEVO_SLO_GENERATE = "TALDEVO_SLO_GEN";
	/** 报货单信息生成 */
	public static final String TALDEVO_SRC_GRN_GENERATE = "TALDEVO_SRC_GRN_GEN";
	/** 公交卡区间规则 */
	public static final String TALDEVO_BPB_GENERATE = "TALDEVO_BPB_GEN";
	/** 商品月度商品经营范围数据 */
	public static final String TALDEVO_SPN_GENERATE = "TALDEVO_SPN_GEN";
	/** CRM预烧卡礼券范围生成 */
	public static final String TALDEVO_CAV_GENERATE = "TALDEVO_CAV_GEN";
	/** 员工信息发送到CRM代码 */
	public static final String TALDEVO_PEB_SEND_TO_CRM = "TALDEVO_PEB";
	/** 报损单传SAP任务类型 */
	public static final String TALDEVO_ADJS_SEND_TO_SAP = "TALDEVO_ADJS_SEND";
	/** 礼券激活传SAP(RLB信息入PI) */
	public static final String TALDEVO_RLB_SEND_TO_SAP = "TALDEVO_RLB_SEND";
	/** 调拨单传SAP任务类型 */
	public static final String TALDEVO_STB_SEND_TO_SAP = "TALDEVO_STB_SEND";
	/** 销售凭证(SalesVoucher-SLC单号)发送到SAP任务类型 */
	public static final String TALDEVO_SLC_SEND_TO_SAP = "TALDEVO_SLC_SEND";
	/** 礼券(RLB单号)发送到CRM任务类型 */
	public static final String TALDEVO_RLB_SEND_TO_CRM = "TALDEVO_RLB_SEND1";
	/** 礼券(RLB单号)发送到MTM任务类型 */
	public static final String TALDEVO_RLB_SEND_TO_MTM = "TALDEVO_RLB_SEND2";
	/** 驻场费确认单传SAP任务类型（门店税务地址） */
	public static final String TALDEVO_SSP_SEND_TO_SAP = "TALDEVO_SSP_SEND";
	/** 销售凭证查询(SalesVoucher-SLC单号)任务类型 */
	public static final String TALDEVO_SLC_CHECK = "TALDEVO_SLC_CHECK";
	/** 报货单检查 */
	public static final String TALDEVO_SRC_CHECK = "TALDEVO_SRC_CHECK";

}
