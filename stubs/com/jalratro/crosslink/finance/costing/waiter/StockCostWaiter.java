// Stand-in for the ERP's stock costing service: a unit's cost of a product class in STOCK_COST, the partner's or else the one for all.
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

import java.math.BigDecimal;

public class StockCostWaiter implements StockCostHome {
    @Override
    public boolean getByUnit(BigDecimal unitId, BigDecimal partnerId, BigDecimal prodClsId, VariantHolder<BigDecimal> cost,
            VariantHolder<String> errMsg) {
        VariantHolder<Object> rows = new VariantHolder<>();
        if (!ErpQuery.find("COST_PRICE", prodClsId, rows, errMsg, "SELECT UNIT_COST FROM STOCK_COST WHERE UNIT_ID = ? AND PROD_CLS_ID = ? "
                + "AND PARTNER_ID IN (?, ?) ORDER BY CASE WHEN PARTNER_ID = ? THEN 0 ELSE 1 END", unitId, prodClsId, partnerId, Global.GLOBAL_ID,
                partnerId)) {
            return false;
        }
        cost.value = ((RecordSet) rows.value).getRecord(0).getField("UNIT_COST").getNumber();
        return true;
    }
}
