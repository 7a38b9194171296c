// Stand-in for the ERP's purchase price service: the PURCHASE prices of PRICE_LIST (the price scheme type is not used).
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.PriceList;

import java.math.BigDecimal;

public class PurchasePriceWaiter implements PurchasePriceHome {
    @Override
    public boolean get(BigDecimal unitId, BigDecimal partnerId, String priceType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) {
        return PriceList.get("PURCHASE", unitId, partnerId, priceType, prodClsId, price, errMsg);
    }
}
