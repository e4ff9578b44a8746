/*
 * Keeps a cache of prepared statements keyed by SQL text on the server's default SQLJ connection.
 * prepareStatement and cacheStatement share the cache: a hit refreshes the last-use time, and a
 * miss evicts the least recently used entry once 200 are held, then prepares and stores a new one.
 * Statements from prepareStatementNoCache are tracked apart, so releaseStatement closes only
 * those. The constructor also records the Oracle session id and derives jcId from it.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.RuntimeContext;

public class JCSession extends DbSessionBase {
    public static final boolean debug = false;
    public static final int debugLevel = 1;
    private String id;
    private String jcId;
    /**
     * Maps SQL text to its open PreparedStatement. stmtMap and timeStampMap always hold the same
     * keys, and the constructor's cacheSize is only their initial capacity, not the limit.
     */
    private Map stmtMap;
    private Map timeStampMap;
    /**
     * Identities of the statements handed out by prepareStatementNoCache that releaseStatement
     * must still close.
     */
    private Set notCached;
    private Connection conn;
    public JCSession(int cacheSize) {
        stmtMap = new HashMap(cacheSize);
        stmtMap.values().toArray();
        timeStampMap = new HashMap(cacheSize);
        notCached = new HashSet();
        try {
            conn = RuntimeContext.getRuntime().getDefaultConnection();
        } catch (NoClassDefFoundError ncdfError) {
            return;
        }
        OracleConnection oconn = (OracleConnection) conn;
        PreparedStatement ps = null;
        try {
            // With both driver caches off, statement reuse comes only from stmtMap.
            oconn.setImplicitCachingEnabled(false);
            oconn.setExplicitCachingEnabled(false);
            ps = prepareStatement("SELECT userenv('SESSIONID') FROM dual");
            ResultSet rs = ps.executeQuery();
            rs.next();
            id = rs.getString(1);
            ps.close();
            ps = null;
            // create a unique session id
            {
                String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
                ps = prepareStatement(sql);
                rs = ps.executeQuery(sql);
                rs.next();
                String cartOwnerSchema = rs.getString(1);
                ps.close();
                ps = null;
    
                ps = prepareStatement(
                    "SELECT " + cartOwnerSchema + ".jchem_sessionid_sq.nextval FROM dual");
                rs = ps.executeQuery();
                rs.next();
                // jcId joins the session id and the next sequence value: for example, id "4711"
                // and value 3 give "4711_3".
                jcId = id + "_" + String.valueOf(rs.getInt(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
            }
        }
    }

    public Connection getConnection() {
    	return conn;
    }
    
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        return cacheStatement(stmt);
    }

    public PreparedStatement cacheStatement(String stmt) throws SQLException {
    	PreparedStatement ps = (PreparedStatement) stmtMap.get(stmt);
        // On a cache hit, every caller of that SQL gets the same open statement object, and its
        // last-use time is refreshed.
        if (ps != null) {
            timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
            return ps;
        }
        
        // Evicting before the insert keeps the map at no more than 200 entries. The map is
        // non-empty here, which removeLRU needs.
        if (stmtMap.size() >= 200) { // only the 200 most recently used statements are kept cached
            removeLRU();
        }
        try {
            return newPreparedStatement(stmt);
        } catch (SQLException sqlE) {
            int errCode = sqlE.getErrorCode();
            // Oracle error 1000 is the open-cursor limit and becomes an unchecked hint. Any other
            // preparation failure returns null, so callers must be ready for a null statement.
            if (errCode == 1000) { // There are too many open cursors
                throw new RuntimeException("Please, set the values of the initialization parameter 'open_cursors' to at least 250.");
            }
            else
                return null;
        }
    }
    
    /**
     * This function call should never be called directly it should only be called
     * from prepareStatement when we are sure that we have a free slot in stmtMap
     */
    private PreparedStatement newPreparedStatement(String stmt) throws SQLException {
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
        Iterator iterator = timeStampMap.keySet().iterator();
        // Scans every key for the smallest timestamp, and on equal times the first key in HashMap
        // order wins. For example, A at 100 and B at 50 removes B.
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
        PreparedStatement ps = conn.prepareStatement(stmt);
        notCached.add(ps);
        return ps;
    }

    public void releaseStatement(PreparedStatement ps) throws SQLException {
        // Closes only statements registered by prepareStatementNoCache. Cached ones stay open in
        // stmtMap for reuse, and any other statement is ignored.
        if (notCached.remove(ps)) {
            ps.close();
        }
    }

    public void invalidate(String stmt) {
        PreparedStatement ps = (PreparedStatement) stmtMap.remove(stmt);
        timeStampMap.remove(stmt);
        try {
            // For SQL that is not cached, ps is null; the exception this raises is caught and
            // printed, so invalidate does not throw.
            ps.close();
        } catch (Throwable tbl) {
			tbl.printStackTrace();
		}
    }

    public void close() throws SQLException {
        conn.close();
    }

    public String getId() {
        return id;
    }
    
    public String getJcId() {
        return jcId;
    }
    
}
