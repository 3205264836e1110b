// Stand-in for the maker's database bootstrap and JTA: connection source, schema loading, one transaction connection per thread, table metadata, key allocation.
package com.adventnet.db.api;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The database is the JDBC URL in system property {@code bmp.db.url} (default in-memory H2). On the first
 * connection to a URL that holds no tables yet the classpath scripts bmp/schema.sql, bmp/stub-schema.sql, bmp/data.sql and
 * bmp/stub-data.sql run in that order (each optional). Tests get a fresh database by setting another URL
 * or by calling {@link #reset()}.
 */
public final class Database {
    public static final String DEFAULT_URL = "jdbc:h2:mem:bmp;DB_CLOSE_DELAY=-1";
    private static final String[] SCRIPTS = {"bmp/schema.sql", "bmp/stub-schema.sql", "bmp/data.sql", "bmp/stub-data.sql"};
    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<String, TableInfo>();
    private static final Map<String, Long> LAST_KEYS = new ConcurrentHashMap<String, Long>();
    private static final ThreadLocal<Connection> TX = new ThreadLocal<Connection>();
    private static final TransactionManager TM = new ThreadTransactionManager();

    private Database() {}

    public static String url() { return System.getProperty("bmp.db.url", DEFAULT_URL); }

    /** A new physical connection (auto-commit), loading the scripts on the first connection to the URL. */
    private static Connection open() throws SQLException {
        String url = url();
        Connection c = DriverManager.getConnection(url, System.getProperty("bmp.db.user", "sa"), System.getProperty("bmp.db.password", ""));
        if (!INITIALIZED.contains(url)) {
            synchronized (Database.class) {
                if (!INITIALIZED.contains(url)) {
                    try (ResultSet r = c.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
                        if (!r.next()) runScripts(c); // a file database made by an earlier run keeps its rows
                    }
                    INITIALIZED.add(url);
                }
            }
        }
        return c;
    }

    private static void runScripts(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String script : SCRIPTS) {
                if (Database.class.getClassLoader().getResource(script) != null) {
                    st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
                }
            }
        }
    }

    /** Drops everything in the current database and loads the scripts again (for tests). */
    public static synchronized void reset() throws SQLException {
        try (Connection c = open(); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            TABLES.keySet().removeIf(k -> k.startsWith(url() + "|"));
            LAST_KEYS.keySet().removeIf(k -> k.startsWith(url() + "|"));
            runScripts(c);
        }
    }

    /**
     * The connection for a data call: the thread's transaction connection (whose close() does nothing) or a
     * new auto-commit connection that the caller closes.
     */
    public static Connection getConnection() throws SQLException {
        Connection tx = TX.get();
        if (tx == null) return open();
        return (Connection) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, m, args) -> {
                if (m.getName().equals("close")) return null;
                if (m.getName().equals("isClosed")) return tx.isClosed();
                try {
                    return m.invoke(tx, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    public static boolean inTransaction() { return TX.get() != null; }

    public static TransactionManager getTransactionManager() { return TM; }

    /** Column names (upper case, in table order), their JDBC types, primary key and generated columns of a table. */
    public static final class TableInfo {
        public final String name;
        public final Map<String, Integer> columnTypes = new LinkedHashMap<String, Integer>();
        public final List<String> primaryKey = new ArrayList<String>();
        public final Set<String> generated = new HashSet<String>();

        TableInfo(String name) { this.name = name; }
    }

    /** Metadata of a table, or null when the database has no such table. */
    public static TableInfo table(String tableName) {
        if (tableName == null) return null;
        String key = url() + "|" + tableName.toUpperCase(Locale.ROOT);
        TableInfo info = TABLES.get(key);
        if (info != null) return info;
        try (Connection c = getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            String t = tableName.toUpperCase(Locale.ROOT);
            info = new TableInfo(tableName);
            try (ResultSet rs = md.getColumns(null, null, t, null)) {
                while (rs.next()) {
                    if (!"PUBLIC".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) continue;
                    String col = rs.getString("COLUMN_NAME");
                    info.columnTypes.put(col, rs.getInt("DATA_TYPE"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) info.generated.add(col);
                }
            }
            if (info.columnTypes.isEmpty()) return null;
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", t)) {
                Map<Integer, String> pk = new java.util.TreeMap<Integer, String>();
                while (rs.next()) pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                info.primaryKey.addAll(pk.values());
            }
            TABLES.put(key, info);
            return info;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the metadata of " + tableName, e);
        }
    }

    /**
     * Join columns of two tables when a join names none: a foreign key between them, else the key columns of one
     * that the other also has. Empty when none is found.
     */
    public static String[][] joinColumns(String base, String ref) {
        try (Connection c = getConnection()) {
            for (int dir = 0; dir < 2; dir++) {
                String child = dir == 0 ? base : ref, parent = dir == 0 ? ref : base;
                List<String> fk = new ArrayList<String>(), pk = new ArrayList<String>();
                try (ResultSet rs = c.getMetaData().getImportedKeys(null, "PUBLIC", child.toUpperCase(Locale.ROOT))) {
                    while (rs.next()) {
                        if (!rs.getString("PKTABLE_NAME").equalsIgnoreCase(parent)) continue;
                        fk.add(rs.getString("FKCOLUMN_NAME"));
                        pk.add(rs.getString("PKCOLUMN_NAME"));
                    }
                }
                if (!fk.isEmpty()) {
                    String[] f = fk.toArray(new String[0]), p = pk.toArray(new String[0]);
                    return dir == 0 ? new String[][] {f, p} : new String[][] {p, f};
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TableInfo b = table(base), r = table(ref);
        if (b != null && r != null) {
            if (!r.primaryKey.isEmpty() && b.columnTypes.keySet().containsAll(r.primaryKey)) {
                String[] k = r.primaryKey.toArray(new String[0]);
                return new String[][] {k, k};
            }
            if (!b.primaryKey.isEmpty() && r.columnTypes.keySet().containsAll(b.primaryKey)) {
                String[] k = b.primaryKey.toArray(new String[0]);
                return new String[][] {k, k};
            }
        }
        return new String[][] {new String[0], new String[0]};
    }

    /** The next key of a generated column: above both the largest stored value and the last one handed out. */
    public static synchronized Long nextKey(String tableName, String column) {
        String key = url() + "|" + tableName.toUpperCase(Locale.ROOT) + "." + column;
        long max = 0;
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT MAX(" + column + ") FROM " + tableName);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) max = rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot allocate a key for " + tableName + "." + column, e);
        }
        Long last = LAST_KEYS.get(key);
        long next = Math.max(max, last == null ? 0 : last) + 1;
        LAST_KEYS.put(key, next);
        return next;
    }

    /** JTA over the thread's one JDBC connection: begin binds it, commit/rollback end it. */
    private static final class ThreadTransactionManager implements TransactionManager {
        public void begin() throws NotSupportedException, SystemException {
            if (TX.get() != null) throw new NotSupportedException("A transaction is already active on this thread");
            try {
                Connection c = open();
                c.setAutoCommit(false);
                TX.set(c);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            Connection c = end();
            try {
                c.commit();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            } finally {
                close(c);
            }
        }

        public void rollback() throws SystemException {
            Connection c = end();
            try {
                c.rollback();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            } finally {
                close(c);
            }
        }

        private Connection end() {
            Connection c = TX.get();
            if (c == null) throw new IllegalStateException("No transaction is active on this thread");
            TX.remove();
            return c;
        }

        private void close(Connection c) {
            try {
                c.close();
            } catch (SQLException ignored) {
            }
        }

        public int getStatus() { return TX.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE; }
        public void setRollbackOnly() throws SystemException { throw new SystemException("setRollbackOnly is not supported"); }

        public Transaction getTransaction() { return null; }
        public void setTransactionTimeout(int seconds) {}
        public Transaction suspend() throws SystemException { throw new SystemException("suspend is not supported"); }
        public void resume(Transaction t) throws InvalidTransactionException { throw new InvalidTransactionException("resume is not supported"); }
    }
}
