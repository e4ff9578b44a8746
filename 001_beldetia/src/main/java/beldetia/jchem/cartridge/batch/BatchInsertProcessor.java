/*
 * Receives a byte stream in chunks and splits it into entries at the {MOLPROPS_END} marker. It
 * inserts each entry's molecule properties into schema.table and records the returned cd_id
 * values. process keeps leftover bytes in the inherited bout between calls, processEntry strips an
 * optional ROWID prefix and parses the properties, and processJCEntry does the insert; subclasses
 * replace only that last step. getCdIdArray belongs after the last chunk.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JCartDml;

import java.util.ArrayList;

public class BatchInsertProcessor extends BatchResultProcessor {
  protected String tblSchema;
  protected String tblName;
  protected int fpCount;
  protected String flags;

  /**
   * Holds the full 4096-slot blocks of cd_ids. intArray is the current block and arrayIx counts
   * its used slots.
   */
  protected ArrayList arrayList = new ArrayList();
  final int ARRAY_SIZE = 4096;
  int[] intArray = new int[ARRAY_SIZE];
  int arrayIx = 0;

  public BatchInsertProcessor(String tblSchema, String tblName,
                              int fpCount, String flags) {
    this.tblSchema = tblSchema;
    this.tblName = tblName;
    this.fpCount = fpCount;
    this.flags = flags;
  }

  public void process(byte[] byteArray) throws Exception {
    byte[] text = new String("{MOLPROPS_END}").getBytes("US-ASCII");
    int textLength = text.length;

    bout.write(byteArray);
    byte[] buffer = bout.toByteArray();

    int size = buffer.length;
    int endOfLastEntry = 0; // the last entry end
    for (int buffIx = 0; buffIx < size; ++buffIx) {
      // a separator cut off at the end of the buffer is completed by the next chunk
      boolean match = buffIx + textLength <= size;
      for (int testIx = 0; match && (testIx < textLength) && (buffIx + testIx < size); ++testIx) {
        if (buffer[buffIx + testIx] != text[testIx]) {
          match = false;
          break;
        }
      }
      if (match) {
        // The entry runs from the end of the previous separator to the start of this one. For
        // example, "A{MOLPROPS_END}B{MOLP" yields entry "A" and keeps "B{MOLP" for the next call.
        String entry = new String(buffer, endOfLastEntry, buffIx - endOfLastEntry, "US-ASCII");

        processEntry(entry);
        buffIx += textLength;
        endOfLastEntry = buffIx;
      }
    }
    // Only the bytes after the last complete separator are kept, so an unfinished entry waits for
    // more input.
    bout.reset();
    bout.write(buffer, endOfLastEntry, buffer.length - endOfLastEntry);
  }

  protected void processEntry(String entry) throws Exception {
    int idxMolpropsStart = 0;
    // Text up to and including {ROWID_END} is dropped. Without that marker, the whole entry is
    // parsed as properties.
    int rowidEndPos = entry.indexOf("{ROWID_END}");
    if (rowidEndPos != -1) {
      idxMolpropsStart = rowidEndPos + "{ROWID_END}".length();
    }
    String molpropsString = entry.substring(idxMolpropsStart);
    String[] molProps = JCartDml.parseMolProps(molpropsString);

    processJCEntry(molProps);
  }

  protected void processJCEntry(String[] molProps) throws Exception {
    int cdId = JCartDml.insertMolIntoJCTable(
            new StringBuffer().append(tblSchema).append(".")
                    .append(tblName).toString(), molProps, fpCount, flags);
    // A full block is archived only when another id arrives, so the current block may hold all
    // 4096 ids.
    if (arrayIx == ARRAY_SIZE) {
      arrayList.add(intArray);
      intArray = new int[ARRAY_SIZE];
      arrayIx = 0;
    }
    intArray[arrayIx++] = cdId;
  }

  public int[] getCdIdArray() {
    int fullArrayCount = arrayList.size();
    // For 5000 ids there is one archived block and arrayIx is 904, giving a length of 4096 + 904 =
    // 5000.
    int[] buf = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
    for (int ix = 0; ix < fullArrayCount; ++ix) {
      int[] source = (int[]) arrayList.get(ix);
      System.arraycopy(source, 0, buf, ix * ARRAY_SIZE, ARRAY_SIZE);
    }
    System.arraycopy(intArray, 0, buf, fullArrayCount * ARRAY_SIZE, arrayIx);
    return buf;
  }
}
