/*
 * execute parses "unitCode,sloNum" from the task parameter, loads the matching header and detail
 * rows, and hands them to add when ACT_TYPE is "ADD". Any other action, or any error inside add,
 * is turned into state "N" with a reason of at most 200 characters. In both cases the state is
 * written through TaldevoDbListenHome before a failure is rethrown, formatted into msg and the
 * transaction is marked for rollback. add resolves ids from codes, reads the sales contract, and
 * builds order header and lines with retail market prices. It then adds, confirms and optionally
 * checks the order under the interface user's session identity, restoring the caller's identity in
 * a finally block.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.utils.econnect.RecordUtils;
import com.crosslink.ip4c.utils.exception.RecordNotFindException;
import com.crosslink.ip4c.utils.waiter.GetIdUtils;
import com.crosslink.ip4c.utils.waiter.Utils;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSloGenerateHome;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a pending TALDEVO_SLO row and its details, creates a sales order from them and writes the
 * outcome back to TALDEVO_SLO_GEN.
 */
public class TaldevoSloGenerateWaiter implements TaldevoSloGenerateHome {
    private static Logger log = LoggerFactory.getLogger(TaldevoSloGenerateWaiter.class);

    /**
     * Header and detail queries bind the same UNIT_CODE and SLO_NUM, both taken from the task
     * parameter.
     */
    private static final String SQL_SELECT = "SELECT * FROM TALDEVO_SLO " +
            "WHERE UNIT_CODE = :UNIT_CODE AND SLO_NUM = :SLO_NUM";
    private static final String SQL_SELECT_DTL = "SELECT * FROM TALDEVO_SLO_DTL " +
            "WHERE UNIT_CODE = :UNIT_CODE AND SLO_NUM = :SLO_NUM";


