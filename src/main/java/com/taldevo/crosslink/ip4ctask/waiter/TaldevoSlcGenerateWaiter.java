/*
 * Turns a queued task into a sales contract. The task parameter names a unit code and a contract
 * number. execute loads the TALDEVO_SLC header and its TALDEVO_SLC_DTL rows, then passes them to
 * add when ACT_TYPE is ADD and to update otherwise. Both paths fill header and detail record sets
 * shaped by SalesContractHome.getStructure and turn them into deltas. They then save, confirm and,
 * when needed, check the contract while the session owner and user are switched for the calls.
 * update first compares the incoming quantities with the stored contract and posts only the
 * differences. execute reports Y or N through TaldevoDbListenHome and marks the transaction for
 * rollback on any failure.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoDbListenHome;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcGenerateHome;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task waiter that turns one TALDEVO_SLC row and its TALDEVO_SLC_DTL rows into a sales contract.
 * ACT_TYPE "ADD" creates the contract; any other value posts an adjustment contract that holds
 * only quantity differences. The outcome is written back as state Y or N through
 * TaldevoDbListenHome.
 */
public class TaldevoSlcGenerateWaiter implements
		/*GEN-BEGIN:implements*/TaldevoSlcGenerateHome/*GEN-END:implements*/ {
	/*GEN-BEGIN:var*/
	// Begin of variable definition here
	private static Logger log = LoggerFactory
			.getLogger(TaldevoSlcGenerateWaiter.class);
	/**
	 * Header and detail queries use the same key, the :UNIT_CODE and :SLC_NUM pair that execute
	 * binds from the task parameter, so both return the rows of one source contract.
	 */
	private static final String SQL_SELECT = "SELECT * FROM TALDEVO_SLC WHERE UNIT_CODE = :UNIT_CODE AND SLC_NUM = :SLC_NUM";
	private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_SLC_DTL WHERE UNIT_CODE = :UNIT_CODE AND SLC_NUM = :SLC_NUM";

	// End of variable definition here
	/*GEN-END:var*/

	/*GEN-BEGIN:implement*/
	// Begin of user code block for  implementation
	public boolean execute(Object key, VariantHolder<String> msg)
			throws RemoteException {
		// One statement is reused for every query here and is passed into add and update; the
		// finally block closes it and ignores any close error.
		NamedStatement st = null;
		try {
			TaskEntity taskEntity = (TaskEntity) key;
			st = new NamedStatement(TxUnit.getConnection());

			// The parameter must be exactly "unitCode,slcNum", for example "U01,S001"; a value
			// with one part or three parts such as "U01,S001,X" fails before any query runs.
			String[] params = taskEntity.getParam().split(",");
			if (params.length != 2)
				throw new Exception(String.format("taks param error:%s",
						taskEntity.getParam()));

			String unitCode = params[0];
			String slcNum = params[1];

			RecordSet masterDs = new RecordSet();
			st.prepare(SQL_SELECT);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SLC_NUM", slcNum);
			// The header must exist, but an empty detail set is accepted and passed on as it
			// stands.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			if (masterDs.recordCount() == 0) {
				throw new RecordNotFindException("TALDEVO_SLC",
						taskEntity.getParam());
			}
			RecordSet dtlDs = new RecordSet();
			st.prepare(SQL_SELECT_DTL);
			st.setString("UNIT_CODE", unitCode);
			st.setString("SLC_NUM", slcNum);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);

			// Both input sets are registered with the task log before processing starts, so the
			// source data is recorded even when add or update fails.
			LogHelper.registerFile("销售合同数据", new String[] { "master", "detail" },
					new RecordSet[] { masterDs, dtlDs }, taskEntity);

			// Only the first header row is read; ACT_TYPE picks the path, and any value other than
			// exactly "ADD", including null, goes to update.
			Record masteRecord = masterDs.getRecord(0);
			String actType = masteRecord.getField("ACT_TYPE").getString();

			// Y is the default, and only an exception from add or update turns it into N with a
			// reason.
			String state = "Y";
			String reason = "";
			try {
				if ("ADD".equals(actType)) {
					add(st, masterDs, dtlDs, taskEntity);
				} else {
					update(st, masterDs, dtlDs, taskEntity);
				}
			} catch (Exception e) {
				state = "N";
				// The formatted exception is cut to 200 characters by Utils.leftString, and that
				// text becomes both the stored REASON and the message returned to the caller.
				reason = Utils.leftString(ExceptionFormat.format(e), 200);
				msg.value = reason;
				log.error("execute", e);
			}
			// 修改状态
			TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory
					.getWaiter(TaldevoDbListenHome.class);
			VariantHolder<String> errMsg = new VariantHolder<String>();
			// The state is written whether processing succeeded or failed; if this write itself
			// fails, its message is thrown into the outer catch.
			if (!taldevoDbListenHome
					.updateState("TALDEVO_SLC_GEN", new String[] { "UNIT_CODE",
							"SLC_NUM", "STATE", "REASON" }, new String[] {
							unitCode, slcNum, state, reason }, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Rethrowing after the state write sends the failure through the outer catch, which
			// sets rollback and makes execute return false.
			if (state.equals("N")) {
				throw new Exception(reason);
			}
			return true;
		} catch (Exception e) {
			log.error("execute", e);
			// The outer catch formats the exception into msg again, so the caller sees the outer
			// exception's text; for a processing failure that text is the stored reason.
			ExceptionFormat.format(e, msg);
			TxUnit.setRollback();
			return false;
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
			}
		}
	}

	private void add(NamedStatement st, RecordSet ds, RecordSet dtlDs,
			TaskEntity taskEntity) throws Exception {
		Record slcRecord = null;
		Record slcDtlRecord = null;
		Record masterRecord = ds.getRecord(0);
		String unitCode = masterRecord.getField("UNIT_CODE").getString();
		// unitId is used later as the session OWNER_ID, as part of the new contract key and as the
		// retailer for market prices unless the source is "E".
		BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");
		BigDecimal vendeeId = GetIdUtils.getVendeeId(st, masterRecord
				.getField("VENDEE_CODE").getString(), "");
		String vdrWarehCode = masterRecord.getField("VDR_WAREH_CODE")
				.getString();
		BigDecimal vdrWarehId = null;
		// Warehouse codes are optional; a null or empty code leaves the ID null, and the null is
		// still written to the header below.
		if (vdrWarehCode != null && vdrWarehCode.length() > 0) {
			vdrWarehId = GetIdUtils.getWarehId(st, vdrWarehCode, "供应商仓库代码");
		}

		String vdeWarehCode = masterRecord.getField("VDE_WAREH_CODE")
				.getString();
		BigDecimal vdeWarehId = null;
		if (vdeWarehCode != null && vdeWarehCode.length() > 0) {
			vdeWarehId = GetIdUtils.getWarehId(st, vdeWarehCode, "采购商仓库代码");
		}
		String progress = masterRecord.getField("PROGRESS").getString();
		String slcNum = masterRecord.getField("SLC_NUM").getString();
		// 缺省价格缺失标志
		SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
				.getWaiter(SysParameterHome.class);
		boolean salesPriceAbsentable = BoolStr.getBoolean(sysParameter
				.getValue("SALES_PRICE_ABSENTABLE"));
		BigDecimal defaultTaxRate;
		// A missing or non-numeric DEFAULT_TAX_RATE ends up here, because new BigDecimal throws on
		// null or bad text, and the rate becomes zero.
		try {
			defaultTaxRate = new BigDecimal(sysParameter
					.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		// 零售价取价方式
		String pscRetailPriceSource = sysParameter
				.getValue("PSC_RETAIL_PRICE_SOURCE");
		// 采购退货率
		PsRtRateHome salesRtRate = (PsRtRateHome) WaiterFactory
				.getWaiter(PsRtRateHome.class);
		// 市场价
		RetailPriceHome retailPrice = (RetailPriceHome) WaiterFactory
				.getWaiter(RetailPriceHome.class);

		// 销售合同类型
		SlcTypeHome slcTypeHome = (SlcTypeHome) WaiterFactory
				.getWaiter(SlcTypeHome.class);
		// One errMsg holder is shared by every service call in this method, so each throw carries
		// the message of the call that just failed.
		VariantHolder<String> errMsg = new VariantHolder<String>();
		VariantHolder<Object> slcTypeData = new VariantHolder<Object>();
		slcTypeData.value = new TransientRecordSet();
		// The contract type must resolve; its first record supplies the flags and PSC_TYPE read
		// below and is copied into the header.
		if (!slcTypeHome.get(masterRecord.getField("SLC_TYPE").getString(),
				slcTypeData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		RecordSet slcTypeDs = (RecordSet) slcTypeData.value;
		// IS_CMS is tested first, so a type with both IS_CMS and IS_SPOT true gives "CM"; IS_SPOT
		// alone gives "SP", and neither gives "FT".
		String xpType = BoolStr.getBoolean(slcTypeDs.getRecord(0).getField(
				"IS_CMS").getString()) ? "CM"
				: BoolStr.getBoolean(slcTypeDs.getRecord(0).getField("IS_SPOT")
						.getString()) ? "SP" : "FT";
		String pscType = slcTypeDs.getRecord(0).getField("PSC_TYPE")
				.getString();
		// 取销售合同变更结构
		SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory
				.getWaiter(SalesContractHome.class);
		VariantHolder<Object> slcData = new VariantHolder<Object>();
		// The holder starts as six slots, four empty transient sets and two nulls, which
		// getStructure fills; only slot 0, the header, and slot 1, the details, are used here.
		slcData.value = new TransientRecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet(), null, null };
		if (!salesContractHome.getStructure(slcData, errMsg)) {
			throw new Exception(errMsg.value);
		}

		RecordSet slcDs = ((RecordSet[]) slcData.value)[0];
		RecordSet slcDtlDs = ((RecordSet[]) slcData.value)[1];

		// 订单明细导入
		// 订单商品类别编号
		BigDecimal lastProdClsId = null;
		// 采购退货率
		BigDecimal lastRtnaRate = null;
		// 买入价
		BigDecimal lastUnitPrice = null;
		// 买入折扣率
		BigDecimal lastDiscRate = null;
		// 买入商品类别税率
		BigDecimal lastTaxRate = null;
		// 申请单价
		BigDecimal lastFnlPrice = null;
		// 市场价
		BigDecimal lastMkUnitPrice = null;
		// 商品类别价格参数对象
		VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
		VariantHolder<BigDecimal> returnableRate = new VariantHolder<BigDecimal>();

		// The header is built from the source header first and the type record second; the three
		// IDs are set after both copies, so the resolved IDs are the final values.
		slcRecord = slcDs.append();
		RecordUtils.copyRecord(masterRecord, slcRecord, null,
				new String[] { "OP_TIME", "PROGRESS" }, new String[] {
						"DOC_DATE", "REQD_DATE", "EXPD_DATE" });
		slcRecord.copyFrom(slcTypeDs.getRecord(0), null);
		slcRecord.getField("VENDEE_ID").setNumber(vendeeId);
		slcRecord.getField("VDR_WAREH_ID").setNumber(vdrWarehId);
		slcRecord.getField("VDE_WAREH_ID").setNumber(vdeWarehId);
		slcRecord.post();
		SalesPriceHome salesPrice = (SalesPriceHome) WaiterFactory
				.getWaiter(SalesPriceHome.class);
		// 临时变量
		boolean getPriceFromTemp = true;
		// 商品分配买入价、市场价
		for (int i = 0; i < dtlDs.recordCount(); i++) {
			// 商品明细
			BigDecimal[] prodIds = GetIdUtils.getProdId(st, dtlDs.getRecord(i)
					.getField("PROD_CODE").getString(), "");
			BigDecimal prodId = prodIds[0];
			// 商品分类ID
			BigDecimal prodClsId = prodIds[1];
			// Price lookups are cached by product class across consecutive rows. The first row
			// always looks up because lastProdClsId starts null, and classes A, A, B, A look up
			// three times.
			if (!prodClsId.equals(lastProdClsId)) {
				if (!getPriceFromTemp) {
					// 买入价，若临时价格未设置，从系统取价
					if (salesPrice.get(null, vendeeId, xpType, pscType,
							prodClsId, price, errMsg)) {
					} else if (salesPriceAbsentable) {
						price.value.prodClsId = prodClsId;
						price.value.unitPrice = BigDecimal.ZERO;
						price.value.discountRate = BigDecimal.ONE;
						price.value.finalPrice = BigDecimal.ZERO;
						price.value.taxRate = defaultTaxRate;
					} else {
						throw new Exception(errMsg.value);
					}
					lastUnitPrice = price.value.unitPrice;
					lastDiscRate = price.value.discountRate;
					lastFnlPrice = price.value.finalPrice;
					lastTaxRate = price.value.taxRate;
					// 退货率
					if (!salesRtRate.getByVender(null, vendeeId, pscType,
							prodClsId, returnableRate, errMsg)) {
						throw new Exception(errMsg.value);
					}
					lastRtnaRate = returnableRate.value;
				}
				// 市场价
				BigDecimal retailerId;
				BigDecimal shopId;
				// Both branches use the global shop; only the retailer changes, the vendee when
				// the parameter is "E" and the contract's own unit otherwise.
				if (pscRetailPriceSource.equals("E")) {
					retailerId = vendeeId;
					shopId = Global.GLOBAL_ID;
				} else {
					retailerId = unitId;
					shopId = Global.GLOBAL_ID;
				}
				// The market-price lookup reuses the price holder; when it fails, lastMkUnitPrice
				// becomes null and rows of that class get no MK_UNIT_PRICE or MKV.
				if (retailPrice.get(retailerId, shopId, "PB", prodClsId, price,
						errMsg)) {
					lastMkUnitPrice = price.value.finalPrice;
				} else {
					lastMkUnitPrice = null;
				}

				lastProdClsId = prodClsId;
			}

			// Each source detail row adds one contract detail, so duplicate product codes are not
			// merged.
			slcDtlRecord = slcDtlDs.append();
			RecordUtils.copyRecord(dtlDs.getRecord(i), slcDtlRecord, null, null,
					new String[] { "REQD_DATE" });
			slcDtlRecord.getField("PROD_ID").setNumber(prodId);

			if (!getPriceFromTemp) {
				slcDtlRecord.getField("QTY").setNumber(
						dtlDs.getRecord(i).getField("QTY").getNumber());
				slcDtlRecord
						.getField("RTNA_RATE")
						.setNumber(
								lastRtnaRate == null ? BigDecimal.ZERO
										: lastRtnaRate);
				slcDtlRecord.getField("UNIT_PRICE").setNumber(lastUnitPrice);
				slcDtlRecord.getField("DISC_RATE").setNumber(lastDiscRate);
				slcDtlRecord.getField("FNL_PRICE").setNumber(lastFnlPrice);
				slcDtlRecord.getField("TAX_RATE").setNumber(lastTaxRate);
				// 计算金额和税额
				slcDtlRecord.getField("VAL").setNumber(
						lastFnlPrice.multiply(slcDtlRecord.getField("QTY").getNumber()));
				slcDtlRecord.getField("TAX").setNumber(
						slcDtlRecord.getField("VAL").getNumber().multiply(lastTaxRate)
								.divide(lastTaxRate.add(BigDecimal.ONE), 2,
										BigDecimal.ROUND_HALF_UP));
			}

			// MKV is market unit price times the copied QTY, for example 12.50 times 4 gives
			// 50.00.
			if (lastMkUnitPrice != null) {
				slcDtlRecord.getField("MK_UNIT_PRICE").setNumber(lastMkUnitPrice);
				slcDtlRecord.getField("MKV").setNumber(
						slcDtlRecord.getField("MK_UNIT_PRICE").getNumber().multiply(
								slcDtlRecord.getField("QTY").getNumber()));
			}
			// Each detail is posted before the next append, so saveToDeltaRecordSet sees every row
			// as a posted insertion.
			slcDtlRecord.post();
		}

		// The delta array has the same six-slot shape as the structure array; slots 2 and 3 stay
		// empty deltas and slots 4 and 5 stay null.
		DeltaRecordSet slcDelta[] = new DeltaRecordSet[] {
				new DeltaRecordSet(), new DeltaRecordSet(),
				new DeltaRecordSet(), new DeltaRecordSet(),
				null, null };

		// 将slcDs转成delta形式
		RecordSetHelper.saveToDeltaRecordSet(slcDs, slcDelta[0]);
		RecordSetHelper.saveToDeltaRecordSet(slcDtlDs, slcDelta[1]);

		// 通行证
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// The passkey state is read before grantPasskey, so the finally block revokes only a
		// passkey that this method granted itself.
		boolean hasPasskey = sysUserPa.hasPasskey();

		// The current owner and user are saved so the finally block can restore them whether
		// saving the contract succeeds or fails.
		BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("USER_ID");

		// The interface user is resolved before the try, so a failed lookup throws while the
		// session context is still unchanged.
		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER",
				null);
		try {
			// Contract calls run as the source unit and the TALDEVO_INTF_USER account, with a
			// passkey granted for the duration.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					unitId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID",
					intfUserId);
			sysUserPa.grantPasskey();

			// 保存销售合同
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			VariantHolder<Object> backFill = new VariantHolder<Object>();

			// The new contract is keyed by the source unit and number, so its SLC_NUM matches the
			// TALDEVO_SLC row.
			if (!salesContractHome.add(new Object[] { unitId, slcNum }, slcDelta,
					newKey, backFill, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 销售合同确认
			if (!salesContractHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			// Every contract is confirmed; only a source PROGRESS of "CK" also runs check, and any
			// other value leaves the contract confirmed.
			if (progress.equals("CK")) {
				if (!salesContractHome.check(newKey.value, null, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}
			String msg = String.format("生成销售合同[%s,%s]", unitCode, slcNum);
			LogHelper.registerDoc(msg, "SLC", unitId, slcNum, taskEntity);
		} finally {
			// The context is restored after the passkey step, in the same finally block, so failed
			// save, confirm and check calls all leave the session as they found it.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID",
					oldUserId);
		}
	}

	private void update(NamedStatement st, RecordSet ds, RecordSet dtlDs,
			TaskEntity taskEntity) throws Exception {
		Record slcRecord = null;
		Record slcDtlRecord = null;
		Record masterRecord = ds.getRecord(0);
		String unitCode = masterRecord.getField("UNIT_CODE").getString();
		BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");
		String slcNum = masterRecord.getField("SLC_NUM").getString();

		// 检查本地数据
		RecordSet oldSlcDtlDs = new RecordSet();
		// The existing contract's lines are found by joining SLC to PSC_DTL through PSC_NUM and to
		// PRODUCT for the code that the incoming rows use.
		st.prepare("SELECT C.PROD_CODE, B.QTY, A.PSC_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.RTNA_RATE FROM ((SLC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
		st.setBigDecimal("UNIT_ID", unitId);
		st.setString("SLC_NUM", slcNum);
		RecordSetHelper.loadFromResultSet(st.executeQuery(), oldSlcDtlDs);

		// No rows means the contract is not stored for this unit, or it has no detail lines;
		// either way an adjustment cannot be computed.
		if (oldSlcDtlDs.recordCount() == 0) {
			throw new RecordNotFindException("SLC", String.format("%s,%s",
					masterRecord.getField("UNIT_CODE").getString(), slcNum));
		}

		// 构造更改数据
		RecordSet diffDs = new RecordSet(dtlDs.getFormat());
		int i, pos;
		Record r;
		BigDecimal diffQty;
		for (i = 0; i < dtlDs.recordCount(); i++) {
			// locate returns the first matching row or a negative value; if a product appears
			// twice in the incoming set, each copy is compared against that same first stored
			// line.
			pos = oldSlcDtlDs.locate(0, "PROD_CODE", dtlDs.getRecord(i)
					.getField("PROD_CODE").getString(), 0);
			if (pos >= 0) {
				// A product in both sets gets new minus old quantity, so new 5 and old 3 give 2.
				// Products whose difference is zero are left out.
				diffQty = dtlDs.getRecord(i).getField("QTY").getNumber()
						.subtract(
								oldSlcDtlDs.getRecord(pos).getField("QTY")
										.getNumber());
				if (diffQty.signum() == 0)
					continue;
				r = diffDs.append();
				r.copyFrom(dtlDs.getRecord(i), null);
				r.getField("QTY").setNumber(diffQty);
				r.post();
			} else {
				r = diffDs.append();
				r.copyFrom(dtlDs.getRecord(i), null);
				r.post();
			}
		}

		// The second pass adds products that were dropped. For example, new {A:5, B:2} and old
		// {A:3, C:4} give A:2, B:2 and C:-4.
		for (i = 0; i < oldSlcDtlDs.recordCount(); i++) {
			pos = dtlDs.locate(0, "PROD_CODE", oldSlcDtlDs.getRecord(i)
					.getField("PROD_CODE").getString(), 0);
			if (pos < 0) {
				r = diffDs.append();
				r.copyFrom(oldSlcDtlDs.getRecord(i), null);
				r.getField("QTY").setNumber(r.getField("QTY").getNumber().negate());
				r.post();
			}
		}

		// When every quantity matches, nothing is posted and the exception makes execute record
		// state N.
		if (diffDs.recordCount() == 0) {
			throw new Exception("销售合同无更改");
		}

		// From here the lookups and parameters match add; only the detail source and the header
		// links differ.
		BigDecimal vendeeId = GetIdUtils.getVendeeId(st, masterRecord
				.getField("VENDEE_CODE").getString(), "");
		String vdrWarehCode = masterRecord.getField("VDR_WAREH_CODE")
				.getString();
		BigDecimal vdrWarehId = null;
		if (vdrWarehCode != null && vdrWarehCode.length() > 0) {
			vdrWarehId = GetIdUtils.getWarehId(st, vdrWarehCode, "供应商仓库代码");
		}

		String vdeWarehCode = masterRecord.getField("VDE_WAREH_CODE")
				.getString();
		BigDecimal vdeWarehId = null;
		if (vdeWarehCode != null && vdeWarehCode.length() > 0) {
			vdeWarehId = GetIdUtils.getWarehId(st, vdeWarehCode, "采购商仓库代码");
		}
		String progress = masterRecord.getField("PROGRESS").getString();
		// 缺省价格缺失标志
		SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
				.getWaiter(SysParameterHome.class);
		boolean salesPriceAbsentable = BoolStr.getBoolean(sysParameter
				.getValue("SALES_PRICE_ABSENTABLE"));
		BigDecimal defaultTaxRate;
		try {
			defaultTaxRate = new BigDecimal(sysParameter
					.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		// 零售价取价方式
		String pscRetailPriceSource = sysParameter
				.getValue("PSC_RETAIL_PRICE_SOURCE");
		// 采购退货率
		PsRtRateHome salesRtRate = (PsRtRateHome) WaiterFactory
				.getWaiter(PsRtRateHome.class);
		// 市场价
		RetailPriceHome retailPrice = (RetailPriceHome) WaiterFactory
				.getWaiter(RetailPriceHome.class);

		// 销售合同类型
		SlcTypeHome slcTypeHome = (SlcTypeHome) WaiterFactory
				.getWaiter(SlcTypeHome.class);
		VariantHolder<String> errMsg = new VariantHolder<String>();
		VariantHolder<Object> slcTypeData = new VariantHolder<Object>();
		slcTypeData.value = new TransientRecordSet();
		if (!slcTypeHome.get(masterRecord.getField("SLC_TYPE").getString(),
				slcTypeData, errMsg)) {
			throw new Exception(errMsg.value);
		}
		RecordSet slcTypeDs = (RecordSet) slcTypeData.value;
		String xpType = BoolStr.getBoolean(slcTypeDs.getRecord(0).getField(
				"IS_CMS").getString()) ? "CM"
				: BoolStr.getBoolean(slcTypeDs.getRecord(0).getField("IS_SPOT")
						.getString()) ? "SP" : "FT";
		String pscType = slcTypeDs.getRecord(0).getField("PSC_TYPE")
				.getString();
		// 取销售合同变更结构
		SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory
				.getWaiter(SalesContractHome.class);
		VariantHolder<Object> slcData = new VariantHolder<Object>();
		slcData.value = new TransientRecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(),
				new TransientRecordSet(), null, null };
		if (!salesContractHome.getStructure(slcData, errMsg)) {
			throw new Exception(errMsg.value);
		}

		RecordSet slcDs = ((RecordSet[]) slcData.value)[0];
		RecordSet slcDtlDs = ((RecordSet[]) slcData.value)[1];

		// 订单明细导入
		// 订单商品类别编号
		BigDecimal lastProdClsId = null;
		// 采购退货率
		BigDecimal lastRtnaRate = null;
		// 买入价
		BigDecimal lastUnitPrice = null;
		// 买入折扣率
		BigDecimal lastDiscRate = null;
		// 买入商品类别税率
		BigDecimal lastTaxRate = null;
		// 申请单价
		BigDecimal lastFnlPrice = null;
		// 市场价
		BigDecimal lastMkUnitPrice = null;
		// 商品类别价格参数对象
		VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();
		VariantHolder<BigDecimal> returnableRate = new VariantHolder<BigDecimal>();

		// The header is built as in add, then linked to the stored contract through BASE_PSC_NUM
		// from the first stored line and BASE_SLC_NUM from the source number.
		slcRecord = slcDs.append();
		RecordUtils.copyRecord(masterRecord, slcRecord, null,
				new String[] { "OP_TIME", "PROGRESS" }, new String[] {
						"DOC_DATE", "REQD_DATE", "EXPD_DATE" });
		slcRecord.copyFrom(slcTypeDs.getRecord(0), null);
		slcRecord.getField("VENDEE_ID").setNumber(vendeeId);
		slcRecord.getField("VDR_WAREH_ID").setNumber(vdrWarehId);
		slcRecord.getField("VDE_WAREH_ID").setNumber(vdeWarehId);
		slcRecord.getField("BASE_PSC_NUM").setString(oldSlcDtlDs.getRecord(0).getField("PSC_NUM").getString());
		slcRecord.getField("BASE_SLC_NUM").setString(slcNum);
		slcRecord.post();
		SalesPriceHome salesPrice = (SalesPriceHome) WaiterFactory
				.getWaiter(SalesPriceHome.class);
		// 临时变量
		boolean getPriceFromTemp = true;
		// 商品分配买入价、市场价
		for (i = 0; i < diffDs.recordCount(); i++) {
			// 商品明细
			BigDecimal[] prodIds = GetIdUtils.getProdId(st, diffDs.getRecord(i)
					.getField("PROD_CODE").getString(), "");
			BigDecimal prodId = prodIds[0];
			// 商品分类ID
			BigDecimal prodClsId = prodIds[1];
			// The class cache works as in add, but over the difference rows, so the rows compared
			// are the changed products in diffDs order.
			if (!prodClsId.equals(lastProdClsId)) {
				if (!getPriceFromTemp) {
					// 买入价，若临时价格未设置，从系统取价
					if (salesPrice.get(null, vendeeId, xpType, pscType,
							prodClsId, price, errMsg)) {
					} else if (salesPriceAbsentable) {
						price.value.prodClsId = prodClsId;
						price.value.unitPrice = BigDecimal.ZERO;
						price.value.discountRate = BigDecimal.ONE;
						price.value.finalPrice = BigDecimal.ZERO;
						price.value.taxRate = defaultTaxRate;
					} else {
						throw new Exception(errMsg.value);
					}
					lastUnitPrice = price.value.unitPrice;
					lastDiscRate = price.value.discountRate;
					lastFnlPrice = price.value.finalPrice;
					lastTaxRate = price.value.taxRate;
					// 退货率
					if (!salesRtRate.getByVender(null, vendeeId, pscType,
							prodClsId, returnableRate, errMsg)) {
						throw new Exception(errMsg.value);
					}
					lastRtnaRate = returnableRate.value;
				}
				// 市场价
				BigDecimal retailerId;
				BigDecimal shopId;
				// As in add, the retailer is the vendee for "E" and the own unit otherwise, with
				// the global shop in both cases.
				if (pscRetailPriceSource.equals("E")) {
					retailerId = vendeeId;
					shopId = Global.GLOBAL_ID;
				} else {
					retailerId = unitId;
					shopId = Global.GLOBAL_ID;
				}
				if (retailPrice.get(retailerId, shopId, "PB", prodClsId, price,
						errMsg)) {
					lastMkUnitPrice = price.value.finalPrice;
				} else {
					lastMkUnitPrice = null;
				}

				lastProdClsId = prodClsId;
			}

			// Each detail is copied from a difference row, so QTY holds the signed change rather
			// than the new total.
			slcDtlRecord = slcDtlDs.append();
			RecordUtils.copyRecord(diffDs.getRecord(i), slcDtlRecord, null, null,
					new String[] { "REQD_DATE" });
			slcDtlRecord.getField("PROD_ID").setNumber(prodId);

			if (!getPriceFromTemp) {
				slcDtlRecord.getField("QTY").setNumber(
						dtlDs.getRecord(i).getField("QTY").getNumber());
				slcDtlRecord
						.getField("RTNA_RATE")
						.setNumber(
								lastRtnaRate == null ? BigDecimal.ZERO
										: lastRtnaRate);
				slcDtlRecord.getField("UNIT_PRICE").setNumber(lastUnitPrice);
				slcDtlRecord.getField("DISC_RATE").setNumber(lastDiscRate);
				slcDtlRecord.getField("FNL_PRICE").setNumber(lastFnlPrice);
				slcDtlRecord.getField("TAX_RATE").setNumber(lastTaxRate);
				// 计算金额和税额
				slcDtlRecord.getField("VAL").setNumber(
						lastFnlPrice.multiply(slcDtlRecord.getField("QTY").getNumber()));
				slcDtlRecord.getField("TAX").setNumber(
						slcDtlRecord.getField("VAL").getNumber().multiply(lastTaxRate)
								.divide(lastTaxRate.add(BigDecimal.ONE), 2,
										BigDecimal.ROUND_HALF_UP));
			}

			// A negative QTY gives a negative MKV, for example 12.50 times -4 gives -50.00.
			if (lastMkUnitPrice != null) {
				slcDtlRecord.getField("MK_UNIT_PRICE").setNumber(lastMkUnitPrice);
				slcDtlRecord.getField("MKV").setNumber(
						slcDtlRecord.getField("MK_UNIT_PRICE").getNumber().multiply(
								slcDtlRecord.getField("QTY").getNumber()));
			}
			// VAL and TAX are recomputed from the record's own FNL_PRICE and TAX_RATE, and TAX is
			// taken out of a tax-inclusive value. For example, price 10 and QTY -4 give VAL -40,
			// and rate 0.13 gives -40 times 0.13 divided by 1.13, or -4.60 after HALF_UP rounding
			// to two places.
			slcDtlRecord.getField("VAL").setNumber(
					slcDtlRecord.getField("FNL_PRICE").getNumber().multiply(
							slcDtlRecord.getField("QTY").getNumber()));
			slcDtlRecord.getField("TAX").setNumber(
					slcDtlRecord.getField("VAL").getNumber().multiply(
							slcDtlRecord.getField("TAX_RATE").getNumber()).divide(
							slcDtlRecord.getField("TAX_RATE").getNumber().add(
									BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
			slcDtlRecord.post();
		}

		DeltaRecordSet slcDelta[] = new DeltaRecordSet[] {
				new DeltaRecordSet(), new DeltaRecordSet(),
				new DeltaRecordSet(), new DeltaRecordSet(),
				null, null };

		// 将slcDs转成delta形式
		RecordSetHelper.saveToDeltaRecordSet(slcDs, slcDelta[0]);
		RecordSetHelper.saveToDeltaRecordSet(slcDtlDs, slcDelta[1]);

		// 通行证
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// The passkey and context handling is the same as in add: the current state is captured
		// first and restored in finally.
		boolean hasPasskey = sysUserPa.hasPasskey();

		BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		BigDecimal oldUserId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("USER_ID");

		BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER",
				null);
		try {
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					unitId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID",
					intfUserId);
			sysUserPa.grantPasskey();

			// 保存销售合同
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			VariantHolder<Object> backFill = new VariantHolder<Object>();

			// A null key lets the contract service assign a new number, so the adjustment is saved
			// as its own contract and the one it references is left as it is.
			if (!salesContractHome.add(null, slcDelta, newKey, backFill,
					errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 销售合同确认
			if (!salesContractHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if (progress.equals("CK")) {
				if (!salesContractHome.check(newKey.value, null, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}
			// The second element of the returned key is read as the new contract number for the
			// document log, so it differs from slcNum.
			String newSlcNum = (String) ((Object[]) newKey.value)[1];
			String msg = String
					.format("生成销售合同-调整[%s,%s]", unitCode, newSlcNum);
			LogHelper.registerDoc(msg, "SLC", unitId, newSlcNum, taskEntity);
		} finally {
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					oldOwnerId);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID",
					oldUserId);
		}
	}

	// End of user code block for  implementation
	/*GEN-END:implement*/
}
