// Stand-in for the ERP's goods receipt note (GRN, lines GRN_DTL) service interface (the members the project and the receiving task call).
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface GoodsReceiptNoteHome {
    boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean modify(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean confirm(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean receive(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
