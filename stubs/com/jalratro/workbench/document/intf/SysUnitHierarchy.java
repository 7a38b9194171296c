// Stand-in for the workbench's unit hierarchy service interface (the members the project calls).
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysUnitHierarchy {
    boolean getNode(String unitHierId, BigDecimal ownerId, String unitNum, String[] unitTypes, VariantHolder<Object> outData,
            VariantHolder<String> errMsg) throws RemoteException;
}
