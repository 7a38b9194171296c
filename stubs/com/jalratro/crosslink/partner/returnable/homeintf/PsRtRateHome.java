// Stand-in for the ERP's returnable rate service interface (the members the project calls).
package com.jalratro.crosslink.partner.returnable.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface PsRtRateHome {
    boolean getByVender(BigDecimal venderId, BigDecimal vendeeId, String pscType, BigDecimal prodClsId, VariantHolder<BigDecimal> rate,
            VariantHolder<String> errMsg) throws RemoteException;
}
