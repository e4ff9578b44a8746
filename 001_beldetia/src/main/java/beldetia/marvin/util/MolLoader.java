package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Loads structures (or a RasMol script) for a panel in the background. The source is a stream,
 * a file, a URL, or the structure text itself; a loader of structure text
 * ({@link #contentsSpecified()}) is run on the caller's thread, the others on a thread of their
 * own ({@link #startThread()}).
 * <p>
 * A loader runs twice. The first run reads the input and calls the panel back with
 * ("MolLoaderFinished", loader); the panel then calls {@link #initSecondRun} and runs the loader
 * again on the event thread, where it reports a read error to the panel (("error", ...)) and calls
 * ("MolLoaderFinished", loader) again, now with {@link #isSecondRun()} true: that call hands the
 * results ({@link #getMols()}, {@link #getScript()}, {@link #getAbbrevGroups()}) to the panel.
 * Before reading, the panel's cache is asked with ("getFromMolCache", path).
 */
public class MolLoader implements Runnable {

    private final long id;
    private MolPanel panel;
    private final String fmtopts;
    private final boolean script;
    private final String path;

    private InputStream in;
    private URL url;
    private File file;
    private String content;

    private String extra = null;
    private Thread thread = null;
    private volatile boolean dead = false;
    private volatile InputStream reading = null;
    private boolean secondRun = false;

    private Molecule[] mols = null;
    private String abbrevGroups = null;
    private Vector scriptLines = null;
    private boolean animated = false;
    private Throwable error = null;
    private String errorMsg = null;

    /**
     * A loader reading a stream.
     * @param in the input
     * @param fmtopts format and options ("fmt:opts"), may be null or empty
     * @param id the load id, which tells the panel what the result is for
     * @param p the panel
     * @param script true to read a RasMol script instead of structures
     */
    public MolLoader(InputStream in, String fmtopts, long id, MolPanel p, boolean script) {
        this.in = in;
        this.fmtopts = fmtopts;
        this.id = id;
        this.panel = p;
        this.script = script;
        this.path = null;
    }

    /**
     * A loader reading a file, a URL (relative to <code>base</code> when given), or the
     * structure (or script) text given as <code>location</code> itself.
     * @param base the base URL of relative locations (an applet's code or document base), or null
     * @param location the file name, URL or text
     * @param id the load id
     * @param p the panel
     * @param fmtopts format and options, may be null or empty
     * @param script true to read a RasMol script instead of structures
     * @throws MalformedURLException if the location cannot be made a URL
     */
    public MolLoader(URL base, String location, long id, MolPanel p, String fmtopts,
                     boolean script) throws MalformedURLException {
        this.fmtopts = fmtopts;
        this.id = id;
        this.panel = p;
        this.script = script;
        this.path = location;
        if (!MFileFormatUtil.isURLOrFileName(location)) {
            content = location;
        } else if (location.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*")
                   && !location.matches("^[A-Za-z]:[\\\\/].*")) {
            url = base != null ? new URL(base, location) : new URL(location);
            if (url.getProtocol().equals("file")) {
                file = new File(url.getPath());
            }
        } else if (base != null) {
            url = new URL(base, location);
        } else {
            file = new File(location);
        }
    }

    /**
     * Names a module whose class the loader thread loads in advance after reading, so that
     * opening it later (such as the error window) does not wait for class loading.
     * @param moduleName the module name, as {@link MarvinModule#load} takes it
     */
    public void setExtra(String moduleName) {
        extra = moduleName;
    }

    /**
     * Whether the loader was given the structure text itself (it then runs on the calling
     * thread).
     */
    public boolean contentsSpecified() {
        return content != null;
    }

    /**
     * Starts the first run on a new thread (once).
     */
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this, "MolLoader " + (path != null ? path : Long.toHexString(id)));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Whether the loader thread is running.
     */
    public synchronized boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * Stops the loader: it reads no further and does not call the panel back.
     */
    public void die() {
        dead = true;
        InputStream is = reading;
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                // the reading thread stops anyway
            }
        }
    }

    /**
     * Prepares the second run, done on the event thread.
     * @param p the panel to call back
     */
    public void initSecondRun(MolPanel p) {
        panel = p;
        secondRun = true;
    }

    public boolean isSecondRun() {
        return secondRun;
    }

    public void run() {
        if (secondRun) {
            if (error != null) {
                panel.callback("error", error instanceof SecurityException ? (Object) error
                               : new Object[] {error, errorMsg});
            }
            panel.callback("MolLoaderFinished", this);
            return;
        }
        load();
        if (!dead) {
            panel.callback("MolLoaderFinished", this);
        }
    }

    /** The load id given at construction. */
    public long getId() {
        return id;
    }

    /** The location given at construction (the cache key), or null for a stream. */
    public String getPath() {
        return path;
    }

    /** The local file read, or null (not a file, or it could not be read). */
    public File getFile() {
        return error == null ? file : null;
    }

    /** The structures read; null if nothing could be read or the loader was cleared. */
    public Molecule[] getMols() {
        return mols;
    }

    /**
     * The text read when the input was an abbreviation group file (lines of a name, a tab and
     * a SMILES); an empty text for other input.
     */
    public String getAbbrevGroups() {
        return abbrevGroups != null ? abbrevGroups : "";
    }

    /** The RasMol script read (one command a line), or null when no script was loaded. */
    public Vector getScript() {
        return scriptLines;
    }

    /**
     * Whether the structures read are the frames of one animation (an XYZ file of more than
     * one frame).
     */
    public boolean isAnimated() {
        return animated;
    }

    /** Drops the results, once the panel has taken them. */
    public void clear() {
        mols = null;
        abbrevGroups = null;
        scriptLines = null;
    }

    // ---------------------------------------------------------------- reading

    private void load() {
        try {
            if (path != null) {
                Object cached = panel.callback("getFromMolCache", path);
                if (cached instanceof Molecule[]) {
                    Molecule[] c = (Molecule[]) cached;
                    mols = new Molecule[c.length];
                    for (int i = 0; i < c.length; i++) {
                        mols[i] = c[i] == null ? null : c[i].cloneMoleculeWithDocument();
                    }
                    return;
                }
            }
            InputStream is = open();
            reading = is;
            try {
                if (script) {
                    scriptLines = readScript(is);
                } else {
                    readStructures(is);
                }
            } finally {
                reading = null;
                is.close();
            }
            if (extra != null) {
                Class.forName(MarvinModule.className(extra));
            }
        } catch (ClassNotFoundException ex) {
            // the module is loaded when it is needed
        } catch (Exception ex) {
            if (!dead) {
                mols = null;
                error = ex;
                errorMsg = "Cannot load " + (path != null && content == null ? path
                        : (script ? "the script" : "the structure"));
                if (panel.getDebug() > 0) {
                    System.err.println("MolLoader #" + Long.toHexString(id) + ": " + errorMsg);
                    ex.printStackTrace();
                }
            }
        }
    }

    private InputStream open() throws IOException {
        if (in != null) {
            return in;
        } else if (content != null) {
            return new ByteArrayInputStream(content.getBytes("UTF-8"));
        } else if (file != null) {
            return new FileInputStream(file);
        }
        return url.openStream();
    }

    private void readStructures(InputStream is) throws IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(fmtopts);
        int meta = MFileFormatUtil.preprocessFormatAndOptions(fo);
        if (fo[0] == null && content == null) {
            fo[0] = MFileFormatUtil.getUnguessableFormat(path);
        }
        if ("abbrevgroup".equalsIgnoreCase(fo[0])) {
            byte[] b = readAll(is);
            abbrevGroups = new String(b, "UTF-8");
            is = new ByteArrayInputStream(b);
        }
        MolInputStream mis = new MolInputStream(is, fo[0], null, path);
        MolImportIface imp = createImporter(mis, fo[1], panel.getDebug());
        if ((meta & MFileFormatUtil.META_MULTISET) != 0) {
            Molecule m = readMultiSet(imp, new RgMolecule());
            mols = m != null ? new Molecule[] {m} : null;
            return;
        }
        Vector v = new Vector();
        while (!dead) {
            Molecule m = new RgMolecule();
            if (imp instanceof MDocumentImportIface) {
                MDocument d = ((MDocumentImportIface) imp).readDocument(new MDocument(m));
                if (d == null) {
                    break;
                }
                m = (Molecule) d.getMainMoleculeGraph();
            } else if (!imp.readMol(m)) {
                break;
            }
            v.addElement(m);
        }
        if (dead) {
            return;
        }
        mols = new Molecule[v.size()];
        v.copyInto(mols);
        animated = mols.length > 1 && imp instanceof MolImporter
            && "xyz".equals(((MolImporter) imp).getFormat());
    }

    private static Vector readScript(InputStream is) throws IOException {
        String text = new String(readAll(is), "UTF-8");
        Vector v = new Vector();
        String[] cmds = text.split("\r\n|\n|\r|;");
        for (int i = 0; i < cmds.length; i++) {
            String c = cmds[i].trim();
            if (c.length() > 0) {
                v.addElement(c);
            }
        }
        return v;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- importers

    /**
     * Creates an importer for a structure stream.
     * @param mis the stream (its format is detected or given)
     * @param opts importer options, may be null
     * @return the importer; it also reads whole documents ({@link MDocumentImportIface})
     * @throws IOException if the format cannot be imported
     */
    public static MolImportIface createImporter(MolInputStream mis, String opts)
        throws IOException {
        return createImporter(mis, opts, 0);
    }

    /**
     * Creates an importer for a structure stream.
     * @param mis the stream
     * @param opts importer options, may be null
     * @param debug debug level; above 0 the format used is printed on standard error
     * @return the importer; it also reads whole documents ({@link MDocumentImportIface})
     * @throws IOException if the format cannot be imported
     */
    public static MolImportIface createImporter(MolInputStream mis, String opts, int debug)
        throws IOException {
        MolImporter mi = new MolImporter(mis, opts);
        if (debug > 0) {
            System.err.println("MolLoader: importing " + mi.getFormat()
                               + (opts != null && opts.length() > 0 ? ":" + opts : ""));
        }
        return mi;
    }

    /**
     * Reads all records of the input into one molecule.
     * @param imp the importer
     * @param m the molecule to fill (the first record is read into it, the others are added)
     * @return <code>m</code>, or null if the input holds no record
     * @throws IOException on read or format error
     */
    public static Molecule readMultiSet(MolImportIface imp, Molecule m) throws IOException {
        if (!imp.readMol(m)) {
            return null;
        }
        Molecule r = imp.createMol();
        while (imp.readMol(r)) {
            m.fuse(r);
            r = imp.createMol();
        }
        return m;
    }
}
