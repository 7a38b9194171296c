// Stand-in for the test CRM web service "VIC DRP New Order" (host.CrmSystem); the production stub in .prd does the same.
package com.taldevo.crosslink.ip4ctask.wsdl;

import com.taldevo.crosslink.ip4ctask.entity.RlbSendToCrmEntity;
import host.CrmSystem;

public class VIC_spcDRP_spcNew_spcOrderStub {

    /** Sends the slip as an order; returns the CRM's reply. */
    public static String execute(RlbSendToCrmEntity entity) throws Exception {
        return CrmSystem.newOrder(CrmSystem.TEST, entity);
    }
}
