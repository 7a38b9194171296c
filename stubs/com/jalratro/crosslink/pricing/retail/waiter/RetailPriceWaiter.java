// Stand-in for the ERP's retail price service: the RETAIL prices of PRICE_LIST, by unit and shop (or warehouse).
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.PriceList;

import java.math.BigDecimal;

public class RetailPriceWaiter implements RetailPriceHome {
    @Override
    public boolean get(BigDecimal unitId, BigDecimal shopId, String priceType, BigDecimal prodClsId, VariantHolder<PriceValue> price,
            VariantHolder<String> errMsg) {
        return PriceList.get("RETAIL", unitId, shopId, priceType, prodClsId, price, errMsg);
    }
}
