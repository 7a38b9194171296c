// Stand-in for the workbench's system parameter service interface (the members the project calls).
package com.jalratro.workbench.config.homeintf;

import com.jalratro.econnect.session.RemoteException;

public interface SysParameterHome {
    String getValue(String code) throws RemoteException;
}
