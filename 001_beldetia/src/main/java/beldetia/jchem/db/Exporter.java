package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Exports the structures and chosen columns of a structure table to a stream, in one of the
 * {@link Transfer} formats.
 * <p>
 * Usage: set the connection, the table, the stream and the format, optionally the columns and
 * a condition, then call {@link #writeAll()}. The stream stays open; the caller closes it.
 */
public class Exporter {

    private ConnectionHandler conh;
    private String tableName;
    private String fieldList;
    private OutputStream outputStream;
    private int format = Transfer.SDFILE;
    private String conditions = "";
    private boolean defaults = false;

    /** Creates an exporter. */
    public Exporter() {
    }

    /** Sets the database connection. */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** Sets the structure table to export. */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Sets the columns written as data fields, separated by spaces. Null or empty writes the
     * default columns (see {@link #setDefaults(boolean)}).
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }

    /** Sets the stream the file is written to. */
    public void setOutputStream(OutputStream os) {
        this.outputStream = os;
    }

    /** Sets the file format, one of the {@link Transfer} constants. */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Sets the SQL text appended to the select statement, such as <code>where cd_id &lt; 10</code>.
     */
    public void setConditions(String conditions) {
        this.conditions = conditions == null ? "" : conditions;
    }

    /**
     * If true and no column list is given, the columns are those a user reads: the id, formula,
     * molecular weight and the table's own columns; fingerprint, hash, flags, SMILES and
     * timestamp columns are left out. If false, every column except the fingerprints is written.
     */
    public void setDefaults(boolean defaults) {
        this.defaults = defaults;
    }

    /**
     * Writes every selected row.
     * @return the number of structures written
     */
    public int writeAll() throws Exception {
        if (conh == null || tableName == null || outputStream == null) {
            throw new IllegalStateException("Connection, table and stream must be set");
        }
        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), tableName);
        tableInfo.autoConnectFieldsForExport();
        if (fieldList != null && fieldList.trim().length() > 0) {
            for (Enumeration e = tableInfo.elements(); e.hasMoreElements();) {
                FieldInfo fi = (FieldInfo)e.nextElement();
                if (!fi.isStructure()) {
                    fi.setOtherName(FieldInfo.notConnected);
                }
            }
            StringTokenizer st = new StringTokenizer(fieldList, " ");
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                FieldInfo fi = tableInfo.getFieldByName(name);
                if (fi == null) {
                    throw new IllegalArgumentException("No column " + name + " in table "
                            + tableName);
                }
                fi.setOtherName(fi.getName());
            }
        } else {
            for (Enumeration e = tableInfo.elements(); e.hasMoreElements();) {
                FieldInfo fi = (FieldInfo)e.nextElement();
                if (fi.isFingerprint() || (defaults && (fi.isHash() || fi.isFlags()
                        || fi.isSmiles() || fi.isDate()))) {
                    fi.setOtherName(FieldInfo.notConnected);
                }
            }
        }
        // The caller owns the stream: closing the export only flushes it.
        OutputStream os = new FilterOutputStream(outputStream) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                flush();
            }
        };
        SQLToFileHandler handler = new SQLToFileHandler(conh.getConnection(), tableName, os,
                tableInfo, format, conditions, System.getProperty("line.separator"));
        int written = 0;
        try {
            while (handler.writeNext()) {
                written++;
            }
        } finally {
            handler.close();
        }
        return written;
    }
}
