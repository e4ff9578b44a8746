/*
 * Command-line tool that works on the shared license manager: main reads the arguments and
 * dispatches to list, unset or set, and prints any IOException from them to standard error instead
 * of failing. Licenses are organised as groups, each group name mapping to an array of sub-key
 * names; list prints the groups sorted without regard to case and marks each with its set, unset
 * or built-in state. unset and set check the current state first and call save only after a
 * successful change, so a rejected request leaves the stored licenses as they were.
 */
package beldetia;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.modules.LicenseManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Sets license keys, lists license key names by license status and removes
 * license key groups.
 * Built-in license keys are marked by "[+]".
 */
public class LicenseHandler {

  /**
   * Single shared manager; every method here reads and writes licenses through it.
   */
  private static final LicenseManager LM = LicenseManager.get();

    private static final String lineSep = System.getProperty("line.separator");
    private static final String helptext =
	new StringBuffer().append(lineSep).
	    append("LicenseHandler, (C) 1998-2005 Example Software Inc.").append(lineSep).
	    append("version ").append(VersionInfo.MARVIN_VERSION).append(lineSep).
	    append("Sets license keys, lists Example Software ").
	    append("license key names by license status.").append(lineSep).
	    append(lineSep).append("Usage:").append(lineSep).
	    append("  license <key name> <key value>").append(lineSep).
	    append("  license -l <all|set|unset>").append(lineSep).
	    append(lineSep).append("Options:").append(lineSep).
	    append("  -h, --help                     this help message,").
	    append(lineSep).
	    append("  -l, --list <all|set|unset>     list license key names:").append(lineSep).
	    append("                                 all: all with set(+) / unset(-) status").append(lineSep).
	    append("                                 set: only those with set status").append(lineSep).
	    append("                                 unset: only those with unset status").append(lineSep).
	    append("                                 (default: all)").append(lineSep).
	    append("  -r, --remove <key group name>  remove (unset) license key group").append(lineSep).
	    append("  <key name> <key value>         sets license key for a licensed JAVA class").append(lineSep).
	    append("                                 the key name is the JAVA class name").append(lineSep).
	    append("                                 (e.g. beldetia.marvin.calculations.pKaPlugin)").append(lineSep).
	    append(lineSep).append("Examples:").append(lineSep).
	    append("  license").append(lineSep).
	    append("  license SelectionPlugin 12345678").append(lineSep).
	    append("  license test.TestApplication abCDefGH").append(lineSep).
	    append("  license -l").toString();

    /**
     * List set (<code>LIST_SET</code>), unset (<code>LIST_UNSET</code>)
     * or all (<code>LIST_ALL</code>) license keys.
     */
    public static final int LIST_SET = 1;
    public static final int LIST_UNSET = 2;
    public static final int LIST_ALL = 3;

