/*
 * Acts on a sales return contract check result found by the unit code and contract number in the
 * task parameter. It runs with a switched OWNER_ID, USER_ID and passkey. It resumes the sales
 * return contract if it is suspended, then resumes the purchase return contract linked through RTC
 * if that one is suspended. Last, it abolishes the sales return contract unless SRC_STATE is T.
 * The outcome is recorded as Y or N through updateState under TALDEVO_SRC_CHECK. An N is then
 * rethrown, so rollback is flagged and execute returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSrcCheckHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoSrcCheckWaiter implements TaldevoSrcCheckHome {

	//日志
	private static Logger log = LoggerFactory.getLogger(TaldevoSrcCheckWaiter.class);

	//SQL查询
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_SRC_CK_RESULT WHERE UNIT_CODE = :UNIT_CODE AND SRC_NUM = :SRC_NUM";

	/**
	 * The key must be a TaskEntity whose parameter is exactly "unitCode,srcNum". The method
	 * returns true only when every step and the state update succeed.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try {
			TaskEntity taskEntity = (TaskEntity) key;
			st = new NamedStatement(TxUnit.getConnection());
			String[] params = taskEntity.getParam().split(",");
			if (params.length !=2) {
				throw new Exception(String.format("taksk param error:%s", taskEntity.getParam()));
			}
			
			//控制参数
			String unitCode = params[0];
			String srcNum = params[1];
			
			// The unit ID is resolved first. It serves as OWNER_ID and as the UNIT_ID filter on
			// the SRC queries.
			BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");
			
			//主表
			RecordSet masterDs = new RecordSet();
			st.prepare(SQL_SELECT);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SRC_NUM", srcNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			// A missing result row goes straight to the outer catch, so no state row is written
			// for it.
			if (masterDs.recordCount() == 0) {
				throw new RecordNotFindException("TALDEVO_SRC_CK_RESULT", taskEntity.getParam());
			}
			
			//写入日志
			LogHelper.registerFile("退销合同审批数据", new String[] {"master"}, 
					new RecordSet[] {masterDs}, taskEntity);

			// SRC_STATE T keeps the contract; any other value, including null, abolishes it below.
			String srcState = masterDs.getRecord(0).getField("SRC_STATE").getString();
			
			String state = "Y";
			String reason = "";
			
			// Failures in here are caught so the TALDEVO_SRC_CHECK state row is always written
			// first.
			try {
				//记录原先参数
				SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);  
				boolean hasPasskey = sysUserPa.hasPasskey();   
				BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
				BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
				
				try {
					//修改参数
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
					
					//授权
					sysUserPa.grantPasskey();
					
					StringBuilder sBuilder = new StringBuilder();
					
					//如果是挂起，则解除挂起
					st.prepare("SELECT SUSPENDED FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
					st.setString("SRC_NUM", srcNum);
					st.setBigDecimal("UNIT_ID", unitId);
					ResultSet rs = st.executeQuery();
					
					String suspended = null;
					if (rs.next()) {
						suspended = rs.getString("SUSPENDED");
					}
					// The result set is closed before the shared statement is prepared again.
					rs.close();
					
					// A null here covers both a missing SRC row and a null column, and either one
					// ends as state N.
					if (suspended == null) {
						throw new RecordNotFindException("SRC", String.format("%d,%s", unitId.intValue(), srcNum));
					}
					
					SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome)WaiterFactory.getWaiter(SalesReturnContractHome.class);
					VariantHolder<String> errMsg = new VariantHolder<>();
					// Only T counts as suspended.
					if ("T".equals(suspended)) {
						if (!salesReturnContractHome.resume(new Object[] {unitId, srcNum}, null, errMsg)) {
							throw new Exception(errMsg.value);
						}
						sBuilder.append(new StringBuilder("解挂退销合同:").append(srcNum).toString());
					}
					
					//如果是采购挂起则解除挂起
					st.prepare("SELECT C.UNIT_ID, C.PRC_NUM, C.SUSPENDED FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
					st.setString("SRC_NUM", srcNum);
					st.setBigDecimal("UNIT_ID", unitId);
					rs = st.executeQuery();

					// A return with no purchase return contract gives no row and resumes nothing here.
					BigDecimal prcUnitId = null;
					String prcNum = null;
					suspended = null;
					if (rs.next()) {
						prcUnitId = rs.getBigDecimal("UNIT_ID");
						prcNum = rs.getString("PRC_NUM");
						suspended = rs.getString("SUSPENDED");
					}
					
					rs.close();
					
					if ("T".equals(suspended)) {
						// OWNER_ID is switched to the purchase contract's own unit for its resume.
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
						PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome)WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
						if (!purchaseReturnContractHome.resume(new Object[] {prcUnitId, prcNum}, null, errMsg)) {
							throw new Exception(errMsg.value);
						}
						sBuilder.append(new StringBuilder(",解挂退购合同:").append(prcNum).toString());
					}
					
					// This resets the owner to the sales unit before abolish, since the purchase
					// resume may have changed it.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
					
					//作废退销合同
					if (!"T".equals(srcState)) {
						if (!salesReturnContractHome.abolish(new Object[] {unitId, srcNum}, null, errMsg)) {
							throw new Exception(errMsg.value);
						}
						// Later message parts begin with a comma. If only the abolish runs, the
						// message starts with ",".
						sBuilder.append(new StringBuilder(",作废退销合同:").append(srcNum).toString());
					}

					// When nothing is resumed or abolished, msg is empty and the state is still Y.
					msg.value = sBuilder.toString();
					
				} finally {
					//取回原始参数
					if (!hasPasskey) {  
						sysUserPa.revokePasskey();  
					} 
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
					WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
				}
			} catch (Exception e) {
				state = "N";
				// The reason is cut to 200 characters and is shared by msg and the state row.
				reason = Utils.leftString(ExceptionFormat.format(e), 200);
				msg.value = reason;
				log.error("execute", e);
			}

			TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
			VariantHolder<String> errMsg = new VariantHolder<>();
			// The state is written for both outcomes. A failed update goes to the outer catch.
			if (!taldevoDbListenHome.updateState("TALDEVO_SRC_CHECK", new String[] {"UNIT_CODE", "SRC_NUM", "STATE", "REASON"}
					, new String[] {unitCode, srcNum, state, reason}, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Rethrowing after the state row is written makes the outer catch flag rollback and
			// return false.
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
				// Errors while closing are ignored.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

}
