// Stand-in for the ERP's transfer note types: a row of TFN_TYPE by its code.
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.homeintf.TfnTypeHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

public class TfnTypeWaiter implements TfnTypeHome {
    @Override
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        return ErpQuery.find("TFN_TYPE", key, data, errMsg, "SELECT * FROM TFN_TYPE WHERE TFN_TYPE = ?", key);
    }
}
