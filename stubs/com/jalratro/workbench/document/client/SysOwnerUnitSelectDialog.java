// Stand-in for the workbench's unit selection: the owner's units of a type in a modal list.
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;
import java.math.BigDecimal;

public class SysOwnerUnitSelectDialog {

    /** The chosen units (UNIT_ID, UNIT_NUM, UNIT_NAME), or null; the fourth and last arguments are not used. */
    public static RecordSet select(Component owner, BigDecimal ownerId, String unitType, Object excluded, boolean multi, boolean all) {
        RecordSet units = ErpQuery.query(SysUnitHelper.SQL_OWNER_UNITS + " AND U.UNIT_TYPE = ? ORDER BY O.UNIT_NUM", ownerId, unitType);
        return SelectDialog.select(owner, unitType, units, new String[] {"UNIT_NUM", "UNIT_NAME"}, multi);
    }
}
