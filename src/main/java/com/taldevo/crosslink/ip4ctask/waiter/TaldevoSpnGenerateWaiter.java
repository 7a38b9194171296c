/*
 * Builds one sales pricing note from a staging header row, its detail rows and its unit rows, all
 * selected by the unit code and note number in the task parameter. SalesPricingNoteHome supplies
 * three empty record sets. The method fills them, turns them into delta sets, then adds and
 * confirms the note, and checks or executes it as PROGRESS asks. The save runs with OWNER_ID,
 * USER_ID and the passkey switched in the shared session context, and a finally block restores all
 * three. After the header is found, the outcome is recorded as Y or N with a reason through
 * updateState. An N is then rethrown, so execute flags rollback and returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSpnGenerateHome;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task waiter that builds a sales pricing note from the TALDEVO_SPN staging tables, then records
 * the outcome through TaldevoDbListenHome under TALDEVO_SPN_GEN.
 */
public class TaldevoSpnGenerateWaiter implements TaldevoSpnGenerateHome {

	//日志
	private static Logger log = LoggerFactory.getLogger(TaldevoSpnGenerateWaiter.class);
	
	//SQL查询
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_SPN WHERE UNIT_CODE = :UNIT_CODE AND SPN_NUM = :SPN_NUM";
	private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_SPN_DTL WHERE UNIT_CODE = :UNIT_CODE AND SPN_NUM = :SPN_NUM";
	private static final String SQL_SELECT_UNIT = "SELECT * FROM TALDEVO_SPN_UNIT WHERE UNIT_CODE = :UNIT_CODE AND SPN_NUM = :SPN_NUM";
	
