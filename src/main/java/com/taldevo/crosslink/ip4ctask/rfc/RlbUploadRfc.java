/*
 * Uploads one reward transaction to ZFX_SD_SALEFLOW_DEAL. Header amounts go into the ZSALES_HEADER
 * structure and the confirmation number into a scalar import. Three optional line arrays fill the
 * tables IT_ZSALESFLOW, IT_DRP and IT_CARD_CONSUME, and a null array leaves its table without
 * rows. The reply is a single MSG string that either passes back unchanged or becomes an
 * exception.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.RlbUploadEntity;

import java.text.SimpleDateFormat;

/**
 * 消费奖励明细数据上传接口(ZFX_SD_SALEFLOW_DEAL)
 */
public class RlbUploadRfc extends TaldevoRfc {

	public RlbUploadRfc() throws Exception {
		super("ZFX_SD_SALEFLOW_DEAL");
	}

	public void setImportParameter(Object obj) throws Exception {

		RlbUploadEntity entity = (RlbUploadEntity) obj;

		JCO.Structure input = getFunction().getImportParameterList().getStructure("ZSALES_HEADER");
		input.setValue(entity.getSalesflow(),   "SALESFLOW");//交易编号
		input.setValue(entity.getPartnNumb(),   "PARTN_NUMB");//客户主数据编号
		input.setValue(entity.getSumValue(),    "SUM_VALUE");//销售金额
		input.setValue(entity.getAmount(),      "AMOUNT");//直接奖励预估
		input.setValue(entity.getCash(),        "CASH");//客户自然返利
		input.setValue(entity.getBankValue(),   "BANK_VALUE");//散客银行卡消费金额
		input.setValue(entity.getDaijinValue(), "DAIJIN_VALUE");//代金券
		input.setValue(entity.getCardValue(),   "CARD_VALUE");//信用卡积分抵现金额
		input.setValue(entity.getCzcardValue(), "CZCARD_VALUE");//储值卡使用金额
		input.setValue(entity.getHkcardValue(), "HKCARD_VALUE");//购物卡使用金额
		input.setValue(entity.getCflag(),  		"CFLAG");//作废标识

		// ZSALESFLOW is a top-level scalar import, set on the parameter list itself rather than
		// inside ZSALES_HEADER.
		getFunction().getImportParameterList().setValue(entity.getZsalesflow(), "ZSALESFLOW"); //产品确认交易编号

		// 表 - 交易锁指定物料行数据
		JCO.Table itemTable = getFunction().getTableParameterList().getTable("IT_ZSALESFLOW");

		// One formatter serves every date field in all tables, so Date values are sent as
		// eight-digit year-month-day text, not as Date objects.
		SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMdd");
		// Each non-null array adds one row per element, in array order, and appendRow makes the
		// new row current before its fields are set.
		if (entity.getItem1s() != null) {
			for (int i = 0; i < entity.getItem1s().length; i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getItem1s()[i].getSalesflow(),  "SALESFLOW");//交易编号
				itemTable.setValue(entity.getItem1s()[i].getMaterial(),   "MATERIAL");//物料编码
				itemTable.setValue(entity.getItem1s()[i].getReqQty(),     "REQ_QTY");//交易数量
				itemTable.setValue(entity.getItem1s()[i].getCondValue(),  "COND_VALUE");//销售金额
				itemTable.setValue(entity.getItem1s()[i].getUsageInd(),   "USAGE_IND");//引用状态
				itemTable.setValue(dateSdf.format(entity.getItem1s()[i].getDocDate()),  "DOC_DATE");//交易日期
				itemTable.setValue(entity.getItem1s()[i].getReqTime(),    "REQ_TIME");//交易时间
				itemTable.setValue(entity.getItem1s()[i].getCustMat35(),  "CUST_MAT35");//客户物料信息编号35
				itemTable.setValue(dateSdf.format(entity.getItem1s()[i].getErdat()),  "ERDAT");//创建日期
				itemTable.setValue(entity.getItem1s()[i].getCashValue(),  "CASH_VALUE");//现金方式支付的数量
			}
		}

		// 表 - DRP推送SAP数据表
		itemTable = getFunction().getTableParameterList().getTable("IT_DRP");

		if (entity.getItem2s() != null) {
			for (int i = 0; i < entity.getItem2s().length; i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getItem2s()[i].getKunnr(),   	   "KUNNR");//客户
				itemTable.setValue(dateSdf.format(entity.getItem2s()[i].getDocDate()),  "DOC_DATE");//交易日期
				itemTable.setValue(entity.getItem2s()[i].getSalesflow(),   "SALESFLOW");//交易编号
				itemTable.setValue(entity.getItem2s()[i].getZpernr(),      "ZPERNR");//专员
				itemTable.setValue(entity.getItem2s()[i].getZname(), 	   "ZNAME");//专员描述
				itemTable.setValue(entity.getItem2s()[i].getCash(), 	   "CASH");//自然返利
				itemTable.setValue(entity.getItem2s()[i].getCzcardValue(), "ZCARD_VALUE");//抵用券
				itemTable.setValue(entity.getItem2s()[i].getZrate(),  	   "ZRATE");//折扣率markup值
				itemTable.setValue(entity.getItem2s()[i].getZflag(),   	   "ZFLAG");//标志 I/D
			}
		}

		// 表 - 储值卡交易数据
		itemTable = getFunction().getTableParameterList().getTable("IT_CARD_CONSUME");

		if (entity.getItem3s() != null) {
			for (int i = 0; i < entity.getItem3s().length; i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getItem3s()[i].getCzcardno(),    "CZCARDNO");//储值卡号
				itemTable.setValue(entity.getItem3s()[i].getNsumecash(),   "CONSUMECASH");//消费金额
			}
		}
	}

	/**
	 * Throws when MSG is null or contains no "S" at any position. Otherwise the message text is
	 * returned as is.
	 */
	public Object getExportParameter() throws Exception {
		String msg = getFunction().getExportParameterList().getString("MSG");

		if (null == msg){
			throw new Exception(String.format("SAP接口[%s]返回消息为空", "ZFX_SD_SALEFLOW_DEAL"));
		}else{
			// indexOf is case-sensitive, so a reply such as "E error" with no upper-case S throws,
			// while any reply holding an upper-case S anywhere, such as "S ok", is returned
			// unchanged.
			if (msg.indexOf("S") < 0) {
				throw new Exception(String.format("SAP接口[%s]返回消息[%s]", "ZFX_SD_SALEFLOW_DEAL", msg));
			}
		}

		return msg;
	}

}
