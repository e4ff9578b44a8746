/*
 * Builds the same "<cd_id>_+<structure>__" entries as its parent. It stops the batch with a
 * DuplicateEntryException carrying the cd_id when a row's inline structure string equals
 * querySmiles.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.DuplicateEntryException;

import java.sql.ResultSet;

public class DupCheckEntryFactory extends DefaultBatchEntryFactory {
  private String querySmiles;

  public DupCheckEntryFactory(String idxTblQName, String tblSchema,
                              String tblName, String colName, boolean isJChemTable, String querySmiles) {
    super(idxTblQName, tblSchema, tblName, colName, isJChemTable);
    this.querySmiles = querySmiles;
  }

  public String create(ResultSet rset) throws Exception {
    int id = rset.getInt(1);
    String smiles = rset.getString(2);
    // The comparison runs before the fallback, so structures fetched through getStructure are
    // never compared. querySmiles must be non-null here.
    if (querySmiles.equals(smiles)) {
      throw new DuplicateEntryException(id);
    }
    if (smiles == null) { //table column structure
      smiles = new StringBuffer()
          .append("{jc_strd!}")
          .append(getStructure(idxTblQName, tblSchema, tblName, colName,
              id, isJChemTable)).toString();
    }
    return new StringBuffer()
        .append(id).append("_+")
        .append(smiles)
        .append("__").toString();

  }
}
