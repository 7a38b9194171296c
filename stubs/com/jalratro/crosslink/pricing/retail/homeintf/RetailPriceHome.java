// Stand-in for the ERP's retail price service interface (the members the project calls).
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface RetailPriceHome {
    boolean get(BigDecimal retailerId, BigDecimal shopId, String priceType, BigDecimal prodClsId, VariantHolder<PriceValue> price,
            VariantHolder<String> errMsg) throws RemoteException;
}
