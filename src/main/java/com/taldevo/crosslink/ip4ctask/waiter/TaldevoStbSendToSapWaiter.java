/*
 * Sends one STB document from the task's source unit and document number to SAP through
 * `StbUploadRfc`. `execute` reads a header row and its detail rows from two result views that
 * share one WHERE clause. It fills a `StbUploadEntity`, adding one item per detail row, logs the
 * payload and calls the RFC. The response is read as ERR_FLG, MBLNR and MESSAGE and copied into
 * `msg`, and the method returns true whatever ERR_FLG holds. Any exception is logged, formatted
 * into `msg`, and makes it return false.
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
import com.taldevo.crosslink.ip4ctask.entity.StbUploadEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoStbSendToSapHome;
import com.taldevo.crosslink.ip4ctask.rfc.StbUploadRfc;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoStbSendToSapWaiter implements TaldevoStbSendToSapHome{

	private static Logger log = LoggerFactory.getLogger(TaldevoStbSendToSapWaiter.class);
	/**
	 * Both views are filtered by unit id and STB number, so both queries bind the same two names.
	 */
	private static final String SQL_WHERE = " WHERE UNIT_ID= :UNIT_ID AND STB_NUM= :STB_NUM";
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_STB_RESULT_VIEW " +
			SQL_WHERE;
	private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_STB_RESULT_DTL_VIEW " +
			SQL_WHERE;
	@Override
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		NamedStatement st = null;
		try{
			TaskEntity taskEntity = (TaskEntity)key;
			BigDecimal unitId = taskEntity.getSrcDocUnitId();
			String stbNum = taskEntity.getSrcDocNum();
			
			st = new NamedStatement(TxUnit.getConnection());
			RecordSet ds = new RecordSet();
			RecordSet dtlDs = new RecordSet();
			st.prepare(SQL_SELECT);
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", stbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(),ds);
			// A missing header row stops the send. The error key joins the unit id, as an integer,
			// with the STB number.
			if(ds.recordCount() == 0)
				throw new RecordNotFindException("TALDEVO_STB_RESULT_VIEW", String.format("%d,%s", unitId.intValue(),stbNum));
			// The statement is re-prepared for the detail view, which clears the earlier bindings,
			// so both values are set again.
			st.prepare(SQL_SELECT_DTL);
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("STB_NUM", stbNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(),dtlDs);
			
			StbUploadEntity entity = new StbUploadEntity();
			// Every header field, dates and times included, is copied as a string from the first
			// row only.
			entity.setBILLNO(ds.getRecord(0).getField("BILLNO").getString());
			entity.setFORM(ds.getRecord(0).getField("FORM").getString());
			entity.setSALENO(ds.getRecord(0).getField("SALENO").getString());
			entity.setPURCNO(ds.getRecord(0).getField("PURCNO").getString());
			entity.setDRP_OUT_NO(ds.getRecord(0).getField("DRP_OUT_NO").getString());
			entity.setOUTDATE(ds.getRecord(0).getField("OUTDATE").getString());
			entity.setDRP_IN_NO(ds.getRecord(0).getField("DRP_IN_NO").getString());
			entity.setINDATE(ds.getRecord(0).getField("INDATE").getString());
			entity.setLGORT_OUT(ds.getRecord(0).getField("LGORT_OUT").getString());
			entity.setLGORT_IN(ds.getRecord(0).getField("LGORT_IN").getString());
			entity.setDRP_DATE(ds.getRecord(0).getField("DRP_DATE").getString());
			entity.setDRP_TIME(ds.getRecord(0).getField("DRP_TIME").getString());
			entity.setDIFF(ds.getRecord(0).getField("DIFF").getString());
			// Items are set only when detail rows exist. With none, the entity keeps whatever
			// items value it was created with.
			if(dtlDs.recordCount() > 0){
				entity.setItems(new StbUploadEntity.Item[dtlDs.recordCount()]);
				for(int i=0;i<dtlDs.recordCount();i++){
					StbUploadEntity.Item item = new StbUploadEntity.Item();
					item.setMATNR(dtlDs.getRecord(i).getField("MATNR").getString());
					// MENGE, MENGE_OUT and MENGE_IN are passed as BigDecimal values without
					// rounding.
					item.setMENGE(dtlDs.getRecord(i).getField("MENGE").getNumber());
					item.setMENGE_OUT(dtlDs.getRecord(i).getField("MENGE_OUT").getNumber());
					item.setMENGE_IN(dtlDs.getRecord(i).getField("MENGE_IN").getNumber());
					entity.getItems()[i] = item;
				}
			}
			
			LogHelper.registerFile("发送数据", 
									entity, 
									taskEntity);
			StbUploadRfc rfc = new StbUploadRfc();
			Object response = rfc.execute(entity);
			// The RFC result is read by position as three strings. Any other shape throws a cast
			// or index exception, which lands in the catch.
			String errFlg = (String)((Object[])response)[0];
			String mblnr = (String)((Object[])response)[1];
			String message = (String)((Object[])response)[2];
			// ERR_FLG is only reported in the message. A returned error flag still leads to a true
			// result.
			msg.value = String.format("ERR_FLG=%s,MBLNR=%s,MESSAGE=%s", errFlg, mblnr, message);
			return true;
		}catch(Exception e){
			log.error("execute", e);
			ExceptionFormat.format(e,msg);
		}finally{
			try{
				// Close errors are ignored so they cannot override the result already chosen.
				if(st != null) st.close();
			}catch(SQLException e){
			}
		}
		return false;
	}

}
