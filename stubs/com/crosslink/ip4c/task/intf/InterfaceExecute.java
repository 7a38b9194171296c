// Stand-in for the ip4c task platform's execute contract of a task waiter.
package com.crosslink.ip4c.task.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface InterfaceExecute {
    boolean execute(Object key, VariantHolder<String> msg) throws RemoteException;
}
