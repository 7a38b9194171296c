/*
 * Gives every test class a database built by the program's own init, plus a few JDBC helpers
 * around it. Before each test, db.url is pointed at an H2 in-memory database named after the test
 * class, then the session is reset and Host.init runs. Each helper runs inside TxUnit.run on the
 * connection from TxUnit.getConnection, so every call is its own transaction. rows() is the query
 * helper that text(), lastTask() and value() build on, and printed() captures what a start command
 * writes to System.out.
 */
package host;

import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.Session;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Base of the tests: a new in-memory database made by the start's init, and plain SQL helpers. */
public abstract class HostTest {

    @BeforeEach
    void createDatabase() throws Exception {
        Settings.reload();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so rows written in one helper's transaction are still there for the next.
        Settings.set("db.url", "jdbc:h2:mem:" + getClass().getSimpleName() + ";DB_CLOSE_DELAY=-1");
        Session.reset();
        Host.init();
    }

    /** Runs the statements in one committed transaction. */
    protected static void sql(String... statements) throws Exception {
        // All statements share one Statement and one transaction; the first one that fails throws
        // out of the loop, and the rest do not run.
        TxUnit.run(2, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                for (String s : statements) {
                    st.execute(s);
                }
            }
            return null;
        });
    }

    /** Runs the statement with its values as parameters, in one committed transaction. */
    protected static void update(String statement, Object... params) throws Exception {
        // The update count is returned from the transaction but not passed on to the caller.
        TxUnit.run(2, () -> {
            try (PreparedStatement ps = prepare(statement, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** The statement on the transaction's connection, with its values as parameters. */
    private static PreparedStatement prepare(String statement, Object... params) throws Exception {
        PreparedStatement ps = TxUnit.getConnection().prepareStatement(statement);
        // JDBC parameters are numbered from 1, hence i + 1; setObject leaves the SQL type to the
        // driver.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** What the start prints for the command. */
    protected static String printed(String... command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8, so Chinese error messages come back intact and nothing is left in
        // a buffer when the bytes are read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Host.command(command);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The rows of a query, each a map of column label to value. */
    protected static List<Map<String, Object>> rows(String query, Object... params) throws Exception {
        return TxUnit.run(2, () -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (PreparedStatement ps = prepare(query, params)) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // LinkedHashMap keeps the select order, which value() relies on for the
                        // first column and text() for the cell order. getColumnLabel makes aliases
                        // such as T, Q or V the keys.
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        });
    }

    /** The rows of the query: cells joined by |, rows by ; (numbers without trailing zeros). */
    protected static String text(String query) throws Exception {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows(query)) {
            // 1.0000 prints as 1 and 100.0000 as 100; stripTrailingZeros alone would give 1E+2,
            // which toPlainString avoids. A NULL cell prints as null.
            out.add(row.values().stream().map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v)).collect(Collectors.joining("|")));
        }
        return String.join("; ", out);
    }

    /** STATE|MSG of the task registered last. */
    protected static String lastTask() throws Exception {
        return text("SELECT STATE, MSG FROM INTF_TASK ORDER BY TASK_ID DESC LIMIT 1");
    }

    /** The first column of the first row, or null. */
    protected static Object value(String query, Object... params) throws Exception {
        List<Map<String, Object>> rows = rows(query, params);
        // A NULL first cell and an empty result both give null.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }
}
