/*
 * Stages a bill in three tables and later turns it into a real bill. receive hands the master,
 * detail and payment record sets to Ip4cReceiveHelper, whose validate override rejects unknown
 * codes and any RLB_NUM already present in RLB for the shop, and whose processTask override writes
 * a summary into each task entity's remarks. execute reloads the staged rows by the task's
 * external document number, resolves codes to IDs, fills the empty structures from
 * RetailBillHome.getStructure and submits them through RetailBillHome.add while the session runs
 * under a swapped owner, user and passkey. Both methods catch every exception, put its text in the
 * message holder, flag the transaction for rollback and return false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.Ip4cReceiveHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbGenerateHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TALDEVO 小票数据接收与生成Waiter 
 * 
 */
public class TaldevoRlbGenerateWaiter implements TaldevoRlbGenerateHome {  
	private final static Logger log = LoggerFactory.getLogger(TaldevoRlbGenerateWaiter.class);
	
	/**
	 * Staging table names, handed to the helper in master, detail, payment order, the same order
	 * in which validate reads recordSets[0], [1] and [2].
	 */
	private final static String 
	TABLE_NAME_MASTER = "TALDEVO_RLB_GENERATE",
	TABLE_NAME_DTL = "TALDEVO_RLB_GENERATE_DTL",
	TABLE_NAME_PAY = "TALDEVO_RLB_GENERATE_PAY";
	
