// Stand-in host helper: the ERP's price lists on PRICE_LIST (purchase, sales and retail prices, unit costs).
package host;

import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.math.BigDecimal;

public final class PriceList {
    private PriceList() {
    }

    /**
     * The price of the class of a kind (PURCHASE, SALES, RETAIL, COST) and price type that the unit
     * keeps for the partner (a vendee, vender or shop), or else for every partner (Global.GLOBAL_ID);
     * false with a message when there is none.
     */
    public static boolean get(String kind, BigDecimal unitId, BigDecimal partnerId, String priceType, BigDecimal prodClsId,
            VariantHolder<PriceValue> price, VariantHolder<String> errMsg) {
        RecordSet rows = ErpData.query("SELECT UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE FROM PRICE_LIST WHERE KIND = ? AND UNIT_ID = ? "
                + "AND PRICE_TYPE = ? AND PROD_CLS_ID = ? AND (PARTNER_ID = ? OR PARTNER_ID = ?) ORDER BY CASEWHEN(PARTNER_ID = ?, 0, 1)",
                kind, unitId, priceType, prodClsId, partnerId, Global.GLOBAL_ID, partnerId);
        if (rows.recordCount() == 0) {
            errMsg.value = ErpData.notFound(kind + "_PRICE", prodClsId);
            return false;
        }
        Record row = rows.getRecord(0);
        price.value = new PriceValue();
        price.value.prodClsId = prodClsId;
        price.value.unitPrice = row.getField("UNIT_PRICE").getNumber();
        price.value.discountRate = row.getField("DISC_RATE").getNumber();
        price.value.finalPrice = row.getField("FNL_PRICE").getNumber();
        price.value.taxRate = row.getField("TAX_RATE").getNumber();
        return true;
    }
}