    /**
     * Each group name is checked once with checkLicense; sub-keys are checked one by one only
     * where the chosen mode needs them. Output goes to standard output, one group per line, with
     * its sub-keys indented by a tab.
     */
    public static void list(final int type) throws IOException {
	Hashtable licenseMap = LM.createLicenseMap();
	Object[] names = licenseMap.keySet().toArray();
	Arrays.sort(names, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);
	String name, subnames[], sign;
	boolean keyset, builtin;
	for (int i = 0; i < names.length; ++i) {
	    name = (String) names[i];
	    subnames = (String[]) licenseMap.get(name);
	    keyset = LM.checkLicense(name);
	    switch (type) {
	    // A set group prints with all its sub-keys. An unset group is not printed itself, but any
	    // sub-key licensed on its own is, followed by the group: for group G with sub-keys A and B
	    // where only B is set, the output is a tab, then "B (G)".
	    case LIST_SET:
		if (keyset) {
		    System.out.println(name);
		    for (int j = 0; j < subnames.length; ++j) {
			System.out.println("\t" + subnames[j]);
		    }
		} else {
		    for (int j = 0; j < subnames.length; ++j) {
			if (LM.checkLicense(subnames[j])) {
			    System.out.println("\t" + subnames[j] +
					       " (" + name + ")");
			}
		    }
		}
		break;
	    // Only unset groups appear, each followed by those of its sub-keys that are also unset; a
	    // set group is skipped together with all its sub-keys.
	    case LIST_UNSET:
		if (!keyset) {
		    System.out.println(name);
		    for (int j = 0; j < subnames.length; ++j) {
			if (!LM.checkLicense(subnames[j])) {
			    System.out.println("\t" + subnames[j]);
			}
		    }
		}
		break;
	    case LIST_ALL:
	    // Any type other than LIST_SET or LIST_UNSET is handled as LIST_ALL.
	    default:
		if (keyset) {
		    builtin = LM.isBuiltInLicense(name);
		    if (builtin) {
			System.out.println("[+]  " + name);
		    } else {
			System.out.println(" +   " + name);
		    }
		    for (int j = 0; j < subnames.length; ++j) {
			// Under a built-in group every sub-key is marked built-in; otherwise each sub-key is
			// tested for being built-in on its own.
			if (builtin || LM.isBuiltInLicense(subnames[j])) {
			    System.out.println("[+]\t" + subnames[j]);
			} else {
			    System.out.println(" +\t" + subnames[j]);
			}
		    }
		} else {
		    System.out.println("---  " + name);
		    for (int j = 0; j < subnames.length; ++j) {
			// Built-in is tested before set, so a built-in sub-key of an unset group shows [+]
			// whatever checkLicense returns; the other sub-keys show + or ---.
			sign = LM.isBuiltInLicense(subnames[j]) ? "[+]"
			    : LM.checkLicense(subnames[j]) ? " + " : "---";
			System.out.println(sign + "\t" + subnames[j]);
		    }
		}
	    }
	}
    }

    /**
     * Rejects, in this order and each with its own IOException, a name that is not a group, a
     * group that is already unset and a built-in group; only a set, non-built-in group is removed
     * and then saved.
     */
    public static void unset(final String name) throws IOException {
	Hashtable licenseMap = LM.createLicenseMap();
	if (!licenseMap.containsKey(name)) {
	    throw new IOException("Incorrect license group name specified.");
	} else if (LM.checkLicense(name)) {
	    if (LM.isBuiltInLicense(name)) {
		throw new IOException("Built-in license cannot be removed / unset.");
	    } else {
		LM.removeLicense(name);
		LM.save();
	    }
	} else {
	    throw new IOException("License already removed / unset.");
	}
    }

    /**
     * Refuses a key that is already licensed; otherwise checkUserLicense must accept the key/value
     * pair before it is stored and saved.
     */
    public static void set(final String key, final String value)
	throws IOException {
	if (LM.checkLicense(key)) {
	    throw new IOException("License already set.");
	} else if (LM.checkUserLicense(key, value)) {
	    LM.setLicense(key, value);
	    LM.save();
	} else {
	    throw new IOException( "Incorrect license key name / value specified.");
	}
    }
    
    /**
     * Options are recognised only in the first argument. No arguments or -h/--help print the help
     * text; -l/--list may stand alone, but -r/--remove and the key/value form need a second
     * argument, and without one the help text is printed.
     */
    public static void main(final String[] args) throws Exception {
	if (args.length == 0 || args[0].equals("-h") ||
	    args[0].equals("--help")) {
	    System.out.println(helptext);
	} else if (args[0].equals("-l") || args[0].equals("--list")) {
	    int type = LIST_ALL;
	    // A second argument other than set or unset, in any letter case, leaves the mode at
	    // LIST_ALL.
	    if (args.length > 1) {
		if (args[1].equalsIgnoreCase("set")) {
		    type = LIST_SET;
		} else if (args[1].equalsIgnoreCase("unset")) {
		    type = LIST_UNSET;
		}
	    }
	    try {
		list(type);
	    } catch (IOException e) {
		System.err.println(e);
	    }
	} else if (args.length < 2) {
	    System.out.println(helptext);
	} else if (args[0].equals("-r") || args[0].equals("--remove")) {
	    try {
		unset(args[1]);
	    } catch (IOException e) {
		System.err.println(e);
	    }
	} else {
	    // Arguments after the second are ignored.
	    try {
		set(args[0], args[1]);
	    } catch (IOException e) {
		System.err.println(e);
	    }
	}
    }
}
