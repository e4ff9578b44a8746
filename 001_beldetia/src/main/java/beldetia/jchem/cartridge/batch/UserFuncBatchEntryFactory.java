/*
 * Formats each selected row as "<ROWID>_+<structure>__", identifying rows by Oracle ROWID rather
 * than by cd_id. When the row's second column is null, create passes the row's ROWID to
 * getStructure and prefixes the result with {jc_strd!}, as the cd_id-based factory does.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ROWID;

public class UserFuncBatchEntryFactory extends EntryFactoryBase {

  public UserFuncBatchEntryFactory(String idxTblQName, String tblSchema, String tblName,
                                  String colName, boolean isJChemTable) {
    super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
  }

  /*
  OUTPUT:
  <ROWID>_+<structure>__
  */
  public String create(ResultSet rset) throws Exception {
    ROWID rid = ((OracleResultSet) rset).getROWID(1);
    String smiles = rset.getString(2);
    if (smiles == null) { //table column structure
      smiles = new StringBuffer()
          .append("{jc_strd!}")
          .append(getStructure(rid)).toString();
    }
    return new StringBuffer()
        .append(rid.stringValue()).append("_+")
        .append(smiles)
        .append("__").toString();
  }

  /**
   * Runs on JFunctions.jcSession rather than on DbContext. For a JChem table, the structure is
   * read from cd_structure of the row with this ROWID and decoded as ASCII. Otherwise, the query
   * selects the named column through the index table's rid subquery, and the ROWID is bound to its
   * single parameter.
   */
  public String getStructure(ROWID rowid) throws Exception {
    PreparedStatement ps = null;
    OracleResultSet rset = null;
    String stmt = null;
      if (isJChemTable) {
        stmt = new StringBuffer().append("SELECT cd_structure FROM ")
            .append(tblSchema).append(".").append(tblName)
            .append(" WHERE ROWID = ?").toString();
      } else {
        stmt = new StringBuffer().append("SELECT ").append(colName)
            .append(" FROM ").append(tblSchema).append(".").append(tblName)
            .append(" WHERE ROWID = (SELECT rid FROM ").append(idxTblQName)
            .append(" WHERE cd_id = ?)").toString();
      }
      ps = JFunctions.jcSession.prepareStatement(stmt);
    try {
      ((OraclePreparedStatement) ps).setROWID(1, rowid);
      rset = (OracleResultSet) ps.executeQuery();
      // Only the first result row is read.
      rset.next();
      if (isJChemTable) {
        return new String(JFunctions.readBytes(rset, 1), "ASCII");
      } else {
        return rset.getString(1);
      }
    } finally {
      ps.close();
    }
  }
}
