// Stand-in for the ERP's stock service interface (the members the project calls).
package com.jalratro.crosslink.logistics.stock.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface Stock {
    boolean list(int scope, HashMap<String, String> group, HashMap<String, Object> filter, VariantHolder<Object> data,
            VariantHolder<String> errMsg) throws RemoteException;
}
