/*
 * Reads chemical structure files from an input stream and turns each record into a MolRecord that
 * holds the structure text, the data fields, the raw lines read for that record and any file
 * header. The static collectFileInfo pre-scans a stream to guess the format code and gather the
 * field names. A FileInfo, the format and the field names to keep are then passed to the
 * constructor, and getRecord is called repeatedly. An instance shares the reader, the last line
 * read, a raw-text buffer and the header among its reading methods. Several of these methods rely
 * on a line left in `line` or on mark/reset to hand the start of the next record to the following
 * call.
 */
package beldetia.jchem.file;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImportFileHandler {

    /**
     * Reads with the platform default charset; mark/reset on it lets RXN, RDF and RDF-header
     * reading push back one line.
     */
    LineNumberReader r;
    InputStream is;
    /**
     * Names of fields to keep; matched with String equality against upper-cased SDF names and raw
     * JTF column names.
     */
    Vector legalFields;
    FileInfo fileInfo;
    int format;
    /**
     * Last line read, shared by getMolfile, getField and the SMILES branch of getRecord. The line
     * that ended one step is where the next step starts.
     */
    String line;
    /**
     * Holds the JTF column line, the RDF header lines or the MRV XML declaration, and is copied
     * into every record.
     */
    String header = null;

    /**
     * Collects the raw lines of the current record; cleared at the start of getRecord and copied
     * into fullMolfile.
     */
    private StringBuffer molString = new StringBuffer();
    /**
     * Only used for JTF, so the column header line is consumed once before the first data row.
     */
    private boolean firstRecord = true;


    public ImportFileHandler(InputStream is, Vector legalFields, int format, FileInfo fileInfo) {
        this.is = is;
        this.r = new LineNumberReader(new InputStreamReader(is));
        this.legalFields = legalFields;
        this.format = format;
        this.fileInfo = fileInfo;
    }
    
    /**
     * Treats the line as a JTF header only when some column is named CD_STRUCTURE in any letter
     * case; otherwise it returns null, which collectFileInfo takes to mean the file is not JTF.
     * Names are kept in column order because getJTFRecord pairs values with names by position.
     */
    public static FileInfo collectJTFFileInfo(String line) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFormat(4);
        boolean structFieldExists = false;
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null) {
            return null;
        }
        for (int x = 0; x < fields.length; x++) {
            String fieldName = fields[x];
            fileInfo.fieldNames.addElement(fieldName);
            if (fieldName == null) {
                return null;
            }
            if (fieldName.toUpperCase().equals("CD_STRUCTURE")) {
                structFieldExists = true;
            }
        }
        if (structFieldExists) {
            return fileInfo;
        } else {
            return null;
        }
    }

    /**
     * Creates a FileInfo object on the basis of the explored lines.
     * maxLines is the number of lines to be explored.
     * If maxLines is 0, all lines are explored.
     */
    public static FileInfo collectFileInfo(InputStream is, ProgressWriter pw, int maxLines) throws IOException {
        // foundM_END separates molfile-based formats from SMILES, and foundRecordSeparator
        // separates SDF from single MOL files.
        boolean foundM_END = false;
        boolean foundRecordSeparator = false;
        LineNumberReader r = new LineNumberReader(new InputStreamReader(is));
        FileInfo fileInfo = new FileInfo();

        String notePrefix = "Line count: ";
        pw.setNote(notePrefix);
        String line;
        int ln = 0;
        boolean isRDF = false;
        boolean isMRV = false;
        boolean isRXN = false;
        // Widest tab-separated column count seen on any line before the first "M  END"; it sets
        // how many FIELD_n names a SMILES file gets.
        int smilesFields = 0;

        while ((maxLines == 0 || ln <= maxLines || (!foundRecordSeparator && ln < 10000)) && (line = r.readLine()) != null) {
            ln = r.getLineNumber();
            // Only the first line decides MRV, RDF and RXN by prefix, and a first line that passes
            // collectJTFFileInfo ends the scan at once with a JTF result.
            if (ln == 1) {
                if (line.startsWith("<?xml version=")) {
                    isMRV = true;
                }
                if (line.startsWith("$RDFILE")) {
                    isRDF = true;
                }
                if (line.startsWith("$RXN")) {
                    isRXN = true;
                }
                FileInfo tFileInfo = collectJTFFileInfo(line);
                if (tFileInfo != null) {
                    fileInfo = tFileInfo;
                    return fileInfo;
                }
            }
            // MRV property names come from the quoted text after dictRef, or after title when
            // dictRef is absent, and each upper-cased name is added once; `<property
            // dictRef="logP">` gives LOGP.
            if (isMRV) {
                int prop = line.indexOf("<property");
                if (prop != -1) {
                    String tagName = null;
                    int dict = line.indexOf("dictRef");
                    if (dict != -1) {
                        int begin = line.indexOf('"', dict+6);
                        int end = line.indexOf('"', begin+1);
                        tagName = line.substring(begin+1, end);
                    } else {
                        int title = line.indexOf("title");
                        if (title != -1) {
                            int begin = line.indexOf('"', title+6);
                            int end = line.indexOf('"', begin+1);
                            tagName = line.substring(begin+1, end);
                        }
                    }
                    if (tagName != null) {
                        tagName = tagName.toUpperCase();
                        if (!fileInfo.fieldNames.contains(tagName)) {
                            fileInfo.fieldNames.addElement(tagName);
                        }
                    }
                }
            }
            // An RDF field is recorded only when its "$DTYPE NAME" line is followed by a "$DATUM"
            // line whose value is not an embedded structure marker. The following line is read
            // here, and `continue` skips the rest of the loop body for it.
            if (isRDF) {
                if (line.startsWith("$DTYPE ")) {
                    String fieldName = line.substring(7);
                    fieldName = fieldName.toUpperCase();
                    if (fieldName.length() > 0) {
                        if (!fileInfo.fieldNames.contains(fieldName)) {
                            line = r.readLine();
                            if (line == null) {
                                break;
                            }
                            if (!line.startsWith("$DATUM ")) {
                                continue;
                            }
                            String dataLine = line.substring(7);
                            if (dataLine.startsWith("$MFMT") ||
                                    dataLine.startsWith("$MEREG") ||
                                    dataLine.startsWith("$MIREG")) {
                                continue;
                            }
                            if (!fileInfo.fieldNames.contains(fieldName)) {
                                fileInfo.fieldNames.addElement(fieldName);
                            }
                        }
                    }
                }
            } else {
                // Outside RDF, lines starting with ">" are SDF data headers such as "> <MW>".
                if (line.startsWith(">")) {
                    String fieldName = retrieveFieldName(line);
                    if(fieldName != null) {
                        fieldName = fieldName.toUpperCase();
                        if (!fileInfo.fieldNames.contains(fieldName)) {
                            fileInfo.fieldNames.addElement(fieldName);
                        }
                    }
                }
                else {
                    // Until the first "M  END", every non-header line is treated as a possible
                    // SMILES line and its columns are counted; after that, column counting stops.
                    if (!foundM_END) {
                        foundM_END = line.startsWith("M  END");
                        if (!foundM_END) {
                            int fields = countSmilesFields(line);
                            if (fields > smilesFields) {
                                smilesFields = fields;
                            }
                        }
                    }
                    if (!foundRecordSeparator) {
                        foundRecordSeparator = line.startsWith("$$$$");
                    }
                }
            }
            if (ln % 100 == 0) {
                if (((ln <= 10000) && (ln % 100 == 0)) || ((ln > 10000) && (ln % 1000 == 0))) {
                    pw.setNote(notePrefix + ln);
                }
            }
        }
        // Chooses the format in this order: RDF, MRV, RXN, then SMILES when no "M  END" was seen,
        // SDF when "$$$$" was seen, and MOL otherwise.
        if (isRDF) {
            fileInfo.setFormat(5);
        } else if (isMRV) {
            fileInfo.setFormat(6);
        } else if (isRXN) {
            fileInfo.setFormat(7);
        } else {
            if (!foundM_END) {
                // SMILES
                fileInfo.setFormat(3);
                for (int x = 0; x < smilesFields; x++) {
                    fileInfo.fieldNames.addElement("FIELD_" + x);
                }
        } else {
            // SDF if a record separator was found, MOL otherwise
            fileInfo.setFormat(foundRecordSeparator ? 2 : 1);
            }
        }
        return fileInfo;
    }

    /**
     * Returns 0 for an empty line or when StringTools.skipDelimiters gives -1. Otherwise it counts
     * the tab-separated tokens from the returned index onward, matching how getRecord splits
     * SMILES fields.
     */
    private static int countSmilesFields(String line) {
        if (line == null || line.length() == 0) return 0;
        int idx = StringTools.skipDelimiters(line, " \t", 0, 1);
        if (idx == -1) return 0;
        String data = line.substring(idx);
        StringTokenizer st = new StringTokenizer(data, "\t");
        return st.countTokens();
    }


    /**
     * Starts from the line left in `line`, which after getMolfile is "M  END" or a ">" header that
     * ended an empty structure. A "$$$$" stop returns null, and the separator is already consumed
     * for the next getMolfile. Value lines run until a blank line or the end, joined with "\n" and
     * trimmed, so "> <MW>", "180.2", "" gives MW = 180.2. Only the header and value lines go into
     * molString.
     */
    private FieldData getField() throws IOException {
        // Search for the 1st field with a note written below.
        while ((line != null && !line.startsWith(">")) && !line.startsWith("$$$$")) {
            line = r.readLine();
        }
        if (line != null) {
            molString.append(line + "\n");
        }
        // If line starts with ">" then we found a field.
        if ((line != null) && line.startsWith(">")) {
            String fieldName = retrieveFieldName(line);
            if(fieldName != null) {
                fieldName = fieldName.toUpperCase();
            }
            StringBuffer value = new StringBuffer("");
            boolean first = true;
            while (((line = r.readLine()) != null) && (line.length() != 0)) {
                molString.append(line + "\n");
                if (first) {
                    first = false;
                } else {
                    value.append('\n');
                }
                value.append(line);
            }
            return new FieldData(fieldName, value.toString().trim());
        }
        // otherwise return null
        return null;
    }

    // Used by the method getRecord().
    private String getMolfile() throws IOException {
        // SMILES reads one line; RXN and RDF read up to the next record start; other formats read
        // one molfile.
        StringBuffer molfile = new StringBuffer("");

        // SMILES: one record per line
        if (format == 3) {
            line = r.readLine();
            if (line != null) {
                molfile.append(line);
                molString.append(line + "\n");
            }
        } else if (format == 7) {
            // RXN: read until the next "$RXN" line
            int idNum = 0;
            // A mark before each line lets the reader reset to the start of the second "$RXN"
            // line, leaving it for the next call; the first "$RXN" opens the current record and is
            // kept. The 200-character limit means that line must be no longer than 200 characters.
            r.mark(200);
            while ((line = r.readLine()) != null) {
                if (line.startsWith("$RXN")) {
                    idNum++;
                    if (idNum == 2) {
                        r.reset();
                        break;
                    }
                }
                molfile.append(line);
                molfile.append('\n');
                molString.append(line + "\n");
                r.mark(200);
            }
        } else if (format == 5) {
            // RDF: read until the next record identifier line
            int idNum = 0;
            r.mark(200);
            while ((line = r.readLine()) != null) {
                if (line.startsWith("$RFMT") || line.startsWith("$PCXRN") || line.startsWith("$RIREG") || 
                        line.startsWith("$REREG") || line.startsWith("$MFMT")) {
                    idNum++;
                    if (idNum == 2) {
                        r.reset();
                        break;
                    }
                }
                molString.append(line + "\n");
                molfile.append(line);
                molfile.append('\n');
                // mark() again after reading the begining of the next molecule.
                // in order to set it to the proper position.
                r.mark(200);
            }
        } else {
            // Read the molfile record
            boolean firstLine = true;
            // Files whose first line starts with "$MDL  REV  1" end at "$END MOL" instead of "M
            // END".
            boolean isRGfile = false;
            while ((line = r.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    if (line.startsWith("$MDL  REV  1")) {
                        isRGfile = true;
                    }
                }
                // if the molfile has no ctab section and the
                // datafields are written just below the header block
                if (line.startsWith(">")) {
                    // A ">" line before the block ends means the record has no connection table. A
                    // fixed empty molfile is returned, the lines read so far are dropped from it,
                    // and the ">" line stays in `line` for getField.
                    return "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
                }
                molfile.append(line);
                molfile.append('\n');
                molString.append(line);
                molString.append("\n");
                if (isRGfile) {
                    if (line.startsWith("$END MOL")) {
                        break;
                    }
                } else {
                    if (line.startsWith("M  END")) {
                        break;
                    }
                }
            }
        }
        // No structure information was found:
        // an empty record for non-SMILES formats,
        // or the end of input for a SMILES file.
        if ( ( ( molfile.toString().trim().length() == 0) && format != 3 )
                || (line == null && format == 3)
            ) {
            return null;
        } else {
            return molfile.toString();
        }
    }

    /**
     * Retrieves one MOL file (CTAB) and
     * the fields if any belonging to it.
     * It is implemented for the processing of the supported input formats,
     * it can be called in a loop until the end of file is reached.
     */
    public MolRecord getRecord() throws IOException {
        // Clears the raw buffer so fullMolfile holds only this record's lines.
        molString.setLength(0);
        if (format == 4) {
            if (firstRecord) {
                // The first JTF line is the column header; it is consumed once and kept as the
                // header.
                header = r.readLine() + "\n";
                firstRecord = false;
            }
            return getJTFRecord(false);
        } else if (format == 6) {
            return getMRVRecord();
        } else {
            // The RDF header is read once before the first record and put in front of every RDF
            // molfile.
            if ((format == 5) &&
                    (header == null)) {
                readRDFHEader();
            }
            MolRecord mRec = null;
            // Read the molfile stored in the input stream.
            String molfile = getMolfile();
            if (molfile != null) {
                if (format == 5) {
                    molfile = header + molfile;
                }
                mRec = new MolRecord(molfile);
                if (format == 2) {
                    FieldData field;
                    // Retrieve field(s) belonging to this molfile.
                    while ((field = getField()) != null) {
                        // Add this field if its name is found in 'legalFields'.
                        if (legalFields.contains(field.getName())) {
                            mRec.addField(field);
                        }
                    }
                } else if (format == 5) {
                    // RDF fields come from the parsed molecule's properties and are all kept
                    // without checking legalFields.
                    MolHandler mh = new MolHandler(molfile);
                    Molecule mol = mh.getMolecule();
                    Enumeration keys = mol.getPropertyKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = mol.getProperty(key);
                        mRec.addField(new FieldData(key, value));
                    }
                } else if (format == 3) {
                    // Tab columns after the index from skipDelimiters become FIELD_0, FIELD_1 and
                    // so on. When those columns account for every space- or tab-separated token,
                    // no structure token remains and the molfile becomes "". Otherwise the molfile
                    // becomes the first whitespace-separated token of the line.
                    if (line.length() > 0) {
                        StringTokenizer st = new StringTokenizer(line, " \t");
                        int tokens = st.countTokens();
                        int idx = StringTools.skipDelimiters(line, " \t", 0, 1);
                        if (idx != -1) {
                            String data = line.substring(idx);
                            st = new StringTokenizer(data, "\t");
                            int fieldCount = 0;
                            while (st.hasMoreTokens()) {
                                String key = "FIELD_" + fieldCount++;
                                String value = st.nextToken();
                                mRec.addField(new FieldData(key, value));
                            }
                            if (fieldCount == tokens) {
                                mRec.setMolfile("");
                            } else {
                                String mf = mRec.getMolfile();
                                StringTokenizer st1 = new StringTokenizer(mf);
                                mRec.setMolfile(st1.nextToken());
                            }
                        }
                   } 
                }
                mRec.fullMolfile = molString.toString();
                mRec.header = header;
            }
            return mRec;
        }
    }

    /**
     * Keeps the first line as the header and adds the second one when it starts with "$DATM"; any
     * other second line is pushed back with reset so it starts the first record.
     */
    private void readRDFHEader() throws IOException {
        header = r.readLine() + "\n";
        r.mark(200);
        String line = r.readLine();
        if (line.startsWith("$DATM")) {
            header += line + "\n";
        } else {
            r.reset();
        }
    }

    /**
     * Reads one row per record. With skip true the row is still consumed and added to the raw
     * buffer, but null is returned. The structure column is found by the exact name CD_STRUCTURE
     * in fileInfo's names. Literal "\n" sequences in it become real newlines. Other columns are
     * paired with names by position, so a row needs no more columns than the header. Each column
     * is kept when its name is in legalFields, with its value trimmed.
     */
    public MolRecord getJTFRecord(boolean skip) throws IOException {
        String line = r.readLine();
        molString.append(line);
        molString.append('\n');
        String[] values = MFileFormatUtil.getJTFFields(line);
        if (skip) {
            return null;
        }
        if (values == null) {
            return null;
        }
        int structPos = fileInfo.fieldNames.indexOf("CD_STRUCTURE");
        if (structPos == -1) {
            return null;
        }
        String molfile = values[structPos];
        if (molfile == null) {
            return null;
        }
        molfile = StringTools.replaceString(molfile, "\\n", "\n");
        MolRecord mRec = new MolRecord(molfile);
        for (int x = 0; x < values.length; x++) {
            if (x == structPos) {
                continue;
            }
            String fieldName = (String)fileInfo.fieldNames.get(x);
            if (legalFields.contains(fieldName)) {
                String value = values[x];
                if (value != null) {
                    value = value.trim();
                }
                FieldData field = new FieldData(fieldName, value);
                mRec.addField(field);
            }
        }
        mRec.fullMolfile = molString.toString();
        mRec.header = header;
        return mRec;
    }

    /**
     * Reads one MRV record.
     */
    private MolRecord getMRVRecord() throws IOException {
        String molfile = "";
        String line;
        while ((line = r.readLine()) != null) {
            if (line.indexOf("<?xml version=") != -1) {
                header = line + "\n";
            } else {
                String s = line + "\n";
                molfile += s;
                molString.append(s);
                if (line.indexOf("</MDocument") != -1) {
                    break;
                }
            }
        }
        molfile = molfile.trim();
        if (molfile.length() == 0) {
            return null;
        }
        molfile = header + molfile;
        Molecule mol = MolImporter.importMol(molfile);
        MolRecord mRec = new MolRecord("");
        Enumeration keys = mol.getPropertyKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = mol.getProperty(key);
            mRec.addField(new FieldData(key, value));
        }
        mol.clearProperties();
        molfile = mol.toFormat("mrv");
        mRec.setMolfile(molfile);
        mRec.fullMolfile = molString.toString();
        mRec.header = header;
        return mRec;
    }

    /**
     * If a line is presumed to begin or end a field than
     * it contains the name of the field between "<" and ">".
     * This method retrieves such a field name if any
     * and gives it back as a result.
     */
    private static String retrieveFieldName(String line) {
        // Looks for '<' and '>' from index 1 onward and needs at least one character between them;
        // "> <MW> (1)" finds '<' at 2 and '>' at 5 and returns MW, while "> 12" returns null.
        int beginIndex = line.indexOf('<', 1);
        int endIndex = line.indexOf('>', 1);
        if ((beginIndex > 0) && (endIndex > 0) && (beginIndex+1 < endIndex)) {
            return line.substring(beginIndex+1, endIndex);
        } else {
            return null;
        }
    }

}
