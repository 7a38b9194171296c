// Stand-in for the MTM SOAP service WSUnsubscribe (host.MtmSystem): unsubscribes a slip MTM holds.
package com.taldevo.crosslink.ip4ctask.wsdl;

import host.MtmSystem;
import host.SoapClient;

public class WSUnsubscribeStub {
    private final SoapClient client;

    public WSUnsubscribeStub(String endpoint) {
        client = new SoapClient(endpoint);
    }

    public SoapClient _getServiceClient() {
        return client;
    }

    public UnsubscribeResponse unsubscribe(Unsubscribe request) throws Exception {
        UnsubscribeResponse response = new UnsubscribeResponse();
        response.result = MtmSystem.unsubscribe(client, request.paper);
        return response;
    }

    public static class Unsubscribe {
        private String paper;

        public void setPaper(String value) {
            paper = value;
        }
    }

    public static class UnsubscribeResponse {
        private String result;

        public String getUnsubscribeResult() {
            return result;
        }
    }
}
