/*
 * Pushes one walk-in sales order to ZDRP_TO_SAP_JMYH. Header fields go into the CS_JMYH_HEADER
 * structure and lines into the IT_JMYH_ITEM table, and the reply message either passes back or is
 * thrown as an exception.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.SlcUploadEntity;

import java.text.SimpleDateFormat;

/**
 * 散客推送接口 ZDRP_TO_SAP_JMYH
 */
public class SlcUploadRfc extends TaldevoRfc {

	public SlcUploadRfc() throws Exception {
		super("ZDRP_TO_SAP_JMYH");
	}

	public void setImportParameter(Object obj) throws Exception {

		SlcUploadEntity entity = (SlcUploadEntity) obj;

		// The formatter is created per call and used only for DOC_DAT, which is sent as
		// eight-digit year-month-day text, while every other header and item value passes through
		// as the entity holds it.
		SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMdd");

		// IM - 销售订单表头
		JCO.Structure input = getFunction().getImportParameterList().getStructure("CS_JMYH_HEADER");

		input.setValue(entity.getMANDT(),         "MANDT"); //集团

		input.setValue(entity.getYHNO(),          "YHNO");  //订单或发票号

		input.setValue(entity.getKUNNR(),         "KUNNR"); //客户

		input.setValue(entity.getKUNNR2(),        "KUNNR2"); //客户2

		input.setValue(entity.getSALES_ORG(),     "SALES_ORG"); //销售组织

		input.setValue(entity.getTYPE(),          "TYPE"); //类型

		input.setValue(entity.getSTATUS(),        "STATUS"); //状态

		input.setValue(entity.getVGBEL(),         "VGBEL"); //参考凭证编号

		input.setValue(entity.getVBELN(),         "VBELN"); //订单或发票号1

		input.setValue(dateSdf.format(entity.getDOC_DAT()), "DOC_DAT");

		input.setValue(entity.getAMOUNT(),        "AMOUNT"); //数量

		input.setValue(entity.getSUM_VALUE(),     "SUM_VALUE"); //销售金额

		input.setValue(entity.getERNAME(),        "ERNAME"); //录入人

		input.setValue(entity.getAENAME(),        "AENAME"); //审核人

		input.setValue(entity.getSP_NAME(),       "SP_NAME"); //审批人

		input.setValue(entity.getREJ_RESON(),     "REJ_RESON"); //拒绝原因

		input.setValue(entity.getMARK(),          "MARK"); //字段

		// 表 - ED - 信息条目
		JCO.Table itemTable = getFunction().getTableParameterList().getTable("IT_JMYH_ITEM");

		// A null item array sends the header with an empty item table. Otherwise one row is
		// appended per item, in array order, and each new row becomes current before its ten
		// fields are set.
		if (entity.getItems() != null) {
			for (int i = 0; i < entity.getItems().length; i++) {
				itemTable.appendRow();

				itemTable.setValue(entity.getItems()[i].getMANDT(),     "MANDT");  //集团

				itemTable.setValue(entity.getItems()[i].getYHNO(),      "YHNO");  //订单或发票号

				itemTable.setValue(entity.getItems()[i].getITEM(),      "ITEM");  //字段3C

				itemTable.setValue(entity.getItems()[i].getMATNR(),     "MATNR"); //物料编号

				itemTable.setValue(entity.getItems()[i].getQTY(),       "QTY"); //数量

				itemTable.setValue(entity.getItems()[i].getPRICE(),     "PRICE");  //单价

				itemTable.setValue(entity.getItems()[i].getVGBEL(),     "VGBEL");  //参考凭证编号

				itemTable.setValue(entity.getItems()[i].getVGPOS(),     "VGPOS");  //参考凭证行

				itemTable.setValue(entity.getItems()[i].getVBELN(),     "VBELN");  //凭证编号

				itemTable.setValue(entity.getItems()[i].getPOSNR(),     "POSNR");  //凭证行
			}
		}

	}

	/**
	 * 失败时抛出异常
	 * @return
	 * @throws Exception
	 */
	public Object getExportParameter() throws Exception {
		String evMsg = getFunction().getExportParameterList().getString("EV_MSG");

		// A null EV_MSG throws the empty-flag error. A non-null message must contain an upper-case
		// "S" somewhere, so "S saved" comes back as is while "E failed" throws with the message
		// text included.
		if (null == evMsg) {
			throw new Exception(String.format("SAP接口[%s]返回标志为空", "ZDRP_TO_SAP_JMYH"));

		} else {

			if (evMsg.indexOf("S") < 0) {
				throw new Exception(String.format("SAP接口[%s]返回消息[%s]", "ZDRP_TO_SAP_JMYH", evMsg));
			}
		}

		return evMsg;
	}

}
