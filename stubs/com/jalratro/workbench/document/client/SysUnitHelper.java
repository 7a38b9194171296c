// Stand-in for the workbench's unit lookup: a unit of a type by its number under the owner (SYS_UNIT_OWNER, SYS_UNIT).
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

import java.awt.Component;
import java.math.BigDecimal;

public class SysUnitHelper {
    /** UNIT_ID, UNIT_NUM (the number under the owner) and UNIT_NAME of the owner's units; the owner is the first parameter. */
    public static final String SQL_OWNER_UNITS = "SELECT U.UNIT_ID, O.UNIT_NUM, U.UNIT_NAME, U.UNIT_TYPE FROM SYS_UNIT_OWNER O "
            + "INNER JOIN SYS_UNIT U ON (U.UNIT_ID = O.UNIT_ID) WHERE O.OWNER_ID = ?";

    /** The unit in outData.value ([0]); false with "unit [num] does not exist" when the owner has none of the type by that number. */
    public static boolean get(BigDecimal ownerId, String unitNum, String unitType, boolean exact, Component owner, VariantHolder<Object> outData,
            VariantHolder<String> errMsg) {
        return ErpQuery.find(unitType, unitNum, outData, errMsg, SQL_OWNER_UNITS + " AND O.UNIT_NUM = ? AND U.UNIT_TYPE = ?", ownerId, unitNum,
                unitType);
    }
}
