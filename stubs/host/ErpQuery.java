// Stand-in helper: reads ERP tables into record sets for the stand-in services and client helpers.
package host;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.plant.TxUnit;

import java.sql.PreparedStatement;

public final class ErpQuery {
    private ErpQuery() {
    }

    /** The rows of the query, its values given as parameters; in the caller's transaction, or one of its own. */
    public static RecordSet query(String sql, Object... params) {
        try {
            return TxUnit.run(0, () -> {
                try (PreparedStatement ps = TxUnit.getConnection().prepareStatement(sql)) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    RecordSet set = new RecordSet();
                    RecordSetHelper.loadFromResultSet(ps.executeQuery(), set);
                    return set;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
