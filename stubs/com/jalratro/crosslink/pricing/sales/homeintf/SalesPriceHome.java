// Stand-in for the ERP's sales price service interface (the members the project calls).
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesPriceHome {
    boolean get(BigDecimal venderId, BigDecimal vendeeId, String xpType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) throws RemoteException;
}
