// Stand-in for the ERP's sales return contract (SRC, lines RTC_DTL by RTC_NUM) service interface (the members the project calls).
package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface SalesReturnContractHome {
    boolean suspend(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean resume(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean abolish(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
