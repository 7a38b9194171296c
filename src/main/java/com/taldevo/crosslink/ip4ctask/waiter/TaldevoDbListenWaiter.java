/*
 * Runs as a polling waiter that syncs nine staging tables into interface tasks. execute opens one
 * NamedStatement, on the default connection or on the one named by the task's param, and passes it
 * through nine listen_ methods in a fixed order. Each listen_ method reuses that statement: it
 * loads pending rows, re-prepares the statement with the matching update, marks each row, builds
 * one TaskEntity per row and registers the array in a single batchRegister call. updateState is
 * the return path: it maps a task type code back to the same update SQL and binds caller-supplied
 * names and values. Any exception in either entry point flags the transaction unit for rollback
 * and returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the TALDEVO_* tables for rows in state 'X', sets each to 'S' with an empty reason, and
 * registers one interface task per row; updateState later writes task results back into the same
 * tables.
 */
public class TaldevoDbListenWaiter implements TaldevoDbListenHome{
	private static Logger log = LoggerFactory.getLogger(TaldevoDbListenWaiter.class);
	/**
	 * Each select/update pair below works as a unit: the update's WHERE names exactly the key
	 * columns its listener reads, and STATE, REASON plus those keys are the parameter names
	 * updateState callers must supply.
	 */
	private static final String SQL_SELECT_TALDEVO_EMPLOYEE="SELECT EMPL_CODE, FULL_NAME FROM TALDEVO_EMPLOYEE WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_EMPLOYEE="UPDATE TALDEVO_EMPLOYEE SET STATE = :STATE, REASON = :REASON WHERE EMPL_CODE = :EMPL_CODE";
	
	/**
	 * One row per code, so one code with two names gives one task; the update marks every row of
	 * that code as 'S'.
	 */
	private static final String SQL_SELECT_TALDEVO_PRODUCT="SELECT PROD_CLS_CODE, MAX(PROD_NAME) AS PROD_NAME FROM TALDEVO_PRODUCT WHERE STATE = 'X' GROUP BY PROD_CLS_CODE";
	private static final String SQL_UPDATE_TALDEVO_PRODUCT="UPDATE TALDEVO_PRODUCT SET STATE = :STATE, REASON = :REASON WHERE PROD_CLS_CODE = :PROD_CLS_CODE";
	
	private static final String SQL_SELECT_TALDEVO_SLC="SELECT UNIT_CODE, SLC_NUM FROM TALDEVO_SLC WHERE STATE = 'X'";
	/**
	 * Sales contract rows are keyed by two columns, so the same SLC_NUM under two UNIT_CODE values
	 * stays two separate rows and two tasks.
	 */
	private static final String SQL_UPDATE_TALDEVO_SLC="UPDATE TALDEVO_SLC SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND SLC_NUM = :SLC_NUM";
	
	private static final String SQL_SELECT_TALDEVO_SLO="SELECT UNIT_CODE, SLO_NUM FROM TALDEVO_SLO WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_SLO="UPDATE TALDEVO_SLO SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND SLO_NUM = :SLO_NUM";
	
	private static final String SQL_SELECT_TALDEVO_RCV_TASK_RESULT="SELECT UNIT_CODE, TASK_DOC_TYPE, TASK_DOC_UNIT_CODE, TASK_DOC_NUM FROM TALDEVO_RCV_TASK_RESULT WHERE STATE = 'X'";
	/**
	 * Four-part key; the update only touches a row when all four columns match the values read by
	 * the select.
	 */
	private static final String SQL_UPDATE_TALDEVO_RCV_TASK_RESULT="UPDATE TALDEVO_RCV_TASK_RESULT SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND TASK_DOC_TYPE = :TASK_DOC_TYPE AND TASK_DOC_UNIT_CODE = :TASK_DOC_UNIT_CODE AND TASK_DOC_NUM = :TASK_DOC_NUM";
	
	private static final String SQL_SELECT_TALDEVO_SPN="SELECT UNIT_CODE, SPN_NUM FROM TALDEVO_SPN WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_SPN="UPDATE TALDEVO_SPN SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND SPN_NUM = :SPN_NUM";
	
