package beldetia.formats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for format names, format options and file names.
 * A format string is <code>name[:options]</code>; a file name may carry appended format
 * options in braces or parentheses, as in <code>file.sdf{sdf:-a}</code> or <code>-(smiles)</code>.
 */
public class MFileFormatUtil {

    /** Meta option bit: all records of the input are read into one molecule. */
    public static final int META_MULTISET = 1;

    /** Format names with their file extensions; the first extension is the usual one. */
    private static final String[][] FORMATS = {
        {"mol", "mol", "mdl"},
        {"sdf", "sdf", "sd", "t"},
        {"rxn", "rxn"},
        {"rdf", "rdf", "rd"},
        {"rgf", "rgf"},
        {"smiles", "smi", "smiles"},
        {"cxsmiles", "cxsmi", "cxsmiles"},
        {"smarts", "sma", "smarts"},
        {"cxsmarts", "cxsma", "cxsmarts"},
        {"mrv", "mrv"},
        {"cml", "cml"},
        {"pdb", "pdb", "ent"},
        {"xyz", "xyz"},
        {"sybyl", "mol2", "sybyl"},
        {"inchi", "inchi"},
        {"name", "name"},
        {"jtf", "jtf"},
        {"abbrevgroup", "abbrevgroup"},
        {"peptide", "pep", "peptide"},
        {"gzip", "gz"},
        {"png", "png"},
        {"jpeg", "jpg", "jpeg"},
        {"gif", "gif"},
        {"svg", "svg"},
        {"bmp", "bmp"},
        {"ppm", "ppm"},
        {"pdf", "pdf"},
        {"emf", "emf"},
        {"pov", "pov"},
    };

    /** Formats that cannot be told from the content and need the file name. */
    private static final String[] UNGUESSABLE = {
        "smarts", "cxsmarts", "jtf", "abbrevgroup", "peptide", "name"
    };

    /** Format families: the first name of a row is the base, the others are its subformats. */
    private static final String[][] FAMILIES = {
        {"smiles", "cxsmiles"},
        {"smarts", "cxsmarts"},
        {"sdf", "mol"},
        {"rdf", "rxn", "sdf", "mol"},
    };

    private MFileFormatUtil() {
    }

    /**
     * Splits <code>format:options</code>.
     * @param s the string, may be null
     * @return {format, options}, null for a missing part
     */
    public static String[] splitFormatAndOptions(String s) {
        String[] r = new String[2];
        if (s == null) {
            return r;
        }
        s = s.trim();
        int i = s.indexOf(':');
        if (i >= 0) {
            r[0] = i > 0 ? s.substring(0, i).trim() : null;
            r[1] = s.substring(i + 1);
            return r;
        }
        int c = s.indexOf(',');
        String first = c >= 0 ? s.substring(0, c) : s;
        if (isKnownFormat(first)) {
            r[0] = first;
            r[1] = c >= 0 ? s.substring(c + 1) : null;
        } else if (s.length() > 0) {
            r[1] = s;
        }
        return r;
    }

    /**
     * Splits a file name with appended options: <code>name{opts}</code> or <code>name(opts)</code>.
     * @param s the string
     * @return {file name, options}, options null when none are appended
     */
    public static String[] splitFileAndOptions(String s) {
        String[] r = new String[2];
        r[0] = s;
        if (s == null) {
            return r;
        }
        int n = s.length();
        if (n > 1) {
            char last = s.charAt(n - 1);
            char open = last == '}' ? '{' : last == ')' ? '(' : 0;
            if (open != 0) {
                int i = s.lastIndexOf(open);
                if (i >= 0 && (open == '{' || i > 0 && (s.charAt(i - 1) == '-' || hasExtension(s.substring(0, i))))) {
                    r[0] = s.substring(0, i);
                    r[1] = s.substring(i + 1, n - 1);
                }
            }
        }
        return r;
    }

    /**
     * Returns a format that the name alone tells and the content could not, or null.
     * @param name a file name, path or URL, possibly with appended options
     * @return the format name or null
     */
    public static String getUnguessableFormat(String name) {
        if (name == null) {
            return null;
        }
        String fmt = getMostLikelyMolFormat(splitFileAndOptions(name)[0]);
        if (fmt != null) {
            for (String u : UNGUESSABLE) {
                if (u.equals(fmt)) {
                    return fmt;
                }
            }
        }
        return null;
    }

    /**
     * The format that a file name or extension (".sdf") most likely has.
     * @param name file name or extension
     * @return the format name or null
     */
    public static String getMostLikelyMolFormat(String name) {
        String ext = extension(name);
        if (ext == null) {
            return null;
        }
        if (ext.equals("gz")) {
            String f = getMostLikelyMolFormat(name.substring(0, name.length() - 3));
            return f != null ? f : "gzip";
        }
        for (String[] f : FORMATS) {
            for (int i = 1; i < f.length; i++) {
                if (f[i].equals(ext)) {
                    return f[0];
                }
            }
        }
        return null;
    }

