// Stand-in for the ERP's employee document (EMPLOYEE) service: a document home over its tables.
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
import host.DocumentHome;

public class EmployeeWaiter extends DocumentHome implements EmployeeHome {
    public EmployeeWaiter() {
        super("EMPLOYEE", new String[0], new String[] {"EMPL_ID", "OWNER_ID"}, "EMPL_NUM", null);
    }
}
