// Stand-in for the ERP's customer (member) document service: a document home over CUST and its lines; a new customer is also a person.
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import host.DocumentHome;

import java.sql.PreparedStatement;

public class CustomerWaiter extends DocumentHome implements CustomerHome {
    public CustomerWaiter() {
        super("CUST", new String[] {"CUST_ITEM", "CUST_CARD", "CUST_BRAND"}, new String[] {"CUST_ID", "OWNER_ID"}, "CUST_NUM", null);
    }

    /** Adds the customer, then its person: SYS_PRSNL by code (name, mobile, gender) and SYS_PRSNL_OWNER by number under the owner. */
    @Override
    public boolean add(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) {
        if (!super.add(key, data, newKey, backfill, errMsg)) {
            return false;
        }
        Object[] ids = (Object[]) newKey.value;
        Record cust = data[0].getNewRecord(0);
        String num = cust.getField("CUST_NUM").getString();
        try (PreparedStatement person = TxUnit.getConnection().prepareStatement(
                "INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, MOBILE_NUM, GENDER) VALUES (?, ?, ?, ?, ?)");
                PreparedStatement owner = TxUnit.getConnection().prepareStatement(
                "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (?, ?, ?)")) {
            person.setObject(1, ids[0]);
            person.setString(2, num);
            person.setString(3, cust.getField("CUST_NAME").getString());
            person.setString(4, cust.getField("MOBILE_NUM").getString());
            person.setString(5, cust.getField("GENDER").getString());
            person.executeUpdate();
            owner.setObject(1, ids[0]);
            owner.setObject(2, ids[1]);
            owner.setString(3, num);
            owner.executeUpdate();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /** Modifies the customer, then its person's name, mobile and gender in SYS_PRSNL. */
    @Override
    public boolean modify(Object key, DeltaRecordSet[] data, VariantHolder<Object> newKey, VariantHolder<Object> backfill,
            VariantHolder<String> errMsg) {
        if (!super.modify(key, data, newKey, backfill, errMsg)) {
            return false;
        }
        Object[] ids = (Object[]) newKey.value;
        try (PreparedStatement person = TxUnit.getConnection().prepareStatement("UPDATE SYS_PRSNL SET (FULL_NAME, MOBILE_NUM, GENDER) ="
                + " (SELECT CUST_NAME, MOBILE_NUM, GENDER FROM CUST WHERE CUST_ID = ? AND OWNER_ID = ?) WHERE PRSNL_ID = ?")) {
            person.setObject(1, ids[0]);
            person.setObject(2, ids[1]);
            person.setObject(3, ids[0]);
            person.executeUpdate();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }
}
