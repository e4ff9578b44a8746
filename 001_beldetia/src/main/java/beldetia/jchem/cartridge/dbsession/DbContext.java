/*
 * Gives static access to the session held in JFunctions.jcSession and to a lazily resolved
 * cartridge owner schema. The statement helpers forward to that session, so statements taken from
 * prepareStatement should go back through closeStatement or close, which lets the session decide
 * whether to close or keep them.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbContext {
    /**
     * Only getCartOwnerSchema sets this and nothing resets it, so later changes to the property or
     * the database are not seen.
     */
    private static String cartOwnerSchema;

    public static DBSession getSession() {
        return JFunctions.jcSession;
    }

    public static String getCartOwnerSchema() throws Exception {
        // The master property wins, and the database function is queried only when the property is
        // absent. A null query result leaves the field null, so the next call queries again.
        if (cartOwnerSchema == null) {
            String name = JcMetaDataFunctions.getMasterProperty(null,
                    "cartowner.schema");
            if (name == null) {
                Statement stmt = getSession().getConnection().createStatement();
                try {
                    String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
                    ResultSet rs = stmt.executeQuery(sql);
                    rs.next();
                    cartOwnerSchema = rs.getString(1);
                } finally {
                    stmt.close();
                }
            } else
                cartOwnerSchema = name;
        }
        return cartOwnerSchema;
    }

    public static PreparedStatement prepareStatement(String sql)
            throws Exception {
        return getSession().prepareStatement(sql);
    }

    public static PreparedStatement prepareStatementNoCache(String stmt)
            throws Exception {
        return getSession().prepareStatementNoCache(stmt);
    }

    public static void closeStatement(PreparedStatement pstmt)
            throws SQLException {
        if (pstmt != null)
            getSession().releaseStatement(pstmt);
    }

    public static void close(ResultSet rset, PreparedStatement pstmt)
            throws SQLException {
        if (pstmt != null)
            getSession().releaseStatement(pstmt);
    }
}
