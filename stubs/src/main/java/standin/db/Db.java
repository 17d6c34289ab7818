// Stand-in internals for the host platform's database: one embedded H2 database per process, URL from
// system property standin.db (default in-memory). On first use it runs schema.sql (the project's
// entities) and standin.sql (the platform's own tables) from the classpath. Every call is
// serialised on one connection, in auto-commit but while a TXHandle is open.
package standin.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.h2.tools.RunScript;

public final class Db {
    public static final Object LOCK = new Object();
    private static Connection conn;

    public interface Reader<T> {
        T read(ResultSet rs) throws Exception;
    }

    public static Connection connection() {
        synchronized (LOCK) {
            try {
                if (conn == null || conn.isClosed()) {
                    String url = System.getProperty("standin.db", "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
                    conn = DriverManager.getConnection(url, "sa", "");
                    runScript("schema.sql");
                    runScript("standin.sql");
                }
                return conn;
            } catch (SQLException e) {
                throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
            }
        }
    }

    private static void runScript(String resource) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = (cl != null ? cl : Db.class.getClassLoader()).getResourceAsStream(resource);
        if (in == null) {
            in = Db.class.getResourceAsStream("/" + resource);
        }
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(conn, r);
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
    }

    /** Converts a Java value to a JDBC parameter (objects, texts and characters as Orm.plain does). */
    static Object param(Object v) {
        v = Orm.plain(v);
        if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof CharSequence && !(v instanceof String)) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Converts a value read from the database to the value the host hands out. */
    static Object value(Object v) throws SQLException {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static PreparedStatement prepare(String sql, Collection<?> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        int i = 1;
        if (params != null) {
            for (Object p : params) {
                ps.setObject(i++, param(p));
            }
        }
        return ps;
    }

    private static List<Object> list(Object[] params) {
        List<Object> l = new ArrayList<>();
        if (params != null) {
            java.util.Collections.addAll(l, params);
        }
        return l;
    }

    private static RuntimeException fail(String sql, Exception e) {
        return new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
    }

    public static <T> T query(String sql, Object[] params, Reader<T> reader) {
        return query(sql, list(params), reader);
    }

    public static <T> T query(String sql, Collection<?> params, Reader<T> reader) {
        synchronized (LOCK) {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            } catch (Exception e) {
                throw fail(sql, e);
            }
        }
    }

    /** Reads the whole result into memory; field names are the column labels in lower case. */
    public static MemDataSet queryDataSet(String sql, Object[] params) {
        return queryDataSet(sql, list(params));
    }

    public static MemDataSet queryDataSet(String sql, Collection<?> params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new MemDataSet(names, rows);
        });
    }

    public static int update(String sql, Object[] params) {
        return update(sql, list(params));
    }

    public static int update(String sql, Collection<?> params) {
        synchronized (LOCK) {
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** True when the statement is a query or changed at least one row. */
    public static boolean execute(String sql, Object[] params) {
        synchronized (LOCK) {
            try (PreparedStatement ps = prepare(sql, list(params))) {
                return ps.execute() || ps.getUpdateCount() > 0;
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        synchronized (LOCK) {
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; params != null && i < params.length; i++) {
                        ps.setObject(i + 1, param(params[i]));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw fail(sql, e);
            }
        }
    }

    /** Next value of sequence standin_seq (created by standin.sql, which connection() always runs). */
    public static long nextId() {
        synchronized (LOCK) {
            return query("select next value for standin_seq", (Object[]) null, rs -> {
                rs.next();
                return rs.getLong(1);
            });
        }
    }
}
