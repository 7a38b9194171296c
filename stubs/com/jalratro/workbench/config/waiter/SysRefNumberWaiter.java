// Stand-in for the workbench's reference numbers: drawn from SYS_REF_NUMBER per unit, as the document homes number theirs.
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import host.DocumentHome;

import java.math.BigDecimal;

public class SysRefNumberWaiter implements SysRefNumberHome {

    /** Draws count numbers of the code (TFP_NUM gives TFP00000001, ...) and returns the first. */
    @Override
    public Object fetch(String code, BigDecimal unitId, int count) throws RemoteException {
        try {
            String first = null;
            for (int i = 0; i < count; i++) {
                String number = String.format("%s%08d", code.replaceAll("_NUM$", ""), DocumentHome.nextValue(code, unitId, null, null).longValue());
                first = first == null ? number : first;
            }
            return first;
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
