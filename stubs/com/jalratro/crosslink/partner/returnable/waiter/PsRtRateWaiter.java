// Stand-in for the ERP's returnable rate service: the rate in PS_RT_RATE from a vender (null: the session's unit) to a vendee, null when none is set.
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PsRtRateWaiter implements PsRtRateHome {
    @Override
    public boolean getByVender(BigDecimal venderId, BigDecimal vendeeId, String pscType, BigDecimal prodClsId, VariantHolder<BigDecimal> rate,
            VariantHolder<String> errMsg) {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT RTNA_RATE FROM PS_RT_RATE"
                + " WHERE VENDER_ID = ? AND VENDEE_ID = ? AND PSC_TYPE = ? AND PROD_CLS_ID = ?")) {
            Object[] values = {venderId != null ? venderId : WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), vendeeId,
                pscType, prodClsId};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rate.value = rs.next() ? rs.getBigDecimal(1) : null;
                return true;
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }
}
