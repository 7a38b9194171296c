/*
 * Takes in style data for product classes and later turns each staged style into a new or updated
 * product class through the ProductClassHome waiter. receive passes the incoming record sets to an
 * Ip4cReceiveHelper, together with the master and detail staging table names, and gives each
 * master row's task its PROD_CLS_CODE as the parameter. execute loads one task's staged rows by
 * its external document number, checks PROD_CLS for that code, and calls add or update. Both build
 * two delta record sets and submit them while the session owner and user are switched and a
 * passkey is granted, then restore the previous values. Any exception marks the transaction for
 * rollback and returns false with a formatted message.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.NotExistException;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoProduct1GenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 款式接收生成
 */
public class TaldevoProduct1GenerateWaiter implements TaldevoProduct1GenerateHome {
	
	private static Logger log = LoggerFactory.getLogger(TaldevoProduct1GenerateWaiter.class);
	
	/**
	 * The staging tables are read back in execute with Utils.loadTempTable, keyed by the task's
	 * external document number; the master table must hold at least one row for that number.
	 */
	private static final String TABLE_NAME_MASTER 		= "TALDEVO_PRODUCT1";
	private static final String TABLE_NAME_DTL 	= "TALDEVO_PRODUCT1_DTL";
	private static final String REF_NUM_ID         		= "TALDEVO_PRODUCT1_ID";
	
	/**
	 * Used only to test whether the code exists; any returned row sends execute to update, and no
	 * row sends it to add.
	 */
	private static final String SQL_PROD_CLS = "SELECT PROD_CLS_ID FROM PROD_CLS WHERE PROD_CLS_CODE = :PROD_CLS_CODE";
	/**
	 * Bound by getSpecId with the master's SPEC_GRP_ID and a spec code used as SPEC_NAME.
	 */
	private static final String SQL_SELECT_SPEC_ID =
			"SELECT SPEC_ID FROM SPEC WHERE SPEC_GRP_ID =:SPEC_GRP_ID AND SPEC_NAME = :SPEC_NAME";
	
	/**
	 * Returns true once the helper has run, or false with errMsg filled and the transaction marked
	 * for rollback.
	 */
	@Override
	public boolean receive(Object data, VariantHolder<Object> taskData,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// validate is left empty, so no check runs on the incoming data before processTask.
			Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
				@Override
				protected void validate() throws Exception {
					
				}

				@Override
				protected void processTask() throws Exception {
					// Pairs taskEntities[i] with master row i, so the helper must create one task
					// per master record in that order.
					RecordSet masterDs = recordSets[0];
					for (int i = 0; i < masterDs.recordCount(); i++) {
						Record record = masterDs.getRecord(i);
						taskEntities[i].setRemarks(String.format("品种代码[%s]", record.getField("PROD_CLS_CODE").getString()));
						// execute chooses add or update by this code.
						taskEntities[i].setParam(record.getField("PROD_CLS_CODE").getString());
					}
				}
			};
			
