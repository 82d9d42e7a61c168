// Stand-in for the host's kd.bos.db.DB: one embedded H2 database serves every route.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.algo.DataSet;

public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:perm;MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty("perm.db.url", DEFAULT_URL), "sa", "");
                init(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the schemas and the data scripts once, when the database is new. */
    private static void init(Connection con) throws SQLException {
        try (ResultSet rs = con.getMetaData().getTables(null, null, "t_sec_user", null)) {
            if (rs.next()) {
                return;
            }
        }
        try (Statement st = con.createStatement()) {
            for (String script : new String[] {"host-schema.sql", "perm-schema.sql", "perm-metadata.sql"}) {
                st.execute("runscript from 'classpath:/" + script + "'");
            }
            // perm.data names extra script files, comma separated, that run after the three schema
            // scripts; only when it is empty does the demo data load instead.
            String data = System.getProperty("perm.data", "");
            if (data.isEmpty()) {
                st.execute("runscript from 'classpath:/demo-data.sql'");
            }
            for (String file : data.split(",")) {
                if (!file.isEmpty()) {
                    st.execute("runscript from '" + file.replace("'", "''") + "'");
                }
            }
        }
    }

    /** Closes the connection; an in-memory database is then dropped and built anew on next use. */
    public static synchronized void shutdown() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("shutdown");
            } catch (SQLException ignored) {
                // already closed
            }
            connection = null;
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    /**
     * Every call is synchronized on the class and uses the one shared connection whatever the
     * route, so queries here never run in parallel, unlike the platform's DB.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> rh) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rh.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
