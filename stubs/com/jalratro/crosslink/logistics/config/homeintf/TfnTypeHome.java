// Stand-in for the ERP's transfer note type service interface (the members the project calls).
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface TfnTypeHome {
    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
