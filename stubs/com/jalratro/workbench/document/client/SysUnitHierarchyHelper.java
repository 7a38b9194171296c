// Stand-in for the workbench's unit hierarchies: those the signed-in unit belongs to (SYS_UNIT_HIER, SYS_UNIT_HIER_DTL).
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

public class SysUnitHierarchyHelper {

    /** UNIT_HIER_ID and UNIT_HIER_NAME of the hierarchies the signed-in unit is part of. */
    public static RecordSet getJoinedRecordSet() {
        return ErpQuery.query("SELECT UNIT_HIER_ID, UNIT_HIER_NAME FROM SYS_UNIT_HIER WHERE UNIT_HIER_ID IN "
                + "(SELECT UNIT_HIER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = ?) ORDER BY UNIT_HIER_ID", Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    }
}
