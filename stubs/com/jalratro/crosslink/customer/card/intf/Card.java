// Stand-in for the ERP's card service interface (the members the project calls).
package com.jalratro.crosslink.customer.card.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface Card {
    /** The card's key (key.value) from the number as printed on it. */
    boolean getKeyFromIdString(String idString, VariantHolder<Object> key, VariantHolder<String> errMsg) throws RemoteException;

    /** A record set of one record: CARD_NUM and the card's DA_ID, CUST_ID and OWNER_ID (null when it has none). */
    boolean checkUsable(String cardNum, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException;
}
