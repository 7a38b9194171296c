// Stand-in for the workbench's system parameter service: the values of SYS_PARAMETER; an unknown code is an error.
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import host.ErpData;

public class SysParameterWaiter implements SysParameterHome {

    /** The parameter's value, "" when it is set to nothing. */
    @Override
    public String getValue(String code) throws RemoteException {
        RecordSet rows = ErpData.query("SELECT PARAM_VAL FROM SYS_PARAMETER WHERE PARAM_CODE = ?", code);
        if (rows.recordCount() == 0) {
            throw new RemoteException("系统参数[" + code + "]不存在");
        }
        String value = rows.getRecord(0).getField("PARAM_VAL").getString();
        return value == null ? "" : value;
    }
}
