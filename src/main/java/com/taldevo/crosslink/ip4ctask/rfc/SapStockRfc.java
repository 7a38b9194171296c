/*
 * Queries sellable stock through ZFX_SD_CLABS_KY and converts the reply into a RecordSet.
 * setImportParameter fills up to four filter tables (MATNR, LGORT, MATKL, PRDHA), each only when
 * its list has entries, with one row per entry. getExportParameter defines eight output fields,
 * then copies each row of IT_OUT into one record, in table order.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.sap.mw.jco.JCO;
import com.taldevo.crosslink.ip4ctask.entity.SapStockEntity;

/**
 * SAP可销售库存查询接口（ZFX_SD_CLABS_KY）
 * SapStock
 *
 */
public class SapStockRfc extends TaldevoRfc {

	public SapStockRfc() throws Exception {
		super("ZFX_SD_CLABS_KY");
	}

	public void setImportParameter(Object obj) throws Exception {

		SapStockEntity entity = (SapStockEntity) obj;

		// 表 - 物料库存多条数据
		JCO.Table itemTable = null;

		//物料
		if (entity.getMatnr().size() > 0){
			// An empty list leaves its filter table untouched, so that criterion is not sent at
			// all, and itemTable is simply reassigned for each filter that has entries.
			itemTable = getFunction().getTableParameterList().getTable("MATNR");

			for (int i = 0; i < entity.getMatnr().size(); i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getMatnr().get(i), "MATNR");
			}
		}

		//仓库位置
		if (entity.getLgort().size() > 0){
			itemTable = getFunction().getTableParameterList().getTable("LGORT");
			for (int i = 0; i < entity.getLgort().size(); i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getLgort().get(i), "LGORT");
			}
		}

		//物料组
		if (entity.getMatkl().size() > 0){
			itemTable = getFunction().getTableParameterList().getTable("MATKL");
			for (int i = 0; i < entity.getMatkl().size(); i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getMatkl().get(i), "MATKL");
			}
		}

		//产品层次
		if (entity.getPrdha().size() > 0){
			itemTable = getFunction().getTableParameterList().getTable("PRDHA");

			for (int i = 0; i < entity.getPrdha().size(); i++) {
				itemTable.appendRow();
				itemTable.setValue(entity.getPrdha().get(i), "PRDHA");
			}
		}
	}

	@Override
	public Object getExportParameter() throws Exception {

		// Fields are appended in the same order they are filled below, and CLABS is the only
		// numeric field while the other seven are copied as strings.
		RecordFormat fmt = new RecordFormat("@");

		fmt.appendField(new RecordFieldFormat("SAP_STOCK.MATNR")); //物料
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.MAKTX")); //物料描述
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.MATKL")); //物料组
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.J_3ASIZE")); //价格尺寸
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.CLABS")); //可使用库存
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.MATNR_AFS")); //车间码
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.PRDHA")); //产品层次
		fmt.appendField(new RecordFieldFormat("SAP_STOCK.LGORT")); //仓库位置

		RecordSet masterDs = new RecordSet(fmt);

		// 表 - 可销售库存数据（多条数据）
		JCO.Table outTable = getFunction().getTableParameterList().getTable("IT_OUT");
        // JCo tables keep a row cursor: firstRow points it at the first row and nextRow advances
        // it at the end of each pass, so the reads always hit the row matching i. With zero rows
        // the loop body never runs and an empty RecordSet is returned.
        outTable.firstRow();

		for (int i = 0; i < outTable.getNumRows(); i++) {

			Record record = masterDs.append();

			//获取主表内容
			record.getField("MATNR").setString(outTable.getString("MATNR"));
			record.getField("MAKTX").setString(outTable.getString("MAKTX"));
			record.getField("MATKL").setString(outTable.getString("MATKL"));
			record.getField("J_3ASIZE").setString(outTable.getString("J_3ASIZE"));
			record.getField("CLABS").setNumber(outTable.getBigDecimal("CLABS"));
			record.getField("MATNR_AFS").setString(outTable.getString("MATNR_AFS"));
			record.getField("PRDHA").setString(outTable.getString("PRDHA"));
			record.getField("LGORT").setString(outTable.getString("LGORT"));

			outTable.nextRow();
		}

		return masterDs;
	}
}
