/*
 * Streams database rows into a structure export file, one record per writeNext call, until it
 * returns false; close ends the export. The constructor builds the SQL select from the table's
 * fields, or takes the custom select as given. In batch mode it first collects the matching CD_ID
 * values, and writeNext then fetches full rows in IN-list queries of up to 500 ids. Each row
 * passes through dbRowToRecord, which converts the structure column according to the output format
 * and turns the other exported columns into named fields. The ExportFileHandler then writes the
 * record. The firstRow flag is shared between the two methods, so that records after the first
 * drop their leading header line.
 */
package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.file.ExportFileHandler;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

/**
 * Exports the rows of a database table, or the result of a custom select,
 * into a structure file, one record at a time.
 */
public class SQLToFileHandler {
    
    /**
     * Current result set. In batch mode it holds one batch and is null before the first batch
     * query.
     */
    ResultSet rs;
    Statement stmt;
    ExportFileHandler efh;
    TableInfo tableInfo;
    String lineSeparator;
    Connection con;
    
    String tableName;
    
    /**
     * Output format code. It is handed to ExportFileHandler and also decides in dbRowToRecord how
     * the structure column is converted.
     */
    int format;
    
    //customselect
    private String customSelect = null;
    /**
     * Labels for custom-select columns from the second one on, so index 0 names column 2.
     */
    private String[] outputFieldNames = null;
    
    //SQL conditions appended to the select
    String conditions = new String();
    /**
     * Stays true until the first record has been written. After that, rdf and mrv output drops its
     * header line so the file carries it only once.
     */
    boolean firstRow = true;
    
    private boolean batchMode = false;
    private IntVector idsToExport = null;
    
    private String sql = null;
    
    private static final int BATCH_SIZE = 500;
    
    /**
     * Index in idsToExport of the next id to put into a batch query. It only grows, so each id is
     * queried once.
     */
    private int pos = 0;
    
    /**
     * Using this constructor can be a good way to export data properly, but
     * default field separator(tab), quote sign("), and jtfWithStructure param(true)
     * will be used
     */
    public SQLToFileHandler(Connection con,
            String tableName,
            OutputStream os,
            TableInfo tableInfo,
            int format,
            String conditions,
            String eol) throws SQLException {
        // Delegates with no id filter, no custom select and no output field names.
        this(con, tableName, os, tableInfo, format, conditions, eol, "\t", "\"", true, null,null,null);
    }
    
    /**
     * Creates a SQLToFileHandler.
     *
     * @param idList If not null then only the rows, having their CD_ID among the values in idList
     * will be exported.<br>
     * If idList is given, or the database type requires it, the matching CD_ID values are
     * collected into an IntVector first. Then records are fetched in batches of 500 from the
     * database with separate select statements that look something like this:
     * <pre>
     * select * from table where cd_id in (1, 7, 12, .. . 4593)
     * </pre>
     */
    public SQLToFileHandler(Connection con,
            String tableName,
            OutputStream os,
            TableInfo tableInfo,
            int format,
            String conditions,
            String eol,
            String separator,
            String quote,
            boolean jtfWithStructure,
            int[] idList,
            String customSelect,
            String[] outputFieldNames
            ) throws SQLException {
        this.conditions = conditions;
        this.con = con;
        this.tableName = tableName;
        this.tableInfo = tableInfo;
        this.customSelect = customSelect;
        this.outputFieldNames = outputFieldNames;
        lineSeparator = eol;
        efh = new ExportFileHandler(os, format, eol, separator, quote, jtfWithStructure);
        
        this.format = format;
        
        batchMode = false;
        // Without a custom select the query lists every table field prefixed by the table name.
        // For example, table T gives "SELECT T.CD_ID, T.CD_STRUCTURE\nFROM T\n<conditions>\nORDER
        // BY CD_ID".
        if (customSelect == null) {
            StringBuffer sb = new StringBuffer("SELECT ");
            FieldInfo field;
            
            // Batch mode is used when ids are given or the DBMS type is 3. The first query then
            // selects only CD_ID, and full rows are fetched later by id.
            batchMode = idList != null || (DatabaseOptions.getDBMSType(con) == 3);
            
            if (!batchMode) {
                for (int i = 0; i < tableInfo.size(); i++) {
                    field = tableInfo.fieldAt(i);
                    
                    if (i > 0)
                        sb.append(", ");
                    
                    sb.append(tableName + ".");
                    sb.append(field.getName());
                }
            } else {
                sb.append(tableName + ".");
                sb.append("CD_ID");
            }
            
            sb.append("\nFROM " + tableName);
            
            // The conditions text is appended verbatim after FROM, so it must be a complete clause
            // or empty. In batch mode it only narrows the id scan, because the batch queries
            // filter by the CD_ID list alone.
            sb.append("\n" + conditions);
            
            if (!batchMode)
                sb.append("\nORDER BY CD_ID");
            
            sql = sb.toString();
        } else {
            sql = customSelect;
        }
        
        stmt = con.createStatement();

        int dbms = DatabaseOptions.getDBMSType(con);
        // When both conditions apply, the setFetchSize(1000) call below replaces this value.
        if (customSelect != null && dbms == 3) {
            stmt.setFetchSize(Integer.MIN_VALUE);
        }
        
        if (DatabaseOptions.isSetFetchSizeSupported(dbms)){
            stmt.setFetchSize(1000);
        }
        
        if (batchMode) {
            idsToExport = new IntVector();
            // This sorts the caller's array in place, which the binarySearch below requires.
            if (idList != null)
                Arrays.sort(idList);
            
            rs = stmt.executeQuery(sql);
            
            int id;
            while (rs.next()) {
                id = rs.getInt(1);
                
                // Ids returned by the query but absent from idList are skipped. Ids in idList that
                // the conditions exclude are never exported.
                if (idList != null && (Arrays.binarySearch(idList, id) < 0)) {
                    continue;
                }
                
                idsToExport.addElement(id);
            }
            
            rs.close();
            rs = null;
            
            // Sorting keeps the batches in ascending id order, matching the ORDER BY CD_ID of each
            // batch query.
            idsToExport.sort();
        }
        
        
    }

