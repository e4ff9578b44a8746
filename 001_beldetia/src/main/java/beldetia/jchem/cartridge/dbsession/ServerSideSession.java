/*
 * Serves DBSession on the server's default SQLJ connection and leaves statement reuse to the
 * Oracle driver's implicit cache. prepareStatement and cacheStatement both prepare through the
 * connection, releaseStatement closes the statement, and prepareStatementNoCache marks its
 * statement to bypass the cache. The constructor reads the Oracle session id once; jcId is always
 * null and getRealUser always throws.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import sqlj.runtime.RuntimeContext;

/** Database session running inside the Oracle server on its default connection.
 */
public class ServerSideSession implements DBSession {
    public static final boolean debug = false;
    private String id;
    public static final int debugLevel = 1;
    public static final int CACHE_NOTHING = 0;
    public static final int CACHE_ORACLE_DML = 1;
    public static final int CACHE_REQUESTED_LOCAL = 2;
    public static final int CACHE_FULL_LOCAL = 3;
    public static final int cacheLevel = 1;
    private Map stmtMap;
    private Map timeStampMap;
    private Map transientMap;
    private Connection conn;

    public ServerSideSession(int cacheSize) {
        stmtMap = new HashMap(cacheSize);
        stmtMap.values().toArray();
        timeStampMap = new HashMap(cacheSize);

        try {
            conn = RuntimeContext.getRuntime().getDefaultConnection();
        } catch (NoClassDefFoundError ncdfError) {
            // Without the SQLJ runtime classes, construction returns early and leaves conn and id
            // null.
            return;
        }
        OracleConnection oconn = (OracleConnection) conn;
        try {
            // With implicit caching on, the driver can hand back a closed statement for the same
            // SQL instead of parsing it again.
            oconn.setImplicitCachingEnabled(true);
            oconn.setExplicitCachingEnabled(false);
            PreparedStatement ps = prepareStatement("SELECT userenv('SESSIONID') FROM dual");
            ResultSet rs = ps.executeQuery();
            rs.next();
            id = rs.getString(1);
        } catch (SQLException e) {
            // Setup failures are wrapped with the original exception kept as the cause.
            throw new RuntimeException(e);
        }
    }
    
    public Connection getConnection() {
        return conn;
    }
    
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        // Each call goes to the connection, so any reuse happens inside the driver's implicit
        // cache.
        PreparedStatement ps = conn.prepareStatement(stmt);
        return ps;
    }

    public PreparedStatement cacheStatement(String stmt) throws SQLException {
        return prepareStatement(stmt);
    }

    private PreparedStatement newPreparedStatement(String stmt) throws SQLException {
        // Fetches the default connection again instead of using the conn field.
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        PreparedStatement ps = conn.prepareStatement(stmt);
        stmtMap.put(stmt, ps);
        timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
        return ps;
    }

    /**
     * remove least recently used statement and close it. This way we ensure that we do not hold
     * too many open statements. Please note that the maximum open cursor for this session that
     * Oracle supports for any session also includes the cursors created for the callable statements
     * (e.g. stored procedure calls)
     */
    private void removeLRU() throws SQLException {
        String lruStmt ="";
        long lruStmtTime = Long.MAX_VALUE;
        StringBuffer stringBuffer= null; 
        // Picks the key with the smallest timestamp, and ties go to the first key in HashMap
        // order. It needs at least one entry in the maps.
        Iterator iterator = timeStampMap.keySet().iterator();
        while (iterator.hasNext()) {
            String stmt = (String) iterator.next();
            long time = ((Long) timeStampMap.get(stmt)).longValue();
            if (time < lruStmtTime) {
                lruStmtTime = time;
                lruStmt = stmt;
            }
        }
        timeStampMap.remove(lruStmt);
        PreparedStatement ps = (PreparedStatement) stmtMap.remove(lruStmt);
        ps.close();
    }

    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException {
        OraclePreparedStatement ps = (OraclePreparedStatement) conn.prepareStatement(stmt);
        // Keeps this statement out of the implicit cache, so closing it really releases it.
        ps.setDisableStmtCaching(true);
        return ps;
    }

    public void releaseStatement(PreparedStatement ps) throws SQLException {
        // Closing lets the driver keep the statement in its implicit cache, unless caching was
        // disabled for that statement.
        ps.close();
    }

    private static void trace(String msg) {
        JFunctions.trace("JCSession: " + msg);
    }

    public void close() throws SQLException {
        conn.close();
    }

    public void invalidate(String stmt) {
        // Only stmtMap changes: timeStampMap keeps its entry, and the statement is not closed.
        stmtMap.remove(stmt);
    }

    public String getId() {
        return id;
    }
    
    public String getJcId() {
        return null;
    }
    
    public String getRealUser() throws SQLException {
        throw new UnsupportedOperationException();
    }

}
