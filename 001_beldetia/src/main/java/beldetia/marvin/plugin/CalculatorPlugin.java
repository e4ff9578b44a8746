package beldetia.marvin.plugin;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The base of the calculator plugins. A plugin is created by class name ({@link #create}), takes
 * its parameters, checks and takes a molecule ({@link #checkMolecule}, {@link #setMolecule}),
 * runs ({@link #run}) and hands out its results by result type and index.
 *
 * <p>{@link #setMolecule(Molecule)} keeps the molecule given (for display and atom indexing) and
 * passes a standardized copy to the subclass through {@link #setInputMolecule}. Results indexed by
 * atom use the atom indices of the given molecule; {@link #getAtomIndex} maps them to the
 * standardized copy.
 *
 * <p>The licence of a plugin is the licence of its class name in the {@link LicenseManager}:
 * {@link #checkLicense()} refuses to run without it.
 */
public abstract class CalculatorPlugin {

    /** Number of fraction digits used when no precision is set. */
    private static final int DEFAULT_PRECISION = 2;

    /** The licence manager. */
    private static final LicenseManager LM = LicenseManager.get();

    /** The loader of the jar the plugin came from, or null for the class path. */
    private ClassLoader loader = null;

    /** The molecule as given to setMolecule. */
    private Molecule originalMolecule = null;

    /** The standardized molecule passed to setInputMolecule. */
    private Molecule molecule = null;

    /** Atom index of the given molecule to atom index of the standardized one (-1: none). */
    private int[] atomIndexMap = null;

    /** Whether the given molecule had aromatic bonds. */
    private boolean inputAromatized = false;

    /** Whether the given molecule may be standardized in place. */
    private boolean inputMoleculeModified = false;

    /** The formatter of double results. */
    private DecimalFormat doubleFormat = createFormat(DEFAULT_PRECISION);

    /** The progress monitor, or null. */
    private MProgressMonitor progressMonitor = null;

    /**
     * Creates a plugin of the named class, loaded from the given jar file, or from the class path
     * when the jar is null.
     *
     * @param cl the plugin class name
     * @param jar the jar file name, or null
     * @return the new plugin
     * @throws PluginException if the class cannot be loaded, is no plugin or cannot be created
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        if (cl == null) {
            throw new PluginException("No plugin class specified.");
        }
        ClassLoader ld = null;
        try {
            if (jar != null) {
                ld = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()},
                        CalculatorPlugin.class.getClassLoader());
            }
            Class<?> c = (ld != null) ? Class.forName(cl, true, ld) : Class.forName(cl);
            CalculatorPlugin plugin = (CalculatorPlugin) c.getDeclaredConstructor().newInstance();
            plugin.loader = ld;
            return plugin;
        } catch (ClassNotFoundException e) {
            throw new PluginException("Plugin class not found: " + cl, e);
        } catch (ClassCastException e) {
            throw new PluginException("Not a calculator plugin: " + cl, e);
        } catch (ReflectiveOperationException | IOException | LinkageError e) {
            throw new PluginException("Could not create plugin: " + cl, e);
        }
    }

    /**
     * Reads a main attribute of the manifest of a jar file.
     *
     * @param name the attribute name (e.g. "Plugin-Class")
     * @param jar the jar file name
     * @return the attribute value, or null when the jar has no such attribute
     * @throws PluginException if the jar cannot be read
     */
    public static String readAttribute(String name, String jar) throws PluginException {
        try (JarFile jf = new JarFile(jar)) {
            Manifest mf = jf.getManifest();
            if (mf == null) {
                return null;
            }
            Attributes attrs = mf.getMainAttributes();
            return attrs.getValue(name);
        } catch (IOException e) {
            throw new PluginException("Could not read jar file: " + jar, e);
        }
    }

    /**
     * Loads a class by the loader of this plugin (its jar, or the class path).
     *
     * @param name the class name
     * @return the class, or null if there is no such class
     */
    public Class loadClass(String name) {
        try {
            return (loader != null) ? Class.forName(name, true, loader) : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    // ---- licence ----

    /**
     * Whether the given key activates this plugin. The base accepts no key.
     */
    public boolean validate(String licensekey) {
        return false;
    }

    /**
     * Stores a licence key for this plugin's class.
     *
     * @return whether the plugin is licensed afterwards
     */
    public boolean setLicense(String key) {
        LM.setLicense(getClass(), key);
        return isLicenseKeySet();
    }

    /**
     * Whether a valid licence is present for this plugin's class.
     */
    public boolean isLicenseKeySet() {
        return LM.checkLicense(getClass().getName());
    }

    /**
     * Refuses when this plugin is not licensed.
     *
     * @throws PluginException wrapping a {@link LicenseException} when no valid licence is present
     */
    protected void checkLicense() throws PluginException {
        if (!isLicenseKeySet()) {
            throw new PluginException(new LicenseException(
                    LicenseManager.getLicenseExceptionMessage(getClass().getName())));
        }
    }

    // ---- parameters ----

    /**
     * Sets the plugin parameters. The base reads none; subclasses read theirs.
     *
     * @param params the parameters as key - value pairs
     * @throws PluginException on a wrong parameter
     */
    public void setParameters(Properties params) throws PluginException {
    }

    /**
     * Whether the plugin calculates on molecules of several fragments as a whole. If not, callers
     * run it on each fragment.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Sets the progress monitor.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    /**
     * The progress monitor, or null.
     */
    protected MProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Checks a result type name against the accepted ones (ignoring case).
     *
     * @throws PluginException if the type is not among them
     */
    protected void checkType(String type, String[] range) throws PluginException {
        for (int i = 0; i < range.length; i++) {
            if (range[i].equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Sets the number of fraction digits of the formatted double results; null keeps the
     * default of 2.
     *
     * @throws PluginException if the value is not a non-negative integer
     */
    protected void setDoublePrecision(String precision) throws PluginException {
        int p = DEFAULT_PRECISION;
        if (precision != null && precision.trim().length() > 0) {
            try {
                p = Integer.parseInt(precision.trim());
            } catch (NumberFormatException e) {
                throw new PluginException("Precision is not an integer: " + precision);
            }
            if (p < 0) {
                throw new PluginException("Precision is negative: " + precision);
            }
        }
        doubleFormat = createFormat(p);
    }

    /**
     * Formats a double result with the set precision; NaN gives an empty string.
     */
    public String format(double x) {
        if (Double.isNaN(x)) {
            return "";
        }
        synchronized (doubleFormat) {
            return doubleFormat.format(x);
        }
    }

    /**
     * Formats a table of values given as rows (e.g. pH values and the values at them): values of a
     * row are separated by spaces, rows by commas.
     *
     * @param x the rows
     * @param precision the number of fraction digits
     */
    public String format(double[][] x, int precision) {
        DecimalFormat f = createFormat(precision);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            if (i > 0) {
                s.append(',');
            }
            for (int j = 0; j < x[i].length; j++) {
                if (j > 0) {
                    s.append(' ');
                }
                s.append(Double.isNaN(x[i][j]) ? "NaN" : f.format(x[i][j]));
            }
        }
        return new String(s);
    }

    private static DecimalFormat createFormat(int precision) {
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMinimumFractionDigits(0);
        f.setMaximumFractionDigits(precision);
        f.setGroupingUsed(false);
        return f;
    }

    /**
     * Removes all whitespace from a string.
     */
    protected static String removeWhitespace(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                b.append(c);
            }
        }
        return new String(b);
    }

    // ---- molecule ----

    /**
     * Checks whether the plugin can take the molecule. The base refuses a missing molecule and
     * query structures.
     *
     * @throws PluginException if the molecule cannot be taken
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No molecule.");
        }
        if (mol.isQuery()) {
            throw new PluginException("Calculation is not defined for query structures.");
        }
    }

    /**
     * Whether the molecule has R-groups or R-atoms.
     */
    protected static boolean isRgrouped(Molecule mol) {
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getRgroup() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the molecule to calculate on: keeps it for display and indexing, and hands a
     * standardized copy to the subclass.
     *
     * @throws PluginException if the molecule cannot be taken
     */
    public void setMolecule(Molecule mol) throws PluginException {
        setMolecule(mol, true, isInputMoleculeModified());
    }

    /**
     * Sets the molecule to calculate on.
     *
     * @param mol the molecule
     * @param keep whether the molecule as given is kept (for the display molecule and the atom
     *        index mapping); if not, the standardized molecule stands for it
     * @param modify whether the given molecule itself may be standardized (no copy is made)
     * @throws PluginException if the molecule cannot be taken
     */
    public void setMolecule(Molecule mol, boolean keep, boolean modify) throws PluginException {
        inputAromatized = hasAromaticBond(mol);
        Molecule display = keep ? mol.cloneMolecule() : null;
        // Atoms are followed through standardization (copying, hydrogen removal, fragment
        // choice) by a temporary sequence number, restored afterwards.
        MolAtom[] atoms = mol.getAtomArray();
        int n = atoms.length;
        int[] saved = new int[n];
        for (int i = 0; i < n; i++) {
            saved[i] = atoms[i].getSetSeq();
            atoms[i].setSetSeq(i + 1);
        }
        Molecule std;
        try {
            std = createStandardizedMolecule(mol, modify);
        } finally {
            for (int i = 0; i < n; i++) {
                atoms[i].setSetSeq(saved[i]);
            }
        }
        int[] map = new int[n];
        java.util.Arrays.fill(map, -1);
        for (int j = 0; j < std.getAtomCount(); j++) {
            MolAtom a = std.getAtom(j);
            int t = a.getSetSeq();
            if (t >= 1 && t <= n) {
                map[t - 1] = j;
                a.setSetSeq(saved[t - 1]);
            }
        }
        if (keep) {
            originalMolecule = display;
            atomIndexMap = map;
        } else {
            originalMolecule = std;
            atomIndexMap = identity(std.getAtomCount());
        }
        molecule = std;
        setInputMolecule(std);
    }

    private static int[] identity(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = i;
        }
        return r;
    }

    private static boolean hasAromaticBond(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasAromaticBond()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Standardizes the molecule for the calculation ({@link #standardize}), on a copy unless the
     * input may be modified.
     *
     * @param mol the molecule to standardize
     * @param modify whether the molecule is the caller's own
     * @return the standardized molecule
     * @throws PluginException if the molecule cannot be standardized
     */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean modify)
            throws PluginException {
        if (!modify) {
            mol = mol.cloneMoleculeWithDocument();
        }
        standardize(mol);
        return mol;
    }

    /**
     * Standardizes a molecule: removes the explicit hydrogens, writes ionic groups in charged
     * form and aromatizes.
     */
    public void standardize(Molecule mol) {
        dehydrogenize(mol);
        standardizeIonicGroups(mol);
        mol.aromatize(2);
    }

    /**
     * Removes all explicit hydrogens that can be implicit (charged, isotope, radical, mapped and
     * wedged ones too); a lone hydrogen atom stays.
     */
    protected static void dehydrogenize(Molecule mol) {
        mol.implicitizeHydrogens(0x3E);
    }

    /**
     * Writes the groups with a pentavalent nitrogen (nitro, N-oxide: N=O with five bonds) in their
     * charge-separated form, N+ and O-.
     */
    protected static void standardizeIonicGroups(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom n = mol.getAtom(i);
            if (n.getAtno() != 7 || n.getCharge() != 0 || n.hasAromaticBond()) {
                continue;
            }
            int sum = n.getImplicitHcount();
            for (int j = 0; j < n.getBondCount(); j++) {
                sum += n.getBond(j).getType();
            }
            if (sum != 5) {
                continue;
            }
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                MolAtom o = b.getOtherAtom(n);
                if (b.getType() == 2 && o.getAtno() == 8 && o.getCharge() == 0
                        && o.getBondCount() == 1) {
                    b.setType(1);
                    n.setCharge(1);
                    o.setCharge(-1);
                    break;
                }
            }
        }
    }

    /**
     * Whether the molecule as given had aromatic bonds.
     */
    public boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    /**
     * Whether the given molecule may be standardized in place.
     */
    protected boolean isInputMoleculeModified() {
        return inputMoleculeModified;
    }

    /**
     * Sets whether the given molecule may be standardized in place (no copy is made).
     */
    public void setInputMoleculeModified(boolean modified) {
        inputMoleculeModified = modified;
    }

    /**
     * Hands the standardized molecule to the calculation.
     *
     * @throws PluginException if the molecule cannot be taken
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Maps an atom index of the molecule given to the standardized molecule.
     *
     * @return the index, or -1 if the atom has no counterpart (e.g. a removed hydrogen)
     */
    protected int getAtomIndex(int index) {
        if (atomIndexMap == null || index < 0 || index >= atomIndexMap.length) {
            return -1;
        }
        return atomIndexMap[index];
    }

    /**
     * The atom count of the molecule given.
     */
    protected int getAtomCount() {
        return (originalMolecule == null) ? 0 : originalMolecule.getAtomCount();
    }

    /**
     * A copy of the molecule given, to show the results on.
     *
     * @throws PluginException if no molecule is set
     */
    protected Molecule getDisplayMolecule() throws PluginException {
        if (originalMolecule == null) {
            throw new PluginException("No molecule set.");
        }
        return originalMolecule.cloneMolecule();
    }

    /**
     * The molecule with the results, for display. The base gives the display molecule.
     *
     * @throws PluginException if no molecule is set
     */
    public Molecule getResultMolecule() throws PluginException {
        return getDisplayMolecule();
    }

    /**
     * The result molecules: the molecule results of all result types in order (e.g. the
     * structures of a multiple-structure plugin), or the result molecule when there are none.
     *
     * @throws PluginException if a result cannot be read
     */
    public Molecule[] getResultMolecules() throws PluginException {
        java.util.List<Molecule> mols = new java.util.ArrayList<Molecule>();
        Object[] types = getResultTypes();
        for (int t = 0; types != null && t < types.length; t++) {
            int n = getResultCount(types[t]);
            for (int i = 0; i < n; i++) {
                Object r = getResult(types[t], i);
                if (r instanceof Molecule) {
                    mols.add((Molecule) r);
                } else if (r instanceof Molecule[]) {
                    mols.addAll(java.util.Arrays.asList((Molecule[]) r));
                }
            }
        }
        if (mols.isEmpty()) {
            return new Molecule[] {getResultMolecule()};
        }
        return mols.toArray(new Molecule[0]);
    }

    /**
     * The molecule of the result image. The base gives the result molecule.
     *
     * @throws PluginException if no molecule is set
     */
    protected Molecule getImageMolecule() throws PluginException {
        return getResultMolecule();
    }

    // ---- run and results ----

    /**
     * Runs the calculation on the molecule set.
     *
     * @return false if the calculation failed on this molecule
     * @throws PluginException on an error
     */
    public abstract boolean run() throws PluginException;

    /**
     * Whether the last calculation left no error message.
     */
    public boolean isOK() {
        String msg = getErrorMessage();
        return molecule != null && (msg == null || msg.length() == 0);
    }

    /**
     * The result types.
     */
    public abstract Object[] getResultTypes();

    /**
     * The display name of a result type; the base gives the type itself.
     */
    public String getTypeString(Object type) {
        return type.toString();
    }

    /**
     * The domain of a result type: 1 for atoms, 2 for the molecule. The base gives 2.
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * The domain of the first result type.
     */
    public int getResultDomain() {
        Object[] types = getResultTypes();
        return (types == null || types.length == 0) ? 2 : getResultDomain(types[0]);
    }

    /**
     * The number of results of a type. The base gives 1.
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * A result of a type by index.
     *
     * @throws PluginException if there is no such result
     */
    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * A result of the first result type by index.
     *
     * @throws PluginException if there is no such result
     */
    public Object getResult(int index) throws PluginException {
        Object[] types = getResultTypes();
        if (types == null || types.length == 0) {
            throw new PluginException("No result type.");
        }
        return getResult(types[0], index);
    }

    /**
     * A result of a type by an argument string; the base reads the argument as the index
     * (0 when null).
     *
     * @throws PluginException if the argument is no index or there is no such result
     */
    public Object getResult(Object type, String arg) throws PluginException {
        int index = 0;
        if (arg != null) {
            try {
                index = Integer.parseInt(arg.trim());
            } catch (NumberFormatException e) {
                throw new PluginException("Argument string format error: " + arg);
            }
        }
        return getResult(type, index);
    }

    /**
     * A result of the first result type by an argument string (see getResult(Object, String)).
     *
     * @throws PluginException if the argument is not understood or there is no such result
     */
    public Object getResult(String arg) throws PluginException {
        return getResult(getResultTypes()[0], arg);
    }

    /**
     * A result as a string.
     *
     * @throws PluginException if the result is not of the expected kind
     */
    public abstract String getResultAsString(Object type, int index, Object result)
            throws PluginException;

    /**
     * A warning about the last calculation, or null.
     */
    public String getWarningMessage() {
        return null;
    }

    /**
     * An error message about the last calculation; empty or null if none.
     */
    public String getErrorMessage() {
        return "";
    }

    /**
     * A remark about the last calculation (e.g. why there is no result), or null.
     */
    public String getRemark() {
        return null;
    }
}
