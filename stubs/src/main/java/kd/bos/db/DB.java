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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;
import kd.bos.orm.datastore.DataStore;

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

    /**
     * Runs one statement; returns its update count (-1 when it produced a result set). A table whose comment reads
     * "entry &lt;entity&gt;.&lt;entry path&gt; &lt;pk column&gt; &lt;parent column&gt;" holds the rows of that entry in the data
     * store: when the statement names it, the table is first filled from the store, and the rows the statement
     * removed from it are then deleted from the store.
     */
    public static int execute(DBRoute route, String sql) {
        try (Connection conn = connect(route); Statement st = conn.createStatement()) {
            List<String[]> entryTables = entryTables(conn, sql);
            for (String[] t : entryTables) {
                st.execute("delete from " + t[0]);
                try (PreparedStatement ps = conn.prepareStatement(
                        "insert into " + t[0] + " (" + t[3] + ", " + t[4] + ") values (?, ?)")) {
                    for (Object[] row : DataStore.entryRows(t[1], t[2])) {
                        ps.setObject(1, row[0]);
                        ps.setObject(2, row[1]);
                        ps.executeUpdate();
                    }
                }
            }
            int count = st.execute(sql) ? -1 : st.getUpdateCount();
            for (String[] t : entryTables) {
                Set<Object> kept = new HashSet<>();
                try (ResultSet rs = st.executeQuery("select " + t[3] + " from " + t[0])) {
                    while (rs.next()) {
                        kept.add(rs.getLong(1));
                    }
                }
                List<Object> gone = new ArrayList<>();
                for (Object[] row : DataStore.entryRows(t[1], t[2])) {
                    if (!kept.contains(row[0])) {
                        gone.add(row[0]);
                    }
                }
                DataStore.delete(gone.toArray());
            }
            return count;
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

    /** {table, entity, entry path, pk column, parent column} of the entry tables that sql names. */
    private static List<String[]> entryTables(Connection conn, String sql) throws SQLException {
        List<String[]> out = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "select table_name, remarks from information_schema.tables where remarks like 'entry %'")) {
            while (rs.next()) {
                String[] words = rs.getString(2).trim().split("\\s+");
                if (Pattern.compile("\\b" + rs.getString(1) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                    int dot = words[1].indexOf('.');
                    out.add(new String[] {rs.getString(1), words[1].substring(0, dot), words[1].substring(dot + 1),
                        words[2], words[3]});
                }
            }
        }
        return out;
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
