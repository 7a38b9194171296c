// Stand-in for the ip4c platform's id lookups on the ERP tables: an unknown code is an error, or null when not required.
package com.crosslink.ip4c.utils.waiter;

import com.crosslink.ip4c.utils.exception.NotExistException;
import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class GetIdUtils {

    /** The first row's numeric columns for the code, or an error (when required) or nulls. */
    static BigDecimal[] lookup(NamedStatement st, String sql, String code, String label, String what, boolean required,
            int columns) throws Exception {
        st.prepare(sql);
        st.setString("CODE", code);
        ResultSet rs = st.executeQuery();
        BigDecimal[] ids = new BigDecimal[columns];
        if (rs.next()) {
            for (int i = 0; i < columns; i++) {
                ids[i] = rs.getBigDecimal(i + 1);
            }
        } else if (required) {
            rs.close();
            throw new NotExistException(label == null || label.isEmpty() ? what : label, code);
        }
        rs.close();
        return ids;
    }

    public static BigDecimal getUnitId(NamedStatement st, String unitCode, String label) throws Exception {
        return getUnitId(st, unitCode, label, true);
    }

    public static BigDecimal getUnitId(NamedStatement st, String unitCode, String label, boolean required) throws Exception {
        return lookup(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE", unitCode, label, "组织代码", required, 1)[0];
    }

    /** {customer id, owner id} of the customer whose person has the code. */
    public static BigDecimal[] getCustId(NamedStatement st, String custCode, String label) throws Exception {
        return getCustId(st, custCode, label, true);
    }

    public static BigDecimal[] getCustId(NamedStatement st, String custCode, String label, boolean required) throws Exception {
        return lookup(st, "SELECT A.CUST_ID, A.OWNER_ID FROM CUST A INNER JOIN SYS_PRSNL B ON A.CUST_ID = B.PRSNL_ID"
                + " WHERE B.PRSNL_CODE = :CODE", custCode, label, "顾客编码", required, 2);
    }

    public static BigDecimal getUserId(NamedStatement st, String userCode, String label) throws Exception {
        return lookup(st, "SELECT USER_ID FROM SYS_USER WHERE USER_CODE = :CODE", userCode, label, "用户代码", true, 1)[0];
    }

    public static BigDecimal getEmplId(NamedStatement st, String emplCode, String label) throws Exception {
        return getEmplId(st, emplCode, label, true);
    }

    public static BigDecimal getEmplId(NamedStatement st, String emplCode, String label, boolean required) throws Exception {
        return lookup(st, "SELECT EMPL_ID FROM EMPLOYEE WHERE EMPL_NUM = :CODE", emplCode, label, "员工编码", required, 1)[0];
    }

    /** A shop is a unit of type S. */
    public static BigDecimal getShopId(NamedStatement st, String shopCode, String label) throws Exception {
        return getShopId(st, shopCode, label, true);
    }

    public static BigDecimal getShopId(NamedStatement st, String shopCode, String label, boolean required) throws Exception {
        return lookup(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE AND UNIT_TYPE = 'S'", shopCode, label, "门店代码",
                required, 1)[0];
    }

    public static BigDecimal getShopOwnerId(NamedStatement st, String shopCode, String label) throws Exception {
        return lookup(st, "SELECT OWNER_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE AND UNIT_TYPE = 'S'", shopCode, label, "门店代码",
                true, 1)[0];
    }

    /** {product id, product class id}. */
    public static BigDecimal[] getProdId(NamedStatement st, String prodCode, String label) throws Exception {
        return lookup(st, "SELECT PROD_ID, PROD_CLS_ID FROM PRODUCT WHERE PROD_CODE = :CODE", prodCode, label, "商品代码", true, 2);
    }

    public static BigDecimal getPayModeId(NamedStatement st, String payModeCode, String label) throws Exception {
        return lookup(st, "SELECT PAY_MODE_ID FROM PAY_MODE WHERE PAY_MODE_CODE = :CODE", payModeCode, label, "支付方式代码", true, 1)[0];
    }

    public static BigDecimal getColorId(NamedStatement st, String colorCode, String label) throws Exception {
        return lookup(st, "SELECT COLOR_ID FROM COLOR WHERE COLOR_CODE = :CODE", colorCode, label, "颜色代码", true, 1)[0];
    }

    /** The current account between the vender and the vendee unit. */
    public static BigDecimal getCaId(NamedStatement st, String venderCode, String vendeeCode, String label) throws Exception {
        return lookup(st, "SELECT A.CA_ID FROM (CA A INNER JOIN SYS_UNIT B ON A.VENDER_ID = B.UNIT_ID) INNER JOIN SYS_UNIT C"
                + " ON A.VENDEE_ID = C.UNIT_ID WHERE CONCAT(B.UNIT_CODE, ',', C.UNIT_CODE) = :CODE", venderCode + "," + vendeeCode,
                label, "往来账户", true, 1)[0];
    }

    /** A vendee (buyer) is a unit. */
    public static BigDecimal getVendeeId(NamedStatement st, String vendeeCode, String label) throws Exception {
        return lookup(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE", vendeeCode, label, "采购商代码", true, 1)[0];
    }

    /** A warehouse is a unit of type W. */
    public static BigDecimal getWarehId(NamedStatement st, String warehCode, String label) throws Exception {
        return lookup(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE AND UNIT_TYPE = 'W'", warehCode, label, "仓库代码", true,
                1)[0];
    }

    public static BigDecimal getProdClsId(NamedStatement st, String prodClsCode, String label) throws Exception {
        return lookup(st, "SELECT PROD_CLS_ID FROM PROD_CLS WHERE PROD_CLS_CODE = :CODE", prodClsCode, label, "商品类别代码", true, 1)[0];
    }
}
