// Stand-in for the econnect framework's list contract of a remote service.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface EntityListable {
    boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException;
}
