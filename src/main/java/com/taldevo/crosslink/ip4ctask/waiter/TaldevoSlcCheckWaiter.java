/*
 * Takes a task whose parameter is "UNIT_CODE,SLC_NUM", resolves the unit id, and requires a
 * matching row in TALDEVO_SLC_CK_RESULT, which is then logged through LogHelper. The abolish
 * attempt runs in its own try, so a failure is recorded as state N instead of skipping the
 * write-back through TaldevoDbListenHome.updateState. Only after that write does an N result
 * become an exception, so the caller gets false with the reason in msg and the transaction is
 * marked for rollback. check swaps the session's OWNER_ID and USER_ID topics and the passkey for
 * the call, then puts them back.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcCheckHome;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SalesContractHome.abolish for one contract as the interface user, then writes Y or N and a
 * reason into TALDEVO_SLC_CHECK.
 */
public class TaldevoSlcCheckWaiter implements TaldevoSlcCheckHome {
	private static Logger log = LoggerFactory.getLogger(TaldevoSlcCheckWaiter.class);
	private final static String SQL_SELECT = "SELECT * FROM TALDEVO_SLC_CK_RESULT WHERE UNIT_CODE = :UNIT_CODE AND SLC_NUM = :SLC_NUM";
	
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try {
			final TaskEntity taskEntity = (TaskEntity)key;
			
			// 解析参数 格式为 "UNIT_CODE,SLC_NUM"
			st = new NamedStatement(TxUnit.getConnection());
			// split drops trailing empty strings, so "U01,S9" gives two parts while "U01," gives
			// one and "U01,S9,X" gives three; both of the latter fail the length check. The parts
			// are not trimmed.
			String[] param = taskEntity.getParam().split(",");
			if (param.length != 2) {
				throw new Exception(String.format("taksk param error:%s", taskEntity.getParam()));
			}
			final String UNIT_CODE = param[0];
			final String SLC_NUM = param[1];
			final java.math.BigDecimal unitId = GetIdUtils.getUnitId(st, UNIT_CODE, "");
			
			RecordSet masterDs = new RecordSet();
			st.prepare(SQL_SELECT);
			st.setString("UNIT_CODE", UNIT_CODE);
			st.setString("SLC_NUM", SLC_NUM);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			// A missing row ends the task before abolish is attempted and before any state is
			// written.
			if (masterDs.recordCount() == 0)
				throw new RecordNotFindException("TALDEVO_SLC_CK_RESULT", taskEntity.getParam());
			
			// 注册发送的数据
			LogHelper.registerFile("销售合同审批数据", new String[]{"master"}, 
					new RecordSet[]{masterDs}, taskEntity);
			
			// 执行审批
			String state = "Y";
			String reason = "";
			// Catching here lets the result be written back even when abolish fails, and msg
			// receives the reason at once.
			try {
				check(st, unitId, SLC_NUM);
			} catch(Exception e) {
				state = "N";
				reason = Utils.leftString(ExceptionFormat.format(e), 200);
				msg.value = reason;
				log.error("execute", e);
			}	
			
			// 写回审批结果
			final TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome)WaiterFactory.getWaiter(TaldevoDbListenHome.class);
			VariantHolder<String> errMsg = new VariantHolder<String>();
			// A failed write-back counts as a failure in its own right and is thrown with
			// updateState's message.
			if (!taldevoDbListenHome.updateState("TALDEVO_SLC_CHECK", 
					new String[]{"UNIT_CODE", "SLC_NUM", "STATE", "REASON"}, 
					new String[]{UNIT_CODE, SLC_NUM, state, reason},
					errMsg)) {
				throw new Exception(errMsg.value);
			}
			
			// 抛出最终异常
			if (state.equals("N"))
				throw new Exception(reason);
			
			msg.value = "成功";
			
			return true;
		} catch(Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
			// Reached on every failure, the N result included, so the transaction is marked for
			// rollback whenever false is returned.
			TxUnit.setRollback();
			return false;
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Runs abolish for the contract under the unit's owner id and the user found for the code
	 * TALDEVO_INTF_USER, holding a passkey for the call.
	 */
	private void check(NamedStatement st, java.math.BigDecimal unitId, String SLC_NUM) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
		
		// The prior passkey state and session topics are read before anything changes, so the
		// finally block can restore them.
		boolean hasPasskey = sysUserPa.hasPasskey();
		java.math.BigDecimal oldOwnerId = (java.math.BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		java.math.BigDecimal oldUserId = (java.math.BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
		
		// This lookup runs before the try, so if it fails the session context has not yet been
		// altered.
		java.math.BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
		
		try {
		
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
			sysUserPa.grantPasskey();
			
			SalesContractHome salesContractHome = (SalesContractHome)WaiterFactory.getWaiter(SalesContractHome.class);
			VariantHolder<String> errMsg = new VariantHolder<String>();
			if (!salesContractHome.abolish(new Object[]{unitId, SLC_NUM}, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
		
		} finally {
			// The passkey is revoked only if it was not held on entry, so a caller that already
			// had one keeps it.
			if (!hasPasskey)
				sysUserPa.revokePasskey();
			
			// The old topics are restored on success and failure alike, so later work in the
			// session runs under the original owner and user.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
		}
	}
}
