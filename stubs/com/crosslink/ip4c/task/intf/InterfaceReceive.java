// Stand-in for the ip4c task platform's receive contract: data pushed by the ip4c receiver.
package com.crosslink.ip4c.task.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface InterfaceReceive {
    boolean receive(Object data, VariantHolder<Object> taskData, VariantHolder<String> errMsg) throws RemoteException;
}
