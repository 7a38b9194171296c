// Stand-in for the workbench's system information service: the time is the database's.
package com.jalratro.workbench.waiter;

import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

public class SysInformationWaiter implements SysInformationHome {
    @Override
    public Date now() throws RemoteException {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT CURRENT_TIMESTAMP");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getTimestamp(1);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
