// Stand-in for the ERP's purchase price service interface (the members the project calls).
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface PurchasePriceHome {
    boolean get(BigDecimal unitId, BigDecimal partnerId, String priceType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) throws RemoteException;
}
