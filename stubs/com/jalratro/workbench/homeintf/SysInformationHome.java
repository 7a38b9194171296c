// Stand-in for the workbench's system information service interface (the members the project calls).
package com.jalratro.workbench.homeintf;

import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

public interface SysInformationHome {
    Date now() throws RemoteException;
}
