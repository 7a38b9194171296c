// Stand-in for the ERP's purchase price service: what a unit pays a partner is that partner's sales price to the unit (SALES_PRICE).
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.sales.waiter.SalesPriceWaiter;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.math.BigDecimal;

public class PurchasePriceWaiter implements PurchasePriceHome {
    @Override
    public boolean get(BigDecimal unitId, BigDecimal partnerId, String priceType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) {
        return new SalesPriceWaiter().get(partnerId, unitId, priceType, pscType, prodClsId, price, errMsg);
    }
}
