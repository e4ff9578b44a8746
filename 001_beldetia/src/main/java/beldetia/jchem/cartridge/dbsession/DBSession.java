package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.Debug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database session used by the cartridge code; each implementation decides whether prepared
 * statements are reused.
 */
public interface DBSession extends Debug {
    public String getRealUser() throws SQLException;

    public Connection getConnection();

    public PreparedStatement prepareStatement(String stmt) throws SQLException;

    /**
     * Implementations may return a shared instance that stays open after releaseStatement.
     */
    public PreparedStatement cacheStatement(String stmt) throws SQLException;

    /** prepare statement which not cached by the database.
     */
    public PreparedStatement prepareStatementNoCache(String stmt)
            throws SQLException;

    /** release statement. Should always called with the statement returned by prepareStatement
     *   or prepareStatementNoCache.
     */
    public void releaseStatement(PreparedStatement ps) throws SQLException;

    /** removes statement from the cache.
     */
    public void invalidate(String stmt);

    /** close the session
     */
    public void close() throws SQLException;

    /** get session id - unique for the database session among all users.
     * This is the session ID returned by SQL function 'userenv'.
     */
    public String getId();

    /**
     * Session id extended with a sequence value; implementations that build none return null.
     */
    public String getJcId();
}
