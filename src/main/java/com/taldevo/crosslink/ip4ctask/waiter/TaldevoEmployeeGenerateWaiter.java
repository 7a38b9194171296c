/*
 * Processes one employee task: the task parameter is an employee code, and execute loads the
 * matching TALDEVO_EMPLOYEE row, logs it, and calls add when ACT_TYPE is "ADD" or update
 * otherwise. The outcome is written as STATE Y or N with a REASON through
 * TaldevoDbListenHome.updateState for TALDEVO_EMPL_GEN. Any failure marks the transaction for
 * rollback and returns false with the message in msg. Both add and update build an employee delta.
 * They then temporarily replace the session's OWNER_ID and USER_ID topics and grant a passkey
 * before calling EmployeeHome. Finally they rebuild the SHOP_EMP link, using the one
 * NamedStatement that each step prepares again in turn.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoEmployeeGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles one task whose parameter is an employee code: loads that TALDEVO_EMPLOYEE row, adds or
 * updates the employee, and records the outcome through TaldevoDbListenHome.
 */
public class TaldevoEmployeeGenerateWaiter implements TaldevoEmployeeGenerateHome {

  private static Logger log = LoggerFactory.getLogger(TaldevoEmployeeGenerateWaiter.class);

  /**
   * Returns every column, and execute reads only the first matching row.
   */
  private static final String SQL_SELECT = "SELECT * FROM TALDEVO_EMPLOYEE WHERE EMPL_CODE = :EMPL_CODE";

