// Stand-in for the ERP's product class (PROD_CLS) with its products (PRODUCT) service interface (the members the project calls).
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface ProductClassHome {
    boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean modify(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;
}
