/*
 * Turns molecules into bytes of one output format. The constructor normalises the format name (sd,
 * smi and sma become sdf, smiles and smarts; a cs prefix is stripped and sets compressed), rejects
 * formats it cannot write and emits the file header. Each write then turns one molecule into image
 * bytes or a text record. close adds the MRV/CML footer and, for compressed formats, compresses
 * all buffered text at once. So close must come last: until then a compressed file exists only in
 * pending.
 */
package beldetia.formats;

import beldetia.marvin.modules.ImageExport;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.Mol2Writer;

/**
 * Writes structures to a stream in a format given as <code>name[:options]</code>: MDL
 * (mol, sdf, rxn, rdf, rgf and their compressed cs forms), SMILES, CXSMILES, SMARTS, MRV,
 * CML, InChI, XYZ, PDB, SYBYL mol2, IUPAC names, and images (png, jpeg, gif, bmp, ppm, svg).
 * Multi-record formats take one record for each {@link #write} call; the records of the
 * one-line formats (SMILES, SMARTS, InChI, name) are separated by line ends.
 * Options of all formats: <code>+a</code> aromatizes, <code>-a</code> dearomatizes before
 * writing.
 */
public class MolExporter {

    /**
     * Any name in this list passes isWritable and makes write hand the molecule to ImageExport;
     * "image" itself is exported as png.
     */
    private static final String[] IMAGE_FORMATS = {
        "png", "jpeg", "jpg", "gif", "bmp", "msbmp", "ppm", "svg", "svgz", "image"
    };

    private final OutputStream os;
    private final String format;
    private final String options;
    private final boolean compressed;
    private int count;
    /**
     * Holds every emitted byte of a cs format, because MdlCompressor is run on the whole file in
     * close rather than record by record.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Refilled by each SMILES or CXSMILES record; empty before the first one, so getLastAtomOrder
     * then returns a zero-length array.
     */
    private int[] lastOrder = new int[0];

    /**
     * Opens an exporter.
     * @param os the output
     * @param fmt the format with options
     * @throws MolFormatException if the format is not known
     * @throws IOException on write error
     */
    public MolExporter(OutputStream os, String fmt) throws IOException {
        this.os = os;
        String[] fo = MFileFormatUtil.splitFormatAndOptions(fmt);
        if (fo[0] == null) {
            // fo[0] is the format part of name[:options]; null means there was nothing to take a
            // format from.
            throw new MolFormatException("No output format given in \"" + fmt + "\"");
        }
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, so "SDF" always
        // becomes "sdf".
        String f = fo[0].toLowerCase(Locale.ENGLISH);
        if (f.equals("sd")) {
            f = "sdf";
        } else if (f.equals("smi")) {
            f = "smiles";
        } else if (f.equals("sma")) {
            f = "smarts";
        }
        // Only these five MDL names count as compressed; for example "cssdf" drops its first two
        // letters and leaves format "sdf".
        compressed = f.equals("csmol") || f.equals("cssdf") || f.equals("csrxn") || f.equals("csrdf")
            || f.equals("csrgf");
        if (compressed) {
            f = f.substring(2);
        }
        format = f;
        options = fo[1] == null ? "" : fo[1];
        if (!isWritable(format)) {
            throw new MolFormatException("Cannot export \"" + format + "\" format");
        }
        // Emitted before any record, so an exporter closed without writes still leaves an RDF
        // header or a complete MRV/CML envelope.
        emit(header());
    }

    private static boolean isWritable(String f) {
        for (String i : IMAGE_FORMATS) {
            if (i.equals(f)) {
                return true;
            }
        }
        return f.equals("mol") || f.equals("sdf") || f.equals("rxn") || f.equals("rdf") || f.equals("rgf")
            || f.equals("smiles") || f.equals("cxsmiles") || f.equals("smarts") || f.equals("cxsmarts")
            || f.equals("mrv") || f.equals("cml") || f.equals("inchi") || f.equals("xyz") || f.equals("pdb")
            || f.equals("sybyl") || f.equals("name");
    }

    /**
     * Tells whether the format stores coordinates, so that structures without them are
     * worth cleaning before writing.
     * @return true for formats with coordinates
     */
    public boolean isCleanable() {
        return !(format.equals("smiles") || format.equals("smarts") || format.equals("cxsmarts")
            || format.equals("inchi") || format.equals("name"));
    }

