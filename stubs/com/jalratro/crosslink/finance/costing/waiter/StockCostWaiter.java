// Stand-in for the ERP's stock costing service: the unit cost is the COST price of PRICE_LIST (price type UC).
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.PriceList;

import java.math.BigDecimal;

public class StockCostWaiter implements StockCostHome {
    @Override
    public boolean getByUnit(BigDecimal unitId, BigDecimal partnerId, BigDecimal prodClsId, VariantHolder<BigDecimal> cost,
            VariantHolder<String> errMsg) {
        VariantHolder<PriceValue> price = new VariantHolder<>();
        if (!PriceList.get("COST", unitId, partnerId, "UC", prodClsId, price, errMsg)) {
            return false;
        }
        cost.value = price.value.unitPrice;
        return true;
    }
}
