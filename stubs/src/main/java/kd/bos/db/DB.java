// Stand-in for the Kingdee Cosmic platform (kd.bos): plain JDBC on an in-memory H2 database per route.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * Each route key gets its own database {@code jdbc:h2:mem:<route>;DB_CLOSE_DELAY=-1}. The first time a route is
 * used, the classpath resource {@code dbschema/<routeKey>.sql} is run if present (statements split on ';').
 * SQL errors surface as {@link KDException} wrapping the SQLException.
 */
public class DB {

    private static final Set<String> INITIALIZED = new HashSet<>();

    private DB() {
    }

    /** Runs a query and hands the result set to the handler; returns what the handler returns. */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection conn = connect(route);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException("query failed on route " + route + ": " + e.getMessage(), e);
        }
    }

    /** Runs one statement; returns its update count (-1 when it produced a result set). */
    public static int execute(DBRoute route, String sql) {
        try (Connection conn = connect(route); Statement st = conn.createStatement()) {
            return st.execute(sql) ? -1 : st.getUpdateCount();
        } catch (SQLException e) {
            throw new KDException("execute failed on route " + route + ": " + e.getMessage(), e);
        }
    }

    /** Runs the prepared statement once per parameter row, as one JDBC batch; returns the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = connect(route); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (params == null || params.isEmpty()) {
                return new int[0];
            }
            for (Object[] row : params) {
                for (int i = 0; row != null && i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException("executeBatch failed on route " + route + ": " + e.getMessage(), e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new KDException("H2 driver org.h2.Driver is not on the classpath", e);
        }
        String key = route.getRouteKey();
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + key.replaceAll("[^A-Za-z0-9_]", "_")
                + ";DB_CLOSE_DELAY=-1", "sa", "");
        synchronized (INITIALIZED) {
            if (!INITIALIZED.contains(key)) {
                try {
                    runSchema(conn, key);
                } catch (SQLException | RuntimeException e) {
                    conn.close();
                    throw e;
                }
                INITIALIZED.add(key);
            }
        }
        return conn;
    }

    private static void runSchema(Connection conn, String key) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DB.class.getClassLoader();
        }
        String script;
        try (InputStream in = cl.getResourceAsStream("dbschema/" + key + ".sql")) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            script = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException("cannot read dbschema/" + key + ".sql", e);
        }
        // drop whole-line comments, then run each ';'-separated statement
        script = script.replaceAll("(?m)^\\s*--.*$", "");
        try (Statement st = conn.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql.trim());
                }
            }
        }
    }
}
