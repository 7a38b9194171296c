// Stand-in for the ERP's stock service: the stock on hand of the signed-in unit's warehouses (WAREH_STK), by product.
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class StockWaiter implements Stock {
    private static final String PRODUCT = "B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, "
            + "B.SPEC_ID, C.SPEC_GRP_ID, C.QTY_DIGIT";

    /**
     * One row per product (and per warehouse when group WAREHOUSE is not blank) with STK_ON_HAND, for
     * the filter's conditions on the product columns; the scope is not used.
     */
    @Override
    public boolean list(int scope, HashMap<String, String> group, HashMap<String, Object> filter, VariantHolder<Object> data,
            VariantHolder<String> errMsg) {
        try {
            boolean byWarehouse = group.get("WAREHOUSE") != null && !group.get("WAREHOUSE").isEmpty();
            String columns = PRODUCT + (byWarehouse ? ", A.WAREH_ID" : "");
            Map<String, String> fields = new HashMap<>();
            for (String column : PRODUCT.split(", ")) {
                fields.put(column.substring(2), column);
            }
            fields.put("STK_ON_HAND", null);
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(st, "SELECT " + columns + ", SUM(A.STK_ON_HAND) AS STK_ON_HAND FROM ((WAREH_STK A "
                    + "INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)", "W.OWNER_ID = :OWNER_ID", columns, "", "B.PROD_CODE", filter, fields);
            st.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            RecordSet rows = data.value instanceof RecordSet ? (RecordSet) data.value : new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rows);
            st.close();
            data.value = rows;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }
}