			// The table names are given master first, matching recordSets[0] used as the master
			// set in processTask.
			receiveHelper.execute((Object[]) data, 
					new String[] {
						TABLE_NAME_MASTER, TABLE_NAME_DTL 
					},
					REF_NUM_ID, 
					"TALDEVO_PROD1_GEN", 
					taskData);
			return true;
		} catch (Exception e) {
			log.error("receive", e);
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reads the product class code from the task parameter rather than from the staged row, then
	 * decides between add and update by whether PROD_CLS already has that code.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		NamedStatement st = null;
		try {
			TaskEntity taskEntity = (TaskEntity) key;
			BigDecimal id = taskEntity.getExtDocNum();
			st = new NamedStatement(TxUnit.getConnection());
			RecordSet masterDs = Utils.loadTempTable(st, TABLE_NAME_MASTER, id);
			// A missing master row aborts the task, while an empty detail set is allowed and only
			// matters when a multi-color or multi-spec flag is set.
			if (masterDs.recordCount() == 0) {
				throw new RecordNotFindException(TABLE_NAME_MASTER, id.toString());
			}
			RecordSet dtlDs = Utils.loadTempTable(st, TABLE_NAME_DTL, id);
			String prodClsCode = taskEntity.getParam();
			
			boolean find = false;
			st.prepare(SQL_PROD_CLS);
			st.setString("PROD_CLS_CODE", prodClsCode);
			ResultSet rs = st.executeQuery();
			find = rs.next();
			// Closes the result set before add or update prepares other statements on the same
			// NamedStatement.
			rs.close();
			if (!find) {
				add(st, masterDs, dtlDs);
				msg.value = "新增成功";
			} else {
				update(st, masterDs, dtlDs);
				msg.value = "更新成功";
			}
			return true;
		} catch (Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		} finally {
			// Runs on both success and failure; a SQLException from close is ignored so it cannot
			// replace the result already chosen.
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Builds a new product class from the first master row and, for multi-color or multi-spec
	 * styles, one detail row per staged detail record, then submits it through productClass.add.
	 */
	private void add(NamedStatement st, RecordSet masterDs, RecordSet dtlDs) throws Exception {
		ProductClassHome productClass = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
		VariantHolder<Object> prodClsData = new VariantHolder<Object>();
		VariantHolder<Object> newKey = new VariantHolder<Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();
		
		if (!productClass.getStructure(prodClsData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		// getStructure returns an empty RecordSet array whose element 0 is the product class and
		// element 1 its detail; the delta array below keeps that same order.
		RecordSet prodClsDs = ((RecordSet[]) prodClsData.value)[0];
		RecordSet prodClsDtlDs = ((RecordSet[]) prodClsData.value)[1];
		Record masterRecord = masterDs.getRecord(0);
		
		Record record;
		
		record = prodClsDs.append();
		RecordUtils.copyRecord(masterRecord, record, null, 
				new String[] {
					"UPD_TIME"
				},
				new String[] {
					"SALES_DATE", "EXPD_DATE"
				});
		// The owner is fixed at 1 for the add, whatever owner the calling session holds.
		BigDecimal ownerId = BigDecimal.ONE;
		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

		// Only the exact value "T" turns a flag on; null, an empty string or any other text counts
		// as off.
		boolean multiColor = "T".equals(masterRecord.getField("MULTI_COLOR").getString());
		boolean multiSpec = "T".equals(masterRecord.getField("MULTI_SPEC").getString());
		boolean multiEdition = "T".equals(masterRecord.getField("MULTI_EDITION").getString());
		
		// A single-color style resolves COLOR_CODE to an id, or to UNKNOWN_ID when the code is
		// null or empty; a multi-color style keeps UNKNOWN_ID on the master and resolves colors
		// per detail row.
		if (!multiColor) {
			String colorCode = masterRecord.getField("COLOR_CODE").getString();
			if(colorCode == null || colorCode.length() == 0) {
				record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
			}else {			
				record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, 
						masterRecord.getField("COLOR_CODE").getString(), ""));
			}
		} else {
			record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);	// 占位
		}
		if (!multiSpec) {
			String specCode = masterRecord.getField("SPEC_CODE").getString();
			if(specCode == null || specCode.length() == 0) {
				record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
			}else {			
				record.getField("SPEC_ID").setNumber(getSpecId(st, 
						masterRecord.getField("SPEC_GRP_ID").getString(),
						masterRecord.getField("SPEC_CODE").getString()));
			}
		} else {
			record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
		}
		if (!multiEdition) {
			record.getField("EDITION").setString(masterRecord.getField("EDITION").getString());
		} else {
			// A multi-edition style stores "#" on the master instead of a real edition.
			record.getField("EDITION").setString("#");
		}
		record.post();
		
		// Detail rows are read only when a multi-color or multi-spec flag is set; otherwise dtlDs
		// is ignored, even if it has rows.
		if (multiColor || multiSpec) {
			for (int i = 0; i < dtlDs.recordCount(); i++) {
				Record dtlRecord = dtlDs.getRecord(i);
				record = prodClsDtlDs.append();
				record.copyFrom(dtlRecord, null);
				
				String colorCode = dtlRecord.getField("COLOR_CODE").getString();
				if(colorCode == null || colorCode.length() == 0) {
					record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
				}else {
					record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st,
							colorCode, ""));
				}
				// The spec is looked up with the master's SPEC_GRP_ID and the detail's SPEC_CODE;
				// a pair with no SPEC row throws NotExistException and aborts the whole add.
				if (multiSpec) {
					record.getField("SPEC_ID").setNumber(getSpecId(st, 
							masterRecord.getField("SPEC_GRP_ID").getString(),
							dtlRecord.getField("SPEC_CODE").getString()));
				} else {
					record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
				}
				
				// When the style is not multi-edition each detail gets "#"; otherwise the detail
				// keeps the edition copied from the staged row.
				if (!multiEdition) {
					record.getField("EDITION").setString("#");
				}
				record.post();
			}
		}
		
		DeltaRecordSet[] delta = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};	
		RecordSetHelper.saveToDeltaRecordSet(prodClsDs, delta[0]);
		RecordSetHelper.saveToDeltaRecordSet(prodClsDtlDs, delta[1]);
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		// Remembering whether the session already held a passkey lets the finally block revoke it
		// only when it was granted here.
		boolean hasPasskey = sysUserPa.hasPasskey();
		BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
		// The add runs with a fixed owner and the TALDEVO_INTF_USER id and with a passkey granted,
		// so the product class is written under the interface user rather than the calling
		// session.
		try {
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
			sysUserPa.grantPasskey();
			if(!productClass.add(null, delta, newKey, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
		} finally {
			// The finally block runs even when add fails, so the session's OWNER_ID and USER_ID
			// are always restored to the values read before.
			if (!hasPasskey)
				sysUserPa.revokePasskey();
			
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
		}
	}
	
	/**
	 * Loads the existing product class by code and overwrites its master from the first staged
	 * row; detail rows are only added, never changed or removed.
	 */
	private void update(NamedStatement st, RecordSet masterDs, RecordSet dtlDs) throws Exception {
		ProductClassHome productClass = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
		VariantHolder<Object> prodClsData = new VariantHolder<Object>();
		VariantHolder<Object> newKey = new VariantHolder<Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();
		Record masterRecord = masterDs.getRecord(0);

		String prodClsCode = masterRecord.getField("PROD_CLS_CODE").getString();
		if (!productClass.get(prodClsCode, prodClsData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		RecordSet prodClsDs = ((RecordSet[]) prodClsData.value)[0];
		RecordSet prodClsDtlDs = ((RecordSet[]) prodClsData.value)[1];
		
		Record record;
		
		// The first record of the loaded set is the existing master; its PROD_CLS_ID is kept so
		// modify targets that class.
		record = prodClsDs.getRecord(0);
		BigDecimal prodClsId = record.getField("PROD_CLS_ID").getNumber(); 
		RecordUtils.copyRecord(masterRecord, record, null, 
				new String[] {
					"UPD_TIME"
				},
				new String[] {
					"SALES_DATE", "EXPD_DATE"
				});
		BigDecimal ownerId = BigDecimal.ONE;
		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);

		boolean multiColor = "T".equals(masterRecord.getField("MULTI_COLOR").getString());
		boolean multiSpec = "T".equals(masterRecord.getField("MULTI_SPEC").getString());
		boolean multiEdition = "T".equals(masterRecord.getField("MULTI_EDITION").getString());
		
		String colorCode = masterRecord.getField("COLOR_CODE").getString();
		// Either the multi-color flag or an empty code gives UNKNOWN_ID; for example MULTI_COLOR
		// "F" with COLOR_CODE "" stores UNKNOWN_ID, and "F" with a code stores the id looked up
		// for it.
		if (!multiColor && colorCode != null && colorCode.length() != 0) {
			record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, 
					masterRecord.getField("COLOR_CODE").getString(), ""));
		} else {
			record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
		}
		String specCode = masterRecord.getField("SPEC_CODE").getString();
		if (!multiSpec && specCode != null && specCode.length() != 0) { 
			record.getField("SPEC_ID").setNumber(getSpecId(st, 
					masterRecord.getField("SPEC_GRP_ID").getString(),
					masterRecord.getField("SPEC_CODE").getString()));
		} else {
			record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
		}
		if (!multiEdition) {
			record.getField("EDITION").setString(masterRecord.getField("EDITION").getString());
		} else {
			record.getField("EDITION").setString("#");
		}
		record.post();
		
		if (multiColor || multiSpec) {
			for (int i = 0; i < dtlDs.recordCount(); i++) {
				Record dtlRecord = dtlDs.getRecord(i);
				String prodCode = dtlRecord.getField("PROD_CODE").getString();
				// Each staged detail is matched to the existing details by PROD_CODE; a negative
				// position means no match, and only then is a new detail row appended.
				int pos = prodClsDtlDs.locate(0, "PROD_CODE", prodCode, 0);
				if (pos < 0) {
					record = prodClsDtlDs.append();
					record.copyFrom(dtlRecord, null);
					// For appended rows the color comes from the detail's COLOR_CODE when
					// multiColor is set, and is UNKNOWN_ID otherwise.
					if (multiColor) {
						record.getField("COLOR_ID").setNumber(GetIdUtils.getColorId(st, 
								dtlRecord.getField("COLOR_CODE").getString(), ""));
					} else {
						record.getField("COLOR_ID").setNumber(Global.UNKNOWN_ID);
					}
					if (multiSpec) {
						record.getField("SPEC_ID").setNumber(getSpecId(st, 
								masterRecord.getField("SPEC_GRP_ID").getString(),
								dtlRecord.getField("SPEC_CODE").getString()));
					} else {
						record.getField("SPEC_ID").setNumber(Global.UNKNOWN_ID);
					}
					
					if (!multiEdition) {
						record.getField("EDITION").setString("#");
					}
					
					record.post();
				}
			}
		}
		
		// The deltas carry the edited master and the appended details to modify, in the same
		// master-then-detail order as in add.
		DeltaRecordSet[] delta = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};	
		RecordSetHelper.saveToDeltaRecordSet(prodClsDs, delta[0]);
		RecordSetHelper.saveToDeltaRecordSet(prodClsDtlDs, delta[1]);
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		boolean hasPasskey = sysUserPa.hasPasskey();
		BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
		try {
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
			sysUserPa.grantPasskey();
			// modify runs under the same owner, interface user and passkey switch as add, and the
			// finally block restores the session the same way.
			if(!productClass.modify(prodClsId, delta, newKey, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
		} finally {
			if (!hasPasskey)
				sysUserPa.revokePasskey();
			
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
		}
	}
	
	/**
	 * Returns SPEC_ID from the first matching row, or throws NotExistException naming the group
	 * and name, so a group "10" with name "XL" is reported as "10,XL".
	 */
	private BigDecimal getSpecId(NamedStatement st, String specGrpId, String specName) throws Exception {
		st.prepare(SQL_SELECT_SPEC_ID);
		st.setString("SPEC_GRP_ID", specGrpId);
		st.setString("SPEC_NAME", specName);
		ResultSet rs = st.executeQuery();
		BigDecimal id = null;
		if (rs.next()) {
			id = rs.getBigDecimal("SPEC_ID");
		}
		rs.close();
		
		if (id == null) {
			throw new NotExistException("尺码代码", String.format("%s,%s", specGrpId, specName));
		}
		
		return id;
	}

}
