/*
 * Sends a stock transfer document, made of header fields and item lines, to the SAP function
 * ZAFS_F_DRP2ECC_BSC through JCo, and turns SAP's reply into a result. The constructor hands the
 * function name to TaldevoRfc, which also opens the connection from configured settings.
 * setImportParameter copies a StbUploadEntity into the IV_INPUT structure and its nested SFHITEM
 * table. getExportParameter reads ES_OUTPUT after the call and either throws or returns the flag,
 * material document number and message.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.StbUploadEntity;

/**
 * 调用SAP接口传递调出单和调入单
 *
 */
public class StbUploadRfc extends TaldevoRfc {

	public StbUploadRfc() throws Exception {
		// The same function name appears again as a literal in both exception messages of
		// getExportParameter, so renaming it here means changing those strings too.
		super("ZAFS_F_DRP2ECC_BSC");
	}

	/***
	 * 将实体赋值给RFC的输入参数结构及其Table
	 */
	@Override
	public void setImportParameter(Object object) throws Exception {
		// The object must be a StbUploadEntity. Any other type fails here with a ClassCastException
		// before any field is set.
		StbUploadEntity stbUploadEntity = (StbUploadEntity) object;
		JCO.Structure input = getFunction().getImportParameterList().getStructure("IV_INPUT");//RFC发送主单字段
		input.setValue(stbUploadEntity.getBILLNO(), "BILLNO");
		input.setValue(stbUploadEntity.getFORM(), "FORM");
		input.setValue(stbUploadEntity.getSALENO(), "SALENO");
		input.setValue(stbUploadEntity.getPURCNO(), "PURCNO");
		input.setValue(stbUploadEntity.getDRP_OUT_NO(), "DRP_OUT_NO");
		input.setValue(stbUploadEntity.getOUTDATE(), "OUTDATE");
		input.setValue(stbUploadEntity.getDRP_IN_NO(), "DRP_IN_NO");
		input.setValue(stbUploadEntity.getINDATE(), "INDATE");
		input.setValue(stbUploadEntity.getLGORT_OUT(), "LGORT_OUT");
		input.setValue(stbUploadEntity.getLGORT_IN(), "LGORT_IN");
		input.setValue(stbUploadEntity.getDRP_DATE(), "DRP_DATE");
		input.setValue(stbUploadEntity.getDRP_TIME(), "DRP_TIME");
		input.setValue(stbUploadEntity.getDIFF(), "DIFF");

		// SFHITEM is a table nested inside IV_INPUT, so item rows travel with the header. A null
		// item array sends the header with an empty table; otherwise each item appends exactly one
		// row, in array order.
		JCO.Table sfhItem = input.getTable("SFHITEM");//RFC发送明细
		if (stbUploadEntity.getItems() != null) {
			for (int i = 0; i < stbUploadEntity.getItems().length; i++) {
				sfhItem.appendRow();
				sfhItem.setValue(stbUploadEntity.getItems()[i].getMATNR(), "MATNR");
				sfhItem.setValue(stbUploadEntity.getItems()[i].getMENGE(), "MENGE");
				sfhItem.setValue(stbUploadEntity.getItems()[i].getMENGE_OUT(), "MENGE_OUT");
				sfhItem.setValue(stbUploadEntity.getItems()[i].getMENGE_IN(), "MENGE_IN");

			}
		}
	}

	/***
	 * 获取RFC的Output参数
	 */
	@Override
	public Object getExportParameter() throws Exception {
		JCO.Structure output = getFunction().getExportParameterList().getStructure("ES_OUTPUT");//RFC传回消息Stucture
		String errFlg = output.getString("ERR_FLG");//错误标志位
		String MBLNR = output.getString("MBLNR");//SAP物料凭证
		String MESSAGE = output.getString("MESSAGE");
		// There are three outcomes: a null flag throws, a flag equal to F after trimming throws
		// with SAP's message, and any other flag returns the array flag, MBLNR, MESSAGE, so
		// callers find the document number at index 1 and the message at index 2.
		if (errFlg == null)
			throw new Exception(String.format("SAP接口[%s]返回标志为空", "ZAFS_F_DRP2ECC_BSC"));
		else if (errFlg.trim().equals("F"))
			throw new Exception(String.format("SAP接口[%s]返回消息[%s]", "ZAFS_F_DRP2ECC_BSC", MESSAGE));
		else {//非失败时，返回标志、凭证号和消息
			return new Object[] { errFlg, MBLNR, MESSAGE };
		}
	}
}
