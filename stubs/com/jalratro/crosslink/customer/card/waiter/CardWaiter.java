// Stand-in for the ERP's card service: a card's deposit account (DA) and customer (CUST_CARD) by its number.
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.dataformat.VariantHolder;
import host.ErpQuery;

public class CardWaiter implements Card {

    /** A card's key is its number, upper-cased. */
    public boolean getKeyFromIdString(String idString, VariantHolder<Object> key, VariantHolder<String> errMsg) {
        if (idString == null || idString.trim().isEmpty()) {
            errMsg.value = "卡号不能为空";
            return false;
        }
        key.value = idString.trim().toUpperCase();
        return true;
    }

    /** A card unknown to both tables gives nulls: the caller tells what the card lacks. */
    public boolean checkUsable(String cardNum, VariantHolder<Object> data, VariantHolder<String> errMsg) {
        data.value = ErpQuery.query("SELECT K.CARD_NUM, D.DA_ID, C.CUST_ID, C.OWNER_ID FROM (SELECT CAST(? AS VARCHAR(40)) CARD_NUM) K"
                + " LEFT JOIN DA D ON D.CARD_NUM = K.CARD_NUM LEFT JOIN CUST_CARD C ON C.CARD_NUM = K.CARD_NUM", cardNum);
        return true;
    }
}
