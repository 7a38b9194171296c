// Stand-in for the workbench's reference number service interface (the members the project calls).
package com.jalratro.workbench.config.homeintf;

import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysRefNumberHome {
    Object fetch(String code, BigDecimal unitId, int count) throws RemoteException;
}
