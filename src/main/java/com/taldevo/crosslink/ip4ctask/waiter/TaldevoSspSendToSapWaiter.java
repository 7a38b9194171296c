/*
 * Sends one SSP document from the task's source unit and document number to SAP through
 * `SspUploadRfc`. `execute` loads a header row and its detail rows from two views. It copies them
 * into an `SspUploadEntity` with one item per detail row, logs the payload, calls the RFC and
 * reads back zno, ztype and text. On success `msg` summarises the response and the method returns
 * true. Any exception is logged and formatted into `msg`, and the method returns false without
 * setting a rollback.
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
import com.taldevo.crosslink.ip4ctask.entity.SspUploadEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSspSendToSapHome;
import com.taldevo.crosslink.ip4ctask.rfc.SspUploadRfc;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaldevoSspSendToSapWaiter implements TaldevoSspSendToSapHome{

	private static Logger log = LoggerFactory.getLogger(TaldevoSspSendToSapWaiter.class);
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_SSP_VIEW A WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM ";
	private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_SSP_DTL_VIEW A WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM ";
	@Override
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		NamedStatement st = null;
		try{
			TaskEntity taskEntity = (TaskEntity)key;
			BigDecimal unitId = taskEntity.getSrcDocUnitId();
			String sspNum = taskEntity.getSrcDocNum();
			
			RecordSet ds = new RecordSet();
			RecordSet dtlDs = new RecordSet();
			st = new NamedStatement(TxUnit.getConnection());
			st.prepare(SQL_SELECT);
			// Both views are filtered by the task's source document unit id and number.
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("SSP_NUM", sspNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(),ds);
			if(ds.recordCount() == 0)
				throw new RecordNotFindException("TALDEVO_SSP_VIEW", String.format("%d,%s", unitId.intValue(),sspNum));
			// Re-preparing the shared statement means both parameters must be bound again for the
			// detail view.
			st.prepare(SQL_SELECT_DTL);
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("SSP_NUM", sspNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(),dtlDs);
			// Header fields come only from the first row. GJAHR and YUE are narrowed to int with
			// `intValue`, while RENWU stays a BigDecimal.
			SspUploadEntity sspUploadEntity = new SspUploadEntity();
			sspUploadEntity.setKUNNR(ds.getRecord(0).getField("KUNNR").getString());
			sspUploadEntity.setGJAHR(ds.getRecord(0).getField("GJAHR").getNumber().intValue());
			sspUploadEntity.setYUE(ds.getRecord(0).getField("YUE").getNumber().intValue());
			sspUploadEntity.setRENWU(ds.getRecord(0).getField("RENWU").getNumber());
			// The items array is sized to the detail row count, so a document with no lines is
			// sent with an empty array.
			sspUploadEntity.setItems(new SspUploadEntity.Item[dtlDs.recordCount()]);
			for(int i=0;i<dtlDs.recordCount();i++){
				SspUploadEntity.Item item = new SspUploadEntity.Item();
				item.setKUNNR(dtlDs.getRecord(i).getField("KUNNR").getString());
				item.setGJAHR(dtlDs.getRecord(i).getField("GJAHR").getNumber().intValue());
				item.setYUE(dtlDs.getRecord(i).getField("YUE").getNumber().intValue());
				item.setZEILE(dtlDs.getRecord(i).getField("ZEILE").getNumber().intValue());
				item.setZPERNR(dtlDs.getRecord(i).getField("ZPERNR").getNumber().intValue());
				item.setZNAME(dtlDs.getRecord(i).getField("ZNAME").getString());
				item.setRENWU(dtlDs.getRecord(i).getField("RENWU").getNumber());
				
				sspUploadEntity.getItems()[i] = item;
				
			}
			
			LogHelper.registerFile("发送数据", 
									sspUploadEntity, 
									taskEntity);
			SspUploadRfc rfc = new SspUploadRfc();
			Object response = rfc.execute(sspUploadEntity);
			// The RFC result is read positionally as an Object array of Integer, String and
			// String. A shorter array or other types would throw and go to the catch.
			Integer zno = (Integer)((Object[])response)[0];
			String ztype = (String)((Object[])response)[1];
			String text = (String)((Object[])response)[2];
			// Only ZTYPE S means SAP accepted the plan; any other type fails the task with SAP's text.
			if(!"S".equals(ztype))
				throw new Exception(String.format("SAP接口[%s]返回消息[%s]", "ZFX_SD_TASK", text));
			msg.value = String.format("zno=%d,ztype=%s,text=%s", zno,ztype,text);
			return true;
		}catch(Exception e){
			log.error("execute", e);
			ExceptionFormat.format(e,msg);
		}finally{
			try{
				// A failure to close the statement is swallowed so it cannot change the returned
				// result.
				if(st != null) st.close();
			}catch(SQLException e){
			}
		}
		return false;
		
	}

}
