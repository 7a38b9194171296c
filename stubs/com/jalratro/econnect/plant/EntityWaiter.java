// Stand-in for the econnect framework's contract of a remote document service: structure, get, add, modify, remove.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface EntityWaiter {
    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;

    boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
            VariantHolder<String> errMsg) throws RemoteException;

    boolean remove(Object key, VariantHolder<String> errMsg) throws RemoteException;
}
