// Stand-in for the workbench's customer display: what the counter shows the customer (the host's displays are not rebuilt).
package com.jalratro.workbench.device;

import java.util.HashMap;

public interface CustomerDisplay {
    /** Whether the summary may be shown again while lines are shown. */
    boolean paymentSummaryRefreshable();

    void displayPaymentSummary(HashMap<String, Object> variables);

    /** The current payment line; null when there is none. */
    void displayPaymentLine(HashMap<String, Object> variables);

    void displayPaymentChange(HashMap<String, Object> variables);
}
