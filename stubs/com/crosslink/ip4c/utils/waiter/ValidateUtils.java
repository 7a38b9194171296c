// Stand-in for the ip4c platform's checks on the ERP tables: an unknown value is an error.
package com.crosslink.ip4c.utils.waiter;

import com.jalratro.econnect.db.NamedStatement;

public class ValidateUtils {

    /** Fails when no customer holds the card. */
    public static void cardNumExists(NamedStatement st, String cardNum, String label) throws Exception {
        GetIdUtils.lookup(st, "SELECT CUST_ID FROM CUST_CARD WHERE CARD_NUM = :CODE", cardNum, label, "卡号", true, 1);
    }
}
