// Stand-in for the production CRM web service "VIC Create Member" (host.CrmSystem); the test stub in .wsdl does the same.
package com.taldevo.crosslink.ip4ctask.wsdl.prd;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.econnect.dataformat.RecordSet;
import host.CrmSystem;

public class VIC_spcCreate_spcMember_spcNewStub {

    /** Creates the member of the customer's record and attributes; returns its member code. */
    public static String execute(RecordSet custDs, RecordSet attrDs, TaskEntity task) throws Exception {
        return CrmSystem.createMember(CrmSystem.PRD, custDs, attrDs);
    }
}
