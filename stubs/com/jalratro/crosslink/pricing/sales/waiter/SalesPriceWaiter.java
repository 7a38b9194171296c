// Stand-in for the ERP's sales price service: the SALES prices of PRICE_LIST (the price scheme type is not used).
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.PriceList;

import java.math.BigDecimal;

public class SalesPriceWaiter implements SalesPriceHome {
    @Override
    public boolean get(BigDecimal unitId, BigDecimal partnerId, String priceType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) {
        return PriceList.get("SALES", unitId, partnerId, priceType, prodClsId, price, errMsg);
    }
}
