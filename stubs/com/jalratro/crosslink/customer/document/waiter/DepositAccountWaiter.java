// Stand-in for the ERP's deposit account service: the accounts of table DA.
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

import java.math.BigDecimal;

public class DepositAccountWaiter implements DepositAccount {

    public boolean get(BigDecimal daId, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        RecordSet account = ErpQuery.query("SELECT * FROM DA WHERE DA_ID = ?", daId);
        if (account.recordCount() == 0) {
            errMsg.value = "存款账户[" + daId + "]不存在";
            return false;
        }
        data.value = account;
        return true;
    }
}