    private String header() {
        if (format.equals("rdf")) {
            // The $DATM line carries the current time, so two runs on the same input give
            // different RDF bytes.
            return "$RDFILE 1\n$DATM    " + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH).format(new Date())
                + "\n";
        }
        if (format.equals("mrv") || format.equals("cml")) {
            return MrvWriter.HEADER;
        }
        return "";
    }

    private void emit(String s) throws IOException {
        // Skips formats whose header is "", so nothing at all is written for them.
        if (s.length() == 0) {
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Compressed text waits in pending until close; all other text goes straight to the
        // stream.
        if (compressed) {
            pending.write(b);
        } else {
            os.write(b);
        }
    }

    /**
     * Writes one structure.
     * @param m the molecule, reaction or R-group query
     * @throws MolExportException if the structure cannot be written in the format
     * @throws IOException on write error
     */
    public void write(Molecule m) throws IOException {
        Molecule w = m;
        // Options are matched as substrings, and "-a" is tested first, so "+a,-a" dearomatizes.
        // Both changes are made on the result of cloneMolecule, not on m.
        if (options.indexOf("+a") >= 0 || options.indexOf("-a") >= 0) {
            w = m.cloneMolecule();
            if (options.indexOf("-a") >= 0) {
                w.dearomatize();
            } else {
                w.aromatize();
            }
        }
        // Image bytes bypass emit and go directly to os; compressed is never true for these names.
        // Options travel on as, for example, "png:opts".
        for (String i : IMAGE_FORMATS) {
            if (i.equals(format)) {
                String f = format.equals("image") ? "png" : format;
                os.write(ImageExport.exportImage(w, options.length() > 0 ? f + ":" + options : f));
                count++;
                return;
            }
        }
        String r = record(w);
        emit(r);
        count++;
    }

    private String record(Molecule m) throws IOException {
        try {
            // With rdf, each record starts with $RFMT for a reaction or $MFMT otherwise, followed
            // by the MDL block and its data fields.
            if (format.equals("mol") || format.equals("sdf") || format.equals("rxn") || format.equals("rgf")
                    || format.equals("rdf")) {
                MdlWriter mw = new MdlWriter(options);
                if (format.equals("rdf")) {
                    StringBuilder sb = new StringBuilder();
                    if (m instanceof RxnMolecule) {
                        sb.append("$RFMT\n");
                        mw.writeRxn((RxnMolecule) m);
                    } else {
                        sb.append("$MFMT\n");
                        writeMol(mw, m);
                    }
                    mw.writeRdfData(m);
                    return sb.append(mw.result()).toString();
                }
                // A reaction is accepted only in rxn or mol, and the rxn format accepts only
                // reactions; sdf or rgf with a reaction throws.
                if (m instanceof RxnMolecule) {
                    if (!format.equals("rxn") && !format.equals("mol")) {
                        throw new MolExportException("A reaction cannot be written in " + format + " format");
                    }
                    mw.writeRxn((RxnMolecule) m);
                } else if (format.equals("rxn")) {
                    throw new MolExportException("Not a reaction: cannot write rxn");
                } else {
                    writeMol(mw, m);
                }
                if (format.equals("sdf")) {
                    mw.writeSdfData(m);
                }
                return mw.result();
            }
            if (format.equals("smiles") || format.equals("cxsmiles")) {
                Molecule r = rootOf(m);
                // Sized to the atom count of the molecule actually written (the root of an R-group
                // query without R-groups), which SmilesIO then fills.
                lastOrder = new int[r.getAtomCount()];
                return SmilesIO.writeSmiles(r, format.equals("cxsmiles"), options, lastOrder) + "\n";
            }
            if (format.equals("smarts") || format.equals("cxsmarts")) {
                return SmilesIO.writeSmarts(rootOf(m)) + "\n";
            }
            if (format.equals("mrv")) {
                MrvWriter w = new MrvWriter();
                w.writeDocument(m);
                return w.result();
            }
            if (format.equals("cml")) {
                MrvWriter w = new MrvWriter();
                w.structure(m);
                return w.result();
            }
            if (format.equals("inchi")) {
                return InchiIO.write(rootOf(m), options) + "\n";
            }
            if (format.equals("xyz")) {
                return xyz(rootOf(m));
            }
            if (format.equals("pdb")) {
                return pdb(rootOf(m));
            }
            if (format.equals("sybyl")) {
                StringWriter sw = new StringWriter();
                Mol2Writer w = new Mol2Writer(sw);
                // Bonds whose order is UNSET are given SINGLE, so every bond reaches Mol2Writer
                // with a set order.
                org.openscience.cdk.interfaces.IAtomContainer ac = CdkBridge.toCdk(rootOf(m), false);
                for (org.openscience.cdk.interfaces.IBond b : ac.bonds()) {
                    if (b.getOrder() == org.openscience.cdk.interfaces.IBond.Order.UNSET) {
                        b.setOrder(org.openscience.cdk.interfaces.IBond.Order.SINGLE);
                    }
                }
                w.write(ac);
                // Closing the writer completes its output into the StringWriter before the text is
                // read.
                w.close();
                return sw.toString();
            }
            if (format.equals("name")) {
                return name(rootOf(m)) + "\n";
            }
        } catch (MolExportException ex) {
            throw ex;
        } catch (MolFormatException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        } catch (CDKException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
        throw new MolExportException("Cannot export \"" + format + "\" format");
    }

    /**
     * The IUPAC name, from the naming module loaded by name as the program loads its modules;
     * the module's licence check decides whether a name is given.
     */
    private static String name(Molecule m) throws MolExportException {
        try {
            // The namer is loaded reflectively and its static generateName(Molecule) is called.
            Class<?> c = Class.forName("beldetia.marvin.modules.nameexport.IUPACNamer");
            return (String) c.getMethod("generateName", Molecule.class).invoke(null, m);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // An exception thrown inside generateName arrives wrapped; a MolExportException is
            // unwrapped and rethrown as is, anything else is wrapped with its message.
            Throwable t = ex.getCause();
            if (t instanceof MolExportException) {
                throw (MolExportException) t;
            }
            throw new MolExportException("Cannot generate name: " + t, t);
        } catch (ReflectiveOperationException | LinkageError ex) {
            // A missing class or method, or a class that fails to link, is reported as the module
            // being unavailable.
            throw new MolExportException("IUPAC naming module is not available: " + ex, ex);
        }
    }

    private void writeMol(MdlWriter mw, Molecule m) {
        // An R-group query is written as an Rgfile when it has R-groups or the format is rgf;
        // otherwise only its root goes out as a molfile.
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            if (rg.getRgroupCount() > 0 || format.equals("rgf")) {
                mw.writeRgfile(rg);
            } else {
                mw.writeMolfile(rg.getRoot());
            }
        } else {
            mw.writeMolfile(m);
        }
    }

    /** The plain molecule of an R-group query without R-groups; the structure itself otherwise. */
    private static Molecule rootOf(Molecule m) {
        // For example, an RgMolecule with zero R-groups becomes its root, while one with two
        // R-groups, a reaction or a plain molecule comes back unchanged.
        if (m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() == 0) {
            return ((RgMolecule) m).getRoot();
        }
        return m;
    }

    private static String xyz(Molecule m) {
        StringBuilder sb = new StringBuilder();
        // XYZ layout: an atom count line, a name line (empty when the name is null), then one line
        // per atom with the symbol left-justified in three columns and three %12.6f coordinates.
        sb.append(m.getAtomCount()).append('\n').append(m.getName() == null ? "" : m.getName()).append('\n');
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(String.format(Locale.ENGLISH, "%-3s%12.6f%12.6f%12.6f\n", MolAtom.symbolOf(a.getAtno()),
                a.getX(), a.getY(), a.getZ()));
        }
        return sb.toString();
    }

    private static String pdb(Molecule m) {
        StringBuilder sb = new StringBuilder();
        if (m.getName() != null && m.getName().length() > 0) {
            sb.append(String.format(Locale.ENGLISH, "COMPND    %s\n", m.getName()));
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            String el = MolAtom.symbolOf(a.getAtno()).toUpperCase(Locale.ENGLISH);
            // The charge column puts the magnitude before the sign, for example -2 gives "2-";
            // neutral atoms get two spaces.
            String ch = a.getCharge() == 0 ? "  " : Math.abs(a.getCharge()) + (a.getCharge() > 0 ? "+" : "-");
            // The atom name is the upper-case element plus its 1-based serial, for example "C5",
            // while the serial is below 1000; from 1000 on only the element is used.
            sb.append(String.format(Locale.ENGLISH, "HETATM%5d %-4s UNK     1    %8.3f%8.3f%8.3f  1.00  0.00          %2s%2s\n",
                i + 1, el + (i + 1 < 1000 ? String.valueOf(i + 1) : ""), a.getX(), a.getY(), a.getZ(), el, ch));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            // One CONECT line per bond, with both atoms given by their 1-based positions from
            // indexOf.
            sb.append(String.format(Locale.ENGLISH, "CONECT%5d%5d\n", m.indexOf(m.getBond(i).getAtom1()) + 1,
                m.indexOf(m.getBond(i).getAtom2()) + 1));
        }
        sb.append("END\n");
        return sb.toString();
    }

    /**
     * The output position of each atom of the last SMILES or CXSMILES record.
     * @return positions indexed by input atom
     */
    public int[] getLastAtomOrder() {
        // A copy is returned, so callers cannot change the array that the next SMILES record would
        // replace.
        return lastOrder.clone();
    }

    /**
     * Writes the end of the file and flushes the output (the stream stays open).
     * @throws IOException on write error
     */
    public void close() throws IOException {
        // The footer is emitted before compression, although compressed formats are MDL only, so
        // here it always goes directly to os.
        if (format.equals("mrv") || format.equals("cml")) {
            emit(MrvWriter.FOOTER);
        }
        if (compressed) {
            // The whole buffered MDL text is compressed in one call, and pending is then emptied.
            os.write(MdlCompressor.convert(pending.toByteArray(), MdlCompressor.COMPRESS));
            pending.reset();
        }
        // Only flushes; the caller still owns os and must close it.
        os.flush();
    }
}
