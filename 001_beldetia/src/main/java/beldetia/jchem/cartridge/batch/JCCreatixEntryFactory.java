/*
 * Formats each row as "<ROWID>+_<structure>__". It takes the ROWID as a string from column one and
 * the structure as ASCII bytes from column two, and it uses none of the base-class table settings.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;

public class JCCreatixEntryFactory extends EntryFactoryBase {
  public JCCreatixEntryFactory() {
    super(null, null, null, null, false);
  }

  /*
  OUTPUT:
  <ROWID>+_<structure>__
  */
  public String create(ResultSet rset) throws Exception {
    String rowid = rset.getString(1);
    byte[] bytes = JFunctions.readBytes(rset, 2);
    return new StringBuffer()
        .append(rowid)
        .append("+_")
        .append(new String(bytes, "ASCII"))
        .append("__").toString();
  }
}
