package beldetia.marvin.util;

import beldetia.formats.MolExporter;
import beldetia.marvin.modules.CxsmilesExport;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Converts molecules to the text of an output file in three steps: the header
 * ({@link #open}), one record for each molecule ({@link #convert}) and the footer
 * ({@link #close}). The work is done by {@link MolExporter}.
 */
public class MolExportModule {

    private ByteArrayOutputStream buf;
    /** The exporter of the open output, null if none. */
    protected MolExporter exporter;

    /**
     * Loads the module of a format: the CXSMILES module for "cxsmiles", the general one for the
     * other formats.
     * @param fmt the format, possibly with options
     * @return the module
     */
    public static MolExportModule loadMarvinModule(String fmt) {
        String f = fmt == null ? "" : fmt.trim();
        int c = f.indexOf(':');
        if (c >= 0) {
            f = f.substring(0, c);
        }
        if (f.equalsIgnoreCase("cxsmiles")) {
            return new CxsmilesExport();
        }
        return new MolExportModule();
    }

    /**
     * Starts an output.
     * @param fmt the format with options
     * @return the header text, or null if the format cannot be written
     */
    public String open(String fmt) {
        buf = new ByteArrayOutputStream();
        try {
            exporter = new MolExporter(buf, fmt);
        } catch (IOException ex) {
            exporter = null;
            return null;
        }
        return take();
    }

    /**
     * Converts a molecule to its record.
     * @param m the molecule
     * @return the record text
     * @throws MolExportException if the module is not open or the molecule cannot be written
     */
    public String convert(Molecule m) throws MolExportException {
        if (exporter == null) {
            throw new MolExportException("Export module is not open for a known format");
        }
        try {
            exporter.write(m);
        } catch (MolExportException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        return take();
    }

    /**
     * Ends the output.
     * @return the footer text
     */
    public String close() {
        if (exporter == null) {
            return "";
        }
        try {
            exporter.close();
        } catch (IOException ex) {
            return "";
        }
        return take();
    }

    private String take() {
        try {
            String s = buf.toString("UTF-8");
            buf.reset();
            return s;
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }
}
