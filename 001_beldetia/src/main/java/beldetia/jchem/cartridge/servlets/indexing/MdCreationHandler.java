/*
 * Writes molecular descriptors for the rows of an index table through an MDDBWriter. nextStructure
 * reads a cd_id and raw structure bytes, execute parses the bytes into a molecule and stores its
 * descriptors under that cd_id, and close commits or rolls back before closing the writer.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MDDBWriter;
import beldetia.formats.MolFormatException;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MdCreationHandler implements IndexHandler {
    private ConnectionHandler ch;
    private MDDBWriter writer = new MDDBWriter();
    private int cdId;
    private byte[] structure;

    public MdCreationHandler(String idxTableName, String[] mdNames) {
        writer.setConnectionHandler(ch);
        writer.setStructureTable(idxTableName);
        writer.setMDNames(mdNames);
        writer.setUpdateMode(false);
    }

    /**
     * A failing commit or rollback is only printed, so the writer is closed in either case. An
     * exception from writer.close itself still propagates.
     */
    public void close(boolean commit) throws Exception {
        try {
            if (commit) {
                ch.getConnection().commit();
            } else {
                ch.getConnection().rollback();
            }
        } catch (Throwable tbl) {
            tbl.printStackTrace();
        }
        writer.close();
    }

    public void execute() throws Exception {
        writer.put(new MolHandler(
            structure).getMolecule(), cdId);
    }

    public boolean handleMolFormatException(MolFormatException molFormatException) throws Exception {
        molFormatException.printStackTrace();
        return false;
    }

    public void nextStructure(ResultSet resultSet) throws SQLException {
        // Column order must be cd id first and structure second, as in addMdDesc's SELECT.
        cdId = resultSet.getInt(1);
        structure = DatabaseTools.readBytes(resultSet, 2);
    }

    public boolean prepareUpdate() throws Exception {
        return true;
    }

    public byte[] getCurrentStructure() {
        return structure;
    }

    /**
     * The row label reports the cd_id, for example "cd_id: 42".
     */
    public String getCurrentRowid() {
        return "cd_id: " + cdId;
    }
}
