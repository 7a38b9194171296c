// Stand-in for the ERP's sales contract type service: the SLC_TYPE row of a type code, as one record set.
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.sql.PreparedStatement;

public class SlcTypeWaiter implements SlcTypeHome {
    @Override
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT * FROM SLC_TYPE WHERE SLC_TYPE = ?")) {
            ps.setObject(1, key);
            RecordSet set = new RecordSet();
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), set);
            if (set.recordCount() == 0) {
                errMsg.value = "销售合同类型[" + key + "]不存在";
                return false;
            }
            data.value = set;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }
}
