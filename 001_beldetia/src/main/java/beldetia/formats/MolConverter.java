package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Converts structure input to another format, driven by command-line style arguments: the
 * first argument that is not an option is the output format (with options); <code>-2</code>
 * and <code>-3</code> compute 2D or 3D coordinates, <code>-c</code> reads SMILES as SMARTS;
 * other options are passed over.
 */
public class MolConverter {

    private final InputStream in;
    private final OutputStream out;
    private final String outFormat;
    private final String inFormat;
    private final PrintStream err;
    private int cleanDim;
    private boolean query;

    private MolConverter(InputStream in, OutputStream out, String outFormat, String inFormat, PrintStream err) {
        this.in = in;
        this.out = out;
        this.outFormat = outFormat;
        this.inFormat = inFormat;
        this.err = err;
    }

    /**
     * Creates a converter.
     * @param in the input
     * @param out the output
     * @param args output format and options
     * @param inFormat input format, or null to detect it
     * @param err stream for the messages about skipped records, or null to stop at the first error
     * @return the converter, or null when no output format is given
     */
    public static MolConverter createMolConverter(InputStream in, OutputStream out, String[] args,
            String inFormat, PrintStream err) {
        String fmt = null;
        int dim = 0;
        boolean q = false;
        for (String a : args) {
            if (a.equals("-2") || a.equals("-3")) {
                dim = a.charAt(1) - '0';
            } else if (a.equals("-c")) {
                q = true;
            } else if (!a.startsWith("-") && fmt == null) {
                fmt = a;
            }
        }
        if (fmt == null) {
            return null;
        }
        MolConverter c = new MolConverter(in, out, fmt, inFormat, err);
        c.cleanDim = dim;
        c.query = q;
        return c;
    }

    /**
     * Reads every record of the input and writes it in the output format.
     * @throws IOException on read or write error, or a record that cannot be converted
     */
    public void convert() throws IOException {
        MolImporter mi = new MolImporter(in, inFormat);
        mi.setQueryMode(query);
        MolExporter me = new MolExporter(out, outFormat);
        while (true) {
            Molecule m;
            try {
                m = mi.read();
            } catch (MolFormatException ex) {
                if (err == null) {
                    throw ex;
                }
                err.println(ex.getMessage());
                if (!mi.skipToNext()) {
                    break;
                }
                continue;
            }
            if (m == null) {
                break;
            }
            if (cleanDim > 0) {
                m.clean(cleanDim, null);
            }
            me.write(m);
        }
        me.close();
        mi.close();
    }
}
