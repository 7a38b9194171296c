// Stand-in for the ERP's customer (member) document (CUST; item, card and brand lines) service interface (the members the project calls).
package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerHome extends Customer {
    boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean modify(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;
}
