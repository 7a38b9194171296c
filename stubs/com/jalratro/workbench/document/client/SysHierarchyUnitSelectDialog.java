// Stand-in for the workbench's unit selection in a unit hierarchy: its units of the selectable types in a modal list.
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;
import host.SelectDialog;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SysHierarchyUnitSelectDialog {

    /** The chosen units of the hierarchy (UNIT_ID, UNIT_NUM, UNIT_NAME), or null; only the selectable types are listed. */
    public static RecordSet select(Component owner, BigDecimal ownerId, String unitHierId, String[] browseTypes, String[] selectTypes,
            boolean multi) {
        List<Object> params = new ArrayList<>(List.of(ownerId, unitHierId));
        params.addAll(List.of(selectTypes));
        RecordSet units = ErpQuery.query(SysUnitHelper.SQL_OWNER_UNITS + " AND U.UNIT_ID IN (SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL "
                + "WHERE UNIT_HIER_ID = ?) AND U.UNIT_TYPE IN (" + ErpQuery.marks(selectTypes.length) + ") ORDER BY O.UNIT_NUM", params.toArray());
        return SelectDialog.select(owner, "SYS_UNIT_HIER", units, new String[] {"UNIT_NUM", "UNIT_NAME"}, multi);
    }
}
