// Stand-in for the workbench's privilege check: whether the signed-in user holds a privilege (SYS_USER_PA).
package com.jalratro.workbench.security.client;

import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class SysUserPaHelper {

    /**
     * True when the session's user holds the privilege for the unit, or for every unit (UNIT_ID
     * null); Global.UNKNOWN_ID stands for the session's own unit. Otherwise false with a message.
     */
    public static boolean validate(Component owner, String paCode, BigDecimal unitId, VariantHolder<String> errMsg) throws Exception {
        Consumer consumer = Consumer.getDefaultConsumer();
        BigDecimal unit = unitId == null || unitId.compareTo(Global.UNKNOWN_ID) == 0 ? (BigDecimal) consumer.getEnv("OWNER_ID") : unitId;
        boolean granted = TxUnit.run(0, () -> {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT COUNT(*) FROM SYS_USER_PA WHERE USER_ID = :USER_ID AND PA_CODE = :PA_CODE AND (UNIT_ID IS NULL OR UNIT_ID = :UNIT_ID)");
            st.setBigDecimal("USER_ID", (BigDecimal) consumer.getEnv("USER_ID"));
            st.setString("PA_CODE", paCode);
            st.setBigDecimal("UNIT_ID", unit);
            ResultSet rs = st.executeQuery();
            rs.next();
            boolean found = rs.getInt(1) > 0;
            st.close();
            return found;
        });
        if (!granted) {
            errMsg.value = "您没有权限[" + paCode + "]";
        }
        return granted;
    }
}
