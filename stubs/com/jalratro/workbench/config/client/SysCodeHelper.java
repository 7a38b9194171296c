// Stand-in for the workbench's code lists: the codes of a code type, read from SYS_CODE_DTL.
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

public class SysCodeHelper {

    /** CODE and DESCRIPTION of each code of the type, by code. */
    public static RecordSet getRecordSet(String codeType) {
        try {
            return TxUnit.run(0, () -> {
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                st.prepare("SELECT CODE, DESCRIPTION FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE ORDER BY CODE");
                st.setString("CODE_TYPE", codeType);
                RecordSet codes = new RecordSet();
                RecordSetHelper.loadFromResultSet(st.executeQuery(), codes);
                st.close();
                return codes;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
