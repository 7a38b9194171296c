// Stand-in for the production CRM web service "VIC DRP New Order" (host.CrmSystem); the test stub in .wsdl does the same.
package com.taldevo.crosslink.ip4ctask.wsdl.prd;

import com.taldevo.crosslink.ip4ctask.entity.RlbSendToCrmEntity;
import host.CrmSystem;

public class VIC_spcDRP_spcNew_spcOrderStub {

    /** Sends the slip as an order; returns the CRM's reply. */
    public static String execute(RlbSendToCrmEntity entity) throws Exception {
        return CrmSystem.newOrder(CrmSystem.PRD, entity);
    }

    /** The order request of the service. */
    public static class VIC_spcDRP_spcNew_spcOrder {
        private String sMemberId;
        private String sPoints;
        private String sVoucherNum;
        private String sDate;
        private String sAmount;
        private String sDivision;
        private String orderNum;

        public void setSMemberId(String value) {
            sMemberId = value;
        }

        public void setSPoints(String value) {
            sPoints = value;
        }

        public void setSVoucherNum(String value) {
            sVoucherNum = value;
        }

        public void setSDate(String value) {
            sDate = value;
        }

        public void setSAmount(String value) {
            sAmount = value;
        }

        public void setSDivision(String value) {
            sDivision = value;
        }

        public void setOrderNum(String value) {
            orderNum = value;
        }
    }
}
