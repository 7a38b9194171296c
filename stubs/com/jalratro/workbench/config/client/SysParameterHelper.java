// Stand-in for the workbench's system parameters: the value of a parameter code, read from SYS_PARAMETER.
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.sql.ResultSet;

public class SysParameterHelper {

    /** The parameter's value; "" when it is not set. */
    public static String getValue(String code) {
        try {
            return TxUnit.run(0, () -> {
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                st.prepare("SELECT PARAM_VALUE FROM SYS_PARAMETER WHERE PARAM_CODE = :PARAM_CODE");
                st.setString("PARAM_CODE", code);
                ResultSet rs = st.executeQuery();
                String value = rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
                st.close();
                return value;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