    /**
     * Tells whether the first format is a subformat of (or the same as) the second one:
     * <code>mol:V3</code> of <code>mol</code>, <code>cxsmiles</code> of <code>smiles</code>.
     * @param sub format string
     * @param f format string
     * @return false if either is null
     */
    public static boolean isSubFormatOf(String sub, String f) {
        if (sub == null || f == null) {
            return false;
        }
        String[] a = splitFormatAndOptions(sub);
        String[] b = splitFormatAndOptions(f);
        if (a[0] == null || b[0] == null) {
            return false;
        }
        String x = a[0].toLowerCase(Locale.ENGLISH);
        String y = b[0].toLowerCase(Locale.ENGLISH);
        if (x.equals(y)) {
            return b[1] == null || b[1].length() == 0 || b[1].equals(a[1]);
        }
        for (String[] fam : FAMILIES) {
            if (fam[0].equals(y)) {
                for (int i = 1; i < fam.length; i++) {
                    if (fam[i].equals(x)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tells whether the string names a URL or a file (rather than holding structure text).
     * @param s the string
     * @return true for a URL, an existing file, or a name with a known file extension
     */
    public static boolean isURLOrFileName(String s) {
        if (s == null) {
            return false;
        }
        s = splitFileAndOptions(s.trim())[0];
        if (s.length() == 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return false;
        }
        if (s.matches("^[A-Za-z][A-Za-z0-9+.-]*:/.*") || s.startsWith("file:")) {
            return true;
        }
        try {
            if (new File(s).exists()) {
                return true;
            }
        } catch (SecurityException ex) {
            // cannot tell from the file system
        }
        return getKnownExtension(s) != null && s.indexOf(' ') < 0;
    }

    /**
     * The lower-case extension of a file name.
     * @param f the file
     * @return the extension without the dot, or null
     */
    public static String getFileExtensionLC(File f) {
        return f == null ? null : extension(f.getName());
    }

    /**
     * The extension of a path if it is the extension of a known format.
     * @param path the path
     * @return the extension (as written) or null
     */
    public static String getKnownExtension(String path) {
        String ext = extension(path);
        if (ext == null) {
            return null;
        }
        for (String[] f : FORMATS) {
            for (int i = 1; i < f.length; i++) {
                if (f[i].equals(ext)) {
                    return path.substring(path.lastIndexOf('.') + 1);
                }
            }
        }
        return null;
    }

    /**
     * Splits a line of a JTF table file (tab separated, values may be quoted with double quotes,
     * a doubled quote inside stands for one).
     * @param line the line
     * @return the fields (empty ones null), or null for a null line
     */
    public static String[] getJTFFields(String line) {
        if (line == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    sb.append(c);
                }
            } else if (c == '"' && sb.length() == 0) {
                quoted = true;
                wasQuoted = true;
            } else if (c == '\t') {
                fields.add(sb.length() > 0 || wasQuoted ? sb.toString() : null);
                sb.setLength(0);
                wasQuoted = false;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        fields.add(sb.length() > 0 || wasQuoted ? sb.toString() : null);
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Takes the meta options (not passed to the importer) out of the options part.
     * The meta option <code>MULTISET</code> reads all records into one molecule.
     * @param fopts {format, options}; the options part is changed in place
     * @return the meta option bits ({@link #META_MULTISET})
     */
    public static int preprocessFormatAndOptions(String[] fopts) {
        int meta = 0;
        if (fopts == null || fopts[1] == null) {
            return meta;
        }
        StringBuilder sb = new StringBuilder();
        for (String o : fopts[1].split(",", -1)) {
            if (o.equalsIgnoreCase("MULTISET")) {
                meta |= META_MULTISET;
            } else if (o.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
        }
        fopts[1] = sb.length() > 0 ? sb.toString() : null;
        return meta;
    }

    /**
     * Tells whether the name is a format this package knows.
     * @param f a format name without options
     * @return true if known
     */
    static boolean isKnownFormat(String f) {
        if (f == null) {
            return false;
        }
        String x = f.toLowerCase(Locale.ENGLISH);
        for (String[] fm : FORMATS) {
            if (fm[0].equals(x)) {
                return true;
            }
        }
        return x.equals("csmol") || x.equals("csrxn") || x.equals("cssdf") || x.equals("csrdf")
            || x.equals("csrgf") || x.equals("sd") || x.equals("smi") || x.equals("sma")
            || x.equals("jpg") || x.equals("image") || x.equals("msbmp") || x.equals("cube");
    }

    private static boolean hasExtension(String s) {
        return extension(s) != null;
    }

    private static String extension(String name) {
        if (name == null) {
            return null;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        int dot = name.lastIndexOf('.');
        if (dot <= slash || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
