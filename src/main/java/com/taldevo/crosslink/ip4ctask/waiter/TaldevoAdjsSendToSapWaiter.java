/*
 * Sends a loss adjustment document to SAP. For the task's source unit and document number it reads
 * the matching lines of TALDEVO_ADJS_VIEW, then builds an AdjsResultUploadEntity with header data
 * from the first row and one item per row, logs it and runs AdjsResultUploadRfc. On success msg
 * holds two elements of the RFC's reply; on any failure the error is logged, formatted into msg
 * and false is returned. The statement is closed either way.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.entity.AdjsResultUploadEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoAdjsSendToSapHome;
import com.taldevo.crosslink.ip4ctask.rfc.AdjsResultUploadRfc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoAdjsSendToSapWaiter implements TaldevoAdjsSendToSapHome {

	private static Logger log = LoggerFactory.getLogger(TaldevoAdjsSendToSapWaiter.class);

	/**
	 * Each row is one item line. FSCL_DATE, WAREH_CODE and SRC_DOC_NUM are sent only from the
	 * first row, so values on later rows are not used.
	 */
	private static final String SQL_SELECT = "SELECT"
			+ " A.SRC_DOC_NUM, A.FSCL_DATE, A.WAREH_CODE, A.PROD_CODE, "
			+ "A.QTY FROM TALDEVO_ADJS_VIEW A WHERE A.UNIT_ID = :UNIT_ID"
			+ " AND A.GDN_NUM = :GDN_NUM ";

	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try {
			// 接收查询所需参数GDN
			TaskEntity taskEntity = (TaskEntity) key;
			// The query binds the full unitId, but the not-found message prints it through
			// intValue, so any fraction is dropped there.
			BigDecimal unitId = taskEntity.getSrcDocUnitId();
			String gdnNum = taskEntity.getSrcDocNum();
			// 获取数据库连接
			st = new NamedStatement(TxUnit.getConnection());
			// 查询相关报损数据
			st.prepare(SQL_SELECT);
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GDN_NUM", gdnNum);
			RecordSet ds = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			// 判断查询结果
			if (ds.recordCount() == 0)
				throw new RecordNotFindException("GDN", String.format("%d,%s", unitId.intValue(), gdnNum));

			AdjsResultUploadEntity adjsResultUploadEntity = new AdjsResultUploadEntity();// 上传SAP的报损实体
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			// The fiscal date is sent as eight-digit yyyyMMdd text, not as a date value.
			adjsResultUploadEntity.setFsclDate(sdf.format(ds.getRecord(0).getField("FSCL_DATE").getDate()));

			adjsResultUploadEntity.setWarehCode(ds.getRecord(0).getField("WAREH_CODE").getString());

			adjsResultUploadEntity.setRemarks((ds.getRecord(0).getField("SRC_DOC_NUM").getString()));

			// The item array is sized to the row count before filling, so item i always comes from
			// row i.
			adjsResultUploadEntity.setItems(new AdjsResultUploadEntity.Item[ds.recordCount()]);

			for (int i = 0; i < ds.recordCount(); i++) {
				AdjsResultUploadEntity.Item item = new AdjsResultUploadEntity.Item();

				item.setProdCode(ds.getRecord(i).getField("PROD_CODE").getString());

				// Quantities are negated before sending, so a view quantity of 3 goes to SAP as -3
				// and -2 goes as 2.
				item.setQty(ds.getRecord(i).getField("QTY").getNumber().negate());

				adjsResultUploadEntity.getItems()[i] = item;
			}

			LogHelper.registerFile("发送数据", adjsResultUploadEntity, taskEntity);

			// 创建RFC并进行调用
			AdjsResultUploadRfc adjsResultUploadRfc = new AdjsResultUploadRfc();
			Object response = adjsResultUploadRfc.execute(adjsResultUploadEntity);

			// Element 0 of the returned array is not used; elements 1 and 2 are cast to String and
			// formatted into msg as MBLNR=...,MESSAGE=....
			String MBLNR = (String) ((Object[]) response)[1];
			String MESSAGE = (String) ((Object[]) response)[2];
			msg.value = String.format("MBLNR=%s,MESSAGE=%s", MBLNR, MESSAGE);
			return true;
		} catch (Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
		} finally {
			try {
				// Errors while closing are ignored, so they cannot change the result already
				// decided.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
		// Reached only after an exception has been caught and formatted into msg.
		return false;
	}
}
