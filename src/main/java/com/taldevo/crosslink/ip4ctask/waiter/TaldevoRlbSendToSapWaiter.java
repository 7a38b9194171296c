/*
 * Builds one upload entity for a daily report, keyed by the task's source unit id and document
 * number, and sends it through RlbUploadRfc. Five views are read in turn with one NamedStatement,
 * each bound with the same UNIT_ID and RLB_NUM, and only the header view must return a row. Header
 * fields, card rows, detail rows, seller rows and the first org row are copied into
 * RlbUploadEntity and its item arrays, with amounts rounded half-up. The entity is registered with
 * LogHelper before the RFC call, and the RFC response is reported back through msg.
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
import com.taldevo.crosslink.ip4ctask.entity.RlbUploadEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbSendToSapHome;
import com.taldevo.crosslink.ip4ctask.rfc.RlbUploadRfc;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoRlbSendToSapWaiter implements TaldevoRlbSendToSapHome {
	private static Logger log = LoggerFactory.getLogger(TaldevoRlbSendToSapWaiter.class);
	/**
	 * Shared filter appended to every SELECT, so all five views are keyed by the same unit id and
	 * report number. The leading space keeps it apart from the view name.
	 */
	private final static String SQL_WHERE = " WHERE UNIT_ID= :UNIT_ID AND RLB_NUM= :RLB_NUM";
	private final static String SQL_SELECT = "SELECT * FROM TALDEVO_RLB_VIEW " + SQL_WHERE;
	private final static String SQL_SELECT_CARD = "SELECT * FROM TALDEVO_RLB_CARD_VIEW " + SQL_WHERE;
	private final static String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_RLB_DTL_VIEW " + SQL_WHERE;
	private final static String SQL_SELECT_SELLER = "SELECT * FROM TALDEVO_RLB_SELLER_VIEW " + SQL_WHERE;
	private final static String SQL_SELECT_ORG = "SELECT * FROM TALDEVO_RLB_ORG_VIEW " + SQL_WHERE;
	
	/**
	 * Returns true once the RFC call returns, with msg set to "MSG=" followed by the response. Any
	 * exception along the way, including a key that is not a TaskEntity, is logged and formatted
	 * into msg by ExceptionFormat, and the method returns false.
	 */
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try {
			final TaskEntity taskEntity = (TaskEntity)key;
			// 解析参数 RLB_NUM 日报单号
			final java.math.BigDecimal shopId = taskEntity.getSrcDocUnitId();
			final String rlbNum = taskEntity.getSrcDocNum();
			
			// One statement is re-prepared for each view below, and the finally block closes it
			// whatever the outcome.
			st = new NamedStatement(TxUnit.getConnection());
			RecordSet ds = new RecordSet();
			RecordSet cardDs = new RecordSet();
			RecordSet dtlDs = new RecordSet();
			RecordSet sellerDs = new RecordSet();
			RecordSet orgDs = new RecordSet();
			
			// 主表
			st.prepare(SQL_SELECT);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			// An empty header aborts the task before any other view is read, because every header
			// field below reads record 0. The message carries the unit id as an int followed by
			// the number, e.g. "12,R001".
			if (ds.recordCount() == 0)
				throw new RecordNotFindException("TALDEVO_RLB_VIEW", String.format("%d,%s", shopId.intValue(), rlbNum));
			
			// 卡券详情
			st.prepare(SQL_SELECT_CARD);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);
			// The card, detail, seller and org views may come back empty. Each is guarded by a
			// recordCount check when the entity is assembled.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), cardDs);
			
			// 经营品明细
			st.prepare(SQL_SELECT_DTL);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			
			// 营业员明细
			st.prepare(SQL_SELECT_SELLER);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), sellerDs);
			
			st.prepare(SQL_SELECT_ORG);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), orgDs);
			
			// 组装数据
			final RlbUploadEntity entity = new RlbUploadEntity();
			// Only the first header row is used, even if the view returns several.
			entity.setSalesflow(ds.getRecord(0).getField("SALESFLOW").getString());
			entity.setPartnNumb(ds.getRecord(0).getField("PARTN_NUMB").getString());
			// Amounts get scale 2 with HALF_UP rounding, so 12.345 becomes 12.35 and 7 becomes
			// 7.00.
			entity.setSumValue(ds.getRecord(0).getField("SUM_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setAmount(ds.getRecord(0).getField("AMOUNT").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setCash(ds.getRecord(0).getField("CASH").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setBankValue(ds.getRecord(0).getField("BANK_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setDaijinValue(ds.getRecord(0).getField("DAIJIN_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setCardValue(ds.getRecord(0).getField("CARD_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setCzcardValue(ds.getRecord(0).getField("CZCARD_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setHkcardValue(ds.getRecord(0).getField("HKCARD_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
			entity.setCflag(ds.getRecord(0).getField("CFLAG").getString());
			
			// 卡券详情
			if (cardDs.recordCount() > 0) {
				// The array is sized to the row count and filled by index. With no card rows the
				// setter is never called, and the same holds for the detail and seller arrays
				// below.
				entity.setItem3s(new RlbUploadEntity.Item3[cardDs.recordCount()]);
				for (int i = 0; i < cardDs.recordCount(); i++) {
					RlbUploadEntity.Item3 item = new RlbUploadEntity.Item3();
					item.setCzcardno(cardDs.getRecord(i).getField("CZCARDNO").getString());
					item.setNsumecash(cardDs.getRecord(i).getField("NSUMECASH").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					entity.getItem3s()[i] = item;
				}
			}
			
			// Only the first org row supplies ZSALESFLOW. With no org row, an empty string is sent
			// instead.
			if (orgDs.recordCount() > 0) {
				entity.setZsalesflow(orgDs.getRecord(0).getField("ZSALESFLOW").getString());
			} else {
				entity.setZsalesflow("");
			}
			
			// 经营品明细
			if (dtlDs.recordCount() > 0) {
				entity.setItem1s(new RlbUploadEntity.Item1[dtlDs.recordCount()]);
				for (int i = 0; i < dtlDs.recordCount(); i++) {
					RlbUploadEntity.Item1 item = new RlbUploadEntity.Item1();
					item.setSalesflow(dtlDs.getRecord(i).getField("SALESFLOW").getString());
					item.setMaterial(dtlDs.getRecord(i).getField("MATERIAL").getString());
					item.setReqQty(dtlDs.getRecord(i).getField("REQ_QTY").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					item.setCondValue(dtlDs.getRecord(i).getField("COND_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					item.setUsageInd(dtlDs.getRecord(i).getField("USAGE_IND").getString());
					item.setDocDate(dtlDs.getRecord(i).getField("DOC_DATE").getDate());
					item.setReqTime(dtlDs.getRecord(i).getField("REQ_TIME").getString());
					item.setCustMat35(dtlDs.getRecord(i).getField("CUST_MAT35").getString());
					item.setErdat(dtlDs.getRecord(i).getField("ERDAT").getDate());
					item.setCashValue(dtlDs.getRecord(i).getField("CASH_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					entity.getItem1s()[i] = item;
				}
			}
			
			// 营业员明细
			if (sellerDs.recordCount() > 0) {
				entity.setItem2s(new RlbUploadEntity.Item2[sellerDs.recordCount()]);
				for (int i = 0; i < sellerDs.recordCount(); i++) {
					RlbUploadEntity.Item2 item = new RlbUploadEntity.Item2();
					item.setKunnr(sellerDs.getRecord(i).getField("KUNNR").getString());
					item.setDocDate(sellerDs.getRecord(i).getField("DOC_DATE").getDate());
					item.setSalesflow(sellerDs.getRecord(i).getField("SALESFLOW").getString());
					item.setZpernr(sellerDs.getRecord(i).getField("ZPERNR").getString());
					item.setZname(sellerDs.getRecord(i).getField("ZNAME").getString());
					item.setCash(sellerDs.getRecord(i).getField("CASH").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					// The seller's card value is read from the ZCARD_VALUE column.
					item.setCzcardValue(sellerDs.getRecord(i).getField("ZCARD_VALUE").getNumber().setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
					// The rate keeps four decimals, so 0.12345 rounds half-up to 0.1235.
					item.setZrate(sellerDs.getRecord(i).getField("ZRATE").getNumber().setScale(4, java.math.BigDecimal.ROUND_HALF_UP));
					item.setZflag(sellerDs.getRecord(i).getField("ZFLAG").getString());
					entity.getItem2s()[i] = item;
				}
			}
			
			// 注册发送的数据
			LogHelper.registerFile("发送数据", entity, taskEntity);
			
			// rfc调用
			final RlbUploadRfc rfc = new RlbUploadRfc();
			// The entity is registered before this call, so the sent data is logged even if the
			// call fails. The response is then cast to String for msg; a response of another type
			// raises ClassCastException, which the catch turns into a false result.
			Object response = rfc.execute(entity);
			
			// 记录返回的消息
			msg.value = String.format("MSG=%s", (String)response);
			
			return true;
		} catch(Exception e) {
			log.error("execute", e);
			ExceptionFormat.format(e, msg);
			return false;
		} finally {
			try {
				// A failure while closing is swallowed, so it cannot replace the method's result.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	}
}
