// Stand-in for the workbench's MIS-POS device: what a payment device offers the host (the host's drivers are not rebuilt).
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;
import java.util.Properties;

public interface MisPos {
    /** The device's settings (id, device_name and the can... flags). */
    void loadProperties(Properties properties);

    boolean needPrintBill();

    /** Each operation takes the host's data, fills the receipt data and returns false with a message when it fails. */
    boolean pay(HashMap<String, Object> misAfferentInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg);

    boolean cancel(HashMap<String, Object> misAfferentInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg);

    boolean refund(HashMap<String, Object> misAfferentInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg);
}
