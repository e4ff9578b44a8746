package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ProgressMonitorInputStream;

/**
 * Reads structures from files, URLs, streams or bytes, record by record. The format is
 * detected from the content (and the file name) unless it is given. {@link #read()} gives
 * null at the end of the input; a record that cannot be parsed gives a
 * {@link MolFormatException} naming its line, and reading can go on with the next record.
 */
public class MolImporter extends MDocSource implements MolImportIface, MDocumentImportIface {

    private MolInputStream mis;
    private String format;
    private String options;
    private File file;
    private String fileName;
    private String givenFormat;
    private boolean queryMode;
    private int optionFlags;
    private boolean grabbing;
    private String grabbed;
    private MPropertyContainer globalProperties;
    private String pendingLine;
    private int pendingLineNo;
    private long pendingLinePos;
    private long lastLinePos;
    private String[] jtfHeader;
    private String mrvText;
    private List<MDocument> mrvDocs;
    private int mrvIndex;

    /**
     * An importer without input; {@link #setFileName} opens a file later.
     */
    public MolImporter() {
    }

    /**
     * Opens a file or URL. The name may carry the format: <code>file.smi{smiles}</code>.
     * @param path file name or URL
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException on read error
     */
    public MolImporter(String path) throws IOException {
        open(path, null, null);
    }

    /**
     * Opens a file or URL with a progress monitor shown over the parent component.
     * @param path file name or URL, possibly with appended format
     * @param parent the component (or other object) watching the progress, may be null
     * @param msg the progress message
     * @throws IOException on read error
     */
    public MolImporter(String path, Object parent, String msg) throws IOException {
        open(path, parent, msg);
    }

    /**
     * Opens a file in the given format.
     * @param f the file
     * @param fmt the format with options, or null to detect it
     * @throws IOException on read error
     */
    public MolImporter(File f, String fmt) throws IOException {
        file = f;
        fileName = f.getPath();
        givenFormat = fmt;
        init(new MolInputStream(new FileInputStream(f), fmt, null, f.getPath()));
    }