    /**
     * Reads the current row column by column. The structure column becomes the record's molfile
     * text, or a Molecule for format 6, and the other exported columns become fields. Header
     * stripping depends on firstRow.
     */
    private MolRecord dbRowToRecord(ResultSet rs) throws IOException, NumberFormatException, SQLException, MolFormatException, UnsupportedEncodingException {
        MolRecord mRec = new MolRecord("");
        
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        
        int i;
        
        Molecule mol = null;
        
        String molfile = null;
        
        for (i = 1; i <= cols; i++) {
            String name = rsmd.getColumnName(i);
            FieldInfo fieldInfo = null;
            
            if (customSelect == null) {
                fieldInfo = tableInfo.getFieldByName(name);
            }
            
            // The structure is the first column of a custom select, or otherwise the column named
            // cd_structure, matched in any letter case.
            if ((customSelect != null && i == 1) || name.toLowerCase().equals("cd_structure")) {
                byte[] bytes = DatabaseTools.readBytes(rs, i);
                String formatString = null;
                // The format is detected from the stored bytes. On a read failure the bytes are
                // logged, and an empty mol record is substituted so the export can continue.
                try {
                    formatString= (new MolInputStream(new ByteArrayInputStream(bytes))).getFormat();
                } catch (IOException e) {
                    System.err.println("An error occured when trying to read" +
                            "the following molecule from the database table:\n\n");
                    System.err.println(new String(bytes,"ASCII"));
                    System.err.println("\n\n");
                    System.err.println("Stack trace:\n\n");
                    e.printStackTrace();
                    // try to continue with an empty structure...
                    
                    bytes = 
                        (new StringBuffer("\n  Empty strycture\n\n  " +
                        "0  0  0  0  0  0            999 V2000\n" +
                        "M  END")).toString().getBytes();
                    formatString = "mol";
                }
                                
                // Formats 1, 2 and 4 get mol text. Daylight-type input is cleaned in 2D and
                // converted; rdf, mrv and rxn input is parsed and reactions are rejected.
                if (format == 2 || format == 1 || format == 4) {
                    if (MolHandler.isDaylightFormat(formatString)) {
                        MolHandler mh = new MolHandler(bytes);
                        
                        mh.getMolecule().clean(2, "O1");
                        
                        molfile = mh.toFormat("mol");
                    } else
                        if (formatString.startsWith("rdf") || formatString.startsWith("mrv") || formatString.startsWith("rxn")) {
                        MolHandler mh = new MolHandler(bytes);
                        if (mh.getMolecule() instanceof RxnMolecule)
                          throw new MolFormatException("Cannot export reaction to mol / sdf format. Please try to export into rdf format.");
                        molfile = mh.toFormat("mol");
                    } else
                        if (formatString.startsWith("mol") ||
                            formatString.startsWith("csmol") ||
                            formatString.startsWith("rgf")) {
                      // Stored mol, csmol and rgf bytes are copied as text. Except for format 4,
                      // they first go through MdlCompressor.convert.
                      if (format != 4) bytes = MdlCompressor.convert(bytes, 0);
                      molfile = new String(bytes, "ASCII");
                    } else throw new MolFormatException("Unknown format in database row: " + formatString);
                } else if (format == 7) {
                    // only reactions can be exported to rxn format
                    if (MolHandler.isDaylightFormat(formatString)) {
                        MolHandler mh = new MolHandler(bytes);
                        if (!(mh.getMolecule() instanceof RxnMolecule))
                            throw new MolFormatException("Cannot export structure to rxn format, not a reaction.");
                        
                        mh.getMolecule().clean(2, "O1");
                        
                        molfile = mh.toFormat("rxn");
                    } else if (formatString.startsWith("rdf") || formatString.startsWith("mrv")) {
                        MolHandler mh = new MolHandler(bytes);
                        if (!(mh.getMolecule() instanceof RxnMolecule))
                            throw new MolFormatException("Cannot export structure to rxn format, not a reaction.");
                        molfile = mh.toFormat("rxn");
                    } else if (formatString.startsWith("mol") ||
                            formatString.startsWith("rgf") ||
                            formatString.startsWith("csmol")) {
                        throw new MolFormatException("Cannot export structure to rxn format, not a reaction.");
                    } else if (formatString.startsWith("rxn") ||
                            formatString.startsWith("csrxn")) {
                        // Stored rxn or csrxn bytes go through MdlCompressor.convert without being
                        // parsed.
                        bytes = MdlCompressor.convert(bytes, 0);
                        molfile = new String(bytes, "ASCII");
                    } else {
                        throw new MolFormatException("Unknown format in database row: " + formatString);
                    }
                } else if (format == 5) {
                    // The raw text is kept only when it is already rdf; anything else is converted
                    // below.
                    molfile = new String(bytes, "ASCII");
                    
                    // convert to rdf unless the structure is already stored as rdf
                    if (! formatString.startsWith("rdf")) { // better to use starts with because of version.
                        MolHandler mh = new MolHandler(bytes);
                        
                        if (MolHandler.isDaylightFormat(formatString)) {
                            mh.getMolecule().clean(2, "O1");
                        }
                        
                        molfile = mh.toFormat("rdf");
                    }
                    
                    // After the first row the file-level header lines are removed, so only the
                    // first record carries them.
                    if (! firstRow)
                        molfile = removeRDFHeader(molfile);
                } else if (format == 6) {
                    // Format 6 keeps a Molecule rather than text. Its properties are cleared so
                    // that only this row's fields, added after the loop, end up on it.
                    mol = MolImporter.importMol(bytes);
                    
                    if (MolHandler.isDaylightFormat(formatString)) {
                        mol.clean(2, "O1");
                    }
                    
                    mol.clearProperties();
                } else if (formatString.startsWith("csmol") ||
                        formatString.startsWith("mol") ||
                        formatString.startsWith("rdf") ||
                        formatString.startsWith("mrv") ||
                        formatString.startsWith("rgf") ||
                        formatString.startsWith("rxn")) {
                    
                    // Remaining formats, such as 3, get SMILES. Stored smiles, cxsmiles and smarts
                    // text is copied verbatim instead.
                    MolHandler mh = new MolHandler(bytes);
                    
                    molfile = mh.toFormat("smiles");
                } else if (formatString.startsWith("smiles") ||
                        formatString.startsWith("cxsmiles") ||
                        formatString.startsWith("smarts")) {
                    
                    molfile = new String(bytes, "ASCII");
                } else {
                    throw new MolFormatException("Unknown format in database row: " + formatString);
                }
            } else if (customSelect != null || fieldInfo.isConnected()) {
                String value = null;
                
                // A CLOB is read whole from position 1. Its length is cast to int.
                if (fieldInfo != null && fieldInfo.getType() == Types.CLOB) {
                    Clob c = rs.getClob(i);
                    value = c.getSubString(1, (int) c.length());
                } else
                    value = rs.getString(i);
                
                String fname = null;
                
                // Fingerprint fields keep their column name, while other fields use their other
                // name.
                if (customSelect == null) {
                    if (fieldInfo.isFingerprint())
                        fname = fieldInfo.getName();
                    else
                        fname = fieldInfo.getOtherName();
                } else {
                    //In a custom select the first column is the molecule,
                    //so the output field names belong to the columns from 2 on
                    if (outputFieldNames != null && outputFieldNames.length > i - 2) {
                        // For example, column 3 takes outputFieldNames[1]. Columns beyond the
                        // array keep their database column name.
                        fname = outputFieldNames[i-2];
                    } else {
                        fname = name;
                    }
                }
                
                // Null values are skipped, except in format 4, which still writes a field with a
                // null value.
                if (value != null || format == 4) {
                    FieldData field = new FieldData(fname, value);
                    mRec.addField(field);
                }
            }
        }
        
        // The collected fields become molecule properties and the molecule is written as mrv.
        // After the first row, the first line of that text is dropped.
        if (format == 6) {
            int fieldNum = mRec.getFieldCount();
            FieldData field;
            
            for (int j = 0; j < fieldNum; j++) {
                field = mRec.getField(j);
                
                String fName = field.getName();
                String fValue = field.getValue();
                
                mol.setProperty(fName, fValue);
            }
            
            molfile = mol.toFormat("mrv");
            
            if (! firstRow) {
                molfile = molfile.substring(molfile.indexOf('\n')+1);
            }
        }
        
        // Format 3 text is left untouched. Other formats have their line endings normalized to \n
        // and then replaced by lineSeparator.
        if (format != 3) {
            String newLineSep = lineSeparator;
            
            if (format == 4) {
                // Format 4 puts each record on one line by turning every line break into the two
                // characters backslash and n. Literal backslash-n sequences already in the text
                // first become backslash-N, so the two cannot be confused. For example, the line
                // a\nb followed by a line break becomes a\Nb\n.
                newLineSep = "\\n";
                
                molfile = StringTools.replaceString(molfile, "\\n", "\\N");
            }
            
            molfile = StringTools.convertToUNIXStyle(molfile);
            
            molfile = StringTools.replaceString(molfile, "\n", newLineSep);
        }
        
        mRec.setMolfile(molfile);
        
        return mRec;
    }

