// Stand-in for the production CRM web service "VIC DRP New Order" (host.CrmSystem); the test stub in .wsdl does the same.
package com.taldevo.crosslink.ip4ctask.wsdl.prd;

import com.taldevo.crosslink.ip4ctask.entity.RlbSendToCrmEntity;
import host.CrmSystem;

public class VIC_spcDRP_spcNew_spcOrderStub {

    /** Sends the slip as an order; returns the CRM's reply. */
    public static String execute(RlbSendToCrmEntity entity) throws Exception {
        return CrmSystem.newOrder(CrmSystem.PRD, entity);
    }

    /** The order request of the service (the order goes as the entity; the request keeps nothing). */
    public static class VIC_spcDRP_spcNew_spcOrder {
        public void setSMemberId(String value) {
        }

        public void setSPoints(String value) {
        }

        public void setSVoucherNum(String value) {
        }

        public void setSDate(String value) {
        }

        public void setSAmount(String value) {
        }

        public void setSDivision(String value) {
        }

        public void setOrderNum(String value) {
        }
    }
}
