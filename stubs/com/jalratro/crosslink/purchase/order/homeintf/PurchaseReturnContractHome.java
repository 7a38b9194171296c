// Stand-in for the ERP's purchase return contract (PRC, lines RTC_DTL by RTC_NUM) service interface (the members the project calls).
package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface PurchaseReturnContractHome {
    boolean suspend(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;

    boolean resume(Object key, Object options, VariantHolder<String> errMsg) throws RemoteException;
}
