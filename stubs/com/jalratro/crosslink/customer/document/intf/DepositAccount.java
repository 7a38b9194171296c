// Stand-in for the ERP's deposit account service interface (the members the project calls).
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface DepositAccount {
    /** The account's DA row as a record set of one record. */
    boolean get(BigDecimal daId, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
