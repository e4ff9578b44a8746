/*
 * Binds a caller-supplied JDBC connection to the current thread and serves every session operation
 * from it without caching: cacheStatement, prepareStatement and prepareStatementNoCache each
 * prepare a fresh statement, and releaseStatement closes it.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ClientSideSession extends DbSessionBase {
    /**
     * Static, so the connection belongs to the thread rather than the instance: a later
     * constructor call on the same thread replaces it for all instances, and a thread that never
     * constructed one reads null here.
     */
    private static ThreadLocal connHolder = new ThreadLocal();

    public ClientSideSession(Connection conn) {
        synchronized (connHolder) {
            connHolder.set(conn);
        }
    }

    public PreparedStatement cacheStatement(String stmt) throws SQLException {
        Connection conn = (Connection) connHolder.get();
        return conn.prepareStatement(stmt);
    }

    public void close() throws SQLException {
        Connection conn = (Connection) connHolder.get();
        conn.close();
    }

    public Connection getConnection() {
        Connection conn = (Connection) connHolder.get();
        return conn;
    }

    @Override
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        Connection conn = (Connection) connHolder.get();
        return conn.prepareStatement(stmt);
    }

    @Override
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException {
        Connection conn = (Connection) connHolder.get();
        return conn.prepareStatement(stmt);
    }

    public void releaseStatement(PreparedStatement ps) throws SQLException {
        ps.close();
    }

    public void invalidate(String stmt) {
    }

    public String getId() {
        return "UNKNOWN";
    }

    public String getJcId() {
        return null;
    }

}
