/*
 * Turns each selected row of cd_id and inline structure into the entry string
 * "<cd_id>_+<structure>__". When the row carries no structure, it fetches one from the database.
 * create reads the row and calls getStructure only for that fallback, and it marks the fetched
 * text with a {jc_strd!} prefix.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

public class DefaultBatchEntryFactory extends EntryFactoryBase {

    public DefaultBatchEntryFactory(String idxTblQName, String tblSchema, String tblName,
                                    String colName, boolean isJChemTable) {
        super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
    }

    /*
    OUTPUT:
    <cd_id>_+<structure>__
    */
    public String create(ResultSet rset) throws Exception {
        int id = rset.getInt(1);
        String smiles = rset.getString(2);
        // A null second column means the structure has to be read by id from the table.
        if (smiles == null) { //table column structure
            smiles = new StringBuffer()
                    .append("{jc_strd!}")
                    .append(getStructure(idxTblQName, tblSchema, tblName, colName, id, isJChemTable)).toString();
        }
        return new StringBuffer()
                .append(id).append("_+")
                .append(smiles)
                .append("__").toString();
    }

    static String getStructure(String idxTblQName, String tblSchema, String tblName,
                               String colName, int id, boolean isJChemTable) throws Exception {
        PreparedStatement ps = null;
        OracleResultSet rset = null;
        String stmt = null;
        if (isJChemTable) {
            stmt = new StringBuffer().append("SELECT cd_structure FROM ")
                    .append(tblSchema).append(".").append(tblName)
                    .append(" WHERE cd_id = ?").toString();
        } else {
            stmt = new StringBuffer().append("SELECT ").append(colName)
                    .append(" FROM ").append(tblSchema).append(".").append(tblName)
                    .append(" WHERE ROWID = (SELECT rid FROM ").append(idxTblQName)
                    .append(" WHERE cd_id = ?)").toString();
        }
        ps = DbContext.getSession().prepareStatement(stmt);
        try {
            ps.setInt(1, id);
            rset = (OracleResultSet) ps.executeQuery();
            rset.next();
            if (isJChemTable) {
                return new String(JFunctions.readBytes(rset, 1), "ASCII");
            } else {
                return rset.getString(1);
            }
        } finally {
            // Closing through DbContext inside finally releases the cursor and statement even when
            // the query or the read throws.
            DbContext.close(rset, ps);
            ps = null;
        }
    }
}
