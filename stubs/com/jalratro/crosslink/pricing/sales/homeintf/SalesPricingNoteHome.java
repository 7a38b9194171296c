// Stand-in for the ERP's sales pricing note (SPN, lines SPN_DTL, scope SPN_SCP) service interface (the members the project calls).
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface SalesPricingNoteHome {
    boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean confirm(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean check(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean execute(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
