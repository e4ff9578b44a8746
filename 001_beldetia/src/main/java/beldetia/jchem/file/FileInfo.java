package beldetia.jchem.file;

import beldetia.jchem.db.Transfer;

import java.io.File;
import java.util.Vector;

/**
 * This class holds information about the file.
 */
public class FileInfo implements Transfer {

    /**
     * Stays 2 (SDF) until setFormat is called.
     */
    int format = 2;

    /**
     * the names of the fields if any
     */
    public Vector fieldNames = new Vector();

    /**
     * @param format 1 (MOL), 2 (SDF), 3 (SMILES), 4 (JTF),
     *     5 (RDF), 6 (MRV) or 7 (RXN)
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Returns the format of the file
     * <BR>
     * @return 1 (MOL), 2 (SDF), 3 (SMILES), 4 (JTF),
     *     5 (RDF), 6 (MRV) or 7 (RXN)
     */
    public int getFormat() {
        return format;
    }

    /**
     * Gets the file's format from its name.
     */
    public static int getFormat(String filename) {
        String s = filename.toLowerCase();
        // The extension is whatever follows the last dot; with no dot the whole lower-cased name
        // is tested. Matches are by prefix, so "sd" and "sdf" both give 2, "rdf" gives 5, "smiles"
        // gives 3. Anything else gives -1.
        String type = s.substring(s.lastIndexOf(".") + 1);
        int format = -1;
        if (type.startsWith("smi")) {
            format = 3;
        } else if (type.startsWith("mol")) {
            format = 1;
        } else if (type.startsWith("jtf")) {
            format = 4;
        } else if (type.startsWith("sd")) {
            format = 2;
        } else if (type.startsWith("rd")) {
            format = 5;
        } else if (type.startsWith("mrv")) {
            format = 6;
        } else if (type.startsWith("rxn")) {
            format = 7;
        }
        return format;
    }

    /**
     * Gets the file's format from its name.
     */
    public static int getFormat(File file) {
        return getFormat(file.getName());
    }
}
