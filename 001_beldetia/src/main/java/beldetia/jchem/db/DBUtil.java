/*
 * Static JDBC helpers that each open their own Statement, run one SQL command against a named
 * table and close the statement before returning.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {
    
    public static int getRowCount(final Connection con, final String tableName) throws SQLException {
        final Statement stmt = con.createStatement();
        final String s = "SELECT COUNT(*) FROM "+tableName;
        final ResultSet rs = stmt.executeQuery(s);
        int count = 0;
        try {
            // COUNT(*) yields exactly one row, so next() is called without a check; an empty table
            // gives 0.
            rs.next(); count = rs.getInt(1);
        } finally {
            rs.close();
            stmt.close();
        }
        return count;
    }

    /**
     * Deletes a table with the given name
     * @param con
     * @param tableName
     * @throws SQLException
     */
    public static void dropTable(Connection con, String tableName) throws SQLException {
        String sql = "DROP TABLE " + tableName;
        
        int dbms = DatabaseOptions.getDBMSType(con);
        // DBMS type 1 from DatabaseOptions gets CASCADE CONSTRAINTS appended; every other type
        // runs a plain DROP TABLE.
        if(dbms == 1) {
            sql += " CASCADE CONSTRAINTS";
        }

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        }
        finally {
            stmt.close();
        }
    }

    
}
