// Stand-in for the ERP's retail price service: a retailer's price of a product class in RETAIL_PRICE, the shop's or else the one for all shops.
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import host.ErpQuery;

import java.math.BigDecimal;

public class RetailPriceWaiter implements RetailPriceHome {
    @Override
    public boolean get(BigDecimal retailerId, BigDecimal shopId, String priceType, BigDecimal prodClsId, VariantHolder<PriceValue> price,
            VariantHolder<String> errMsg) {
        try {
            if (ErpQuery.price(price, "SELECT UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE FROM RETAIL_PRICE"
                    + " WHERE RETAILER_ID = ? AND SHOP_ID IN (?, ?) AND PRICE_TYPE = ? AND PROD_CLS_ID = ?"
                    + " ORDER BY CASE WHEN SHOP_ID = ? THEN 0 ELSE 1 END",
                    retailerId, shopId, Global.GLOBAL_ID, priceType, prodClsId, shopId)) {
                return true;
            }
            errMsg.value = String.format("商品类别[%s]没有零售价[%s]", prodClsId, priceType);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
        }
        return false;
    }
}