	private static final String SQL_SELECT_TALDEVO_CAV="SELECT UNIT_CODE, CAV_NUM FROM TALDEVO_CAV WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_CAV="UPDATE TALDEVO_CAV SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND CAV_NUM = :CAV_NUM";
	
	private static final String SQL_SELECT_TALDEVO_SLC_CK_RESULT="SELECT UNIT_CODE, SLC_NUM FROM TALDEVO_SLC_CK_RESULT WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_SLC_CK_RESULT="UPDATE TALDEVO_SLC_CK_RESULT SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND SLC_NUM = :SLC_NUM";
	
	/**
	 * SRC_STATE is selected only for the task remark; it is not part of the update key, so every
	 * row sharing UNIT_CODE and SRC_NUM is marked together.
	 */
	private static final String SQL_SELECT_TALDEVO_SRC_CK_RESULT="SELECT UNIT_CODE, SRC_NUM, SRC_STATE FROM TALDEVO_SRC_CK_RESULT WHERE STATE = 'X'";
	private static final String SQL_UPDATE_TALDEVO_SRC_CK_RESULT="UPDATE TALDEVO_SRC_CK_RESULT SET STATE = :STATE, REASON = :REASON WHERE UNIT_CODE = :UNIT_CODE AND SRC_NUM = :SRC_NUM";
	
	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		// Starts null so the finally block can skip close when getConnection or the constructor
		// throws.
		NamedStatement st = null;
		try {
			TaskEntity taskEntity = (TaskEntity)key;
			String param = taskEntity.getParam();
			// A null or empty param uses the default connection; any other value is passed through
			// unchanged as the connection argument.
			if(param==null||param.length()==0) {
				st = new NamedStatement(TxUnit.getConnection());
			}
			else {
				st = new NamedStatement(TxUnit.getConnection(param));
			}
			// Listeners run in this order on the shared statement; an exception in one, for
			// example SLC, skips SLO and every listener after it for this run.
			listen_TALDEVO_EMPLOYEE(st);
			listen_TALDEVO_PRODUCT(st);
			listen_TALDEVO_SLC(st);
			listen_TALDEVO_SLO(st);
			listen_TALDEVO_RCV_TASK_RESULT(st);
		    listen_TALDEVO_SPN(st);
		    listen_TALDEVO_CAV(st);
		    listen_TALDEVO_SLC_CK_RESULT(st);//销售合同审核同步
			listen_TALDEVO_SRC_CK_RESULT(st);//退货审核同步
			// Reached only when all nine listeners finish without throwing.
			return true;
		} catch (Exception e) {
			log.error("execute",e);
			// Writes the error text into msg so the caller gets a reason alongside the false
			// result.
			ExceptionFormat.format(e, msg);
			// Flags the current transaction unit for rollback rather than rolling back here.
			TxUnit.setRollback();
		} finally {
			try {
				// A failure while closing is swallowed, so it cannot replace the true or false
				// already decided.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
		// Only reached through the catch block.
		return false;
	}
	
	/**
	 * Loads every pending employee row into the RecordSet before re-preparing st with the update,
	 * so the query result is fully read before the same statement is reused.
	 */
	private void listen_TALDEVO_EMPLOYEE(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_EMPLOYEE);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		// With no pending rows nothing is prepared, updated or registered.
		if(ds.recordCount()>0) {
			// Sized to the record count; the loop fills every slot, so index i in the array
			// matches row i of the RecordSet.
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_EMPLOYEE);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String emplCode = record.getField("EMPL_CODE").getString();
				String fullName = record.getField("FULL_NAME").getString();
				st.setString("EMPL_CODE", emplCode);
				// Setting STATE to 'S' takes the row out of the select's 'X' filter, so the next
				// poll does not pick it up again.
				st.setString("STATE", "S");
				st.setString("REASON", "");
				// The row is marked before its task is built; if registration later fails, only
				// the rollback flag set in execute restores the 'X' state.
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_EMPL_GEN");
				// The employee code alone is the task parameter, matching the single key in the
				// employee update.
				taskEntity.setParam(emplCode);
				taskEntity.setRemarks(String.format("员工编码[%s]员工名称[%s]", emplCode,fullName));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			// One batch call per table, made only after every row of that table has been updated.
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Same flow as the employee listener, but rows come grouped per product class code.
	 */
	private void listen_TALDEVO_PRODUCT(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_PRODUCT);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_PRODUCT);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String prodClsCode = record.getField("PROD_CLS_CODE").getString();
				String prodName = record.getField("PROD_NAME").getString();
				// Bound to the class code only, so every pending row of that class is marked in
				// one update.
				st.setString("PROD_CLS_CODE", prodClsCode);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_PROD_GEN");
				taskEntity.setParam(prodClsCode);
				taskEntity.setRemarks(String.format("品种编码[%s]商品名称[%s]", prodClsCode,prodName));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Same flow with a two-column key; the param joins both keys so the task can locate the exact
	 * row.
	 */
	private void listen_TALDEVO_SLC(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_SLC);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_SLC);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String slcNum = record.getField("SLC_NUM").getString();
				st.setString("UNIT_CODE", unitCode);
				st.setString("SLC_NUM", slcNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_SLC_GEN");
				// Comma-joined keys, e.g. unitCode "U1" and slcNum "C100" give param "U1,C100".
				taskEntity.setParam(String.format("%s,%s",unitCode,slcNum));
				taskEntity.setRemarks(String.format("合同号[%s]", slcNum));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Same flow as the sales contract listener, keyed by UNIT_CODE and SLO_NUM.
	 */
	private void listen_TALDEVO_SLO(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_SLO);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_SLO);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String sloNum = record.getField("SLO_NUM").getString();
				st.setString("UNIT_CODE", unitCode);
				st.setString("SLO_NUM", sloNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_SLO_GEN");
				taskEntity.setParam(String.format("%s,%s",unitCode,sloNum));
				taskEntity.setRemarks(String.format("销售单[%s]", sloNum));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Same flow with a four-column key; every key column is both bound to the update and carried
	 * in the param.
	 */
	private void listen_TALDEVO_RCV_TASK_RESULT(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_RCV_TASK_RESULT);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_RCV_TASK_RESULT);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String taskDocType = record.getField("TASK_DOC_TYPE").getString();
				String taskDocUnitCode = record.getField("TASK_DOC_UNIT_CODE").getString();
				String taskDocNum = record.getField("TASK_DOC_NUM").getString();
				st.setString("UNIT_CODE", unitCode);
				st.setString("TASK_DOC_TYPE", taskDocType);
				st.setString("TASK_DOC_UNIT_CODE", taskDocUnitCode);
				st.setString("TASK_DOC_NUM", taskDocNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				// This type code is what updateState maps back to
				// SQL_UPDATE_TALDEVO_RCV_TASK_RESULT; both places must keep the same code.
				taskEntity.setTypeCode("TALDEVO_SRC_GRN_GEN");
				// All four keys joined in select order, e.g. "U1,T,U2,N9" for unit U1, doc type T,
				// doc unit U2 and doc number N9.
				taskEntity.setParam(String.format("%s,%s,%s,%s",unitCode,taskDocType,taskDocUnitCode,taskDocNum));
				taskEntity.setRemarks(String.format("退销合同[%s]", taskDocNum));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
/**
 * Same two-key flow for TALDEVO_SPN; unlike the sales contract task, the remark shows both keys.
 */
private void listen_TALDEVO_SPN(NamedStatement st) throws Exception {
		
			st.prepare(SQL_SELECT_TALDEVO_SPN);
			RecordSet ds = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			if(ds.recordCount()>0) {
				TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
				st.prepare(SQL_UPDATE_TALDEVO_SPN);
				for(int i=0;i<ds.recordCount();i++) {
					Record record = ds.getRecord(i);
					String unitCode = record.getField("UNIT_CODE").getString();
					String spnNum = record.getField("SPN_NUM").getString();
					st.setString("UNIT_CODE", unitCode);
					st.setString("SPN_NUM", spnNum);
					st.setString("STATE", "S");
					st.setString("REASON", "");
					st.executeUpdate();
					
					TaskEntity taskEntity = new TaskEntity();
					taskEntities[i] = taskEntity;
					taskEntity.setTypeCode("TALDEVO_SPN_GEN");
					taskEntity.setParam(String.format("%s,%s",unitCode,spnNum));
					taskEntity.setRemarks(String.format("销售价格单[%s,%s]", unitCode,spnNum));
				}
				
				//批量注册任务
				InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
				interfaceTaskHome.batchRegister(taskEntities);
			}
	}
	
	/**
	 * Same two-key flow for TALDEVO_CAV, with both keys in the param and the remark.
	 */
	private void listen_TALDEVO_CAV(NamedStatement st) throws Exception {
		
		st.prepare(SQL_SELECT_TALDEVO_CAV);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			st.prepare(SQL_UPDATE_TALDEVO_CAV);
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String cavNum = record.getField("CAV_NUM").getString();
				st.setString("UNIT_CODE", unitCode);
				st.setString("CAV_NUM", cavNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_CAV_GEN");
				taskEntity.setParam(String.format("%s,%s",unitCode,cavNum));
				taskEntity.setRemarks(String.format("往来凭证[%s,%s]", unitCode,cavNum));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Differs from the listeners above: the task also carries source document fields, and the
	 * update is re-prepared inside the loop.
	 */
	private void listen_TALDEVO_SLC_CK_RESULT(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_SLC_CK_RESULT);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String slcNum = record.getField("SLC_NUM").getString();
				
				// Prepared on every row because st is handed to GetIdUtils.getUnitId later in the
				// same iteration; whatever that call does with st, the next row restores the
				// update before binding.
				st.prepare(SQL_UPDATE_TALDEVO_SLC_CK_RESULT);
				st.setString("UNIT_CODE", unitCode);
				st.setString("SLC_NUM", slcNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				taskEntity.setTypeCode("TALDEVO_SLC_CHECK");
				//自定义信息
				taskEntity.setSrcDocNum(slcNum);
				taskEntity.setSrcDocType("SLC");
				// The unit code read from the row is converted here into the unit id stored on the
				// task, next to the raw codes kept in the param.
				taskEntity.setSrcDocUnitId(GetIdUtils.getUnitId(st,unitCode,"",false));
				
				taskEntity.setParam(String.format("%s,%s",unitCode,slcNum));
				taskEntity.setRemarks(String.format("销售合同[%s,%s]", unitCode,slcNum));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	/**
	 * Same pattern as the sales contract check listener, with SRC_STATE read only to show in the
	 * remark.
	 */
	private void listen_TALDEVO_SRC_CK_RESULT(NamedStatement st) throws Exception {
		st.prepare(SQL_SELECT_TALDEVO_SRC_CK_RESULT);
		RecordSet ds = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		if(ds.recordCount()>0) {
			TaskEntity taskEntities[] = new TaskEntity[ds.recordCount()];
			for(int i=0;i<ds.recordCount();i++) {
				Record record = ds.getRecord(i);
				String unitCode = record.getField("UNIT_CODE").getString();
				String srcNum = record.getField("SRC_NUM").getString();
				String srcState = record.getField("SRC_STATE").getString();
				
				// Re-prepared per row for the same reason as in the sales contract check listener:
				// st is passed to getUnitId after each update.
				st.prepare(SQL_UPDATE_TALDEVO_SRC_CK_RESULT);
				st.setString("UNIT_CODE", unitCode);
				st.setString("SRC_NUM", srcNum);
				st.setString("STATE", "S");
				st.setString("REASON", "");
				st.executeUpdate();
				
				TaskEntity taskEntity = new TaskEntity();
				taskEntities[i] = taskEntity;
				
				//自定义信息
				taskEntity.setSrcDocNum(srcNum);
				taskEntity.setSrcDocType("SRC");
				taskEntity.setSrcDocUnitId(GetIdUtils.getUnitId(st,unitCode,"",false));
				
				taskEntity.setTypeCode("TALDEVO_SRC_CHECK");
				taskEntity.setParam(String.format("%s,%s",unitCode,srcNum));
				// The remark carries the source state, e.g. unit U1, number R5 and state Y give
				// the three bracketed values U1,R5 and Y.
				taskEntity.setRemarks(String.format("退销合同[%s,%s],审核标志[%s]", unitCode,srcNum,srcState));
			}
			
			//批量注册任务
			InterfaceTaskHome interfaceTaskHome =(InterfaceTaskHome)WaiterFactory.getWaiter(InterfaceTaskHome.class);
			interfaceTaskHome.batchRegister(taskEntities);
		}
	}
	
	
	/**
	 * 第三方限制状态须跟随该任务的状态一致，保证任务与数据同步
	 */
	@Override
	public boolean updateState(String typeCode, String[] keys, String[] values,
			VariantHolder<String> errMsg) {
		NamedStatement st = null;
		try {
			// Always the default connection, unlike execute, which can take a named connection
			// from the task param.
			st = new NamedStatement(TxUnit.getConnection());
			// A null typeCode throws here; the exception is caught below and the method returns
			// false.
			if(typeCode.equals("TALDEVO_EMPL_GEN")) {//员工同步
				st.prepare(SQL_UPDATE_TALDEVO_EMPLOYEE);
				
			}
			else if(typeCode.equals("TALDEVO_CAV_GEN")) {//往来凭证同步
				st.prepare(SQL_UPDATE_TALDEVO_CAV);
				
			}
			else if(typeCode.equals("TALDEVO_PROD_GEN")) {//品种同步
				st.prepare(SQL_UPDATE_TALDEVO_PRODUCT);
			
			}
			else if(typeCode.equals("TALDEVO_SRC_GRN_GEN")) {//退货暂收同步
				// This type code is registered by listen_TALDEVO_RCV_TASK_RESULT, so it maps to
				// the receive task result table and not to TALDEVO_SRC_CK_RESULT.
				st.prepare(SQL_UPDATE_TALDEVO_RCV_TASK_RESULT);
				
			}
			else if(typeCode.equals("TALDEVO_SLC_GEN")) {//销售合同同步
				st.prepare(SQL_UPDATE_TALDEVO_SLC);
				
			}
			else if(typeCode.equals("TALDEVO_SLO_GEN")) {//销售单同步
				st.prepare(SQL_UPDATE_TALDEVO_SLO);
	
			}
			else if(typeCode.equals("TALDEVO_SLC_CHECK")) {//销售合同审核同步
				st.prepare(SQL_UPDATE_TALDEVO_SLC_CK_RESULT);
			}
			else if(typeCode.equals("TALDEVO_SPN_GEN")) {//销售价格单同步
				st.prepare(SQL_UPDATE_TALDEVO_SPN);
			}
			else if(typeCode.equals("TALDEVO_SRC_CHECK")) {//退货审核同步
				st.prepare(SQL_UPDATE_TALDEVO_SRC_CK_RESULT);
				
			}
			else {
				// An unmapped type code fails before any binding, so nothing is written and errMsg
				// names the code.
				throw new Exception(String.format("不支持的typeCode[%s]", typeCode));
			}
			// keys and values are parallel arrays of parameter names and values, e.g. keys
			// {"STATE","REASON","UNIT_CODE","SLC_NUM"} for TALDEVO_SLC_GEN; a length mismatch fails
			// before anything is bound.
			if(keys.length!=values.length) {
				throw new Exception(String.format("keys.length=%d,values.length=%d", keys.length,values.length));
			}
			// Each name must match a named parameter in the chosen update, e.g. EMPL_CODE for
			// TALDEVO_EMPL_GEN or all four keys for TALDEVO_SRC_GRN_GEN.
			for(int i=0;i<keys.length;i++) {
				st.setString(keys[i], values[i]);
			}
			// The affected row count is not checked, so a call whose keys match no row still
			// returns true.
			st.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("execute",e);
			ExceptionFormat.format(e, errMsg);
			// Same rollback and error reporting as execute, so a failed status write is undone
			// along with the rest of the unit.
			TxUnit.setRollback();
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
		return false;
	}
}
