/*
 * Indexes structures row by row through an UpdateHandler on a dedicated connection handler. For
 * each row, nextStructure takes the rowid and structure bytes, prepareUpdate stages them, with a
 * cd_id from the optional counter, and execute writes them. close(commit) ends the work by
 * committing or rolling back and then releases the connection. Subclasses filter rows through the
 * prepareUpdate(rowid, structure) hook.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JChemCartTunnel;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IndexCreationHandler implements IndexHandler {

    protected IndexingInfo ii;
    protected ConnectionHandler ch;
    protected UpdateHandler uh;
    protected String rowid;
    protected byte[] structure;
    
    protected CdIdCounter cdIdCounter;
    
    /**
     * Whether it succeeds or fails, the constructor ends by setting JFunctions.jcSession to a new
     * ClientSideSession around the connection that was current on entry. If setup fails, the
     * connection handler already obtained is closed before the exception is rethrown.
     */
    public IndexCreationHandler(IndexingInfo ii, String idxTblQName, CdIdCounter cdIdCounter) throws Exception {
        this.ii = ii;
        this.cdIdCounter = cdIdCounter;
        Connection staticConnection = JFunctions.jcSession.getConnection();
        try {
            ch = JChemCartTunnel.getConnectionHandler(ii);

            // Mode 2 when cd_id values are supplied by the counter, mode 1 otherwise
            int uhMode = 2;
            if (cdIdCounter == null) {
                uhMode = 1;
            }
            uh = new UpdateHandler(ch, uhMode, idxTblQName, "", true);
            // Allows empty structures, so rows without a structure can still be written.
            uh.setEmptyStructuresAllowed(true);
        } catch (Exception e) {
            ConnectionHandler tmp = ch;
            ch = null;
            if (tmp != null) tmp.close();
            throw e;
        } finally {
            JFunctions.jcSession = new ClientSideSession(staticConnection);
        }
    }
    
    public void nextStructure(ResultSet rs) throws SQLException {
        rowid = rs.getString(1);
        structure = DatabaseTools.readBytes(rs, 2);
    }
    
    /**
     * When the hook returns false, nothing is staged on the UpdateHandler and false is returned.
     * Otherwise the next counter value is set as the ID, if a counter exists, and then the rowid
     * and structure are staged.
     */
    public boolean prepareUpdate() throws Exception {
        if (!prepareUpdate(rowid, structure)) return false;
        if (cdIdCounter != null) uh.setID(cdIdCounter.incrementAndGet());
        uh.setROWID(rowid);
        uh.setStructure(structure);
        return true;
    }
    
    /**
     * Hook for subclasses; the base class accepts every row.
     */
    public boolean prepareUpdate(String rowid, byte[] structure) throws Exception {
        return true;
    }

    
    /**
     * With halt-on-bad-format set, this throws with the rowid and the structure text. Otherwise it
     * stages the row with a null structure and returns true, so the caller still executes the
     * update for that row.
     */
    public boolean handleMolFormatException(MolFormatException molFormatException) throws Exception {
        if (ii.isHaltOnBadFormat()) {
            molFormatException.printStackTrace();
            throw new Exception(molFormatException.getMessage()+": ROWID="+rowid+", "+new String(structure));
        } else {
            uh.setROWID(rowid);
            uh.setStructure((byte[])null);
            return true;
        }
    }
    
    public void execute() throws SQLException {
        uh.execute();
        
    }
    
    public byte[] getCurrentStructure() {
        return structure;
    }
    
    public String getCurrentRowid() {
        return rowid;
    }
    
    /**
     * Starts at 0, so the first id it hands out is 1.
     */
    static class CdIdCounter {

        private volatile int counter;

        int incrementAndGet() {
            counter++;
            return counter;
        }

    }

    /**
     * The nested finally blocks keep this order: the UpdateHandler is closed first, then the
     * transaction is committed or rolled back. The connection is closed even when an earlier step
     * throws.
     */
    public void close(boolean commit) throws SQLException {
        try {
            uh.close();
        } finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                } else {
                    ch.getConnection().rollback();
                }
            } finally {
                if (ch != null) ch.close();
            }            
        }
        
    }

}