    /**
     * Reads a stream, detecting the format.
     * @param is the input
     * @throws IOException on read error
     */
    public MolImporter(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * Reads a stream.
     * @param is the input
     * @param fmt the format with options, or null to detect it
     * @throws IOException on read error
     */
    public MolImporter(InputStream is, String fmt) throws IOException {
        givenFormat = fmt;
        init(new MolInputStream(is, fmt));
    }

    /**
     * Reads a structure input stream.
     * @param mis the input
     * @throws IOException on read error
     */
    public MolImporter(MolInputStream mis) throws IOException {
        init(mis);
    }

    /**
     * Reads a structure input stream with importer options (the format comes from the stream).
     * @param mis the input
     * @param opts importer options, or null
     * @throws IOException on read error
     */
    public MolImporter(MolInputStream mis, String opts) throws IOException {
        init(mis);
        if (opts != null && opts.length() > 0) {
            options = options == null || options.length() == 0 ? opts : options + "," + opts;
        }
    }

    private void open(String path, Object parent, String msg) throws IOException {
        String[] fo = MFileFormatUtil.splitFileAndOptions(path);
        String name = fo[0];
        String fmt = fo[1];
        if (fmt != null && MFileFormatUtil.splitFormatAndOptions(fmt)[0] == null && fmt.indexOf(':') < 0) {
            fmt = null;
        }
        givenFormat = fmt;
        fileName = name;
        InputStream in;
        File f = new File(name);
        if (f.exists()) {
            file = f;
            in = new FileInputStream(f);
        } else if (name.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") && !name.matches("^[A-Za-z]:[\\\\/].*")) {
            in = new URL(name).openStream();
        } else {
            throw new FileNotFoundException(name);
        }
        if (parent instanceof Component) {
            in = new ProgressMonitorInputStream((Component) parent,
                msg == null ? "Reading " + name : msg.replace("%p", name), in);
        }
        init(new MolInputStream(in, fmt, null, name));
    }

    private void init(MolInputStream s) throws IOException {
        mis = s;
        recordCount = 0;
        recordCountMax = 0;
        endReached = false;
        pendingLine = null;
        jtfHeader = null;
        mrvDocs = null;
        mrvIndex = 0;
        String[] fo = MFileFormatUtil.splitFormatAndOptions(s.getFormat());
        format = fo[0] == null ? "smiles" : fo[0].toLowerCase();
        options = fo[1];
        if (format.equals("sd")) {
            format = "sdf";
        } else if (format.equals("smi")) {
            format = "smiles";
        } else if (format.equals("sma")) {
            format = "smarts";
        }
        if (format.startsWith("cs") && (format.equals("csmol") || format.equals("cssdf")
                || format.equals("csrxn") || format.equals("csrdf") || format.equals("csrgf"))) {
            byte[] b = MdlCompressor.convert(s.readAll(), MdlCompressor.DECOMPRESS);
            mis = new MolInputStream(new ByteArrayInputStream(b), format.substring(2));
            format = format.substring(2);
        }
        if (!isReadable(format)) {
            throw new MolFormatException("Cannot import \"" + format + "\" format");
        }
    }

    private static boolean isReadable(String f) {
        return f.equals("mol") || f.equals("sdf") || f.equals("rxn") || f.equals("rdf") || f.equals("rgf")
            || f.equals("smiles") || f.equals("cxsmiles") || f.equals("smarts") || f.equals("cxsmarts")
            || f.equals("mrv") || f.equals("cml") || f.equals("xyz") || f.equals("pdb") || f.equals("jtf")
            || f.equals("inchi") || f.equals("abbrevgroup") || f.equals("sybyl");
    }

    /**
     * Opens a file (closing the input read before).
     * @param name the file name or URL, possibly with appended format
     * @throws IOException if it cannot be opened
     */
    public void setFileName(String name) throws IOException {
        close();
        file = null;
        open(name, null, null);
    }

    /**
     * The name of the file or URL read.
     * @return the name, or null for a stream
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The file read.
     * @return the file, or null when the input is not a local file
     */
    public File getFile() {
        return file;
    }

    /**
     * The format of the input (without options).
     * @return e.g. "sdf", "smiles", "mrv"
     */
    public String getFormat() {
        return format;
    }

    /**
     * The stream read.
     * @return the structure input stream
     */
    public MolInputStream getMolInputStream() {
        return mis;
    }

    /**
     * Reads SMILES as SMARTS (queries).
     * @param q true for query mode
     */
    public void setQueryMode(boolean q) {
        queryMode = q;
    }

    /**
     * Option flags: 1 reads an XYZ file as the frames of one movie.
     * @param f the flags
     */
    public void setOptionFlags(int f) {
        optionFlags = f;
    }

    /**
     * Keeps the source text of each record read.
     * @param b true to keep it
     */
    public void setGrabbingEnabled(boolean b) {
        grabbing = b;
    }

    /**
     * The source text of the last record read, when grabbing is on.
     * @return the text or null
     */
    public String getGrabbedMoleculeString() {
        return grabbed;
    }

    /**
     * The GUI property container of the last MRV document read.
     * @return the container, or null
     */
    public MPropertyContainer getGlobalProperties() {
        return globalProperties;
    }

    /**
     * The number of bytes read so far.
     * @return the position in the input
     */
    public int tell() {
        return mis == null ? 0 : (int) mis.getFilePointer();
    }

    public boolean isRewindable() {
        return file != null;
    }

    protected void rewind() throws IOException {
        if (file == null) {
            super.rewind();
        }
        mis.close();
        init(new MolInputStream(new FileInputStream(file), givenFormat, null, file.getPath()));
    }

    protected double getReadFraction() {
        if (file != null && file.length() > 0) {
            return Math.min(1.0, mis.getFilePointer() / (double) file.length());
        }
        return -1;
    }

    /**
     * Closes the input.
     * @throws IOException on error
     */
    public void close() throws IOException {
        if (mis != null) {
            mis.close();
        }
    }

    // ---- records ----

    /** A record's source text, the number of its first line and its byte range in the input. */
    private static final class Record {
        final String text;
        final int line;
        long start;
        long end;

        Record(String text, int line) {
            this.text = text;
            this.line = line;
        }
    }

    private String nextLine() throws IOException {
        lastLinePos = filePos();
        if (pendingLine != null) {
            String l = pendingLine;
            pendingLine = null;
            return l;
        }
        return mis.readLine();
    }

    private int lineNo() {
        return pendingLine != null ? pendingLineNo : mis.getLineCount();
    }

    private void pushBack(String l, int no) {
        pendingLine = l;
        pendingLineNo = no;
        pendingLinePos = lastLinePos;
    }

    /** The byte position of the next line to read. */
    private long filePos() {
        return pendingLine != null ? pendingLinePos : mis.getFilePointer();
    }

    /**
     * Reads the source text of the next record.
     * @return the record, or null at the end
     */
    private Record nextRecord() throws IOException {
        if (mis == null || endReached) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int start = lineNo();
        long startPos = filePos();
        String l;
        if (format.equals("smiles") || format.equals("cxsmiles") || format.equals("smarts")
                || format.equals("cxsmarts") || format.equals("inchi") || format.equals("abbrevgroup")) {
            do {
                start = lineNo();
                l = nextLine();
            } while (l != null && l.trim().length() == 0);
            if (l == null) {
                return end();
            }
            startPos = lastLinePos;
            sb.append(l.trim());
        } else if (format.equals("jtf")) {
            if (jtfHeader == null) {
                jtfHeader = MFileFormatUtil.getJTFFields(nextLine());
            }
            do {
                start = lineNo();
                l = nextLine();
            } while (l != null && l.trim().length() == 0);
            if (l == null) {
                return end();
            }
            startPos = lastLinePos;
            sb.append(l);
        } else if (format.equals("mrv") || format.equals("cml")) {
            if (mrvDocs == null) {
                byte[] all = mis.readAll();
                mrvDocs = new ArrayList<MDocument>();
                if (new String(all, "UTF-8").trim().length() > 0) {
                    MrvReader r = new MrvReader();
                    mrvDocs.addAll(r.read(all, queryMode));
                }
                mrvText = new String(all, "UTF-8");
            }
            if (mrvIndex >= mrvDocs.size()) {
                return end();
            }
            Record r = new Record(mrvText, 0);
            r.end = filePos();
            return r;
        } else if (format.equals("xyz")) {
            do {
                start = lineNo();
                l = nextLine();
            } while (l != null && l.trim().length() == 0);
            if (l == null) {
                return end();
            }
            startPos = lastLinePos;
            int n;
            try {
                n = Integer.parseInt(l.trim());
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Error in line " + (start + 1) + ": atom count expected");
            }
            sb.append(l).append('\n');
            for (int i = 0; i < n + 1; i++) {
                l = nextLine();
                if (l == null) {
                    throw new MolFormatException("Error in line " + (lineNo() + 1) + ": unexpected end of input");
                }
                sb.append(l).append('\n');
            }
        } else if (format.equals("pdb")) {
            boolean any = false;
            while ((l = nextLine()) != null) {
                sb.append(l).append('\n');
                if (l.startsWith("ATOM") || l.startsWith("HETATM")) {
                    any = true;
                }
                if (l.startsWith("END") && !l.startsWith("ENDMDL") || l.startsWith("ENDMDL") && any) {
                    break;
                }
            }
            if (!any) {
                return end();
            }
        } else if (format.equals("sybyl") || format.equals("rdf")) {
            // a record runs from its start line up to the next one
            boolean sybyl = format.equals("sybyl");
            boolean inRecord = false;
            while ((l = nextLine()) != null) {
                if (sybyl ? l.startsWith("@<TRIPOS>MOLECULE") : l.startsWith("$RFMT") || l.startsWith("$MFMT")) {
                    if (inRecord) {
                        pushBack(l, mis.getLineCount() - 1);
                        break;
                    }
                    inRecord = true;
                    start = lineNo() - 1;
                    startPos = lastLinePos;
                } else if (!inRecord) {
                    continue;
                }
                sb.append(l).append('\n');
            }
            if (!inRecord) {
                return end();
            }
        } else {
            // mol, sdf, rxn, rgf: up to "$$$$"
            boolean content = false;
            while ((l = nextLine()) != null) {
                if (l.startsWith("$$$$")) {
                    sb.append(l).append('\n');
                    break;
                }
                if (l.trim().length() > 0) {
                    content = true;
                }
                sb.append(l).append('\n');
            }
            if (!content) {
                return end();
            }
        }
        String text = sb.toString();
        if (grabbing) {
            grabbed = text;
        }
        countRecord();
        Record r = new Record(text, start);
        r.start = startPos;
        r.end = filePos();
        return r;
    }

    private Record end() {
        endReached = true;
        return null;
    }

    /**
     * Parses a record.
     */
    private MDocument parse(Record r) throws IOException {
        Molecule m;
        if (format.equals("mrv") || format.equals("cml")) {
            MDocument d = mrvDocs.get(mrvIndex++);
            globalProperties = d.getGUIProperyContainer();
            countRecord();
            if (grabbing) {
                grabbed = r.text;
            }
            return d;
        }
        String t = r.text;
        if (format.equals("mol") || format.equals("sdf") || format.equals("rxn") || format.equals("rgf")
                || format.equals("rdf")) {
            m = new MdlReader(t, r.line).readAny();
        } else if (format.equals("smiles") || format.equals("cxsmiles") || format.equals("smarts")
                || format.equals("cxsmarts")) {
            m = readSmilesLine(t, r.line);
        } else if (format.equals("xyz")) {
            m = CoordReader.readXyz(t, r.line);
        } else if (format.equals("pdb")) {
            m = CoordReader.readPdb(t, r.line);
        } else if (format.equals("inchi")) {
            m = InchiIO.read(t.trim(), r.line);
        } else if (format.equals("sybyl")) {
            m = CoordReader.readMol2(t, r.line);
        } else if (format.equals("abbrevgroup")) {
            m = readAbbrevGroup(t, r.line);
        } else if (format.equals("jtf")) {
            m = readJtf(t, r.line);
        } else {
            throw new MolFormatException("Cannot import \"" + format + "\" format");
        }
        m.setInputFormat(format);
        return new MDocument(m);
    }

    private Molecule readSmilesLine(String t, int line) throws MolFormatException {
        String s = t;
        String name = null;
        int bar = s.indexOf(" |");
        int cut;
        if (bar >= 0) {
            int close = s.indexOf('|', bar + 2);
            cut = close >= 0 ? close + 1 : s.length();
        } else {
            cut = 0;
            while (cut < s.length() && !Character.isWhitespace(s.charAt(cut))) {
                cut++;
            }
        }
        if (cut < s.length()) {
            name = s.substring(cut).trim();
            s = s.substring(0, cut);
        }
        boolean smarts = queryMode || format.equals("smarts") || format.equals("cxsmarts");
        Molecule m;
        try {
            m = smarts ? SmilesIO.readSmarts(s) : SmilesIO.readSmiles(s);
        } catch (MolFormatException ex) {
            throw new MolFormatException("Error in line " + (line + 1) + ": " + ex.getMessage());
        }
        if (name != null && name.length() > 0) {
            m.setName(name);
        }
        return m;
    }

    private Molecule readAbbrevGroup(String t, int line) throws MolFormatException {
        String[] p = t.split("\t");
        if (p.length < 2) {
            throw new MolFormatException("Error in line " + (line + 1) + ": abbreviation and structure expected");
        }
        Molecule m = readSmilesLine(p[1].trim(), line);
        m.setName(p[0].trim());
        if (m.getAtomCount() > 0) {
            MolAtom a = m.getAtom(0);
            a.setAttach(1);
        }
        return m;
    }

    private Molecule readJtf(String t, int line) throws IOException {
        String[] v = MFileFormatUtil.getJTFFields(t);
        int sc = -1;
        for (int i = 0; jtfHeader != null && i < jtfHeader.length; i++) {
            if (jtfHeader[i] != null && jtfHeader[i].equalsIgnoreCase("cd_structure")) {
                sc = i;
            }
        }
        if (sc < 0 || sc >= v.length || v[sc] == null) {
            throw new MolFormatException("Error in line " + (line + 1) + ": no structure field");
        }
        String st = v[sc].replace("\\n", "\n");
        Molecule m = importMol(st);
        for (int i = 0; i < v.length && i < jtfHeader.length; i++) {
            if (i != sc && jtfHeader[i] != null && v[i] != null) {
                m.setProperty(jtfHeader[i], v[i]);
            }
        }
        return m;
    }

    /**
     * Reads the next molecule.
     * @return the molecule, or null at the end of the input
     * @throws IOException on read error; MolFormatException for a record that cannot be parsed
     */
    public Molecule read() throws IOException {
        MDocument d = readDoc(null, null);
        return d == null ? null : (Molecule) d.getMainMoleculeGraph();
    }

    /**
     * Reads the next record as a document (with the graphics of MRV documents).
     * @param doc not used (a new document is returned), may be null
     * @param m the molecule to fill, or null
     * @return the document, or null at the end of the input
     * @throws IOException on read or format error
     */
    public MDocument readDoc(MDocument doc, Molecule m) throws IOException {
        Record r = nextRecord();
        if (r == null) {
            return null;
        }
        MDocument d = parse(r);
        if (d.getMainMoleculeGraph() instanceof Molecule) {
            ((Molecule) d.getMainMoleculeGraph()).setPositions(r.start, r.end);
        }
        if (format.equals("xyz") && (optionFlags & 1) != 0) {
            // all frames of the file make one movie
            List<Molecule> frames = new ArrayList<Molecule>();
            frames.add((Molecule) d.getMainMoleculeGraph());
            Record f;
            while ((f = nextRecord()) != null) {
                frames.add((Molecule) parse(f).getMainMoleculeGraph());
            }
            d = new MDocument(frames.toArray(new Molecule[frames.size()]));
        }
        if (m != null) {
            Molecule read = (Molecule) d.getMainMoleculeGraph();
            fillInto(read, m);
            d.setMainMoleculeGraph(m);
        }
        return d;
    }

    /**
     * Copies a read structure into a given molecule.
     */
    static void fillInto(Molecule read, Molecule m) {
        if (read == m) {
            return;
        }
        if (m instanceof RgMolecule && !(read instanceof RgMolecule)) {
            ((RgMolecule) m).setRoot(read);
        } else if (read instanceof RgMolecule || read instanceof RxnMolecule) {
            // these copy themselves into the argument
            read.clonecopy(m);
        } else {
            m.clear();
            m.fuse(read);
            for (int i = 0; i < read.getPropertyCount(); i++) {
                String k = read.getPropertyKey(i);
                m.setPropertyObject(k, read.getPropertyObject(k));
            }
            m.setName(read.getName());
            m.setComment(read.getComment());
            m.setDim(read.getDim());
            m.setAbsStereo(read.isAbsStereo());
            m.setInputFormat(read.getInputFormat());
        }
        m.setPositions(read.getStartPosition(), read.getEndPosition());
    }

    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    /**
     * Skips the next record without parsing it.
     * @return false at the end of the input
     * @throws IOException on read error
     */
    public boolean skipRecord() throws IOException {
        Record r = nextRecord();
        if (r == null) {
            return false;
        }
        if (mrvDocs != null) {
            mrvIndex++;
            countRecord();
        }
        return true;
    }

    /**
     * Moves on after a record that could not be read. Records are split before they are
     * parsed, so the input already stands at the next record.
     * @return false at the end of the input
     */
    public boolean skipToNext() {
        return mis != null && !endReached;
    }

    // ---- MolImportIface, MDocumentImportIface ----

    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Reads the next record into the given molecule.
     * @param m the molecule to fill
     * @return false at the end of the input
     * @throws IOException on read or format error
     */
    public boolean readMol(Molecule m) throws IOException {
        return readDoc(null, m) != null;
    }

    /**
     * Reads the next record as a document.
     * @param doc a document whose main molecule is filled with the record, may be null
     * @return the document read (its main molecule is that of <code>doc</code>), or null at the end
     * @throws IOException on read or format error
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        MoleculeGraph g = doc == null ? null : doc.getMainMoleculeGraph();
        return readDoc(doc, g instanceof Molecule ? (Molecule) g : null);
    }

    // ---- static helpers ----

    /**
     * Parses a structure in any format (detected).
     * @param s the text
     * @return the molecule
     * @throws MolFormatException if it cannot be parsed
     */
    public static Molecule importMol(String s) throws MolFormatException {
        try {
            return importMol(s.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

    /**
     * Parses a structure in any format (detected).
     * @param b the bytes
     * @return the molecule
     * @throws MolFormatException if it cannot be parsed or is empty
     */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        MDocument d = importDoc(b);
        if (d == null) {
            throw new MolFormatException("No structure in the input");
        }
        return (Molecule) d.getMainMoleculeGraph();
    }

    /**
     * Parses a structure in a given format.
     * @param s the text
     * @param fmt the format, or null to detect it
     * @return the molecule
     * @throws MolFormatException if it cannot be parsed or is empty
     */
    static Molecule importMol(String s, String fmt) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes("UTF-8")), fmt);
            Molecule m = mi.read();
            if (m == null) {
                throw new MolFormatException("No structure in the input");
            }
            return m;
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

    /**
     * Parses a document in any format (detected).
     * @param b the bytes
     * @return the document, or null for empty input
     * @throws MolFormatException if it cannot be parsed
     */
    public static MDocument importDoc(byte[] b) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(b));
            return mi.readDoc(null, null);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

}
