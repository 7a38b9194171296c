// Stand-in for the workbench's system parameter service: the values of SYS_PARAMETER; an unknown code is an error.
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SysParameterWaiter implements SysParameterHome {
    @Override
    public String getValue(String code) throws RemoteException {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT PARAM_VALUE FROM SYS_PARAMETER WHERE PARAM_CODE = ?")) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new RemoteException("系统参数[" + code + "]不存在");
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }
}
