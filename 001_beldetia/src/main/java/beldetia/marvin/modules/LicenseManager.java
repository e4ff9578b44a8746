package beldetia.marvin.modules;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Process-wide license manager. Licensed classes register once and get an index that they pass
 * to {@link #call(int)} before each unit of licensed work; other code asks
 * {@link #checkLicense(String)} by license or class name.
 * <p>
 * License names form groups. A name without a dot (such as "IUPACNaming") is a group of its own;
 * a class name belongs to the group named by its package. The groups and members are those the
 * code base registers or checks, together with the names registered while running.
 * <p>
 * No license key can be verified here, so no key is accepted and nothing is built in: every
 * registered name stays unlicensed, and {@link #call(int)} refuses it. User key values are kept
 * in the license store, a properties file in the per-user settings folder, read when the manager
 * is created and written by {@link #save()}.
 */
public class LicenseManager {

    /**
     * Orders license names (any objects, by their string form) ignoring case.
     */
    public static final Comparator<Object> CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
        }
    };

    /** File name of the license store in the per-user settings folder. */
    static final String STORE_NAME = "licenses.properties";

    private static final String lineSep = System.getProperty("line.separator");

    /**
     * License names of the code base: the names checked by name ("IUPACNaming", "MarkushSearch")
     * and the classes that register or are checked (descriptors, calculator plugins, reaction
     * tools and synthesis algorithms).
     */
    private static final String[] KNOWN_NAMES = {
        "IUPACNaming",
        "MarkushSearch",
        "beldetia.descriptors.BCUT",
        "beldetia.descriptors.MDSimilarity",
        "beldetia.marvin.calculations.ConformerPlugin",
        "beldetia.marvin.calculations.HBDAPlugin",
        "beldetia.marvin.calculations.MolecularDynamicsPlugin",
        "beldetia.marvin.calculations.MultiformPlugin",
        "beldetia.marvin.calculations.OrbitalElectronegativityPlugin",
        "beldetia.marvin.calculations.StereoisomerPlugin",
        "beldetia.marvin.calculations.TautomerizationPlugin",
        "beldetia.marvin.calculations.logDPlugin",
        "beldetia.marvin.calculations.logPPlugin",
        "beldetia.marvin.calculations.pKaPlugin",
        "beldetia.reaction.Reactor",
        "beldetia.reaction.SerialMoleculeGenerator",
        "beldetia.reaction.Standardizer",
        "beldetia.reaction.synthesis.ExhaustiveAlgorithm",
        "beldetia.reaction.synthesis.LinearAlgorithm",
        "beldetia.reaction.synthesis.RandomAlgorithm"
    };

    private static LicenseManager instance = null;

    /** Group name to member names, in the order they were added. */
    private final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();

    /** Registered names; the position is the index handed out by register. */
    private final List<String> registered = new ArrayList<String>();

    /** User license values by license name, as kept in the license store. */
    private final Properties userLicenses = new Properties();

    private LicenseManager() {
        for (int i = 0; i < KNOWN_NAMES.length; i++) {
            addName(KNOWN_NAMES[i]);
        }
        load();
    }

    /**
     * Returns the process-wide manager, created (and the license store read) on the first call.
     */
    public static synchronized LicenseManager get() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Registers a licensed class by its name.
     * @see #register(String, String, int)
     */
    public int register(Class cl, String code, int n) {
        return register(cl.getName(), code, n);
    }

    /**
     * Registers a license name and adds it to its group.
     * @param name license or class name
     * @param code the key literal of the caller; no key is checked here, so it is not used
     * @param n the count the caller gives with it; not used, since every call is checked
     * @return the index to pass to {@link #call(int)}; a name registered again gets its first index
     */
    public synchronized int register(String name, String code, int n) {
        int index = registered.indexOf(name);
        if (index < 0) {
            registered.add(name);
            index = registered.size() - 1;
            addName(name);
        }
        return index;
    }

    /**
     * Checks the license of a registered name before licensed work.
     * @param index the index from register; a negative index means no protection is needed
     * @throws LicenseException if the registered name is not licensed
     */
    public void call(int index) {
        if (index < 0) {
            return;
        }
        String name;
        synchronized (this) {
            name = registered.get(index);
        }
        if (!checkLicense(name)) {
            throw new LicenseException(getLicenseExceptionMessage(name));
        }
    }

    /**
     * A name is licensed if its license is built in, or if a valid user key is stored for the
     * name or for its group.
     */
    public synchronized boolean checkLicense(String name) {
        if (isBuiltInLicense(name) || checkUserLicense(name, getUserLicense(name))) {
            return true;
        }
        String group = getGroup(name);
        return group != null && checkUserLicense(group, getUserLicense(group));
    }

    /**
     * Tells whether a key value is valid for a license name. No key can be verified here, so every
     * value is refused.
     */
    public boolean checkUserLicense(String name, String value) {
        return false;
    }

    /**
     * Tells whether the license of a name comes with the program. Nothing is built in.
     */
    public boolean isBuiltInLicense(String name) {
        return false;
    }

    /**
     * Returns the stored user key value of a name, or null if none is stored.
     */
    public synchronized String getUserLicense(String name) {
        return name == null ? null : userLicenses.getProperty(name);
    }

    /**
     * Stores a user key value for a name (kept until removed; written by {@link #save()}).
     * Storing a value licenses nothing unless the value is valid. A null value removes it.
     */
    public synchronized void setLicense(String name, String value) {
        if (value == null) {
            userLicenses.remove(name);
        } else {
            userLicenses.setProperty(name, value);
        }
    }

    public void setLicense(Class cl, String value) {
        setLicense(cl.getName(), value);
    }

    /**
     * Removes the stored user key value of a name.
     */
    public synchronized void removeLicense(String name) {
        userLicenses.remove(name);
    }

    public void removeLicense(Class cl) {
        removeLicense(cl.getName());
    }

    /**
     * Writes the user key values to the license store. Errors are reported on standard error.
     */
    public synchronized void save() {
        File file = DotfileUtil.getDotFile(STORE_NAME);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                userLicenses.store(out, "License keys");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot save license keys to " + file + ": " + e.getMessage());
        }
    }

    /**
     * Returns a new map of every license group name to the array of its member names.
     */
    public synchronized Hashtable createLicenseMap() {
        Hashtable<String, String[]> map = new Hashtable<String, String[]>();
        for (Map.Entry<String, List<String>> e : groups.entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return map;
    }

    /**
     * Returns the name of the group that has the given class (or license name) as a member, or
     * null if no group has it.
     */
    public synchronized String getGroup(String className) {
        for (Map.Entry<String, List<String>> e : groups.entrySet()) {
            if (e.getValue().contains(className)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Builds the message of the LicenseException thrown for an unlicensed class or license name.
     */
    public static String getLicenseExceptionMessage(String className) {
        return "No valid license key for " + className + "." + lineSep
            + "License keys are set with the license handler (license <key name> <key value>)"
            + lineSep + "or in the License Keys window of the preferences.";
    }

    /**
     * Adds a name to its group: a name without a dot is a group, a class name is a member of the
     * group named by its package.
     */
    private void addName(String name) {
        int k = name.lastIndexOf('.');
        String group = k < 0 ? name : name.substring(0, k);
        List<String> members = groups.get(group);
        if (members == null) {
            members = new ArrayList<String>();
            groups.put(group, members);
        }
        if (k >= 0 && !members.contains(name)) {
            members.add(name);
        }
    }

    /**
     * Reads the user key values from the license store, if it exists.
     */
    private void load() {
        File file = DotfileUtil.getDotFile(STORE_NAME);
        if (!file.isFile()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                userLicenses.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot read license keys from " + file + ": " + e.getMessage());
        }
    }
}
