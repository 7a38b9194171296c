/*
 * Checks a retail receipt (RLB), identified by a shop id and receipt number, then queues interface
 * tasks and may call a remote unsubscribe service. run shares one NamedStatement across four steps
 * in a fixed order: validate, registerSendSapTask, registerSendMtmTask and sendBkToMtm. Each step
 * prepares its own query on that statement. Any exception stops the remaining steps, is logged and
 * rethrown with a prefixed message, and the statement is closed in finally. validate requires
 * sellers on DZ001 receipts, compares return payments against the original sale, and rejects
 * repeated SAP references; the later steps register tasks through InterfaceTaskHome or call the
 * WSUnsubscribe stub, depending on query results.
 */
package com.taldevo.crosslink.wedge;

import com.crosslink.ip4c.common.Configure;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.taldevo.crosslink.ip4ctask.wsdl.WSUnsubscribeStub;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RlbExecuteWedge implements Wedge {
    private static Logger log = LoggerFactory.getLogger(RlbExecuteWedge.class);
    /**
     * Returns a row only when the receipt's UNIT_ID matches a PARTNER whose OWNER_ID is 1;
     * registerSendSapTask acts only when exactly one row comes back.
     */
    private static final String SQL_SELECT =
        "SELECT " +
            "B.PCR_LVL, " +
            "A.CUST_ID " +
        "FROM (RLB A INNER JOIN PARTNER B ON (A.UNIT_ID = B.PTNR_ID AND " +
            "B.OWNER_ID = 1)) " +
        "WHERE A.SHOP_ID = :SHOP_ID AND " +
            "A.RLB_NUM = :RLB_NUM";
    /**
     * Returns the receipt number only when its RLB_ATTR_1 equals the bound value, so the query
     * works as an existence test.
     */
    private static final String SQL_SELECT_MTM =
        "SELECT " +
            "A.RLB_NUM " +
        "FROM RLB A " +
        "WHERE A.SHOP_ID = :SHOP_ID AND " +
            "A.RLB_NUM = :RLB_NUM AND " +
            "A.RLB_ATTR_1 = :RLB_ATTR_1";
    /**
     * The self-join yields BK_RLB_NUM only when the receipt it names exists in the same shop and
     * carries the bound attribute, and the receipt itself is of the bound kind.
     */
    private static final String SQL_SELECT_BK_MTM =
        "SELECT " +
            "A.BK_RLB_NUM " +
        "FROM (RLB A INNER JOIN RLB B ON (A.BK_RLB_NUM = B.RLB_NUM AND " +
            "A.SHOP_ID = B.SHOP_ID)) " +
        "WHERE A.SHOP_ID = :SHOP_ID AND " +
            "A.RLB_NUM = :RLB_NUM AND " +
            "B.RLB_ATTR_1 = :RLB_ATTR_1 AND " +
            "A.RLB_KIND = :RLB_KIND";
    /**
     * Totals PAY_VAL per pay-mode code for one receipt; the text is the same as the second payment
     * query written inline in validate.
     */
    private static final String SQL_SELECT_SL_RLB_PAY =
        "SELECT " +
            "B.PAY_MODE_CODE, " +
            "SUM(A.PAY_VAL) AS PAY_VAL " +
        "FROM (RLB_PAY A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = " +
            "B.PAY_MODE_ID)) " +
        "WHERE A.SHOP_ID = :SHOP_ID AND " +
            "A.RLB_NUM = :RLB_NUM " +
        "GROUP BY B.PAY_MODE_CODE ";
    /**
     * Totals PAY_VAL per pay-mode code across every receipt whose SL_SHOP_ID and SL_RLB_NUM point
     * at the same original sale; the text is the same as the first payment query in validate.
     */
    private static final String SQL_SELECT_RLB_PAY =
        "SELECT " +
            "B.PAY_MODE_CODE, " +
            "SUM(A.PAY_VAL) AS PAY_VAL " +
        "FROM ((RLB_PAY A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = " +
            "B.PAY_MODE_ID)) INNER JOIN RLB C ON (A.SHOP_ID = C.SHOP_ID AND " +
            "A.RLB_NUM = C.RLB_NUM))" +
        "WHERE C.SL_SHOP_ID = :SL_SHOP_ID AND " +
            "C.SL_RLB_NUM = :SL_RLB_NUM " +
        "GROUP BY B.PAY_MODE_CODE ";
    /**
     * Returns a row when one SAP REF_NUM appears on more than one payment row of the given
     * receipt.
     */
    private static final String SQL_CHECK_SAP =
        "SELECT " +
            "SHOP_ID," +
            "RLB_NUM," +
            "REF_NUM," +
            "COUNT(A.PAY_MODE_ID) " +
        "FROM RLB_PAY A JOIN PAY_MODE B ON A.PAY_MODE_ID=B.PAY_MODE_ID " +
        "WHERE PAY_MODE_CODE IN ('SAP') " +
        "AND REF_NUM IS NOT NULL " +
        "AND SHOP_ID=:SHOP_ID " +
        "AND RLB_NUM=:RLB_NUM " +
        "GROUP BY SHOP_ID,RLB_NUM,REF_NUM HAVING COUNT(A.PAY_MODE_ID)>1 ";

    @Override
    public Object run(Object key) throws Exception {
        NamedStatement st = null;
        try {
            st = new NamedStatement(TxUnit.getConnection());
            // validate runs first, so a receipt that fails any check throws before any task is
            // registered or the remote service is called.
            validate(st, key);
            registerSendSapTask(st, key);
            registerSendMtmTask(st, key);
            sendBkToMtm(st, key);
            return true;
        } catch (Exception e) {
            log.error("run", e);
            // The rethrown exception keeps only the message; the full stack trace goes to the log
            // on the line above.
            throw new Exception("RlbExecuteWedge error:" + e.getMessage());
        } finally {
            if (st != null) st.close();
        }
    }

    private void validate(NamedStatement st, Object key) throws Exception {
        // key must be an Object[] holding a BigDecimal shop id at index 0 and a String receipt
        // number at index 1.
        BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
        String rlbNum = (String) ((Object[]) key)[1];

        RecordSet rlbDs = new RecordSet();
        RecordSet rlbDtlDs = new RecordSet();
        // The left join keeps the receipt's own row even when no receipt matches its SL_RLB_NUM
        // and SL_SHOP_ID; BK_RLB_NUM is then null.
        st.prepare(
            "SELECT " +
                "A.SL_RLB_NUM, " +
                "A.SL_SHOP_ID, " +
                "A.RLB_ATTR_1, " +
                "B.BK_RLB_NUM, " +
                "A.RLB_KIND " +
            "FROM (RLB A LEFT OUTER JOIN RLB B ON (A.SL_RLB_NUM = B.RLB_NUM AND " +
                "A.SL_SHOP_ID = B.SHOP_ID))" +
            "WHERE A.SHOP_ID = :SHOP_ID AND " +
                "A.RLB_NUM = :RLB_NUM"
        );
        st.setString("RLB_NUM", rlbNum);
        st.setBigDecimal("SHOP_ID", shopId);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), rlbDs);

        st.prepare(
            "SELECT " +
                "SELLER_ID " +
            "FROM RLB_DTL " +
            "WHERE SHOP_ID = :SHOP_ID AND " +
                "RLB_NUM = :RLB_NUM"
        );
        st.setString("RLB_NUM", rlbNum);
        st.setBigDecimal("SHOP_ID", shopId);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), rlbDtlDs);

        // For DZ001 receipts every detail line needs a non-null, non-zero SELLER_ID; for example,
        // lines with sellers 12 and 0 fail on the second line.
        if ("DZ001".equals((rlbDs.getRecord(0).getField("RLB_ATTR_1")).getString())) {
            for (int i=0; i<rlbDtlDs.recordCount(); ++i) {
                BigDecimal sellerId = (rlbDtlDs.getRecord(i).getField("SELLER_ID")).getNumber();
                if (sellerId == null || sellerId.intValue() == 0) {
                    throw new Exception("必须输入营业员");
                }
            }
        }
        //MTM需求
        String bkRlbNum = (rlbDs.getRecord(0).getField("BK_RLB_NUM")).getString();

        String slRlbNum = (rlbDs.getRecord(0).getField("SL_RLB_NUM")).getString();
        BigDecimal slShopId = (rlbDs.getRecord(0).getField("SL_SHOP_ID")).getNumber();
        String rlbKind = (rlbDs.getRecord(0).getField("RLB_KIND")).getString();
        //检验逻辑
        if (slRlbNum != null && slRlbNum.length() > 0 && "S".equals(rlbKind)) {
            RecordSet rlbPayDs = new RecordSet();
            // rlbPayDs holds the totals across all receipts linked to the same original, including
            // this one, so earlier partial returns count too.
            st.prepare(
                "SELECT " +
                    "B.PAY_MODE_CODE, " +
                    "SUM(A.PAY_VAL) AS PAY_VAL " +
                "FROM ((RLB_PAY A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = " +
                    "B.PAY_MODE_ID)) INNER JOIN RLB C ON (A.SHOP_ID = C.SHOP_ID AND " +
                    "A.RLB_NUM = C.RLB_NUM))" +
                "WHERE C.SL_SHOP_ID = :SL_SHOP_ID AND " +
                    "C.SL_RLB_NUM = :SL_RLB_NUM " +
                "GROUP BY B.PAY_MODE_CODE "
            );
            st.setString("SL_RLB_NUM", slRlbNum);
            st.setBigDecimal("SL_SHOP_ID", slShopId);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rlbPayDs);
            RecordSet slRlbPayDs = new RecordSet();
            // slRlbPayDs holds the original receipt's per-mode totals, or those of the receipt
            // named by the original's BK_RLB_NUM.
            st.prepare(
                "SELECT " +
                    "B.PAY_MODE_CODE, " +
                    "SUM(A.PAY_VAL) AS PAY_VAL " +
                "FROM (RLB_PAY A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = " +
                    "B.PAY_MODE_ID)) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND " +
                    "A.RLB_NUM = :RLB_NUM " +
                "GROUP BY B.PAY_MODE_CODE "
            );
            // If the original has a BK_RLB_NUM, the comparison uses that receipt's payments
            // instead. That receipt is in the original's shop, SL_SHOP_ID.
            if (bkRlbNum != null && bkRlbNum.length() > 0) {
                st.setString("RLB_NUM", bkRlbNum);
                st.setBigDecimal("SHOP_ID", slShopId);
                log.info(String.format("validate--RLB_NUM=%s,SHOP_ID=%d", bkRlbNum, slShopId.intValue()));
            } else {
                st.setString("RLB_NUM", slRlbNum);
                st.setBigDecimal("SHOP_ID", slShopId);
                log.info(String.format("validate--RLB_NUM=%s,SHOP_ID=%d", slRlbNum, slShopId.intValue()));
            }
            RecordSetHelper.loadFromResultSet(st.executeQuery(), slRlbPayDs);
            // hasSapPay becomes true as soon as the original side shows a pay-mode code of SAP.
            boolean hasSapPay = false;
            for (int i = 0; i < slRlbPayDs.recordCount(); i++) {
                if ( slRlbPayDs.getRecord(i).getField("PAY_MODE_CODE").getString().equals("SAP")) {
                    hasSapPay = true;
                    break;
                }
            }
            log.info(String.format("hasSapPay=%s", hasSapPay ? "T" : "F"));
            if (hasSapPay) {
                String errNotice = "原小票有SAP储值卡支付，需整单退";
                //SAP 支付 需要整单退
                log.info(String.format("slRlbPayDs.recordCount()=%d,rlbPayDs.recordCount()=%d",
                    slRlbPayDs.recordCount(), rlbPayDs.recordCount()));
              //判断是否整单退 明细数量
                if (slRlbPayDs.recordCount() != rlbPayDs.recordCount()){
                    throw new Exception(errNotice);
                 }
                // With SAP on the original, the returns must mirror it exactly, with the same pay
                // modes and equal absolute totals. For example, an original of SAP 100 and CASH 50
                // against returns of SAP -100 alone fails the count check; returns of SAP -100 and
                // CASH -30 fail on CASH.
                for (int i = 0; i < slRlbPayDs.recordCount(); i++) {
                    String payModeCode = slRlbPayDs.getRecord(i).getField("PAY_MODE_CODE").getString();
                    log.info(String.format("payModeCode=%s", payModeCode));
                    int locate = rlbPayDs.locate(0, new String[]{"PAY_MODE_CODE"}, new Object[]{payModeCode}, 0);
                    log.info(String.format("locate=%d", locate));
                    if (locate < 0) {
                        throw new Exception(errNotice);
                    }
                    // abs() lets negative return totals compare against positive sale totals.
                    BigDecimal slPayVal = (slRlbPayDs.getRecord(i).getField("PAY_VAL")).getNumber().abs();
                    BigDecimal payVal = (rlbPayDs.getRecord(locate).getField("PAY_VAL")).getNumber().abs();
                    log.info(String.format("slRlbPayDs.payVal=%s,rlbPayDs.payVal=%s", slPayVal.toString(), payVal.toString()));
                    if (slPayVal.compareTo(payVal) != 0)
                        throw new Exception(errNotice);
                }
                } else {
                // Without SAP, each pay mode on the return side must exist on the original, and
                // its absolute total may not exceed the original's; modes the returns leave unused
                // are allowed. For example, an original of CASH 80 accepts returns of CASH -60 but
                // rejects CASH -90.
                for (int i = 0; i < rlbPayDs.recordCount(); i++) {
                    String payModeCode = rlbPayDs.getRecord(i).getField("PAY_MODE_CODE").getString();
                    int locate = slRlbPayDs.locate(0, new String[]{"PAY_MODE_CODE"}, new Object[]{payModeCode}, 0);
                    if (locate < 0) {
                        throw new Exception(String.format("原小票无此支付方式[%s]", payModeCode));
                    } else {
                        if ((rlbPayDs.getRecord(i).getField("PAY_VAL")).getNumber().abs().compareTo((slRlbPayDs.getRecord(locate).getField("PAY_VAL")).getNumber().abs()) > 0) {
                            throw new Exception("不能大于原小票的对应支付方式的金额");
                        }
                    }
                }

            }
        }
        //判断Sap支付过就不能再支付了
        {
            // This check runs for every receipt, whatever its kind or link to an original.
            st.prepare(SQL_CHECK_SAP);
            st.setString("RLB_NUM", rlbNum);
            st.setBigDecimal("SHOP_ID", shopId);
            ResultSet rs = st.executeQuery();
            // Any row means the HAVING COUNT > 1 matched, so a SAP reference is repeated.
            if (rs.next()){
                throw new Exception("SAP充储值卡单张小票不允许多次使用");
            }
        }


    }

    private void registerSendSapTask(NamedStatement st, Object key) throws Exception {
        BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
        String rlbNum = (String) ((Object[]) key)[1];
        st.prepare(SQL_SELECT);
        st.setBigDecimal("SHOP_ID", shopId);
        st.setString("RLB_NUM", rlbNum);
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // Exactly one row is required; zero rows, which includes receipts whose unit is not an
        // owner-1 partner, register nothing.
        if (ds.recordCount() == 1) {
            //普通会员
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_RLB_SEND");
            taskEntity.setSrcDocNum(rlbNum);
            taskEntity.setSrcDocType("RLB");
            taskEntity.setSrcDocUnitId(shopId);
            InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
            interfaceTaskHome.register(taskEntity);
            //电子会员 注册发送V5任务
            BigDecimal custId = (ds.getRecord(0).getField("CUST_ID")).getNumber();
            if (custId != null && custId.intValue() > 0) {
                taskEntity.setTypeCode("TALDEVO_RLB_SEND1");
                interfaceTaskHome.register(taskEntity);
            }
        }
    }

    /**
     * Only receipts whose RLB_ATTR_1 is DZ001 get a TALDEVO_RLB_SEND2 task.
     */
    private void registerSendMtmTask(NamedStatement st, Object key) throws Exception {
        BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
        String rlbNum = (String) ((Object[]) key)[1];
        /*
        源单号
        交易号
        */
        st.prepare(SQL_SELECT_MTM);
        st.setBigDecimal("SHOP_ID", shopId);
        st.setString("RLB_NUM", rlbNum);
        st.setString("RLB_ATTR_1", "DZ001");
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        // One row means the receipt exists and its RLB_ATTR_1 is DZ001.
        if (ds.recordCount() == 1) {
            //MTM
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTypeCode("TALDEVO_RLB_SEND2");
            taskEntity.setSrcDocNum(rlbNum);
            taskEntity.setSrcDocType("RLB");
            taskEntity.setSrcDocUnitId(shopId);
            InterfaceTaskHome interfaceTaskHome = (InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class);
            interfaceTaskHome.register(taskEntity);
        }
    }

    private void sendBkToMtm(NamedStatement st, Object key)throws Exception {
        BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
        String rlbNum = (String) ((Object[]) key)[1];
        st.prepare(SQL_SELECT_BK_MTM);
        st.setBigDecimal("SHOP_ID", shopId);
        st.setString("RLB_NUM", rlbNum);
        st.setString("RLB_ATTR_1", "DZ001");
        // Only kind B receipts whose BK_RLB_NUM points at a DZ001 receipt in the same shop reach
        // the remote call.
        st.setString("RLB_KIND", "B");
        RecordSet ds = new RecordSet();
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        if (ds.recordCount() == 1) {
            String bkRlbNum = (ds.getRecord(0).getField("BK_RLB_NUM")).getString();
            WSUnsubscribeStub.Unsubscribe request = new WSUnsubscribeStub.Unsubscribe();
            request.setPaper(bkRlbNum);
            String url = (String) Configure.Ip4cTopic.get("URL_TALDEVO_BK_RLB_SEND_TO_MTM");
            // SOAP_TIMEOUT must be a numeric string in milliseconds; Long.valueOf throws if it is
            // missing or not a number.
            long timeout = Long.valueOf((String) Configure.Ip4cTopic.get("SOAP_TIMEOUT"));
            WSUnsubscribeStub stub = new WSUnsubscribeStub(url);
            stub._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
            log.info(String.format("退订小票发送mtm,请求内容{Paper=%s} ", bkRlbNum));
            WSUnsubscribeStub.UnsubscribeResponse response = stub.unsubscribe(request);
            log.info(String.format("退订小票发送mtm,响应内容{UnsubscribeResult=%s} ", response.getUnsubscribeResult()));
            // Any result other than S, including null, throws, and run then fails with the
            // returned text.
            if (!"S".equals(response.getUnsubscribeResult())) {
                throw new Exception("MTM接口返回:" + response.getUnsubscribeResult());
            }
        }
    }
}