  @Override
  public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
    NamedStatement st = null;
    try {
      TaskEntity taskEntity = (TaskEntity) key;

      st = new NamedStatement(TxUnit.getConnection());
      String emplCode = taskEntity.getParam();
      // 查询员工数据
      RecordSet masterDs = new RecordSet();
      st.prepare(SQL_SELECT);
      st.setString("EMPL_CODE", emplCode);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
      // A code with no staging row fails here, before anything is logged or recorded.
      if (masterDs.recordCount() == 0) {
        throw new Exception(String.format("记录不存在:EMPL_CODE=%s", emplCode));
      }

      LogHelper.registerFile("员工数据", new String[] { "master" },
          new RecordSet[] { masterDs }, taskEntity);

      // If several rows share the code, only the first is processed.
      Record masteRecord = masterDs.getRecord(0);

      // Any value other than "ADD", including null, takes the update path.
      String actType = masteRecord.getField("ACT_TYPE").getString();

      String state = "Y";
      String reason = "";
      // This inner catch lets a failed add or update still be recorded as state N before the task
      // fails.
      try {
        if ("ADD".equals(actType)) {
          add(st, masteRecord);
          msg.value = "新增成功";
        } else {
          update(st, masteRecord);
          msg.value = "更新成功";
        }
      } catch (Exception e) {
        state = "N";
        // The formatted exception is cut with Utils.leftString to 200 before being stored as
        // REASON and returned in msg.
        reason = Utils.leftString(ExceptionFormat.format(e), 200);
        msg.value = reason;
        log.error("execute", e);
      }

      TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory
          .getWaiter(TaldevoDbListenHome.class);
      VariantHolder<String> errMsg = new VariantHolder<String>();
      if (!taldevoDbListenHome.updateState("TALDEVO_EMPL_GEN",
          new String[] { "EMPL_CODE", "STATE", "REASON" },
          new String[] { emplCode, state, reason }, errMsg)) {
        // A failure to record the state also fails the task, with updateState's message.
        throw new Exception(errMsg.value);
      }
      if (state.equals("N")) {
        // Rethrowing after recording sends a failed action through the outer catch, so the
        // transaction is marked for rollback and false is returned.
        throw new Exception(reason);
      }
      return true;
    } catch (Exception e) {
      log.error("execute", e);
      ExceptionFormat.format(e, msg);
      TxUnit.setRollback();

      return false;
    } finally {
      // Errors while closing the statement are ignored so they cannot replace the result.
      try {
        if (st != null) st.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * The employee code must not exist yet; the lookup with false returns null for an unknown code,
   * and any non-null id aborts the add.
   */
  private void add(NamedStatement st, Record masteRecord) throws Exception {
    String emplCode = masteRecord.getField("EMPL_CODE").getString();
    String ownerCode = masteRecord.getField("OWNER_CODE").getString();
    String station = masteRecord.getField("STATION").getString();
    String prsnlStatus = masteRecord.getField("PRSNL_STATUS").getString();
    
    BigDecimal emplId = GetIdUtils.getEmplId(st, emplCode, "", false);
    if (emplId != null) {
      throw new Exception(String.format("员工编码[%s]已存在:", emplCode));
    }

    BigDecimal shopId = GetIdUtils.getShopId(st, station, "STATION");
    BigDecimal ownerId = GetIdUtils.getUnitId(st, ownerCode, "属主代码");
    BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER",
        null);

    EmployeeHome employeeHome = (EmployeeHome) WaiterFactory
        .getWaiter(EmployeeHome.class);
    VariantHolder<Object> emplData = new VariantHolder<Object>();
    VariantHolder<String> errMsg = new VariantHolder<String>();
    if (!employeeHome.getStructure(emplData, errMsg)) {
      throw new Exception(errMsg.value);
    }
    // getStructure yields an empty record set array, and the first set holds the employee record
    // that is appended and filled.
    RecordSet emplRs = ((RecordSet[]) emplData.value)[0];
    Record record = emplRs.append();
    RecordUtils.copyRecord(masteRecord, record, null, null, new String[] {
        "ENRL_DATE", "DIMS_DATE", "BIRTHDAY", "GRAD_DATE" });

    // EMPL_NUM and EMPL_NAME are set from EMPL_CODE and FULL_NAME after the copy.
    record.getField("EMPL_NUM").setString(
        masteRecord.getField("EMPL_CODE").getString());

    record.getField("EMPL_NAME").setString(
        masteRecord.getField("FULL_NAME").getString());
    // The record is posted so its values are included when the delta is built.
    record.post();
    DeltaRecordSet emplDelta = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(emplRs, emplDelta);

    SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
        .getWaiter(SysUserPaHome.class);
    // Remembers whether the session already had a passkey, so the finally block revokes only one
    // granted here.
    boolean hasPasskey = sysUserPa.hasPasskey();
    BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
        .getContext().getTopic("OWNER_ID");
    BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession()
        .getContext().getTopic("USER_ID");
    // EmployeeHome runs with the target owner and the TALDEVO_INTF_USER id as session context; the
    // finally block restores the previous topics even when the add fails.
    try {
      WaiterFactory.getSession().getContext()
          .registerTopic("OWNER_ID", ownerId);
      WaiterFactory.getSession().getContext()
          .registerTopic("USER_ID", intfUserId);
      sysUserPa.grantPasskey();

      VariantHolder<Object> newKey = new VariantHolder<Object>();
      if (!employeeHome.add(new Object[] { emplId, ownerId },
          new DeltaRecordSet[] { emplDelta }, newKey, null, errMsg)) {
        throw new Exception(errMsg.value);
      }
      // The first element of the new key is the generated EMPL_ID used for the shop link.
      emplId = (BigDecimal) ((Object[]) newKey.value)[0];

      // Existing links are deleted first, and a new one is inserted only when PRSNL_STATUS is "A",
      // so other statuses leave the employee with no shop.
      st.prepare("DELETE FROM SHOP_EMP WHERE EMPL_ID = :EMPL_ID");
      st.setBigDecimal("EMPL_ID", emplId);
      st.executeUpdate();

      if("A".equals(prsnlStatus)) {
	      st.prepare("INSERT INTO SHOP_EMP (SHOP_ID, EMPL_ID) VALUES (:SHOP_ID, :EMPL_ID) ");
	      st.setBigDecimal("EMPL_ID", emplId);
	      st.setBigDecimal("SHOP_ID", shopId);
	      st.executeUpdate();
      }

    } finally {
      if (!hasPasskey) {
        sysUserPa.revokePasskey();
      }
      WaiterFactory.getSession().getContext()
          .registerTopic("OWNER_ID", oldOwnerId);
      WaiterFactory.getSession().getContext()
          .registerTopic("USER_ID", oldUserId);
    }
  }

  private void update(NamedStatement st, Record masteRecord) throws Exception {
    String emplCode = masteRecord.getField("EMPL_CODE").getString();
    String ownerCode = masteRecord.getField("OWNER_CODE").getString();
    String station = masteRecord.getField("STATION").getString();
    String prsnlStatus = masteRecord.getField("PRSNL_STATUS").getString();

    BigDecimal emplId = GetIdUtils.getEmplId(st, emplCode, "");
    st.prepare("SELECT A.OWNER_ID FROM EMPLOYEE A WHERE A.EMPL_ID = :EMPL_ID");
    st.setBigDecimal("EMPL_ID", emplId);
    ResultSet rs = st.executeQuery();
    rs.next();
    // The current owner read here keys the get and modify calls and the session context, not the
    // owner named in the staging row.
    BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
    rs.close();

    // Called with false, as for the add lookup's null case, and a null shop only skips the shop
    // insert below.
    BigDecimal shopId = GetIdUtils.getShopId(st, station, "STATION", false);
    // ZERO means no owner change; for example, a blank OWNER_CODE keeps 0 and the owner UPDATE is
    // skipped.
    BigDecimal newOwnerId = BigDecimal.ZERO;
    if(ownerCode != null && ownerCode.length() > 0) {
      newOwnerId = GetIdUtils.getUnitId(st, ownerCode, "属主代码");
    }
    BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER",
        null);

    EmployeeHome employeeHome = (EmployeeHome) WaiterFactory
        .getWaiter(EmployeeHome.class);
    VariantHolder<Object> emplData = new VariantHolder<Object>();
    VariantHolder<String> errMsg = new VariantHolder<String>();
    if (!employeeHome.get(new Object[] { emplCode, ownerId }, emplData,
        errMsg)) {
      throw new Exception(errMsg.value);
    }
    RecordSet emplRs = ((RecordSet[]) emplData.value)[0];
    Record record = emplRs.getRecord(0);
    RecordUtils.copyRecord(masteRecord, record, null, null, new String[] {
        "ENRL_DATE", "DIMS_DATE", "BIRTHDAY", "GRAD_DATE" });

    record.getField("EMPL_NUM").setString(
        masteRecord.getField("EMPL_CODE").getString());

    record.getField("EMPL_NAME").setString(
        masteRecord.getField("FULL_NAME").getString());
    record.post();
    DeltaRecordSet emplDelta = new DeltaRecordSet();
    RecordSetHelper.saveToDeltaRecordSet(emplRs, emplDelta);

    SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
        .getWaiter(SysUserPaHome.class);
    boolean hasPasskey = sysUserPa.hasPasskey();
    BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
        .getContext().getTopic("OWNER_ID");
    BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession()
        .getContext().getTopic("USER_ID");
    try {
      WaiterFactory.getSession().getContext()
          .registerTopic("OWNER_ID", ownerId);
      WaiterFactory.getSession().getContext()
          .registerTopic("USER_ID", intfUserId);
      sysUserPa.grantPasskey();

      VariantHolder<Object> newKey = new VariantHolder<Object>();
      if (!employeeHome.modify(new Object[] { emplId, ownerId },
          new DeltaRecordSet[] { emplDelta }, newKey, null, errMsg)) {
        throw new Exception(errMsg.value);
      }
      
      // The owner is moved only after modify has saved under the old owner, and the OWNER_ID
      // condition restricts the update to the row still held by that owner.
      if(newOwnerId.intValue() != 0) {
          st.prepare("UPDATE EMPLOYEE SET OWNER_ID = :NEW_OWNER_ID WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");
          st.setBigDecimal("EMPL_ID", emplId);
          st.setBigDecimal("NEW_OWNER_ID", newOwnerId);
          st.setBigDecimal("OWNER_ID", ownerId);
          st.executeUpdate();
      }
      
      st.prepare("DELETE FROM SHOP_EMP WHERE EMPL_ID = :EMPL_ID");
      st.setBigDecimal("EMPL_ID", emplId);
      st.executeUpdate();

      // Unlike add, a missing shop also skips the link, so an "A" employee with an unknown STATION
      // ends with no SHOP_EMP row.
      if("A".equals(prsnlStatus) && shopId != null) {
	      st.prepare("INSERT INTO SHOP_EMP (SHOP_ID, EMPL_ID) VALUES (:SHOP_ID, :EMPL_ID) ");
	      st.setBigDecimal("EMPL_ID", emplId);
	      st.setBigDecimal("SHOP_ID", shopId);
	      st.executeUpdate();
      }

    } finally {
      if (!hasPasskey) {
        sysUserPa.revokePasskey();
      }
      WaiterFactory.getSession().getContext()
          .registerTopic("OWNER_ID", oldOwnerId);
      WaiterFactory.getSession().getContext()
          .registerTopic("USER_ID", oldUserId);
    }
  }

}
