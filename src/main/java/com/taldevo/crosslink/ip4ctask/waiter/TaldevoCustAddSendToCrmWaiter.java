/*
 * Pushes one customer to an external member service and stores the member code it returns. The
 * customer id comes from the task's external document number and the owner id from its parameter
 * string. The customer's joined profile and its attribute rows are loaded and handed to a web
 * service stub, chosen by the PROFILES setting. The returned code is written into both SYS_PRSNL
 * and SYS_PRSNL_OWNER. Any exception is written into msg, marks the transaction for rollback and
 * makes execute return false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.Configure;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCustAddSendToCrmHome;
import com.taldevo.crosslink.ip4ctask.wsdl.prd.VIC_spcCreate_spcMember_spcNewStub;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoCustAddSendToCrmWaiter implements
		TaldevoCustAddSendToCrmHome {
	private static Logger log = LoggerFactory
			.getLogger(TaldevoCustAddSendToCrmWaiter.class);

	/**
	 * The inner join drops customers with no SYS_PRSNL row, so they are reported as missing; the
	 * left joins keep the customer and leave grade, gender, unit, waiter, introducer and
	 * occupation columns null when their lookups fail.
	 */
	private static final String SQL_SELECT = "SELECT B.PRSNL_CODE, B.FULL_NAME, A.CUST_GRD, C.CUST_GRD_NAME, B.OFFICE_NUM, B.MOBILE_NUM, B.GENDER, D.DESCRIPTION AS GENDER_NAME, B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, E.UNIT_CODE AS SV_UNIT_CODE, A.BIRTHDAY, A.REG_DATE, A.PNT_AVL, B.EMAIL_ADDR, F.PRSNL_CODE AS WAITER_CODE, G.PRSNL_CODE AS ITDR_CODE, B.REMARKS, A.OCCUPATION, H.DESCRIPTION AS OCCUPATION_NAME FROM (((((((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) LEFT OUTER JOIN CUST_GRD C ON (A.CUST_GRD = C.CUST_GRD)) LEFT OUTER JOIN SYS_CODE_DTL D ON (B.GENDER = D.CODE AND D.CODE_TYPE = 'GENDER')) LEFT OUTER JOIN SYS_UNIT E ON (A.SV_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.WAITER_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.ITDR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_CODE_DTL H ON (A.OCCUPATION = H.CODE AND H.CODE_TYPE = 'OCCUPATION')) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID"; // *NON-NLS*

	/**
	 * Attribute rows may be empty; the stub receives them as they are.
	 */
	private static final String SQL_SELECT_ATTR = "SELECT * FROM CUST_ATTR A WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID"; // *NON-NLS*

	@SuppressWarnings("unchecked")
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		NamedStatement st = null;
		try {
			TaskEntity taskEntity = (TaskEntity) key;
			BigDecimal custId = taskEntity.getExtDocNum();
			// A non-numeric parameter throws NumberFormatException here, which the catch turns
			// into a false result with rollback.
			BigDecimal ownerId = new BigDecimal(taskEntity.getParam());

			ResultSet rs;

			// One statement serves every query and update; each prepare replaces the previous SQL,
			// so every named parameter must be set again after it.
			st = new NamedStatement(TxUnit.getConnection());
			st.prepare(SQL_SELECT);
			st.setBigDecimal("CUST_ID", custId); // *NON-NLS*
			st.setBigDecimal("OWNER_ID", ownerId); // *NON-NLS*

			RecordSet ds = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			st.prepare(SQL_SELECT_ATTR);
			st.setBigDecimal("CUST_ID", custId); // *NON-NLS*
			st.setBigDecimal("OWNER_ID", ownerId); // *NON-NLS*
			RecordSet attrDs = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(),
					attrDs);
			// Checked only after both queries run; intValue truncates the ids for the message.
			if (ds.recordCount() == 0) {
				throw new Exception(String.format(
						"会员不存在:CUST_ID=%d,OWNER_ID=%d", custId.intValue(),
						ownerId.intValue()));
			}

			// 调用WSDL接口创建会员，按PROFILES选择生产或测试环境
			String newCustCode = "";
			String profiles = (String) Configure.Ip4cTopic.get("PROFILES");
			if ("PRD".equals(profiles)) {
				newCustCode = VIC_spcCreate_spcMember_spcNewStub.execute(ds,
						attrDs, taskEntity);
			} else {
				newCustCode = com.taldevo.crosslink.ip4ctask.wsdl.VIC_spcCreate_spcMember_spcNewStub.execute(ds,
						attrDs, taskEntity);
			}

			// Record 0 exists because of the empty check; this logs the code before it is
			// overwritten.
			log.info(String.format("更新前,PRSNL_CODE=%s", ds.getRecord(0)
					.getField("PRSNL_CODE").getString()));

			// 更新SYS_PRSNL的PRSNL_CODE字段
			st.prepare("UPDATE SYS_PRSNL SET PRSNL_CODE = :CUST_CODE WHERE PRSNL_ID = :CUST_ID");
			st.setString("CUST_CODE", newCustCode); // *NON-NLS*
			st.setBigDecimal("CUST_ID", custId); // *NON-NLS*
			st.executeUpdate();

			// 更新SYS_PRSNL_OWNER的PRSNL_NUM字段
			st.prepare("UPDATE SYS_PRSNL_OWNER SET PRSNL_NUM = :PRSNL_NUM WHERE PRSNL_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
			st.setString("PRSNL_NUM", newCustCode); // *NON-NLS*
			st.setBigDecimal("CUST_ID", custId); // *NON-NLS*
			st.setBigDecimal("OWNER_ID", ownerId); // *NON-NLS*
			st.executeUpdate();

			// Reads back within the same transaction to log the stored code.
			st.prepare("SELECT PRSNL_CODE FROM SYS_PRSNL WHERE PRSNL_ID = :PRSNL_ID");
			st.setBigDecimal("PRSNL_ID", custId);
			rs = st.executeQuery();
			if (rs.next()) {
				log.info(String.format("更新后，PRSNL_CODE=%s",
						rs.getString("PRSNL_CODE")));
			}
			rs.close();

			msg.value = "同步成功";

			return true;
		} catch (Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);

			// Both updates are undone together if the stub call, either update or the read-back
			// fails.
			TxUnit.setRollback();

			return false;
		} finally {
			try {
				// A close failure is ignored so it cannot replace the result already being
				// returned.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	} // execute
}
// class TaldevoCustAddSendToCrmWaiter
