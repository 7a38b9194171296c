/*
 * Turns staged member records into customer records, in two phases. receive hands the incoming
 * data to an Ip4cReceiveHelper, whose validate and processTask hooks check the first staged row
 * and label each task. execute later loads one staging row by the task's external document number
 * and dispatches on ACT_TYPE to add or update. Both of those build a CustomerHome record from the
 * staging row, grant a passkey and set an environment flag around the home call, then write the
 * VIC_PROGRAM row in CUST_ATTR. Each public method catches every exception, formats it into the
 * caller's message holder, flags rollback and returns false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCustGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>会员生成转换</p>
 */
public class TaldevoCustGenerateWaiter implements TaldevoCustGenerateHome{
	private static final Logger log = LoggerFactory.getLogger(TaldevoCustGenerateWaiter.class);
	/**
	 * Staging table passed to the receive helper and queried by ID in execute.
	 */
	private static final String TABLE_NAME_MASTER = "TALDEVO_CUST_GENERATE";
	private static final String REF_NUM_ID = "TALDEVO_CUST_GENERATE_ID";

	@Override
	public boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg)
			throws RemoteException {

		try {
			// 基类对象
			Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper() {
				@Override
				protected void validate() throws Exception {
					RecordSet masterDs = this.recordSets[0];

					// Only record 0 is checked, even when the staged data holds several records.
					String actType = masterDs.getRecord(0).getField("ACT_TYPE").getString();
					String custCode = masterDs.getRecord(0).getField("CUST_CODE").getString();
					String ownerCode = masterDs.getRecord(0).getField("OWNER_CODE").getString();

					// The match is exact and case-sensitive, so "add" or a null ACT_TYPE is
					// rejected.
					if (!"ADD".equals(actType) && !"UPDATE".equals(actType)) {
						throw new Exception(String.format("ACT_TYPE ERROR:%s", actType));
					}

					BigDecimal custId = GetIdUtils.getCustId(this.st, custCode, "", false)[0];

					// For UPDATE a null or zero ID means no such customer. For ADD only an ID
					// above zero is rejected, so a returned 0 passes here.
					if ("UPDATE".equals(actType)) {
						if (custId == null || custId.intValue() == 0) {
							throw new Exception(String.format("顾客编码[%s]不存在:", custCode));
						}
					}
					else {
						if (custId != null && custId.intValue() > 0) {
							throw new Exception(String.format("顾客编码[%s]已存在:", custCode));
						}
					}

					// The returned unit ID is dropped here; add looks the owner up again when the
					// task runs.
					GetIdUtils.getUnitId(this.st, ownerCode, "属主代码");
				}

				@Override
				protected void processTask() throws Exception {
					RecordSet masterDs = this.recordSets[0];
					// Record i is paired with taskEntities[i], so that array must hold at least
					// one entity per staged record.
					for (int i = 0; i < masterDs.recordCount(); i++) {
						Record record = masterDs.getRecord(i);
						this.taskEntities[i].setRemarks(String.format("会员编码[%s]手机号码[%s]会员名称[%s]", record.getField("CUST_CODE").getString(),
								record.getField("MOBILE_NUM").getString(), record.getField("FULL_NAME").getString()));
						// execute does not read this param; it re-reads ACT_TYPE from the staging
						// row.
						this.taskEntities[i].setParam(record.getField("ACT_TYPE").getString());
					}
				}
			};

			// 执行
			receiveHelper.execute(new Object[] { data }, new String[] { TABLE_NAME_MASTER }, REF_NUM_ID, "TALDEVO_CUST_GEN", taskData);
			// Reached only when the helper ran both hooks and stored the tasks without throwing.
			return true;

		} catch (Exception e) {
			log.error("receive", e);
			ExceptionFormat.format(e, errMsg);
			// The failure is logged, its formatted text goes to errMsg, and the transaction unit
			// is flagged for rollback before false is returned.
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Runs one task: the key must be a TaskEntity, and its external document number selects the
	 * staging row.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try {

			// The key is the task entity; its external document number is the ID of the staging
			// row in TALDEVO_CUST_GENERATE.
			TaskEntity taskEntity = (TaskEntity) key;
			BigDecimal id = taskEntity.getExtDocNum();

			// This one statement is reused by add and update for every later query; each prepare
			// replaces the previous SQL.
			st = new NamedStatement(TxUnit.getConnection());

			// 获取数据
			RecordSet masterDs = new RecordSet();
			st.prepare(String.format("SELECT * FROM %s WHERE ID = :ID ", TABLE_NAME_MASTER));
			st.setBigDecimal("ID", id);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);

			// A missing staging row fails the task, and the message names the ID.
			if (masterDs.recordCount() == 0) {
				throw new Exception(String.format("记录不存在:ID=%d", id.intValue()));
			}

			Record masteRecord = masterDs.getRecord(0);
			String actType = masteRecord.getField("ACT_TYPE").getString();

			// Any ACT_TYPE other than ADD goes to update; receive has already limited the value to
			// ADD or UPDATE.
			if ("ADD".equals(actType)) {
				add(st, masterDs);
			}
			else {
				update(st, masterDs);
			}

			// Set only after add or update returned without throwing.
			msg.value = "成功";

			return true;
		} catch (Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
		} finally {
			try {
				// A failure while closing is swallowed so that it cannot replace the result or
				// message already set.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}

		return false;
	}

	/**
	 * <p>新增</p>
	 */
	private void add(NamedStatement st, RecordSet masterDs) throws Exception {

		// Creates a customer from staging row 0. It resolves the IDs, fills a new record in the
		// CustomerHome structure, converts the record sets to deltas, and calls CustomerHome.add
		// under a granted passkey. It then inserts the VIC_PROGRAM attribute using the key that
		// add returns.
		String custCode = masterDs.getRecord(0).getField("CUST_CODE").getString();
		String ownerCode = masterDs.getRecord(0).getField("OWNER_CODE").getString();
		String svUnitCode = masterDs.getRecord(0).getField("SV_UNIT_CODE").getString();

		// ID
		BigDecimal custId = GetIdUtils.getCustId(st, custCode, "", false)[0];
		// Here any non-null ID counts as an existing customer, which is stricter than the check in
		// validate.
		if (custId != null) {
			throw new Exception(String.format("顾客编码[%s]已存在:", custCode));
		}

		BigDecimal ownerId = GetIdUtils.getUnitId(st, ownerCode, "属主代码");
		// The interface user is found by a fixed code and later registered as the session's
		// USER_ID topic.
		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
		BigDecimal svUnitId = null;
		// A null or empty service unit code leaves svUnitId null, so SV_UNIT_ID is written as
		// null.
		if (svUnitCode != null && svUnitCode.length() > 0) {
			svUnitId = GetIdUtils.getUnitId(st, svUnitCode, "服务组织代码");
		}

		// home
		CustomerHome customerHome = (CustomerHome) WaiterFactory.getWaiter(CustomerHome.class);
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

		// 当前时间
		Date now = sysInformation.now();

		VariantHolder<Object> custData = new VariantHolder<Object>(); // 会员取出数据
		VariantHolder<Object> custBackfill = new VariantHolder<Object>(); // 会员回填数据
		VariantHolder<Object> newCustKey = new VariantHolder<Object>(); // 新会员Key
		RecordSet custRs = null, custItemRs = null, custCardRs = null, custBrandRs = null; // 会员数据RecordSet
		DeltaRecordSet custDrs = new DeltaRecordSet(), custItemDrs = new DeltaRecordSet(), custCardDrs = new DeltaRecordSet(),
				custBrandDrs = new DeltaRecordSet(); // 保存数据的DeltaRecordSet
		Record masteRecord = masterDs.getRecord(0);
		VariantHolder<String> errMsg = new VariantHolder<String>();

		// 获取数据结构
		if (!customerHome.getStructure(custData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		// The structure array is read by position: 0 is the base record set, then item, card and
		// brand.
		custRs = ((RecordSet[]) custData.value)[0];
		custItemRs = ((RecordSet[]) custData.value)[1];
		custCardRs = ((RecordSet[]) custData.value)[2];
		custBrandRs = ((RecordSet[]) custData.value)[3];

		// 设置固定值
		// 会员基本信息
		Record record = custRs.append();
		// The fields set below run after the copy, so they override whatever the copy placed in
		// those columns.
		RecordUtils.copyRecord(masteRecord, record, null, null, new String[] { "BIRTHDAY", "REG_DATE" });
		record.getField("CUST_NAME").setString(masteRecord.getField("FULL_NAME").getString());
		record.getField("CUST_NUM").setString(masteRecord.getField("CUST_CODE").getString());
		record.getField("SV_UNIT_ID").setNumber(svUnitId);
		record.getField("OWNER_ID").setNumber(ownerId);
		record.getField("SHARED").setString("T");
		record.getField("PRSNL_STATUS").setString("A");
		record.getField("SMS_ENABLED").setString("T");

		// 设置折扣率
		String custGrd = masteRecord.getField("CUST_GRD").getString();
		st.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
		st.setString("CUST_GRD", custGrd);
		ResultSet rs = st.executeQuery();
		// When the grade is not in CUST_GRD, DISC_RATE keeps the value it had after the copy.
		if (rs.next()) {
			record.getField("DISC_RATE").setNumber(rs.getBigDecimal("DISC_RATE"));
		}
		rs.close();

		// 会员等级
		record.getField("CUST_GRD").setString(custGrd);
		// 会员可使用标志(默认可使用)
		record.getField("CUST_STATUS").setString("A");
		// 更新时间
		record.getField("UPD_TIME").setTimestamp(new Timestamp(now.getTime()));
		// 保存记录
		record.post();

		// 保存到DeltaRecordSet
		RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
		// Only custRs gained a row, so these three deltas carry the structure sets exactly as
		// getStructure returned them.
		RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
		RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
		RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);

		// The passkey state is captured before granting, so the outer finally revokes it only if
		// it was not already held.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			// 注册内部交易
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
			// Both topics go onto the session context before the home call.
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);

			sysUserPa.grantPasskey();
			// The flag is set only around the add call, and the inner finally removes it even when
			// add fails.
			WaiterFactory.registerEnv("WEB_CUST_ADD", "T");
			try {
				// 新增会员
				if (!customerHome.add(new Object[] { custId, ownerId },
						new DeltaRecordSet[] { custDrs, custItemDrs, custCardDrs, custBrandDrs, new DeltaRecordSet(), new DeltaRecordSet() },
						newCustKey, custBackfill, errMsg)) {
					// A false return from the home becomes an exception carrying the home's
					// message, which unwinds through both finally blocks.
					throw new Exception(errMsg.value);
				}

				// 处理会员ID和属主ID
				custId = (BigDecimal) ((Object[]) newCustKey.value)[0];
				ownerId = (BigDecimal) ((Object[]) newCustKey.value)[1];
				log.info(String.format("新增会员,会员id%d,%d,会员编码%s", custId.intValue(), ownerId.intValue(), custCode));

				// 写入CUST_ATTR 加入程序名
				st.prepare("INSERT INTO CUST_ATTR(CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) VALUES(:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)");
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", ownerId);
				st.setString("ATTR_TYPE", "VIC_PROGRAM");
				st.setString("ATTR_VAL", masteRecord.getField("USERDEFINE1").getString());
				// This insert runs inside the passkey and env block, so a failure here also fails
				// the task and triggers rollback in execute.
				st.executeUpdate();
				log.info(String.format("更新会员附属表,ATTR_TYPE=%s,ATTR_VAL=%s", "VIC_PROGRAM", masteRecord.getField("USERDEFINE1").getString()));

			} finally {
				// This runs before the passkey revoke in the outer finally.
				WaiterFactory.deregisterEnv("WEB_CUST_ADD");
			}

		} finally {
			if (!hasPasskey) {
				// Restores the passkey state found on entry.
				sysUserPa.revokePasskey();
			}
		}
	}

	/**
	 * <p>修改</p>
	 */
	private void update(NamedStatement st, RecordSet masterDs) throws RemoteException, Exception {

		// Modifies an existing customer. The owner comes from the customer lookup, not from
		// OWNER_CODE, which update never reads. Unlike add, the base record is loaded with
		// CustomerHome.get and edited in place before modify is called.
		String custCode = masterDs.getRecord(0).getField("CUST_CODE").getString();
		String svUnitCode = masterDs.getRecord(0).getField("SV_UNIT_CODE").getString();

		// ID
		BigDecimal[] custIds = GetIdUtils.getCustId(st, custCode, "");
		BigDecimal custId = custIds[0];
		// Element 1 of the lookup is the customer's owner ID, used both as half of the home key
		// and as the OWNER_ID value.
		BigDecimal ownerId = custIds[1];

		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
		BigDecimal svUnitId = null;
		if (svUnitCode != null && svUnitCode.length() > 0) {
			svUnitId = GetIdUtils.getUnitId(st, svUnitCode, "服务组织代码");
		}

		// home
		CustomerHome customerHome = (CustomerHome) WaiterFactory.getWaiter(CustomerHome.class);
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

		// 当前时间
		Date now = sysInformation.now();

		VariantHolder<Object> custData = new VariantHolder<Object>(); // 会员取出数据
		VariantHolder<Object> custBackfill = new VariantHolder<Object>(); // 会员回填数据
		VariantHolder<Object> newCustKey = new VariantHolder<Object>(); // 新会员Key
		RecordSet custRs = null, custItemRs = null, custCardRs = null, custBrandRs = null; // 会员数据RecordSet
		DeltaRecordSet custDrs = new DeltaRecordSet(), custItemDrs = new DeltaRecordSet(), custCardDrs = new DeltaRecordSet(),
				custBrandDrs = new DeltaRecordSet(); // 保存数据的DeltaRecordSet
		Record masteRecord = masterDs.getRecord(0);
		VariantHolder<String> errMsg = new VariantHolder<String>();

		// The key array has the same {custId, ownerId} shape that modify and add take.
		if (!customerHome.get(new Object[] { custId, ownerId }, custData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		custRs = ((RecordSet[]) custData.value)[0];
		custItemRs = ((RecordSet[]) custData.value)[1];
		custCardRs = ((RecordSet[]) custData.value)[2];
		custBrandRs = ((RecordSet[]) custData.value)[3];

		// 设置固定值
		// 会员基本信息
		Record record = custRs.getRecord(0);
		// Row 0 of the loaded customer is overwritten with the same fixed values that add uses.
		RecordUtils.copyRecord(masteRecord, record, null, null, new String[] { "BIRTHDAY", "REG_DATE" });
		record.getField("CUST_NAME").setString(masteRecord.getField("FULL_NAME").getString());
		record.getField("CUST_NUM").setString(masteRecord.getField("CUST_CODE").getString());
		record.getField("SV_UNIT_ID").setNumber(svUnitId);
		record.getField("OWNER_ID").setNumber(ownerId);
		record.getField("SHARED").setString("T");
		record.getField("PRSNL_STATUS").setString("A");
		record.getField("SMS_ENABLED").setString("T");

		// 设置折扣率
		String custGrd = masteRecord.getField("CUST_GRD").getString();
		st.prepare("SELECT DISC_RATE FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
		st.setString("CUST_GRD", custGrd);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			record.getField("DISC_RATE").setNumber(rs.getBigDecimal("DISC_RATE"));
		}
		rs.close();

		// 会员等级
		record.getField("CUST_GRD").setString(custGrd);
		// 会员可使用标志(默认可使用)
		record.getField("CUST_STATUS").setString("A");
		// 更新时间
		record.getField("UPD_TIME").setTimestamp(new Timestamp(now.getTime()));
		// 保存记录
		record.post();

		// 保存到DeltaRecordSet
		RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
		RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
		RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
		RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);

		// This is the same grant, flag and revoke sequence as add, but under the WEB_CUST_UPDATE
		// flag.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			// 注册内部交易
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);

			sysUserPa.grantPasskey();
			WaiterFactory.registerEnv("WEB_CUST_UPDATE", "T");
			try {
				// 修改会员
				if (!customerHome.modify(new Object[] { custId, ownerId },
						new DeltaRecordSet[] { custDrs, custItemDrs, custCardDrs, custBrandDrs, new DeltaRecordSet(), new DeltaRecordSet() },
						newCustKey, custBackfill, errMsg)) {
					throw new Exception(errMsg.value);
				}

				// 处理会员ID和属主ID
				custId = (BigDecimal) ((Object[]) newCustKey.value)[0];
				ownerId = (BigDecimal) ((Object[]) newCustKey.value)[1];
				log.info(String.format("修改会员,会员id%d,%d,会员编码%s", custId.intValue(), ownerId.intValue(), custCode));

				// 更新CUST_ATTR 程序名
				st.prepare("UPDATE CUST_ATTR SET ATTR_VAL = :ATTR_VAL WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND ATTR_TYPE = :ATTR_TYPE");
				// The IDs are taken from the key that modify returned, not from the earlier
				// lookup.
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", ownerId);
				st.setString("ATTR_TYPE", "VIC_PROGRAM");
				st.setString("ATTR_VAL", masteRecord.getField("USERDEFINE1").getString());
				// A customer without the program row gets it, as add writes it.
				if (st.executeUpdate() == 0) {
					st.prepare("INSERT INTO CUST_ATTR(CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) VALUES(:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)");
					st.setBigDecimal("CUST_ID", custId);
					st.setBigDecimal("OWNER_ID", ownerId);
					st.setString("ATTR_TYPE", "VIC_PROGRAM");
					st.setString("ATTR_VAL", masteRecord.getField("USERDEFINE1").getString());
					st.executeUpdate();
				}
				log.info(String.format("更新会员附属表,ATTR_TYPE=%s,ATTR_VAL=%s", "VIC_PROGRAM", masteRecord.getField("USERDEFINE1").getString()));

			} finally {
				// Removed even when modify or the attribute write throws.
				WaiterFactory.deregisterEnv("WEB_CUST_UPDATE");
			}

		} finally {
			// The passkey is revoked only when it was not held before this method granted it.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
		}
	}

}
