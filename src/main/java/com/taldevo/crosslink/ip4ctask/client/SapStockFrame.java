/*
 * A read-only list frame for stock records: it declares eight columns bound to model keys, grants
 * view permission only, and loads two code lookup sets. prepareData names the entity type and
 * returns the lookup record sets in an array, and prepared receives that array and unpacks it by
 * index into two datasets. Both methods must therefore keep the same index order.
 */
package com.taldevo.crosslink.ip4ctask.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.taldevo.crosslink.ip4ctask.intf.SapStock;

import java.awt.Dimension;

/**
 * SAP库存查询
 */
public class SapStockFrame extends SingleDataSetFrame {
	
	private StorageDataSet lgortDataSet;
	private StorageDataSet prdhaDataSet;
	
	public SapStockFrame() {
		// pack at the end of the constructor recomputes the size from preferred sizes, so these
		// bounds mainly set the position.
		this.setBounds(0, 0, 800, 540);

		try {
			// A failure here is only printed, and the frame is still packed and returned.
			this.initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void initialize() throws Exception {
		this.lgortDataSet = new StorageDataSet();
		this.prdhaDataSet = new StorageDataSet();
		
		this.setTitle("SAP库存查询");
		
		// Each column takes its definition from a model key of the form table.field.
		Column dataSet_matnr = new Column();
		dataSet_matnr.setModel("SAP_STOCK.MATNR");
		Column dataSet_maktx = new Column();
		dataSet_maktx.setModel("SAP_STOCK.MAKTX");
		Column dataSet_matkl = new Column();
		dataSet_matkl.setModel("SAP_STOCK.MATKL");
		Column dataSet_j_3asize = new Column();
		dataSet_j_3asize.setModel("SAP_STOCK.J_3ASIZE");
		Column dataSet_clabs_r = new Column();
		dataSet_clabs_r.setModel("SAP_STOCK.CLABS");
		Column dataSet_matnr_afs = new Column();
		dataSet_matnr_afs.setModel("SAP_STOCK.MATNR_AFS");
		Column dataSet_prdha = new Column();
		dataSet_prdha.setModel("SAP_STOCK.PRDHA");
		Column dataSet_lgort = new Column();
		dataSet_lgort.setModel("SAP_STOCK.LGORT");
		// The order of this array is the order of the columns in the list.
		this.dataSet.setColumns(new Column[] {dataSet_matnr, dataSet_maktx, dataSet_matkl, dataSet_j_3asize,
				dataSet_clabs_r, dataSet_matnr_afs, dataSet_prdha, dataSet_lgort});
		
		// The size is measured in rows, e.g. a row height of 20 gives 600x300.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30, this.listTable.getRowHeight() * 15));
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder<String> errMsg = new VariantHolder<String>();

		// 检查浏览权限
		this.canView = SysUserPaHelper.validate(null, "SAP_STOCK_VIEW", Global.UNKNOWN_ID, errMsg);
		
		// 检查新建权限
		this.canInsert = false;

		// 检查修改权限
		this.canModify = false;

		// 检查删除权限
		this.canDelete = false;
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SapStock.class;
		
		Object[] lookupSets = new Object[2];
		// Index 0 holds the LGORT codes and index 1 the PRDHA codes; prepared reads the same
		// indices.
		lookupSets[0] = SysCodeHelper.getRecordSet("TALDEVO_LGORT");
		lookupSets[1] = SysCodeHelper.getRecordSet("TALDEVO_PRDHA");
		
		return lookupSets;
	}

	@Override
	protected void prepared(Object value) {
		Object[] lookupSets = (Object[])value;
		
		DataSetHelper.loadFromRecordSet(this.lgortDataSet, (RecordSet)lookupSets[0]);
		DataSetHelper.loadFromRecordSet(this.prdhaDataSet, (RecordSet)lookupSets[1]);
		
		// Runs only after both lookup datasets are loaded.
		this.showStatus();
	}
}
