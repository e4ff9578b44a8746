package beldetia.jchem.db;

import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Imports the structures and data fields of a file (SDF, Molfile, SMILES, RDF, MRV, JTF or
 * RXN file, optionally gzipped) into a structure table.
 * <p>
 * Usage: set the connection, the input and the table, call {@link #init()}, optionally
 * {@link #skip(int)}, then {@link #importMols()}.
 */
public class Importer {

    private ConnectionHandler conh;
    private String input;
    private String tableName;
    private int linesToCheck = 0;
    private boolean haltOnError = true;
    private boolean duplicateImportAllowed = true;
    private boolean emptyStructuresAllowed = true;
    private boolean setChiralFlag = false;
    private String fieldConnections;
    private PrintStream infoStream;

    private boolean printDuplicates = false;
    private boolean printNonDuplicates = false;
    private OutputStream outputStream;
    private boolean doNotImport = false;

    private FileInfo fileInfo;
    private TableInfo tableInfo;
    private InputStream in;
    private FileToSQLHandler handler;

    /** Creates an importer. */
    public Importer() {
    }

    /** Sets the database connection. */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** Sets the name of the input file; a name ending in ".gz" is read through gunzip. */
    public void setInput(String input) {
        this.input = input;
    }

    /** Sets the structure table to import into. */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Sets how many lines are examined for field names; 0 examines the whole file. */
    public void setLinesToCheck(int lines) {
        this.linesToCheck = lines;
    }

    /** If true, the first failing record stops the import. */
    public void setHaltOnError(boolean halt) {
        this.haltOnError = halt;
    }

    /** If false, structures already in the table are not imported. */
    public void setDuplicateImportAllowed(boolean allowed) {
        this.duplicateImportAllowed = allowed;
    }

    /** If false, structures without atoms are not imported. */
    public void setEmptyStructuresAllowed(boolean allowed) {
        this.emptyStructuresAllowed = allowed;
    }

    /** If true, the chiral flag of imported MDL structures is set. */
    public void setSetChiralFlag(boolean set) {
        this.setChiralFlag = set;
    }

    /**
     * Sets field connections that differ from pairing by equal names, as
     * <code>FILEFIELD=COLUMN;FILEFIELD2=COLUMN2</code>. Null or empty keeps name pairing only.
     */
    public void setFieldConnections(String connections) {
        this.fieldConnections = connections;
    }

    /** Sets the stream that receives messages about skipped and failing records. */
    public void setInfoStream(PrintStream infoStream) {
        this.infoStream = infoStream;
    }

    /**
     * Sets what is written besides the import.
     * @param duplicates write the records found in the table to <code>os</code>
     * @param nonDuplicates write the records not found in the table to <code>os</code>
     * @param os the stream for these records
     * @param doNotImport if true, nothing is imported (only the comparison is made)
     */
    public void setOutputOptions(boolean duplicates, boolean nonDuplicates, OutputStream os,
                                 boolean doNotImport) {
        this.printDuplicates = duplicates;
        this.printNonDuplicates = nonDuplicates;
        this.outputStream = os;
        this.doNotImport = doNotImport;
    }

    /**
     * Examines the input for its format and field names, reads the columns of the table and
     * pairs the file fields with them, then opens the input for reading records.
     */
    public void init() throws IOException, SQLException {
        if (conh == null || input == null || tableName == null) {
            throw new IllegalStateException("Connection, input and table must be set before init()");
        }
        InputStream probe = open();
        try {
            fileInfo = ImportFileHandler.collectFileInfo(probe, new ProgressWriter("", 0L, 0L),
                    linesToCheck);
        } finally {
            probe.close();
        }
        Properties settings = new Properties();
        tableInfo = TableInfo.getTableInfo(conh, settings, tableName);
        if (fieldConnections != null) {
            StringTokenizer st = new StringTokenizer(fieldConnections, ";");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("Invalid field connection: " + pair);
                }
                String fileField = pair.substring(0, eq).trim().toUpperCase();
                String column = pair.substring(eq + 1).trim().toUpperCase();
                if (tableInfo.getFieldByName(column) == null) {
                    throw new IllegalArgumentException("No column " + column + " in table "
                            + tableName);
                }
                settings.setProperty("import.ConnectFields.Field." + column, fileField);
            }
        }
        tableInfo.autoConnectFieldsForImport(fileInfo.fieldNames, settings);
        in = open();
    }

    /**
     * Skips the first records of the input. Records are told apart by their lines: "$$$$" ends
     * an SDfile record, a SMILES or JTF record is one line (the JTF header line is kept), and an
     * RXN or RDF record starts with its identifier line (the RDF header is kept). MRV input
     * cannot be skipped.
     * @param n the number of records to pass over
     */
    public void skip(int n) throws IOException {
        if (in == null) {
            throw new IllegalStateException("init() must be called before skip()");
        }
        int format = fileInfo.getFormat();
        if (format == 6) {
            throw new IOException("Records of an MRV document cannot be skipped");
        }
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        if (format == 4) {
            byte[] header = readLine(in);
            if (header != null) {
                kept.write(header);
            }
        }
        int records = 0;
        boolean inRecord = false;
        while (records < n) {
            in.mark(65536);
            byte[] bytes = readLine(in);
            if (bytes == null) {
                break;
            }
            String line = new String(bytes, "ISO-8859-1");
            if (format == 3 || format == 4) {
                records++;
            } else if (format == 1 || format == 2) {
                if (line.startsWith("$$$$")) {
                    records++;
                }
            } else if (format == 5 && (line.startsWith("$RDFILE") || line.startsWith("$DATM"))) {
                kept.write(bytes);
            } else if (isRecordStart(format, line)) {
                if (inRecord) {
                    records++;
                    if (records == n) {
                        in.reset();
                        break;
                    }
                }
                inRecord = true;
            }
        }
        if (kept.size() > 0) {
            in = new SequenceInputStream(new ByteArrayInputStream(kept.toByteArray()), in);
        }
    }

    private static boolean isRecordStart(int format, String line) {
        if (format == 7) {
            return line.startsWith("$RXN");
        }
        return line.startsWith("$RFMT") || line.startsWith("$PCXRN") || line.startsWith("$RIREG")
                || line.startsWith("$REREG") || line.startsWith("$MFMT");
    }

    /** Reads one line with its line end, or null at the end of the input. */
    private static byte[] readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = is.read()) != -1) {
            line.write(c);
            if (c == '\n') {
                break;
            }
        }
        return line.size() == 0 ? null : line.toByteArray();
    }

    /**
     * Imports the records of the input.
     * @return the number of structures imported
     */
    public int importMols() throws Exception {
        if (in == null) {
            throw new IllegalStateException("init() must be called before importMols()");
        }
        handler = new FileToSQLHandler(conh, tableName);
        if (infoStream != null) {
            handler.setInfoStream(infoStream);
        }
        PrintStream ps = null;
        if (outputStream != null && (printDuplicates || printNonDuplicates)) {
            ps = outputStream instanceof PrintStream
                    ? (PrintStream)outputStream : new PrintStream(outputStream);
        }
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        try {
            return handler.importFile(in, new ProgressWriter("", 0L, 0L), dbOptions, tableInfo,
                    fileInfo.getFormat(), fileInfo, haltOnError, duplicateImportAllowed,
                    setChiralFlag, emptyStructuresAllowed, printDuplicates, printNonDuplicates,
                    ps, doNotImport, false, false);
        } finally {
            in.close();
            in = null;
        }
    }

    /** Gives the number of records found already in the table. */
    public int getDuplicates() {
        return handler == null ? 0 : handler.getDuplicates();
    }

    /** Gives the number of records read by the import (skipped records not counted). */
    public int getStructCount() {
        return handler == null ? 0 : handler.getProcessed();
    }

    /** Gives the number of empty structures left out. */
    public int getEmptyStructures() {
        return handler == null ? 0 : handler.getEmpty();
    }

    private InputStream open() throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(input));
        if (input.toLowerCase().endsWith(".gz")) {
            is = new GZIPInputStream(is);
        }
        return is;
    }
}
