// Stand-in for the ERP's goods receiving task service interface (the members the project calls).
package com.jalratro.crosslink.logistics.receiving.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Map;

public interface GoodsReceivingTask {
    boolean generate(String taskDocType, BigDecimal taskDocUnitId, String taskDocNum, Map<String, Object> options,
            VariantHolder<Object> grnNumber, VariantHolder<String> errMsg) throws RemoteException;
}
