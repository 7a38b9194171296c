// Stand-in for the ERP's customer (member) document service interface as the client calls it (CustomerHome extends it).
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface Customer {
    /** The customer of the key {CUST_ID, OWNER_ID}: the record sets of CUST, CUST_ITEM, CUST_CARD, CUST_BRAND. */
    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
