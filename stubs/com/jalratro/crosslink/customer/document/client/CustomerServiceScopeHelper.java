// Stand-in for the ERP's service scopes: the unit hierarchies whose customers or deposit accounts a unit serves (CUST_SV_SCOPE).
package com.jalratro.crosslink.customer.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

import java.math.BigDecimal;

public class CustomerServiceScopeHelper {
    public static final String BUSINESS_CUSTOMER = "CUST";
    public static final String BUSINESS_DEPOSIT = "DA";

    /** UNIT_HIER_ID of each hierarchy the unit (the session's own when null) serves in the business. */
    public static RecordSet getRecordSet(Object unused, BigDecimal unitId, String business) {
        BigDecimal unit = unitId != null ? unitId : (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        return ErpQuery.query("SELECT UNIT_HIER_ID FROM CUST_SV_SCOPE WHERE UNIT_ID = ? AND BUSINESS = ? ORDER BY UNIT_HIER_ID", unit, business);
    }
}
