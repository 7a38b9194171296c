// Stand-in for the ip4c platform's id lookups on the ERP tables: an unknown code is an error, or null when not required.
package com.crosslink.ip4c.utils.waiter;

import com.crosslink.ip4c.utils.exception.NotExistException;
import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class GetIdUtils {

    /** The first row's numeric columns for the code, or an error (when required) or nulls. */
    static BigDecimal[] lookup(NamedStatement st, String sql, String code, String label, String what, boolean required,
            int columns) throws Exception {
        st.prepare(sql);
        st.setString("CODE", code);
        ResultSet rs = st.executeQuery();
        BigDecimal[] ids = new BigDecimal[columns];
        if (rs.next()) {
            for (int i = 0; i < columns; i++) {
                ids[i] = rs.getBigDecimal(i + 1);
            }
        } else if (required) {
            rs.close();
            throw new NotExistException(label == null || label.isEmpty() ? what : label, code);
        }
        rs.close();
        return ids;
    }

    public static BigDecimal getUnitId(NamedStatement st, String unitCode, String label) throws Exception {
        return getUnitId(st, unitCode, label, true);
    }

    public static BigDecimal getUnitId(NamedStatement st, String unitCode, String label, boolean required) throws Exception {
        return lookup(st, "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :CODE", unitCode, label, "组织代码", required, 1)[0];
    }
}
