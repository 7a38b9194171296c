// Stand-in for the ip4c platform's waiter helpers: staged rows by ID, and text cut to a length.
package com.crosslink.ip4c.utils.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;

public class Utils {

    /** The rows of a staging table that the receive helper stored under the ID. */
    public static RecordSet loadTempTable(NamedStatement st, String table, BigDecimal id) throws Exception {
        RecordSet ds = new RecordSet();
        st.prepare("SELECT * FROM " + table + " WHERE ID = :ID");
        st.setBigDecimal("ID", id);
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
        return ds;
    }

    public static String leftString(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}
