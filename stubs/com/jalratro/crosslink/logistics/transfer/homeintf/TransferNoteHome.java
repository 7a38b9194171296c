// Stand-in for the ERP's transfer note (TFN) service interface (the members the project calls).
package com.jalratro.crosslink.logistics.transfer.homeintf;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface TransferNoteHome {
    boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean confirm(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean check(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
