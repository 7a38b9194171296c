/*
 * Sends one bill's summary to a CRM SOAP service. execute reads the view row that matches the
 * task's source unit ID and document number. It copies the member, points, voucher, date, amount,
 * division and order fields into RlbSendToCrmEntity as strings, records the entity with LogHelper
 * and passes it to a stub's static execute. The PROFILES setting picks between two stub classes
 * with the same name. Failures are logged, formatted into msg and return false, without flagging
 * the transaction for rollback.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.Configure;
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
import com.taldevo.crosslink.ip4ctask.entity.RlbSendToCrmEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbSendToCrmHome;
import com.taldevo.crosslink.ip4ctask.wsdl.prd.VIC_spcDRP_spcNew_spcOrderStub;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP Client 发送零售单到CRM
 *
 */
public class TaldevoRlbSendToCrmWaiter implements TaldevoRlbSendToCrmHome{
	
	/**
	 * Reads one row of TALDEVO_RLBTOCRM_VIEW for a slip and sends it to CRM over SOAP.
	 */
	private static Logger log = LoggerFactory.getLogger(TaldevoRlbSendToCrmWaiter.class);
	
	/**
	 * SQL_WHERE is declared first because SQL_SELECT is built from it.
	 */
	private static final String 
	    SQL_WHERE = " WHERE UNIT_ID= :UNIT_ID AND RLB_NUM= :RLB_NUM",
		SQL_SELECT =  "SELECT * FROM TALDEVO_RLBTOCRM_VIEW "+ SQL_WHERE;

		
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		
		NamedStatement st = null;
		try{
			
			TaskEntity taskEntity=(TaskEntity)key;
			
			// The task's source unit ID is bound to the view's UNIT_ID column.
			BigDecimal shopId = taskEntity.getSrcDocUnitId();
			String rlbNum = taskEntity.getSrcDocNum();
						
			st = new NamedStatement(TxUnit.getConnection());				
			
			RecordSet ds = new RecordSet();			
			st.prepare(SQL_SELECT);
			st.setBigDecimal("UNIT_ID", shopId);
			st.setString("RLB_NUM", rlbNum);				
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
			if(ds.recordCount() == 0){
				// %d takes intValue, so unit ID 105 and number A7 are reported as 105,A7.
				throw new RecordNotFindException("TALDEVO_RLBTOCRM_VIEW", String.format("%d,%s", shopId.intValue(),rlbNum));
			}
			
			RlbSendToCrmEntity entity = new RlbSendToCrmEntity();
			// Dates are sent as month/day/year with a 24-hour time.
			SimpleDateFormat  sdf  = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			
			// Only the first view row is used, and BigDecimal toString keeps the scale, so 12.50
			// is sent as 12.50.
			entity.setSMemberId(ds.getRecord(0).getField("SMEMBERID").getString());
			entity.setSPoints(ds.getRecord(0).getField("SPOINTS").getNumber().toString());
			entity.setSVoucherNum(ds.getRecord(0).getField("SVOUCHERNUM").getString());
			entity.setSDate(sdf.format(ds.getRecord(0).getField("SDATE").getDate()));
			entity.setSAmount(ds.getRecord(0).getField("SAMOUNT").getNumber().toString());
			entity.setSDivision(ds.getRecord(0).getField("SDIVISION").getString());
			entity.setOrderNum(ds.getRecord(0).getField("ORDERNUM").getString());

			//发送数据文件保存
			LogHelper.registerFile("发送数据", entity, taskEntity);
			
			VIC_spcDRP_spcNew_spcOrderStub.VIC_spcDRP_spcNew_spcOrder request = new VIC_spcDRP_spcNew_spcOrderStub.VIC_spcDRP_spcNew_spcOrder();
			request.setSMemberId(ds.getRecord(0).getField("SMEMBERID").getString());
			request.setSPoints(ds.getRecord(0).getField("SPOINTS").getNumber().toString());
			request.setSVoucherNum(ds.getRecord(0).getField("SVOUCHERNUM").getString());
			request.setSDate(sdf.format(ds.getRecord(0).getField("SDATE").getDate()));
			request.setSAmount(ds.getRecord(0).getField("SAMOUNT").getNumber().toString());
			request.setSDivision(ds.getRecord(0).getField("SDIVISION").getString());
			request.setOrderNum(ds.getRecord(0).getField("ORDERNUM").getString());			
		
			// "PRD".equals also handles a missing setting: null or any other value selects the
			// stub outside the prd package.
			String profiles = (String)Configure.Ip4cTopic.get("PROFILES");
			//测试环境跟生产环境分开调用		
			if("PRD".equals(profiles)){//生产环境						
				// msg holds whatever text the stub returns. The reply is not checked here, so only
				// an exception makes the task fail.
				msg.value = VIC_spcDRP_spcNew_spcOrderStub.execute(entity);
			}else{//测试环境					
				msg.value = com.taldevo.crosslink.ip4ctask.wsdl.VIC_spcDRP_spcNew_spcOrderStub.execute(entity);
			}
			
			return true;
		}catch (Exception e) {
			
			log.error("execute", e);
			
			ExceptionFormat.format(e, msg);

			// No rollback flag is set here; the failure is reported only through msg and false.
			return false;
		}finally{
			try{
				if(st != null) st.close();
			}catch(SQLException e){
			}
		}
		
	}

}
