// Stand-in for the MTM SOAP service WS_DP_Pos (host.MtmSystem): MTMData stores the slip's payments and items.
package com.taldevo.crosslink.ip4ctask.wsdl;

import host.MtmSystem;
import host.SoapClient;

public class WS_DP_PosStub {
    private final SoapClient client;

    public WS_DP_PosStub(String endpoint) {
        client = new SoapClient(endpoint);
    }

    public SoapClient _getServiceClient() {
        return client;
    }

    public MTMDataResponse mTMData(MTMData request) throws Exception {
        MTMDataResponse response = new MTMDataResponse();
        response.result = MtmSystem.order(client, request.ordPaper, request.ordPrice, request.itemName, request.itemPrice);
        return response;
    }

    /** The request; the task log writes it through its getters. */
    public static class MTMData {
        private String ordPaper;
        private String ordPrice;
        private String itemName;
        private String itemPrice;

        public String getOrdPaper() {
            return ordPaper;
        }

        public void setOrdPaper(String value) {
            ordPaper = value;
        }

        public String getOrdPrice() {
            return ordPrice;
        }

        public void setOrdPrice(String value) {
            ordPrice = value;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String value) {
            itemName = value;
        }

        public String getItemPrice() {
            return itemPrice;
        }

        public void setItemPrice(String value) {
            itemPrice = value;
        }
    }

    public static class MTMDataResponse {
        private String result;

        public String getMTMDataResult() {
            return result;
        }
    }
}