    @Override
    public boolean execute(Object key, VariantHolder<String> msg) throws RemoteException {
        NamedStatement st = null;
        try {
            // 任务参数格式：unitCode,sloNum
            TaskEntity taskEntity = (TaskEntity) key;
            st = new NamedStatement(TxUnit.getConnection());

            // The split must yield exactly two parts. "U01,SO123" works, while "U01" or
            // "U01,SO1,X" throws before any query runs. Because split drops trailing empty
            // strings, "U01," also yields one part and fails.
            String[] params = taskEntity.getParam().split(",");
            if (params.length != 2) {
                throw new Exception(String.format("taks param error:%s", taskEntity.getParam()));
            }
            String unitCode = params[0];
            String sloNum = params[1];
            RecordSet masterDs = new RecordSet();
            st.prepare(SQL_SELECT);
            st.setString("UNIT_CODE", unitCode);
            st.setString("SLO_NUM", sloNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
            // A missing header throws here, outside the inner try, so no state row is written for
            // it.
            if (masterDs.recordCount() == 0) {
                throw new RecordNotFindException("TALDEVO_SLO", taskEntity.getParam());
            }
            RecordSet dtlDs = new RecordSet();
            st.prepare(SQL_SELECT_DTL);
            st.setString("UNIT_CODE", unitCode);
            st.setString("SLO_NUM", sloNum);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
            // Both record sets are logged against the task before processing, so the source data
            // is kept even if order creation fails.
            LogHelper.registerFile("销售单数据", new String[]{"master", "detail"},
                                   new RecordSet[]{masterDs, dtlDs}, taskEntity);

            Record masteRecord = masterDs.getRecord(0);
            // ACT_TYPE is read from the first header row only.
            String actType = masteRecord.getField("ACT_TYPE").getString();
            // 处理结果状态和原因
            String state = "Y";
            String reason = "";
            // Errors inside this block become state "N" and a reason instead of ending execute, so
            // the status update below runs for both success and failure.
            try {
                if ("ADD".equals(actType)) {
                    add(st, masterDs, dtlDs, taskEntity);
                } else {
                    throw new Exception("不支持销售单的修改");
                }
            } catch (Exception e) {
                log.error("execute", e);
                state = "N";
                // 只保存200字符
                reason = Utils.leftString(ExceptionFormat.format(e), 200);
                msg.value = reason;
            }

            // 修改本接口表中的记录状态
            TaldevoDbListenHome taldevoDbListenHome = (TaldevoDbListenHome) WaiterFactory.getWaiter(TaldevoDbListenHome.class);
            VariantHolder<String> errMsg = new VariantHolder<>();
            if (!taldevoDbListenHome.updateState(
                    "TALDEVO_SLO_GEN", new String[]{"UNIT_CODE", "SLO_NUM", "STATE", "REASON"},
                    new String[]{unitCode, sloNum, state, reason}, errMsg)) {
                // If the status update itself fails, its message replaces any processing reason in
                // the reported error.
                throw new Exception(errMsg.value);
            }
            // After the status row is written, a processing failure is rethrown so execute still
            // returns false, with the reason formatted into msg by the outer catch.
            if (state.equals("N")) {
                throw new Exception(reason);
            }

            return true;
        } catch (Exception e) {
            log.error("execute", e);
            ExceptionFormat.format(e, msg);
            // Rollback is requested for every failure that reaches this catch, including a missing
            // header or a bad task parameter.
            TxUnit.setRollback();
            return false;
        } finally {
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * 添加销售单
     */
    private void add(NamedStatement st, RecordSet ds, RecordSet dtlDs, TaskEntity taskEntity) throws Exception {
        // Codes in the first source header row are resolved to ids through GetIdUtils using the
        // caller's statement.
        Record masterRecord = ds.getRecord(0);

        String unitCode = masterRecord.getField("UNIT_CODE").getString();
        BigDecimal unitId = GetIdUtils.getUnitId(st, unitCode, "");

        // 收货仓库和发货仓库
        BigDecimal rcvWarehId = null;
        String rcvWarehCode = masterRecord.getField("RCV_WAREH_CODE").getString();
        // The receiving warehouse is optional: a null or empty code leaves RCV_WAREH_ID null. The
        // delivery warehouse code is always looked up.
        if (rcvWarehCode != null && rcvWarehCode.length() > 0) {
            rcvWarehId = GetIdUtils.getWarehId(st, rcvWarehCode, "");
        }
        BigDecimal delivWarehId = GetIdUtils.getWarehId(st, masterRecord.getField("DELIV_WAREH_CODE").getString(), "");
        // PROGRESS "CK" later adds a check step after confirmation.
        String progress = masterRecord.getField("PROGRESS").getString();

        // 合同号，销售单号
        String slcNum = masterRecord.getField("SLC_NUM").getString();
        String sloNum = masterRecord.getField("SLO_NUM").getString();
        // 获取一些系统参数
        SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
        // 是否允许查询不到销售价格，不允许时抛出异常
        boolean salesPriceAbsentable = BoolStr.getBoolean(sysParameter.getValue("SALES_PRICE_ABSENTABLE"));
        BigDecimal defaultTaxRate;
        // A missing or non-numeric DEFAULT_TAX_RATE falls back to zero instead of failing the
        // task.
        try {
            // 默认税率
            defaultTaxRate = new BigDecimal(sysParameter.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        RetailPriceHome retailPrice = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);

        // 获取一些合同相关的信息
        SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory.getWaiter(SalesContractHome.class);
        VariantHolder<Object> slcData = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();
        // The contract lookup is given six slots, four empty record sets and two nulls; only slot
        // 0, the contract header, is read below.
        slcData.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), null, null};
        if (!salesContractHome.get(new Object[]{unitId, slcNum}, slcData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        RecordSet slcDs = ((RecordSet[]) slcData.value)[0];
        BigDecimal vendeeId = slcDs.getRecord(0).getField("VENDEE_ID").getNumber();
        // IS_CMS true gives "CM", otherwise IS_SPOT true gives "SP", otherwise "FT". When both
        // flags are true, IS_CMS wins.
        String xpType = BoolStr.getBoolean(slcDs.getRecord(0).getField("IS_CMS").getString()) ? "CM" :
                BoolStr.getBoolean(slcDs.getRecord(0).getField("IS_SPOT").getString()) ? "SP" : "FT";
        String pscType = slcDs.getRecord(0).getField("PSC_TYPE").getString();
        // Retail prices are looked up per shop: the delivery warehouse, or Global.GLOBAL_ID when
        // no delivery warehouse id was resolved.
        BigDecimal shopId = delivWarehId == null ? Global.GLOBAL_ID : delivWarehId;
        String pscNum = slcDs.getRecord(0).getField("PSC_NUM").getString();

        // 获取空销售单的dataset并赋值
        SalesOrderHome salesOrderHome = (SalesOrderHome) WaiterFactory.getWaiter(SalesOrderHome.class);
        VariantHolder<Object> sloData = new VariantHolder<>();
        // getStructure fills empty order record sets; slot 0 is used as the order header and slot
        // 1 as its lines.
        sloData.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
        if (!salesOrderHome.getStructure(sloData, errMsg)) {
            throw new Exception(errMsg.value);
        }
        RecordSet sloDs = ((RecordSet[]) sloData.value)[0];
        RecordSet sloDtlDs = ((RecordSet[]) sloData.value)[1];

        BigDecimal lastProdClsId = null;
        BigDecimal lastUnitPrice = null;
        BigDecimal lastDiscRate = null;
        BigDecimal lastTaxRate = null;
        BigDecimal lastFnlPrice = null;
        BigDecimal lastMkUnitPrice = null;
        VariantHolder<PriceValue> price = new VariantHolder<>();
        Record record = sloDs.append();
        // The order header starts as a copy of the source row, then gets the resolved warehouse
        // ids and the contract's PSC_NUM before post.
        RecordUtils.copyRecord(masterRecord, record, null, new String[]{"OP_TIME", "PROGRESS"}, new String[]{"DOC_DATE", "REQD_DATE"});
        record.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        record.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
        record.getField("PSC_NUM").setString(pscNum);
        record.post();

        SalesPriceHome salesPrice = (SalesPriceHome) WaiterFactory.getWaiter(SalesPriceHome.class);
        boolean getPriceFromTemp = true;
        for (int i = 0; i < dtlDs.recordCount(); i++) {
            BigDecimal[] prodIds = GetIdUtils.getProdId(st, dtlDs.getRecord(i).getField("PROD_CODE").getString(), "");
            BigDecimal prodId = prodIds[0];
            BigDecimal prodClsId = prodIds[1];
            // Price lookups run only when the product class differs from the previous line's; the
            // first line always triggers one because lastProdClsId starts null. Classes A, A, B, A
            // therefore trigger three lookups.
            if (!prodClsId.equals(lastProdClsId)) {
                if (!getPriceFromTemp) {
                    if (!salesPrice.get(null, vendeeId, xpType, pscType, prodClsId, price, errMsg)) {
                        if (!salesPriceAbsentable) {
                            throw new Exception(errMsg.value);
                        }
                        price.value.prodClsId = prodClsId;
                        price.value.unitPrice = BigDecimal.ZERO;
                        price.value.discountRate = BigDecimal.ONE;
                        price.value.finalPrice = BigDecimal.ZERO;
                        price.value.taxRate = defaultTaxRate;
                    }
                    lastUnitPrice = price.value.unitPrice;
                    lastDiscRate = price.value.discountRate;
                    lastFnlPrice = price.value.finalPrice;
                    lastTaxRate = price.value.taxRate;
                }
                BigDecimal retailerId = unitId;
                // A failed retail lookup is not an error: lastMkUnitPrice becomes null and lines
                // of that class get no market price.
                if (retailPrice.get(retailerId, shopId, "PB", prodClsId, price, errMsg)) {
                    lastMkUnitPrice = price.value.finalPrice;
                } else {
                    lastMkUnitPrice = null;
                }
                lastProdClsId = prodClsId;
            }
            record = sloDtlDs.append();
            // Each order line starts as a copy of its source detail row, with PROD_ID replaced by
            // the resolved product id.
            record.copyFrom(dtlDs.getRecord(i), null);
            record.getField("PROD_ID").setNumber(prodId);
            if (!getPriceFromTemp) {
                record.getField("QTY").setNumber(dtlDs.getRecord(i).getField("QTY").getNumber());
                record.getField("UNIT_PRICE").setNumber(lastUnitPrice);
                record.getField("DISC_RATE").setNumber(lastDiscRate);
                record.getField("FNL_PRICE").setNumber(lastFnlPrice);
                record.getField("TAX_RATE").setNumber(lastTaxRate);
                record.getField("VAL").setNumber(lastFnlPrice.multiply(record.getField("QTY").getNumber()));
                record.getField("TAX").setNumber(record.getField("VAL").getNumber()
                        .multiply(lastTaxRate)
                        .divide(lastTaxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
            }
            if (lastMkUnitPrice != null) {
                record.getField("MK_UNIT_PRICE").setNumber(lastMkUnitPrice);
                // MKV is MK_UNIT_PRICE times the line's QTY, so 2.50 with a quantity of 4 gives
                // 10.00.
                record.getField("MKV").setNumber(record.getField("MK_UNIT_PRICE").getNumber().multiply(record.getField("QTY").getNumber()));
            }
            record.post();
        }

        // Only slots 0 and 1 carry changes, the header and the lines; the remaining slots stay
        // empty or null.
        DeltaRecordSet[] sloDelta = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), null, null};
        RecordSetHelper.saveToDeltaRecordSet(sloDs, sloDelta[0]);
        RecordSetHelper.saveToDeltaRecordSet(sloDtlDs, sloDelta[1]);

        SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        // Remembers whether the caller already held a passkey, so the finally block revokes only a
        // passkey granted here.
        boolean hasPasskey = sysUserPa.hasPasskey();

        // 保存一些旧的session信息
        BigDecimal oldOwnerId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        BigDecimal oldUserId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
        // 获取接口用户ID
        BigDecimal intfUserId = GetIdUtils.getUserId(st, "TALDEVO_INTF_USER", null);
        try {
            // 修改session单位ID，用户ID
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", intfUserId);
            sysUserPa.grantPasskey();
            VariantHolder<Object> newKey = new VariantHolder<>();
            // 返回数据没有用
            VariantHolder<Object> backFill = new VariantHolder<>();
            // The order is added under (unitId, sloNum); the key returned in newKey is what
            // confirm and check act on.
            if (!salesOrderHome.add(new Object[]{unitId, sloNum},
                                    sloDelta, newKey, backFill, errMsg)) {
                throw new Exception(errMsg.value);
            }
            if (!salesOrderHome.confirm(newKey.value, null, errMsg)) {
                throw new Exception(errMsg.value);
            }
            // Only PROGRESS "CK" adds the check step; any other value leaves the order confirmed
            // but unchecked.
            if (progress.equals("CK")) {
                if (!salesOrderHome.check(newKey.value, null, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }
            String msg = String.format("生成销售单[%s,%s]", unitCode, sloNum);
            // The created document is logged only after add, confirm and any check have all
            // succeeded.
            LogHelper.registerDoc(msg, "SLO", unitId, sloNum, taskEntity);
        } finally {
            if (!hasPasskey) {
                sysUserPa.revokePasskey();
            }
            // 把session上下文信息重置为原来的
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", oldUserId);
        }
    }
}