    /**
     * Drops the first line of rdf text, and the next line as well when it starts with $DATM. For
     * example, "$RDFILE 1\n$DATM x\n$MFMT" yields "$MFMT". At least five characters must follow
     * the first line, or substring throws.
     */
    private String removeRDFHeader(String molfile) {
        int index = molfile.indexOf('\n') + 1;
        
        if (molfile.substring(index, index + 5).equals("$DATM"))
            index = molfile.indexOf('\n', index + 1) + 1;
        
        return molfile.substring(index);
    }
    
    /**
     * Returns false when nothing is left to write. The caller repeats the call until then and
     * closes afterwards.
     */
    public boolean writeNext() throws IOException, NumberFormatException, SQLException, MolFormatException {
        MolRecord record = null;
        
        if (!batchMode) {         // single query
            // In single-query mode the query runs lazily on the first call.
            if (rs == null)
                rs = stmt.executeQuery(sql);
            
            if (!rs.next())
                return false; //no more
        } else {                  // batch mode
            if (idsToExport.size() == 0)
                return false;
            
            boolean couldRead = false;
            
            if (rs != null)
                couldRead = rs.next();
            
            // A new batch is needed before the first batch or when the current one is exhausted
            // while ids remain. For example, 1200 ids are fetched as batches of 500, 500 and 200,
            // with pos moving 0, 500, 1000 and 1200.
            boolean newRSNeeded = (rs == null || !couldRead && pos < idsToExport.size());
            
            if (!couldRead && !newRSNeeded)
                return false;
            
            if (newRSNeeded) {
                if (rs != null)
                    rs.close();
                
                // creating a new select query to fetch records that belong to the next portion in the
                // idsToExport intvector
                
                StringBuffer sb = new StringBuffer("SELECT ");
                FieldInfo field;
                
                for (int i = 0; i < tableInfo.size(); i++) {
                    field = tableInfo.fieldAt(i);
                    
                    if (i > 0)
                        sb.append(", ");
                    
                    sb.append(tableName + ".");
                    sb.append(field.getName());
                }
                
                sb.append("\nFROM " + tableName);
                sb.append("\nWHERE CD_ID IN(");
                
                int size = idsToExport.size();
                
                for (int x = 0; x < BATCH_SIZE && pos < size; x++) {
                    if (x > 0)
                        sb.append(",");
                    
                    sb.append(idsToExport.elementAt(pos++));
                }
                
                sb.append(")");
                
                sb.append(" ORDER BY CD_ID");
                
                rs = stmt.executeQuery(sb.toString());
                
                if (!rs.next())
                    return false;
            }
        }
        
        record = dbRowToRecord(rs);
        
        efh.writeRecord(record);
        
        // This flag is cleared only after a successful write, so header stripping starts with the
        // second record.
        firstRow = false;
        
        return true;
    }
    
    
    /**
     * Closes the file writer first, then the result set and the statement. The connection stays
     * open for the caller.
     */
    public void close() throws IOException, SQLException {
        efh.close();
        
        if (rs != null)
            rs.close();
        if (stmt != null)
            stmt.close();
    }

    /**
     * Counts rows by moving to the last row and reading its number, then rewinds before the first
     * row so that the next rs.next starts from row 1. This needs an opened, scrollable result set.
     * Any SQLException is printed and reported as 0.
     */
    public int getResultSize() {
        int size;
        try {
            if(!rs.last()) return 0;
            size = rs.getRow();
            rs.beforeFirst();
        } catch (SQLException ex) {
            System.out.println("SQL error: " + ex);
            size = 0;
        }
        return size;
    }
    
    
} //class SQLToFileHandler
