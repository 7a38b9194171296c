// Stand-in for the econnect framework's statement with :NAME parameters bound by name; $IIF$( becomes H2's CASEWHEN(.
package com.jalratro.econnect.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class NamedStatement {
    private final Connection connection;
    private final List<PreparedStatement> opened = new ArrayList<>();
    private PreparedStatement statement;
    private List<String> names = new ArrayList<>();

    public NamedStatement(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Prepares a new statement; a result set of an earlier one stays readable until close. */
    public void prepare(String sql) throws SQLException {
        List<String> found = new ArrayList<>();
        String jdbc = parse(sql.replace("$IIF$(", "CASEWHEN("), found);
        statement = connection.prepareStatement(jdbc);
        opened.add(statement);
        names = found;
    }

    static String parse(String sql, List<String> names) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            boolean start = !quoted && c == ':' && i + 1 < sql.length()
                    && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
                    && (i == 0 || sql.charAt(i - 1) != ':');
            if (!start) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                end++;
            }
            names.add(sql.substring(i + 1, end).toUpperCase());
            out.append('?');
            i = end - 1;
        }
        return out.toString();
    }

    private void bind(String name, Object value, int sqlType) throws SQLException {
        if (statement == null) {
            throw new SQLException("statement not prepared");
        }
        boolean bound = false;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                if (value == null) {
                    statement.setNull(i + 1, sqlType);
                } else {
                    statement.setObject(i + 1, value, sqlType);
                }
                bound = true;
            }
        }
        if (!bound) {
            throw new SQLException("parameter :" + name + " not found in statement");
        }
    }

    public void setString(String name, String value) throws SQLException {
        bind(name, value, Types.VARCHAR);
    }

    public void setBigDecimal(String name, BigDecimal value) throws SQLException {
        bind(name, value, Types.DECIMAL);
    }

    public void setDate(String name, java.sql.Date value) throws SQLException {
        bind(name, value, Types.DATE);
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    public void close() throws SQLException {
        for (PreparedStatement ps : opened) {
            ps.close();
        }
        opened.clear();
        statement = null;
    }
}
