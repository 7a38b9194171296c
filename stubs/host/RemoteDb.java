// Stand-in helper: the tables of the outside services' stand-ins (CRM, MTM); each call works in its own committed transaction.
package host;

import com.jalratro.econnect.plant.TxUnit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

final class RemoteDb {
    private RemoteDb() {
    }

    /** Runs one call of the outside service: it commits on its own, whatever the caller's transaction does. */
    static <T> T call(Callable<T> work) throws Exception {
        return TxUnit.run(2, work);
    }

    static int update(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** The first row of the query, or null. */
    static Object[] first(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws Exception {
        PreparedStatement ps = TxUnit.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
