// Stand-in for the workbench's unit hierarchy service: a unit of the hierarchy by its number under the owner.
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import host.ErpQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SysUnitHierarchyWaiter implements SysUnitHierarchy {

    /** The unit (UNIT_ID, UNIT_NUM, UNIT_NAME) in outData.value; false with a message when the hierarchy has none of the types by that number. */
    @Override
    public boolean getNode(String unitHierId, BigDecimal ownerId, String unitNum, String[] unitTypes, VariantHolder<Object> outData,
            VariantHolder<String> errMsg) {
        List<Object> params = new ArrayList<>(List.of(ownerId, unitNum, unitHierId));
        params.addAll(List.of(unitTypes));
        return ErpQuery.find("SYS_UNIT_HIER", unitNum, outData, errMsg, SysUnitHelper.SQL_OWNER_UNITS + " AND O.UNIT_NUM = ? AND U.UNIT_ID IN "
                + "(SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = ?) AND U.UNIT_TYPE IN (" + ErpQuery.marks(unitTypes.length) + ")",
                params.toArray());
    }
}
