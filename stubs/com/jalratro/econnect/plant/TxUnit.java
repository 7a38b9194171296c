// Stand-in for the econnect framework's transaction of the thread: its connections, commit and rollback.
package com.jalratro.econnect.plant;

import host.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class TxUnit {
    private static final ThreadLocal<TxUnit> CURRENT = new ThreadLocal<>();

    private final TxUnit outer;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    private TxUnit(TxUnit outer) {
        this.outer = outer;
    }

    private static TxUnit current() {
        TxUnit tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("no transaction");
        }
        return tx;
    }

    /** The connection of the current transaction (autocommit off). */
    public static Connection getConnection() {
        return getConnection("");
    }

    /** A connection of the current transaction to the database named in the settings (db.NAME.url). */
    public static Connection getConnection(String name) {
        TxUnit tx = current();
        return tx.connections.computeIfAbsent(name == null ? "" : name, TxUnit::open);
    }

    public static Connection open(String name) {
        String prefix = name == null || name.isEmpty() ? "db." : "db." + name + ".";
        String url = Settings.get(prefix + "url");
        if (url == null) {
            throw new IllegalArgumentException("数据库连接[" + name + "]未配置");
        }
        try {
            Connection connection = DriverManager.getConnection(url, Settings.get(prefix + "user", ""), Settings.get(prefix + "password", ""));
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Marks the current transaction to be rolled back when it ends. */
    public static void setRollback() {
        TxUnit tx = CURRENT.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    /**
     * Runs the work as @TxMode says: 0 and 1 join the thread's transaction when there is one, 2 always
     * begins its own. A transaction begun here is committed, or rolled back after setRollback or an exception.
     */
    public static <T> T run(int mode, Callable<T> work) throws Exception {
        TxUnit outer = CURRENT.get();
        if (mode != 2 && outer != null) {
            return work.call();
        }
        TxUnit tx = new TxUnit(outer);
        CURRENT.set(tx);
        boolean failed = true;
        try {
            T result = work.call();
            failed = false;
            return result;
        } finally {
            CURRENT.set(tx.outer);
            tx.end(failed || tx.rollback);
        }
    }

    private void end(boolean rollBack) throws SQLException {
        SQLException error = null;
        for (Connection connection : connections.values()) {
            try {
                if (rollBack) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            } catch (SQLException e) {
                error = e;
            } finally {
                connection.close();
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
