/*
 * Writes MolRecord objects to an output stream in one of three formats chosen by an integer code:
 * 2 for SD files, 3 for SMILES lines and 4 for delimited JTF text. Callers call writeRecord once
 * per record, and each call delegates every field to writeField. For format 4 the first call also
 * writes a header row built from that record's field names, so column positions follow the first
 * record. replaceQtm keeps values from containing the quotation character. close must be called to
 * push buffered text to the stream.
 */
package beldetia.jchem.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Exports structures to various formats (SDfile, JTF, SMILES)
 */
public class ExportFileHandler {
    /**
     * Wraps the stream with the platform default charset, so text written here is buffered until
     * close.
     */
    private BufferedWriter w;
    private int format;
    /**
     * Becomes true once the JTF header row is written, so the header appears only before the first
     * record.
     */
    private boolean wasHeader = false;
    private String lineSep = null;
    private String delim = null;
    /**
     * Quotation text for JTF values; replaceQtm looks only at its first character.
     */
    private String qtm = null;
    private boolean withStructure;

    public ExportFileHandler(OutputStream os, int format, String eol,
            String delimiter, String quotation, boolean withStructure) {
        w = new BufferedWriter(new OutputStreamWriter(os));
        this.format = format;
        lineSep = eol;
        delim = delimiter;
        qtm = quotation;
        this.withStructure = withStructure;
    }

    /**
     * For SDF, writes a data header "> <NAME>", the value and a blank line. For JTF, writes the
     * quoted value and then a delimiter even after the last field, which leaves room for the
     * structure column; a null value gives an empty column. For SMILES, a space goes before the
     * first field and a tab before the others, giving "SMILES field0\tfield1".
     */
    private void writeField(FieldData field, boolean first) throws IOException {
        String value = field.getValue();
        // SDF
        if (format == 2) {
            w.write("> <" + field.getName() + ">");
            w.write(lineSep);
            w.write(value);
            w.write(lineSep);
            w.write(lineSep);
        }
        // JTF
        if (format == 4) {
            if (value != null) {
                w.write(qtm + replaceQtm(value, qtm) + qtm);
            }
            w.write(delim);
        }
        // SMILES
        if (format == 3) {
            if (value != null) {
                if (first) {
                    w.write(" ");
                } else {
                    w.write("\t");
                }
                w.write(value);
            }
        }
    }

    /**
     * Builds one quoted, delimited row of the record's field names; with fields A and B, delimiter
     * "," and quotation "\"", the row is "A","B" plus ,"CD_STRUCTURE" when the structure is
     * exported.
     */
    private void writeJTFHeader(MolRecord mRec) throws IOException {
        String header = new String();
        for (int i = 0; i < mRec.getFieldCount(); i++) {
            if (i > 0) {
                header += delim;
            }
            header += qtm + mRec.getField(i).getName() + qtm;
        }
        if (withStructure) {
            header += delim + qtm + "CD_STRUCTURE" + qtm;
        }
        w.write(header + lineSep);
    }

    public void writeRecord(MolRecord mRec) throws IOException {
        if ((format == 4) && !wasHeader) {
            wasHeader = true;
            writeJTFHeader(mRec);
        }
        // In formats other than JTF the structure text comes first and the fields follow it.
        if (format != 4) {
            w.write(mRec.getMolfile());
        }
        int fieldNum = mRec.getFieldCount();
        for (int i = 0; i < fieldNum; i++) {
            writeField(mRec.getField(i), (i == 0));
            Thread.yield();
        }
        if ((format == 4) && withStructure) {
            String molFile = replaceQtm(mRec.getMolfile(), qtm);
            w.write(qtm + molFile + qtm);
        }
        if (format == 2) {
            w.write("$$$$");
        }
        // Formats 2, 3 and 4 each end their record with a line separator.
        if ((format == 2) 
            || (format == 3) 
            || (format == 4)
        )   {
            w.write(lineSep);
        }
    }

    public void close() throws IOException {
        w.close();
    }

    /**
     * Returns null for a null field or quotation and the field unchanged when either is empty.
     * Otherwise every occurrence of the quotation character becomes a double quote, or a single
     * quote when the quotation is itself a double quote; with quotation "\"" the value a"b becomes
     * a'b.
     */
    private String replaceQtm(String field, String qtm) {
        if (field == null || qtm == null) {
            return null;
        }
        if (field.length() == 0 || qtm.length() == 0) {
            return field;
        }
        char oldQtm = qtm.charAt(0);
        char newQtm = '"';
        if (oldQtm == newQtm) {
            newQtm = '\'';
        }
        return field.replace(oldQtm, newQtm);
    }

}
