// Stand-in for the ERP's stock costing service interface (the members the project calls).
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface StockCostHome {
    boolean getByUnit(BigDecimal unitId, BigDecimal partnerId, BigDecimal prodClsId, VariantHolder<BigDecimal> cost,
            VariantHolder<String> errMsg) throws RemoteException;
}
