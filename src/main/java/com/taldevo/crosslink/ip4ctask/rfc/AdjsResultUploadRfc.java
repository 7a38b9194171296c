/*
 * Sends one loss-report result to ZAFS_F_MM_PD as a header structure plus one detail row per item,
 * then turns the reply into either an exception or a three-value array.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.AdjsResultUploadEntity;

/**
 * AFS报损完成结果数据上传接口(ZAFS_F_MM_PD)
 */
public class AdjsResultUploadRfc extends TaldevoRfc {

	public AdjsResultUploadRfc() throws Exception {
		super("ZAFS_F_MM_PD");
	}

	public void setImportParameter(Object obj) throws Exception {

		AdjsResultUploadEntity entity = (AdjsResultUploadEntity) obj;

		JCO.Structure input = getFunction().getImportParameterList().getStructure("IV_INPUT");
		input.setValue(entity.getFsclDate(),  "BLDAT"); // 会计日期
		input.setValue(entity.getWarehCode(), "LGORT");// 仓库位置
		input.setValue(entity.getRemarks(),   "BKTXT"); // 头文本

		// 表 - 报损单明细（多条数据需设置）
		JCO.Table itemTable = input.getTable("PDSL");
		// 报损明细条目的数量
		for (int i = 0; i < entity.getItems().length; i++) {
			// The PDSL table is nested in the IV_INPUT structure, not in the table parameter list,
			// and each appendRow makes the new row current for the two setValue calls below.
			itemTable.appendRow();
			itemTable.setValue(entity.getItems()[i].getProdCode(),  "MATNR");// 物料编码
			itemTable.setValue(entity.getItems()[i].getQty(), "MENGE"); // 报损数量

		}
	}

	/**
	 * 异常：抛出异常
	 * @return
	 * @throws Exception
	 */
	public Object getExportParameter() throws Exception {
		JCO.Structure output = getFunction().getExportParameterList().getStructure("ES_OUTPUT");
		String errFlg = output.getString("ERR_FLG");
		String MBLNR = output.getString("MBLNR");
		String message = output.getString("MESSAGE");

        // Only the exact flag "T" succeeds, and a null or any other flag throws with MESSAGE in
        // the text, so a returned array always starts with "T", followed by MBLNR and MESSAGE.
        if (!"T".equals(errFlg)) {
            throw new Exception(String.format("SAP接口[%s]返回消息[%s]", "ZAFS_F_MM_PD", message));
        }
		return new Object[]{errFlg, MBLNR, message};
	}
}