	/**
	 * Passed to the receive helper as the reference id name, next to the three staging tables.
	 */
	private final static String REF_NUM_ID = "TALDEVO_RLB_GENERATE_ID";	

	
	/**
	 * Casts data to Object[] for the helper and returns true only if the helper finishes without
	 * throwing; otherwise errMsg carries the formatted exception.
	 */
	@Override
	public boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws RemoteException {
		try{
			Ip4cReceiveHelper receiveHelper = new Ip4cReceiveHelper (){		
					
					//验证数据
					@Override
					protected void validate() throws Exception{//防重复接收，验证数据正确性
						
						// The code checks and the duplicate check read only the first master
						// record.
						RecordSet masterDs = recordSets[0];			
						RecordSet dtlDs = recordSets[1];			
						RecordSet payDs = recordSets[2];
						
						String shopCode = masterDs.getRecord(0).getField("SHOP_CODE").getString();
						String unitCode = masterDs.getRecord(0).getField("UNIT_CODE").getString();
						String counterCode = masterDs.getRecord(0).getField("COUNTER_CODE").getString();
						String rlbNum = masterDs.getRecord(0).getField("RLB_NUM").getString();
								
						//判断门店编码是否存在
						BigDecimal shopId = GetIdUtils.getShopId(st, shopCode, "");
						
						//判断联营商编码是否存在
						if(unitCode != null && unitCode.length() > 0){
							// The returned ID is not kept; the lookup is made only as the
							// existence check named above.
							GetIdUtils.getUnitId(st, unitCode, "");
						}
						
						//判断柜台编码是否存在
						if(counterCode != null && counterCode.length() > 0){
							GetIdUtils.getShopId(st, counterCode, "");
						}
						
						//判断小票编码是否已存在
						st.prepare("SELECT * FROM RLB WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM");
						// Binds the ID resolved from SHOP_CODE, so duplicates are checked per
						// shop: the same RLB_NUM in another shop passes.
						st.setBigDecimal("SHOP_ID", shopId);
						st.setString("RLB_NUM", rlbNum);
						ResultSet rs = st.executeQuery();
						// Only whether a row exists matters, so one next() is enough, and the
						// result set is closed before the possible throw.
						boolean find = rs.next();
						rs.close();

						//特殊验证
						if (find){
							// For example, shop code S01 and number 1001 give a message containing
							// [S01,1001], which ends up in errMsg.
							throw new Exception(String.format("小票编码[%s,%s]已存在", shopCode, rlbNum));
						}
					
						//验证RLB_GENERATE_DTL关联的产品是否存在
						if(dtlDs.recordCount() > 0){
							// Each detail line's PROD_CODE is looked up; an empty detail set skips
							// the loop and passes.
							for(int i = 0; i < dtlDs.recordCount(); i++){
								String prodCode = dtlDs.getRecord(i).getField("PROD_CODE").getString();
								
								GetIdUtils.getProdId(st, prodCode, "");
							}
						}
								
						//验证支付方式是否存在
						if(payDs.recordCount() > 0){
							// The same per-row check runs for payment mode codes; with no payment
							// rows there is nothing to check.
							for(int i = 0; i < payDs.recordCount(); i++){
								String payMode = payDs.getRecord(i).getField("PAY_MODE_CODE").getString();
								
								GetIdUtils.getPayModeId(st, payMode, "");
							}
						}
					}
					
					// Unlike validate, this loops over every master record, so taskEntities must
					// have at least as many entries, index for index.
					@Override
					protected void processTask() throws Exception{

						RecordSet masterDs = recordSets[0];
						// 更新任务实体备注
						for (int i = 0; i < masterDs.recordCount(); i++) {
							Record record = masterDs.getRecord(i);
							
							// TTL_QTY is truncated by intValue for %d, so a quantity of 3.7 shows
							// as 3.
							taskEntities[i].setRemarks(String.format("门店代码[%s]小票号码[%s]总数量[%d]", 
									record.getField("SHOP_CODE").getString(),
									record.getField("RLB_NUM").getString(),
									record.getField("TTL_QTY").getNumber().intValue()
								)
							);
						}
					}
			};
			
			
			// The fourth argument is a fixed task code string, and taskData is passed on to the
			// helper.
			receiveHelper.execute((Object[])data, new String[]{TABLE_NAME_MASTER, TABLE_NAME_DTL, TABLE_NAME_PAY}, REF_NUM_ID, "TALDEVO_RLB_GEN", taskData);

			return true;
			
		}catch(Exception e) {

			log.error("receive",e);

			ExceptionFormat.format(e, errMsg);

			// The transaction is flagged for rollback before false is returned, so the caller gets
			// a result and not an exception.
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * key must be a TaskEntity whose external document number is the staging id. The method
	 * returns true with a success text in msg, or false with the formatted error.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
		
		NamedStatement st = null;
		try {
			
			TaskEntity taskEntity = (TaskEntity)key;			
			BigDecimal id = taskEntity.getExtDocNum();
			
			st = new NamedStatement(TxUnit.getConnection());
			
			RecordSet masterDs = Utils.loadTempTable(st,TABLE_NAME_MASTER, id);

			// A missing master row is an error, but empty detail or payment staging sets are
			// allowed and add no lines.
			if (masterDs.recordCount() == 0) {
				throw new RecordNotFindException(TABLE_NAME_MASTER, id.toString());
			}
			
			RecordSet dtlDs = Utils.loadTempTable(st, TABLE_NAME_DTL, id);
			RecordSet payDs = Utils.loadTempTable(st, TABLE_NAME_PAY, id);
			
			RetailBillHome retailBillHome = (RetailBillHome) WaiterFactory.getWaiter(RetailBillHome.class);
			VariantHolder<Object>  rlbData = new VariantHolder<Object>();
			VariantHolder<String> errMsg = new  VariantHolder<String>();
						
			// getStructure supplies three record sets in bill, detail, payment order; they are
			// filled below and turned into deltas for add.
			if(!retailBillHome.getStructure(rlbData, errMsg)){
				throw new Exception(errMsg.value);
			}
			
			RecordSet rlbDs = ((RecordSet[])rlbData.value)[0];
			RecordSet rlbDtlDs = ((RecordSet[])rlbData.value)[1];
			RecordSet rlbPayDs = ((RecordSet[])rlbData.value)[2];
			
			Record masterRecord = masterDs.getRecord(0);
			String shopCode = masterRecord.getField("SHOP_CODE").getString();
			String unitCode = masterRecord.getField("UNIT_CODE").getString();
			String rlbNum = masterRecord.getField("RLB_NUM").getString();
			String custCode = masterRecord.getField("CUST_CODE").getString();
			
			//如果门店编码是存在
			BigDecimal shopId = GetIdUtils.getShopId(st, shopCode, ""); 
			BigDecimal unitId = null;
			BigDecimal custId = null;//顾客ID
			BigDecimal custOwnerId = null;//顾客所属组织ID
			ResultSet rs = null;	
			
			// Without a unit code, the bill's UNIT_ID falls back to the owner of the shop found by
			// SHOP_CODE.
			if(unitCode != null && unitCode.length() > 0){
			    //如果联营商编码是存在
				unitId = GetIdUtils.getUnitId(st, unitCode, "");
			}else{
				//无联营商编码，设置为门店所属机构ID
				unitId = GetIdUtils.getShopOwnerId(st, shopCode, "");
			}
			
			// The join matches only a person who is also a customer under the same owner, and only
			// the first row is used. With no customer code, custId and custOwnerId stay null and
			// are written as null.
			if(custCode != null && custCode.length() > 0){
				st.prepare("SELECT A.PRSNL_ID, A.OWNER_ID FROM (SYS_PRSNL_OWNER A INNER JOIN CUST B ON (A.PRSNL_ID = B.CUST_ID AND A.OWNER_ID = B.OWNER_ID))" 
			               + "WHERE A.PRSNL_NUM = :PRSNL_NUM ");
				st.setString("PRSNL_NUM", custCode);					
				rs = st.executeQuery();
				
				if(!rs.next()){
					// Closed before throwing, so the result set is not left open on the error
					// path.
					rs.close();
					throw new  Exception(String.format("顾客编码[%s]不正确", custCode));
				}
				
				custId = rs.getBigDecimal("PRSNL_ID");
				custOwnerId = rs.getBigDecimal("OWNER_ID");
				
				rs.close();
			}
				
			Record r = rlbDs.append();
			// The three date fields are named in copyRecord's field-list argument, and DOC_DATE is
			// set explicitly just below.
			RecordUtils.copyRecord(masterRecord, r, null, new String[]{"DOC_DATE", "FSCL_DATE", "OP_TIME"}, null);				
			r.getField("SHOP_ID").setNumber(shopId);
			r.getField("UNIT_ID").setNumber(unitId);
			r.getField("RLB_NUM").setString(rlbNum);
			// A null DOC_DATE becomes the current date and time. Otherwise the text must start
			// with a yyyy-MM-dd date, and a ParseException falls to the outer catch and fails the
			// task.
			if(masterRecord.getField("DOC_DATE").getString() == null){
				r.getField("DOC_DATE").setDate(new Date());
			}else{
				SimpleDateFormat  sdf  = new SimpleDateFormat("yyyy-MM-dd");
				r.getField("DOC_DATE").setDate(sdf.parse(masterRecord.getField("DOC_DATE").getString()));
			}			
			// APV_REQD is set to F whatever the staged data holds.
			r.getField("APV_REQD").setString("F");
			r.getField("CUST_ID").setNumber(custId);
			r.getField("CUST_OWNER_ID").setNumber(custOwnerId);

			r.post();
			
			
			for(int i = 0; i < dtlDs.recordCount(); i++){
				r = rlbDtlDs.append();
				
				RecordUtils.copyRecord(dtlDs.getRecord(i), r, null, null, null);
				// getProdId returns an array here, and its first element is the product ID.
				r.getField("PROD_ID").setNumber(GetIdUtils.getProdId(st, dtlDs.getRecord(i).getField("PROD_CODE").getString(), "")[0]);
				
				// This runs after copyRecord, so the ORG_ price and discount fields equal the
				// staged UNIT_PRICE, DISC_RATE and FNL_PRICE.
				r.getField("ORG_UNIT_PRICE").setNumber(r.getField("UNIT_PRICE").getNumber());
				r.getField("ORG_DISC_RATE").setNumber(r.getField("DISC_RATE").getNumber());
				r.getField("ORG_FNL_PRICE").setNumber(r.getField("FNL_PRICE").getNumber());
				// Every detail line gets GROUP_ID zero.
				r.getField("GROUP_ID").setNumber(BigDecimal.ZERO);
				r.post();
			}			

			for(int i = 0; i < payDs.recordCount(); i++){
				r = rlbPayDs.append();
				RecordUtils.copyRecord(payDs.getRecord(i), r, null, null, null);
				// Unlike getProdId, getPayModeId is used here as a single value.
				r.getField("PAY_MODE_ID").setNumber(GetIdUtils.getPayModeId(st, payDs.getRecord(i).getField("PAY_MODE_CODE").getString(), ""));
				r.post();
			}
			
			// The deltas follow the bill, detail, payment order of getStructure, and add receives
			// them in that order.
			DeltaRecordSet[] rlbDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(rlbDs, rlbDelta[0]);
			RecordSetHelper.saveToDeltaRecordSet(rlbDtlDs, rlbDelta[1]);
			RecordSetHelper.saveToDeltaRecordSet(rlbPayDs, rlbDelta[2]);
			
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// Recorded so that finally revokes only a passkey this call granted and leaves a
			// passkey held earlier in place.
			boolean hasPasskey = sysUserPa.hasPasskey();
			// The current owner and user are saved before any change so that finally can put them
			// back.
			BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            // Looked up before the try, so a failure here leaves the session context unchanged.
            BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
            
            try{
            	// add runs as the TALDEVO_INTF_USER interface user under the bill's unit, with a
            	// passkey granted for the call.
            	WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            	WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            	sysUserPa.grantPasskey();
            	
				VariantHolder<Object> backFill = new VariantHolder<Object>();//backData
				VariantHolder<Object> newKey = new VariantHolder<Object>();//newKey			
				
				// The bill is keyed by shop ID and RLB_NUM. A false result turns errMsg into an
				// exception, which the outer catch reports and rolls back.
				if(!retailBillHome.add(new Object[]{shopId, rlbNum}, rlbDelta, newKey, backFill, errMsg)){
				  throw new Exception(errMsg.value);
				}
            }finally{
            	// Runs whether add succeeds or throws, so the session does not keep the swapped
            	// identity after this call.
            	if(!hasPasskey){
            		sysUserPa.revokePasskey();
            	}
            	
            	WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
            	WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
            }
			
			msg.value="成功";
			return true;

		} catch (Exception e) {

			log.error("execute",e);

			ExceptionFormat.format(e, msg);

			TxUnit.setRollback();

			return false;
		} finally {
			try {
				// Close errors are ignored so they cannot replace the method's result.
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	}

}
