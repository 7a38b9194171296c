/*
 * Sends a stored bill to the service behind WS_DP_PosStub. execute uses the task's source unit ID
 * and document number to load the bill's detail lines joined to products and its payments joined
 * to payment modes. It flattens them into comma-separated strings, logs the MTMData request and
 * posts it to the configured URL with the configured timeout. Any reply other than S, like any
 * exception, is formatted into msg and returns false without a rollback flag.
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbSendToMtmHome;
import com.taldevo.crosslink.ip4ctask.wsdl.WS_DP_PosStub;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  SOAP Client 将RLB的数据提取，提交给MTM
 *
 */
public class TaldevoRlbSendToMtmWaiter implements TaldevoRlbSendToMtmHome{
	
	private static Logger log = LoggerFactory.getLogger(TaldevoRlbSendToMtmWaiter.class);

	/**
	 * The inner joins drop detail lines whose product is missing. A bill with no detail lines
	 * returns no rows and is treated as not found, even if the RLB header exists.
	 */
	private static final String 
	    SQL_SELECT =  "SELECT A.RLB_NUM, C.PROD_CODE, B.FNL_PRICE, B.REMARKS FROM ((RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " 
	                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) WHERE A.SHOP_ID= :SHOP_ID AND A.RLB_NUM= :RLB_NUM ",
		SQL_SELECT_PAY = "SELECT  A.PAY_VAL, B.PAY_MODE_CODE FROM RLB_PAY A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = B.PAY_MODE_ID) " 
		                  + " WHERE A.SHOP_ID= :SHOP_ID AND A.RLB_NUM= :RLB_NUM ";	  

	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		NamedStatement st = null;
		try{
			TaskEntity taskEntity=(TaskEntity)key;
			
			BigDecimal shopId = taskEntity.getSrcDocUnitId();
			String rlbNum = taskEntity.getSrcDocNum();
						
			st = new NamedStatement(TxUnit.getConnection());				
			
			RecordSet ds = new RecordSet();
			RecordSet payDs = new RecordSet();
					  
			st.prepare(SQL_SELECT);
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("RLB_NUM", rlbNum);				
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);		
			
			if(ds.recordCount() == 0){
				throw new RecordNotFindException("RLB", String.format("%d,%s", shopId.intValue(),rlbNum));
			}
			
			//取RLB_PAY数据
			st.prepare(SQL_SELECT_PAY);
			st.setBigDecimal("SHOP_ID", shopId);
			st.setString("RLB_NUM", rlbNum);				
			// There may be no payments, in which case ordPrice is an empty string.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), payDs);
			
			//拼接支付数据
			StringBuilder ordPrice = new StringBuilder();
			// Each payment becomes code=amount, rounded half up to two places: codes A with 300
			// and B with 12.345 give A=300.00,B=12.35.
			for(int i = 0; i < payDs.recordCount(); i++){
				if(i > 0){
					ordPrice.append(",");
				}
				
				String payModeCode = payDs.getRecord(i).getField("PAY_MODE_CODE").getString();
				BigDecimal payVal = payDs.getRecord(i).getField("PAY_VAL").getNumber();
				ordPrice.append(String.format("%s=%s", payModeCode, payVal.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
			}
			
			//拼接订单明细所有的项次数据
			StringBuilder itemNames = new StringBuilder();
			StringBuilder prices = new StringBuilder();
			// Names and prices are built in the same loop, so the nth name and the nth price come
			// from the same detail row; prices 99.5 and 10 give 99.50,10.00.
			for(int i = 0; i < ds.recordCount(); i++){
				if(i > 0){
					itemNames.append(",");
					prices.append(",");
				}
				
				itemNames.append(ds.getRecord(i).getField("REMARKS").getString()); 
				prices.append(ds.getRecord(i).getField("FNL_PRICE").getNumber().setScale(2, BigDecimal.ROUND_HALF_UP));
			}

			WS_DP_PosStub.MTMData request = new WS_DP_PosStub.MTMData();			
			// Every row carries the same RLB_NUM, so the first row is enough.
			request.setOrdPaper(ds.getRecord(0).getField("RLB_NUM").getString());
			request.setOrdPrice(ordPrice.toString());//多笔支付的支付方式编码+金额，以“,”隔开，如：J00091=300,99=1000
			request.setItemName(itemNames.toString());//产品的MTM码
			request.setItemPrice(prices.toString());//各项次价格，以“,”隔开，与项次顺序一致
			
			//发送数据文件保存
			LogHelper.registerFile("发送数据", request, taskEntity);
			
			String url = (String)Configure.Ip4cTopic.get("URL_TALDEVO_RLB_SEND_TO_MTM");
			// SOAP_TIMEOUT must be a numeric string of milliseconds; a missing or non-numeric
			// value throws NumberFormatException and fails the task.
			long timeout = Long.valueOf((String)Configure.Ip4cTopic.get("SOAP_TIMEOUT"));
	    	WS_DP_PosStub stub = new WS_DP_PosStub(url);
	    	stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
			
			WS_DP_PosStub.MTMDataResponse response = stub.mTMData(request);

			// Only the exact reply S counts as success; anything else, including null, is placed
			// into the error message.
			if(!"S".equals(response.getMTMDataResult())){
				throw new Exception("MTM接口返回:" + response.getMTMDataResult());
			}
			
			return true;
		}catch (Exception e) {
			
			log.error("execute", e);
			
			ExceptionFormat.format(e, msg);

			// No rollback flag is set; msg and false carry the failure.
			return false;
		}finally{
			try{
				if(st != null) st.close();
			}catch(SQLException e){
			}
		}
	}

}
