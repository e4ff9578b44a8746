/*
 * Formats each row's first-column structure, read as ASCII bytes, as "<structure>__", with no
 * ROWID or id prefix.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

public class JCInsertEntryFactory extends EntryFactoryBase {
  public JCInsertEntryFactory() {
    super(null, null, null, null, false);
  }

  /*
  OUTPUT:
  <structure>__
  */
  public String create(ResultSet rset) throws Exception {
    byte[] bytes = JFunctions.readBytes(rset, 1);
    // A missing structure still yields an entry, the text "null__", rather than nothing.
    if (bytes == null) {
      // no structure was read
      return "null__";
    } else {
      return new StringBuffer()
          .append(new String(bytes, "ASCII"))
          .append("__").toString();
    }
  }
}
