// Stand-in for the econnect client's remote proxy: the server runs in this process, so a stub is the waiter's @TxMode proxy.
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Session;

public class RMIProxy {

    public RMIProxy(Session session) {
    }

    /** X (or XHome) gives the proxy of XWaiter, as WaiterFactory.getWaiter. */
    public Object newStub(Class<?> intf) {
        return WaiterFactory.getWaiter(intf);
    }
}
