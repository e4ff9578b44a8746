/*
 * Supplies a cached getRealUser on top of stubs that throw UnsupportedOperationException for the
 * other DBSession methods, so subclasses override what they support. getRealUser depends on the
 * subclass's prepareStatement, so calling it on a bare DbSessionBase throws.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Common super class of DBSession implementations that can't implement some DBSession methods.
 */
public class DbSessionBase implements DBSession {
    /**
     * Database user name, filled by the first getRealUser call that gets a non-null result and
     * reused after that.
     */
    private String realUser;

    public String getRealUser() throws SQLException {
        // If the query returns null the field stays null, and the next call runs the query again.
        if (realUser == null) {
            String sql = "select user from dual";
            ResultSet rs = null;
            PreparedStatement ps = prepareStatement(sql);
            try {
                rs = ps.executeQuery();
                rs.next();
                realUser = rs.getString(1);
            } finally {
                // The statement is released through DbContext, that is through the session in
                // JFunctions.jcSession, which need not be this one. When that session is a
                // JCSession, a cached statement stays open for reuse.
                DbContext.close(rs, ps);
            }
        }
        return realUser;
    }

    @Override
    public Connection getConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement cacheStatement(String stmt) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseStatement(PreparedStatement ps) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invalidate(String stmt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getJcId() {
        throw new UnsupportedOperationException();
    }

}
