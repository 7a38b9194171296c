// Stand-in helper: the CRM behind the VIC web-service stubs of .wsdl and .wsdl.prd, on tables CRM_*; nothing leaves the machine.
package host;

import com.crosslink.ip4c.common.utils.LogHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.taldevo.crosslink.ip4ctask.entity.RlbSendToCrmEntity;

import java.util.Objects;

public final class CrmSystem {
    /** The CRM system a stub calls: the production one (.wsdl.prd) or the test one (.wsdl). */
    public static final String PRD = "PRD";
    public static final String TEST = "TEST";

    private CrmSystem() {
    }

    /** Creates a member from the customer's record and attributes; returns its new member code. */
    public static String createMember(String system, RecordSet cust, RecordSet attrs) throws Exception {
        StringBuilder data = new StringBuilder();
        LogHelper.render(cust, data, 0);
        LogHelper.render(attrs, data, 0);
        return RemoteDb.call(() -> {
            String code = String.format("M%08d", next());
            RemoteDb.update("INSERT INTO CRM_MEMBER (MEMBER_CODE, FULL_NAME, MOBILE_NUM, MEMBER_DATA, SYSTEM, ENDPOINT)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", code, cust.getRecord(0).getField("FULL_NAME").getString(),
                    cust.getRecord(0).getField("MOBILE_NUM").getString(), data.toString(), system,
                    Settings.get("URL_TALDEVO_CUST_ADD_SEND_TO_CRM"));
            return code;
        });
    }

    /** Stores a retail slip as an order; returns the CRM's reply. */
    public static String newOrder(String system, RlbSendToCrmEntity order) throws Exception {
        return RemoteDb.call(() -> {
            long id = next();
            RemoteDb.update("INSERT INTO CRM_ORDER (ORDER_ID, ORDER_NUM, MEMBER_CODE, POINTS, VOUCHER_NUM, ORDER_DATE, AMOUNT,"
                    + " DIVISION, SYSTEM, ENDPOINT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, order.getOrderNum(),
                    order.getSMemberId(), order.getSPoints(), order.getSVoucherNum(), order.getSDate(), order.getSAmount(),
                    order.getSDivision(), system, Settings.get("URL_TALDEVO_RLB_SEND_TO_CRM"));
            return String.format("订单[%s]已接收,CRM单号%d", order.getOrderNum(), id);
        });
    }

    /** Issues a voucher per row (CUST_CODE, QTY, PNT, SHOP_CODE, PROD_CODE, LST_PRICE); returns their numbers. */
    public static String newVoucher(String system, RecordSet ds) throws Exception {
        return RemoteDb.call(() -> {
            StringBuilder nums = new StringBuilder();
            for (int i = 0; i < ds.recordCount(); i++) {
                String num = String.format("V%08d", next());
                RemoteDb.update("INSERT INTO CRM_VOUCHER (VOUCHER_NUM, MEMBER_CODE, SHOP_CODE, PROD_CODE, QTY, POINTS, AMOUNT,"
                        + " SYSTEM, ENDPOINT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", num,
                        ds.getRecord(i).getField("CUST_CODE").getString(), ds.getRecord(i).getField("SHOP_CODE").getString(),
                        ds.getRecord(i).getField("PROD_CODE").getString(), ds.getRecord(i).getField("QTY").getNumber(),
                        ds.getRecord(i).getField("PNT").getNumber(), ds.getRecord(i).getField("LST_PRICE").getNumber(), system,
                        Settings.get("URL_TALDEVO_PEB_SEND_TO_CRM"));
                nums.append(i == 0 ? "" : ",").append(num);
            }
            return nums.toString();
        });
    }

    /** Redeems a voucher of the member for the amount paid; an unknown, another's or a used voucher fails. */
    public static String redeemVoucher(String system, String voucherNum, String payVal, String memberCode) throws Exception {
        return RemoteDb.call(() -> {
            Object[] voucher = RemoteDb.first("SELECT MEMBER_CODE FROM CRM_VOUCHER WHERE VOUCHER_NUM = ?", voucherNum);
            if (voucher == null) {
                throw new Exception(String.format("券号[%s]不存在", voucherNum));
            }
            if (!Objects.equals(voucher[0], memberCode)) {
                throw new Exception(String.format("券号[%s]不属于会员[%s]", voucherNum, memberCode));
            }
            if (RemoteDb.first("SELECT 1 FROM CRM_VOUCHER_USE WHERE VOUCHER_NUM = ?", voucherNum) != null) {
                throw new Exception(String.format("券号[%s]已使用", voucherNum));
            }
            RemoteDb.update("INSERT INTO CRM_VOUCHER_USE (VOUCHER_NUM, MEMBER_CODE, PAY_VAL, SYSTEM, ENDPOINT) VALUES (?, ?, ?, ?, ?)",
                    voucherNum, memberCode, payVal, system, Settings.get("URL_TALDEVO_VOUCHERNUM_SEND_TO_CRM"));
            return "S";
        });
    }

    private static long next() throws Exception {
        return ((Number) RemoteDb.first("SELECT NEXT VALUE FOR CRM_SEQ")[0]).longValue();
    }
}
