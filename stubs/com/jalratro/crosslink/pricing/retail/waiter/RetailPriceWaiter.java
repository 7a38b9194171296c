// Stand-in for the ERP's retail price service: a retailer's price of a product class in RETAIL_PRICE, the shop's or else the one for all shops.
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RetailPriceWaiter implements RetailPriceHome {
    @Override
    public boolean get(BigDecimal retailerId, BigDecimal shopId, String priceType, BigDecimal prodClsId, VariantHolder<PriceValue> price,
            VariantHolder<String> errMsg) {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE"
                + " FROM RETAIL_PRICE WHERE RETAILER_ID = ? AND SHOP_ID IN (?, ?) AND PRICE_TYPE = ? AND PROD_CLS_ID = ?"
                + " ORDER BY CASE WHEN SHOP_ID = ? THEN 0 ELSE 1 END")) {
            Object[] values = {retailerId, shopId, Global.GLOBAL_ID, priceType, prodClsId, shopId};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    errMsg.value = String.format("商品类别[%s]没有零售价[%s]", prodClsId, priceType);
                    return false;
                }
                PriceValue value = new PriceValue();
                value.prodClsId = prodClsId;
                value.unitPrice = rs.getBigDecimal(1);
                value.discountRate = rs.getBigDecimal(2);
                value.finalPrice = rs.getBigDecimal(3);
                value.taxRate = rs.getBigDecimal(4);
                price.value = value;
                return true;
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }
}
