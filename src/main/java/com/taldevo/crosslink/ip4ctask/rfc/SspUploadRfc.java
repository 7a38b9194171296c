/*
 * Uploads a customer's annual reward plan through ZFX_SD_TASK. One header row and any number of
 * item rows go into table parameters, and the first row of the RETURN table comes back as {ZNO,
 * ZTYPE, TEXT}.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.SspUploadEntity;

/**
 * SSP年度奖励计划数据上传接口（ZFX_SD_TASK）
 * SspUpload
 */
public class SspUploadRfc extends TaldevoRfc {

	public SspUploadRfc() throws Exception {
		super("ZFX_SD_TASK");
	}

	public void setImportParameter(Object obj) throws Exception {

		SspUploadEntity entity = (SspUploadEntity) obj;

		// 表 - 年度奖励计划表头（表头只有一行数据）
		JCO.Table table = getFunction().getTableParameterList().getTable("IT_HEADER");

		table.appendRow();
		table.setValue(entity.getKUNNR(),  "KUNNR"); // 客户编号
		table.setValue(entity.getGJAHR(), "GJAHR"); // 年
		table.setValue(entity.getYUE(), "YUE"); // 月
		table.setValue(entity.getRENWU(), "RENWU"); // 任务值

		// 表 - 年度奖励计划条目（多条数据）
		table = getFunction().getTableParameterList().getTable("IT_ITEM");
		// 年度奖励计划条目的数量
		if (entity.getItems() != null) {
			for (int i = 0; i < entity.getItems().length; i++) {
				table.appendRow();

				table.setValue(entity.getItems()[i].getKUNNR(), "KUNNR"); // 客户编号
				table.setValue(entity.getItems()[i].getGJAHR(),  "GJAHR"); // 年
				table.setValue(entity.getItems()[i].getYUE(), "YUE"); // 月
				table.setValue(entity.getItems()[i].getZEILE(), "ZEILE"); // 行号
				table.setValue(entity.getItems()[i].getZPERNR(), "ZPERNR"); // 专员
				table.setValue(entity.getItems()[i].getZNAME(), "ZNAME"); // 专员描述
				table.setValue(entity.getItems()[i].getRENWU(), "RENWU"); // 任务值

			}
		}

	}

	public Object getExportParameter() throws Exception {
		JCO.Table resultTable = getFunction().getTableParameterList().getTable("RETURN");
		// An empty RETURN table throws, and otherwise only the first row is read. ZTYPE is
		// returned unchecked, so a row reporting an error arrives as a normal result, and firstRow
		// is needed to point the cursor at that row.
		if (resultTable.getNumRows() == 0) {
			throw new Exception(String.format("SAP接口[%s]返回为空", "ZFX_SD_TASK"));

		} else {
			resultTable.firstRow();

			Integer zno = resultTable.getInt("ZNO");// 错误号
			String ztype = resultTable.getString("ZTYPE");// 消息类型
			String text = resultTable.getString("TEXT");// 返回消息

			return new Object[]{zno, ztype, text};
		}
	}

}
