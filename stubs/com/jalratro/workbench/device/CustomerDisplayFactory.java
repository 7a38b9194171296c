// Stand-in for the workbench's customer displays: the host has no display device, so any name gives one that shows nothing.
package com.jalratro.workbench.device;

import java.util.HashMap;

public class CustomerDisplayFactory {

    public static CustomerDisplay getDevice(String deviceName) {
        return new CustomerDisplay() {
            public boolean paymentSummaryRefreshable() {
                return true;
            }

            public void displayPaymentSummary(HashMap<String, Object> variables) {
            }

            public void displayPaymentLine(HashMap<String, Object> variables) {
            }

            public void displayPaymentChange(HashMap<String, Object> variables) {
            }
        };
    }
}
