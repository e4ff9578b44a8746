/*
 * Serves reactants from the rows of a SQL query on a given connection, where column 1 holds the
 * structure bytes and an optional column 2 holds the reactant ID. The constructor runs the query
 * through restart. nextReactant walks the result set, closes it at the end and returns null from
 * then on, until restart runs the query again. cleanup closes the result set, statement and
 * connection.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;
import beldetia.struc.Molecule;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class SqlReactantProducer implements ReactantProducer {

    private Connection conn;
    private PreparedStatement ps;
    private ResultSet rs;
    private String sql;
    private boolean hasReactantIdCol;

    public SqlReactantProducer(Connection conn, String sql) throws Exception {
        this.conn = conn;
        this.sql = sql;
        restart();
    }

    public Reactant nextReactant() throws Exception {
        if (rs==null) {
            return null;
        }
        // The result set is closed as soon as it runs out, so later calls return null without
        // touching the database.
        if (!rs.next()) {
            rs.close();
            rs = null;
            return null;
        }
        byte[] struct = DatabaseTools.readBytes(rs, 1);
        Molecule mol = SimpleReactantProducer.importStructure(struct);
        String reactantId = null;
        if (hasReactantIdCol) {
            reactantId = new String(DatabaseTools.readBytes(rs, 2),"US-ASCII");
        }
        return new Reactant(mol, reactantId);
    }

    public void restart() throws Exception {
        if (rs != null) {
            rs.close();
            rs=null;          
        }

        // Ends the connection's current transaction before the query runs again; the prepared
        // statement is created on the first call and reused afterwards.
        conn.rollback();
        if (ps == null) {
            ps = conn.prepareStatement(sql);
        }

        rs = ps.executeQuery();

        ResultSetMetaData rsMetaData =rs.getMetaData(); 
        // Any query with more than one column is taken to carry a reactant ID in column 2; any
        // further columns are ignored.
        hasReactantIdCol = rsMetaData.getColumnCount()>1;
    }
    
    public void cleanup() {
        // Only the first failure is kept; every later close step still runs, and the kept failure
        // is rethrown wrapped.
        Throwable error = null;
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Throwable tbl) {
            error = tbl;
            tbl.printStackTrace();
        }

        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl;
            }
            tbl.printStackTrace();
        }

        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl;
            }
            tbl.printStackTrace();
        }

        try {
            if (conn != null) {
                conn.close();
            }        
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl; 
            }
            tbl.printStackTrace();
        }

        if (error != null) {
            throw new RuntimeException(error);
        }

    }


}
