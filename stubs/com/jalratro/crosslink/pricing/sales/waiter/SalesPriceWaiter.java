// Stand-in for the ERP's sales price service: the price of a product class in SALES_PRICE from a vender (null: the session's unit) to a vendee (of any scheme type when it is null).
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import host.ErpQuery;

import java.math.BigDecimal;

public class SalesPriceWaiter implements SalesPriceHome {
    @Override
    public boolean get(BigDecimal venderId, BigDecimal vendeeId, String xpType, String pscType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) {
        try {
            if (ErpQuery.price(price, "SELECT UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE FROM SALES_PRICE"
                    + " WHERE VENDER_ID = ? AND VENDEE_ID = ? AND XP_TYPE = ? AND PSC_TYPE = COALESCE(?, PSC_TYPE) AND PROD_CLS_ID = ?",
                    venderId != null ? venderId : WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), vendeeId, xpType,
                    pscType, prodClsId)) {
                return true;
            }
            errMsg.value = String.format("商品类别[%s]没有销售价", prodClsId);
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
        }
        return false;
    }
}
