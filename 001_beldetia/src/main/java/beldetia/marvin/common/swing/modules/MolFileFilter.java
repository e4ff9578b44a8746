package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import beldetia.formats.MFileFormatUtil;

/**
 * File chooser filter of a structure file format. It accepts directories and the files whose
 * lower-cased name ends with one of the format's extensions (also when gzipped, as "a.sdf.gz").
 * The format string may carry options ("mol:V3", "peptide:1"); the pseudo format
 * ALL_STRUCTURE_FILES accepts every structure file extension. A name that is not a known format
 * but a known extension ("smi") stands for the format of that extension.
 */
public class MolFileFilter extends FileFilter {

    /** Format name, description, then the extensions; the first extension is the usual one. */
    private static final String[][] FORMATS = {
        {"mrv", "MRV documents", "mrv"},
        {"mol", "MDL Molfiles", "mol", "mdl"},
        {"sdf", "MDL SDfiles", "sdf", "sd"},
        {"rxn", "MDL Rxnfiles", "rxn"},
        {"rdf", "MDL RDfiles", "rdf", "rd"},
        {"rgf", "MDL R-group files", "rgf"},
        {"csmol", "Compressed Molfiles", "csmol"},
        {"cssdf", "Compressed SDfiles", "cssdf"},
        {"csrxn", "Compressed Rxnfiles", "csrxn"},
        {"csrdf", "Compressed RDfiles", "csrdf"},
        {"csmdl", "Compressed MDL files", "csmdl"},
        {"smiles", "SMILES", "smi", "smiles"},
        {"cxsmiles", "Extended SMILES", "cxsmi", "cxsmiles"},
        {"smarts", "SMARTS", "sma", "smarts"},
        {"cxsmarts", "Extended SMARTS", "cxsma", "cxsmarts"},
        {"abbrevgroup", "Abbreviated groups", "abbrevgroup"},
        {"cml", "Chemical Markup Language", "cml"},
        {"cube", "Gaussian cube files", "cube"},
        {"inchi", "InChI", "inchi"},
        {"name", "IUPAC names", "name"},
        {"peptide", "Peptide sequences", "pep", "peptide"},
        {"pdb", "Protein Data Bank files", "pdb", "ent"},
        {"mol2", "Tripos Mol2 files", "mol2"},
        {"sybyl", "Sybyl Mol2 files", "mol2", "sybyl"},
        {"xyz", "XYZ files", "xyz"},
        {"jtf", "JTF tables", "jtf"},
        {"pov", "POV-Ray files", "pov"},
        {"gzip", "Gzip compressed files", "gz"},
    };

    /** The pseudo format that accepts all structure files. */
    private static final String ALL = "ALL_STRUCTURE_FILES";

    private final String format;
    private final String description;
    private final String[] extensions;

    /**
     * Creates the filter of a format.
     * @param fmt the format, possibly with options ("mol:V3"), or a file extension
     */
    public MolFileFilter(String fmt) {
        String[] fo = fmt.indexOf(':') > 0 ? new String[] {fmt.substring(0, fmt.indexOf(':')),
            fmt.substring(fmt.indexOf(':') + 1)} : new String[] {fmt, null};
        String base = fo[0];
        if (ALL.equals(base)) {
            format = fmt;
            extensions = allExtensions();
            description = "All structure files";
            return;
        }
        String[] row = find(base.toLowerCase(Locale.ENGLISH));
        if (row == null) {
            // not a format name: perhaps an extension ("smi")
            String f = MFileFormatUtil.getMostLikelyMolFormat("." + base.toLowerCase(Locale.ENGLISH));
            row = f != null ? find(f) : null;
            if (row != null) {
                base = row[0];
            }
        }
        format = fo[1] != null ? base + ":" + fo[1] : (row != null ? row[0] : base);
        String desc;
        if (row != null) {
            extensions = new String[row.length - 2];
            System.arraycopy(row, 2, extensions, 0, extensions.length);
            desc = row[1];
        } else {
            extensions = new String[] {base.toLowerCase(Locale.ENGLISH)};
            desc = base.toUpperCase(Locale.ENGLISH) + " files";
        }
        if (fo[1] != null) {
            desc += " (" + fo[1] + ")";
        }
        StringBuffer sb = new StringBuffer(desc).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i > 0 ? " *." : "*.").append(extensions[i]);
        }
        description = sb.append(')').toString();
    }

    private static String[] find(String name) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i][0].equals(name)) {
                return FORMATS[i];
            }
        }
        return null;
    }

    private static String[] allExtensions() {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i][0].equals("pov")) {
                continue;
            }
            for (int j = 2; j < FORMATS[i].length; j++) {
                if (!v.contains(FORMATS[i][j])) {
                    v.addElement(FORMATS[i][j]);
                }
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * Accepts directories and the files with one of the format's extensions.
     */
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String s = f.getName().toLowerCase(Locale.ENGLISH);
        if (s.endsWith(".gz") && !"gzip".equals(format)) {
            s = s.substring(0, s.length() - 3);
        }
        for (int i = 0; i < extensions.length; i++) {
            if (s.endsWith("." + extensions[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the description shown in the file chooser, with the extensions.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the format with its options, as given to the constructor.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the usual file extension of the format (without the dot).
     */
    public String getExtension() {
        return extensions[0];
    }
}
