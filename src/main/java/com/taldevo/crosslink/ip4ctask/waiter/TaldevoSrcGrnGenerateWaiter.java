/*
 * Turns a stored return-to-stock receiving result into a received goods receipt note (GRN) and
 * records the outcome. `execute` loads the result header and detail rows using the four keys in
 * the task parameter, and `add` does the work for an ADD action. `add` runs under a swapped
 * session owner and user, and does these steps in order: generate a GRN from the task document,
 * rewrite its lines to the actual quantities, then modify, confirm and receive it. Whatever the
 * outcome, `execute` writes state Y or N with a reason through `TaldevoDbListenHome.updateState`.
 * Any failure ends in a transaction rollback and a false return.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceivingTask;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSrcGrnGenerateHome;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoSrcGrnGenerateWaiter implements TaldevoSrcGrnGenerateHome {
	private static Logger log = LoggerFactory.getLogger(TaldevoSrcGrnGenerateWaiter.class);
	
	/**
	 * The same four named parameters filter both the header and the detail table, so both queries
	 * must bind all four.
	 */
	private static final String SQL_WHERE = " WHERE UNIT_CODE = :UNIT_CODE AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_CODE = :TASK_DOC_UNIT_CODE AND TASK_DOC_NUM = :TASK_DOC_NUM";
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_RCV_TASK_RESULT " +
			SQL_WHERE;
	private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_RCV_TASK_RESULT_DTL " +
			SQL_WHERE;

	@Override
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		NamedStatement st = null;
		try{
			TaskEntity taskEntity = (TaskEntity)key;
			st = new NamedStatement(TxUnit.getConnection());;
//			TASK_PARAM 中GRN参数：UNIT_CODE,TASK_DOC_TYPE,TASK_DOC_UNIT_CODE,TASK_DOC_NUM
			String[] params = taskEntity.getParam().split(",");
			if(params.length != 4)
				throw new Exception(String.format("taks param error:%s",taskEntity.getParam()));
			String unitCode = params[0];
			String taskDocType = params[1];
			String taskDocUnitCode = params[2];
			String taskDocNum = params[3];
			RecordSet masterDs = new RecordSet();
			st.prepare(SQL_SELECT);
			st.setString("UNIT_CODE", unitCode);
			st.setString("TASK_DOC_TYPE", taskDocType);
			st.setString("TASK_DOC_UNIT_CODE", taskDocUnitCode);
			st.setString("TASK_DOC_NUM", taskDocNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			// A missing header row fails the task before any state is written. An empty detail set
			// is allowed at this point.
			if(masterDs.recordCount() == 0)
				throw new RecordNotFindException("TALDEVO_RCV_TASK_RESULT", taskEntity.getParam());
			RecordSet dtlDs = new RecordSet();
			// Re-preparing the statement clears the earlier bindings for the detail query, so all
			// four values are bound again.
			st.prepare(SQL_SELECT_DTL);
			st.setString("UNIT_CODE", unitCode);
			st.setString("TASK_DOC_TYPE", taskDocType);
			st.setString("TASK_DOC_UNIT_CODE", taskDocUnitCode);
			st.setString("TASK_DOC_NUM", taskDocNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

			LogHelper.registerFile("退销入库数据", 
									new String[]{"master","detail"}, 
									new RecordSet[]{masterDs, dtlDs}, 
									taskEntity);
			
			// Only the first header row is read, and its ACT_TYPE picks the action.
			Record masteRecord = masterDs.getRecord(0);
			String actType = masteRecord.getField("ACT_TYPE").getString();
			String state = "Y";
			String reason = "";
			try{
				// ADD is the only action handled. Any other ACT_TYPE is treated as a failure and
				// recorded with state N.
				if("ADD".equals(actType))
					reason = add(st, masterDs, dtlDs, taskEntity);
				else
					throw new Exception("不支持推销入库结果的修改");
			}catch(Exception e){
				state = "N";
				// The formatted exception text goes through `Utils.leftString` with a limit of 200
				// before it is used as both the stored reason and the caller's message.
				reason = Utils.leftString(ExceptionFormat.format(e),200);
				msg.value = reason;
				log.error("execute", e);
			}
			TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome)WaiterFactory.getWaiter(TaldevoDbListenHome.class);
			VariantHolder<String> errMsg = new VariantHolder<String>();
			// The state row is keyed by the same four task values. If `updateState` itself fails,
			// its own error replaces the task outcome.
			if(!taldevoDbListenHome.updateState("TALDEVO_SRC_GRN_GEN", 
					new String[]{"UNIT_CODE", "TASK_DOC_TYPE","TASK_DOC_UNIT_CODE", "TASK_DOC_NUM", "STATE","REASON"}, 
					new String[]{unitCode, taskDocType, taskDocUnitCode, taskDocNum, state, reason}, 
					errMsg))
				throw new Exception(errMsg.value);
			
			// The state is written first, then a failed add is rethrown, so the outer catch still
			// marks a rollback and the method returns false.
			if(state.equals("N"))
				throw new Exception(reason);
			msg.value = reason;
			return true;
		}catch(Exception e){
			log.error("execute", e);
			ExceptionFormat.format(e,msg);
			// A rollback is set for every failure path, including a bad parameter, a missing
			// header or a failed state update.
			TxUnit.setRollback();
		}finally{
			// Errors while closing the statement are ignored so they cannot hide the task result.
			try{
				if(st != null) st.close();
			}catch(SQLException e){
			}
		}
		return false;
	}

	/**
	 * Returns the success message for a new GRN, or throws on the first failing step. The whole
	 * chain of GRN calls runs with OWNER_ID set to the result's unit and USER_ID set to
	 * TALDEVO_INTF_USER.
	 */
	private String add(NamedStatement st, RecordSet ds, RecordSet dtlDs, TaskEntity taskEntity) throws Exception {
		Record masterRecord = ds.getRecord(0);
		String unitCode = masterRecord.getField("UNIT_CODE").getString();
		BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");
		BigDecimal taskDocUnitId = GetIdUtils.getUnitId(st, masterRecord.getField("TASK_DOC_UNIT_CODE").getString(), "");
		String taskDocType = masterRecord.getField("TASK_DOC_TYPE").getString();
		String taskDocNum = masterRecord.getField("TASK_DOC_NUM").getString();
		// The warehouse id is passed to `generate` in the options map.
		BigDecimal warehId = GetIdUtils.getWarehId(st, masterRecord.getField("WAREH_CODE").getString(), ""); 

		VariantHolder<Object> grnNumber = new VariantHolder<Object>();
		VariantHolder<Object> data = new VariantHolder<Object>();
		data.value = new TransientRecordSet();
		VariantHolder<String> errMsg = new VariantHolder<String>();
		GoodsReceivingTask goodsReceiveTask = (GoodsReceivingTask)WaiterFactory.getWaiter(GoodsReceivingTask.class);
		HashMap<String,Object> options = new HashMap<String,Object>();
		options.put("WAREH_ID", warehId);
		options.put("GEN_DTL", "T");
		options.put("MERGE", "F");
		
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
		// The caller's passkey status and session topics are captured first so the finally block
		// can restore them exactly.
		boolean hasPasskey = sysUserPa.hasPasskey();
		BigDecimal oldOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		BigDecimal oldUserId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
		BigDecimal intfUserId = GetIdUtils.getUserId(st,"TALDEVO_INTF_USER",null);
		try{
			// The owner and user are swapped and a passkey is granted before `generate`, so every
			// later GRN call runs under the interface identity.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
			sysUserPa.grantPasskey();
			
			// `generate` fills `grnNumber` with the new GRN number. That number, together with
			// `unitId`, is the key for the `get` and `modify` calls that follow.
			if(!goodsReceiveTask.generate(taskDocType, 
										taskDocUnitId, 
										taskDocNum, 
										options,
										grnNumber, 
										errMsg))
				throw new RemoteException(errMsg.value);
			
			String grnNum = (String)grnNumber.value;

	        GoodsReceiptNoteHome goodsReceiptNoteHome = (GoodsReceiptNoteHome)WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
	        VariantHolder<Object> grnData = new VariantHolder<Object>();
			if(!goodsReceiptNoteHome.get(new Object[] {unitId, grnNum}, grnData, errMsg))
				throw new Exception(errMsg.value);

			// `grnData.value` is expected to be a two-element RecordSet array: element 0 is the
			// header and element 1 is the lines.
			RecordSet grnDs = ((RecordSet[])grnData.value)[0];
			RecordSet grnDtlDs = ((RecordSet[])grnData.value)[1];
	        for(int i=0; i<dtlDs.recordCount(); i++){
	        	String prodCode = dtlDs.getRecord(i).getField("PROD_CODE").getString();
	        	// The search always starts at row 0, so each product matches the first GRN line
	        	// with that code. If a product appears twice in the result, the later row's
	        	// quantity wins.
	        	int pos = grnDtlDs.locate(0, "PROD_CODE", prodCode, 0);
	        	if(pos < 0)
	        		throw new Exception(String.format("商品[%s]在原单不存在或者已入库", prodCode));
	        	Record record = grnDtlDs.getRecord(pos);
//	        	赋值为实际的数量
	        	record.getField("QTY").setNumber(dtlDs.getRecord(i).getField("QTY").getNumber());
	        	// VAL is FNL_PRICE times QTY, rounded half-up to 2 places. For example, 12.345 × 3
	        	// = 37.035, which becomes 37.04.
	        	record.getField("VAL").setNumber(record.getField("FNL_PRICE").getNumber().multiply(record.getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
	        	// TAX is the tax contained in a tax-inclusive VAL, computed as VAL × rate / (1 +
	        	// rate). For example, VAL 113 at rate 0.13 gives 14.69 / 1.13 = 13.00.
	        	record.getField("TAX").setNumber(record.getField("VAL").getNumber().multiply(record.getField("TAX_RATE").getNumber()).divide(BigDecimal.ONE.add(record.getField("TAX_RATE").getNumber()),2,BigDecimal.ROUND_HALF_UP));
	        	// MKV is recomputed from the new QTY the same way VAL is, using MK_UNIT_PRICE.
	        	record.getField("MKV").setNumber(record.getField("MK_UNIT_PRICE").getNumber().multiply(record.getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
	        	// Posting commits the field edits into the record set so the delta saved below
	        	// includes them.
	        	record.post();
	        }
//	        删除其余的
	        for(int i=grnDtlDs.recordCount()-1; i>=0; i--){
	        	String prodCode = grnDtlDs.getRecord(i).getField("PROD_CODE").getString();
	        	int pos = dtlDs.locate(0, "PROD_CODE", prodCode, 0);
	        	if(pos < 0)
	        		grnDtlDs.delete(i);
	        }
	        grnDs.getRecord(0).getField("OPR_NUM").clear();
			// The header delta and the line delta keep the same order that `get` returned, and
			// `modify` receives them in that order.
			DeltaRecordSet[] grnDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(grnDs, grnDelta[0]);
			RecordSetHelper.saveToDeltaRecordSet(grnDtlDs, grnDelta[1]);
	        VariantHolder<Object> newKey = new VariantHolder<Object>();
	        // `modify` returns the key that `confirm` and then `receive` use. The `||` chain stops
	        // at the first false, so `errMsg` holds that step's error.
	        if(!goodsReceiptNoteHome.modify(new Object[] {unitId, grnNum}, grnDelta, newKey, null, errMsg) ||
	        	!goodsReceiptNoteHome.confirm(newKey.value, null, errMsg) ||
	        	!goodsReceiptNoteHome.receive(newKey.value, null, errMsg))	
	        	throw new Exception(errMsg.value);
			
			String msg = String.format("生成入库单[%s,%s],进度已入库", unitCode, grnNum);
			LogHelper.registerDoc(msg,"GRN",unitId,grnNum,taskEntity);
			return msg;
		}finally{
			// The passkey is revoked only if the caller did not already hold one. Both topics are
			// restored even when a step above threw.
			if(!hasPasskey)
				sysUserPa.revokePasskey();
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
		}
	}

}