	/**
	 * The key must be a TaskEntity whose parameter is exactly "unitCode,spnNum", e.g.
	 * "U01,SPN001". The method returns true only when the note is saved and the state row is
	 * updated; otherwise msg holds the error text.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {

		// It is declared outside the try so the finally can close it. One statement serves every
		// query, and each prepare replaces the one before it.
		NamedStatement st = null;
		try {
			
			TaskEntity taskEntity = (TaskEntity) key;
			st = new NamedStatement(TxUnit.getConnection());
			String[] params = taskEntity.getParam().split(",");
			// split drops trailing empty strings, so "U01," yields one element and is rejected
			// here along with "U01,SPN001,X".
			if (params.length !=2) {
				throw new Exception(String.format("taks param error:%s", taskEntity.getParam()));
			}
			
			//控制参数
			String unitCode = params[0];
			String spnNum = params[1];
			
			RecordSet masterDs = new RecordSet();
			
			st.prepare(SQL_SELECT);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SPN_NUM", spnNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			// A missing header throws straight to the outer catch, so no state row is written for
			// it. Empty detail or unit results are allowed.
			if (masterDs.recordCount() == 0) {
				throw new RecordNotFindException("TALDEVO_SPN", taskEntity.getParam());
			}
			
			RecordSet dtlDs = new RecordSet();
			st.prepare(SQL_SELECT_DTL);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SPN_NUM", spnNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			
			RecordSet unitDs = new RecordSet();
			st.prepare(SQL_SELECT_UNIT);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SPN_NUM", spnNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), unitDs);
			
			//记录日志文件
			LogHelper.registerFile("销售价格单数据", new String[] {"master", "detail", "unit"}, 
					new RecordSet[] {masterDs, dtlDs, unitDs}, taskEntity);
			
			// Only the first header row is used, and any further rows with the same keys are
			// ignored.
			Record masteRecord = masterDs.getRecord(0);
			String actType = masteRecord.getField("ACT_TYPE").getString();
			
			String state = "Y";
			String reason = "";
			
			// Failures inside this block are caught below, so the state row is still written with
			// N and the reason.
			try {

				// Any other ACT_TYPE, including null, ends as state N.
				if (!"ADD".equals(actType)) {
					throw new Exception(String.format("操作类型[%s]不支持", actType));
				}
				
				Record masterRecord = masterDs.getRecord(0);
				
				// This ID becomes the OWNER_ID during the save and the VENDER_ID of every scope
				// row.
				BigDecimal unitId = GetIdUtils.getUnitId(st, masterRecord.getField("UNIT_CODE").getString(), "");
				String unitHierId = masterRecord.getField("UNIT_HIER_ID").getString();
				String handOn = masterRecord.getField("HAND_ON").getString();
				String progress = masterRecord.getField("PROGRESS").getString();
				String prcScp = masterRecord.getField("PRC_SCP").getString();
				
				//检查
				if ((unitHierId == null || unitHierId.length() == 0) && "T".equals(handOn)) {
					throw new Exception("无组织层级不允许向下传递");
				}
				
				//生成单据
				SalesPricingNoteHome salesPricingNoteHome = (SalesPricingNoteHome) WaiterFactory.getWaiter(SalesPricingNoteHome.class);
				VariantHolder<Object> spnData = new VariantHolder<>();
				VariantHolder<String> errMsg = new VariantHolder<>();
				// Elements 0, 1 and 2 are read back below as the header, detail and scope sets.
				spnData.value = (new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() });
				if (!salesPricingNoteHome.getStructure(spnData, errMsg)) {
					throw new Exception(errMsg.value);
				}
				
				RecordSet spnDs = ((RecordSet[]) spnData.value)[0];
				RecordSet spnDtlDs = ((RecordSet[]) spnData.value)[1];
				RecordSet spnScpDs = ((RecordSet[]) spnData.value)[2];
				
				Record record = spnDs.append();
				RecordUtils.copyRecord(masterRecord, record, null
						, new String[] {"OP_TIME", "PROGRESS"}, new String[] {"DOC_DATE", "EFF_DATE", "EXPD_DATE"});
				record.post();
				
				for (int i = 0; i < dtlDs.recordCount(); i ++) {
					// Each detail row's PROD_CLS_CODE is resolved to an ID, one lookup per row.
					BigDecimal prodClsId = GetIdUtils.getProdClsId(st, dtlDs.getRecord(i).getField("PROD_CLS_CODE").getString(), "");
					
					record = spnDtlDs.append();
					RecordUtils.copyRecord(dtlDs.getRecord(i), record
							, null, null, new String[] {"REQD_DATE"});
					record.getField("PROD_CLS_ID").setNumber(prodClsId);
					record.post();
				}
				
				// Scope rows are built only when PRC_SCP is U. Otherwise the unit rows are only
				// logged and the scope set stays empty.
				if ("U".equals(prcScp)) {
					
					for (int i = 0; i < unitDs.recordCount(); i ++) {
						BigDecimal vendeeId = GetIdUtils.getVendeeId(st, unitDs.getRecord(i).getField("VENDEE_CODE").getString(), "");
						
						record = spnScpDs.append();
						record.copyFrom(unitDs.getRecord(i), null);
						record.getField("VENDEE_ID").setNumber(vendeeId);
						record.getField("VENDER_ID").setNumber(unitId);
						record.post();
					}
				}
				
				//后两项留空
				DeltaRecordSet[] spnDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(),new DeltaRecordSet(), new DeltaRecordSet(), null, null};
				RecordSetHelper.saveToDeltaRecordSet(spnDs, spnDelta[0]);
				RecordSetHelper.saveToDeltaRecordSet(spnDtlDs, spnDelta[1]);
				RecordSetHelper.saveToDeltaRecordSet(spnScpDs, spnDelta[2]);
				
				//记录原先参数
				SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);  
				// The earlier passkey state is kept so the finally block revokes only a passkey
				// this method granted.
				boolean hasPasskey = sysUserPa.hasPasskey();   
				BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
				// All lookups run before the context is switched, so a failure here leaves
				// OWNER_ID and USER_ID untouched.
				BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
				
				try {
					// The note is added and confirmed as the issuing unit and the TALDEVO_INTF_USER
					// account.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
					
					//授权
					sysUserPa.grantPasskey();
					
					//保存到数据库
					VariantHolder<Object> newKey = new VariantHolder<>();
					VariantHolder<Object> backFill = new VariantHolder<>();
					// newKey receives the new note's key, an Object[] whose element 1 is the note
					// number. confirm, check, execute and the success message all use it.
					if (!salesPricingNoteHome.add(null, spnDelta, newKey, backFill, errMsg)) {
						throw new Exception(errMsg.value);
					}
					
					if (!salesPricingNoteHome.confirm(newKey.value, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
					
					// PROGRESS CK gives add, confirm, check. EX gives add, confirm, check,
					// execute, and because || short-circuits, a failed check skips execute. Any
					// other value stops after confirm.
					if ("CK".equals(progress)) {
						if(!salesPricingNoteHome.check(newKey.value, null, errMsg)) {
							throw new Exception(errMsg.value);
						}
					}
					
					if ("EX".equals(progress)) {
						if(!salesPricingNoteHome.check(newKey.value, null, errMsg) 
								|| !salesPricingNoteHome.execute(newKey.value, null, errMsg)) {
							throw new Exception(errMsg.value);
						}
					}
					
					msg.value = String.format("生成销售价格单[%s,%s]", unitCode, (String) ((Object[])newKey.value)[1]);
					
				} finally {
					// This runs on failure too, so a thrown save never leaves the interface user
					// or the unit owner in the session.
					if (!hasPasskey) {  
						sysUserPa.revokePasskey();  
					} 
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
					WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
				}
				
			} catch (Exception e) {
				state = "N";
				// The reason is cut to 200 characters, and the same text goes to msg and to the
				// state row.
				reason = Utils.leftString(ExceptionFormat.format(e), 200);
				msg.value = reason;
				log.error("execute", e);
			}
			
			//更新状态
			TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
			VariantHolder<String> errMsg = new VariantHolder<>();
			// The state row is written on both success and failure. If this update itself fails,
			// the outer catch handles it.
			if (!taldevoDbListenHome.updateState("TALDEVO_SPN_GEN", new String[] {"UNIT_CODE", "SPN_NUM", "STATE", "REASON"}
					, new String[] {unitCode, spnNum, state, reason}, errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			// Rethrowing after the state row is written lets the outer catch log, format msg, flag
			// rollback and return false.
			if (state.equals("N")) {
				throw new Exception(reason);
			}
			
		} catch (Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		} finally {
			try {
				// Errors while closing are ignored, so they cannot replace the method's result.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

}
