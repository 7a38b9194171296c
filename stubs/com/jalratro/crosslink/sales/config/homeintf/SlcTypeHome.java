// Stand-in for the ERP's sales contract type (SLC_TYPE) service interface (the members the project calls).
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface SlcTypeHome {
    boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
