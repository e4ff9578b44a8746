package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The structural keys of a fingerprint: a list of query structures, one fingerprint bit each.
 * The configuration string that the database stores holds one SMARTS key a line.
 */
public class StrucFPConfig {

    private final ArrayList molecules = new ArrayList();
    private final ArrayList keys = new ArrayList();

    public StrucFPConfig() {
    }

    /**
     * Sets the keys from structure strings.
     *
     * @param strings the structures (String elements)
     * @param smarts true if they are SMARTS, false to detect their format
     */
    public void setMolStrings(ArrayList strings, boolean smarts) throws IOException {
        molecules.clear();
        keys.clear();
        for (int i = 0; i < strings.size(); i++) {
            String s = ((String) strings.get(i)).trim();
            if (s.length() > 0) {
                add(s, smarts);
            }
        }
    }

    /**
     * Reads the keys from a file: a SMARTS a line, or any structure file.
     *
     * @param in the file
     * @param smarts true for a SMARTS file
     */
    public void readMolecules(FileInputStream in, boolean smarts) throws IOException {
        molecules.clear();
        keys.clear();
        if (smarts) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    // A SMARTS line may carry a name after white space.
                    add(line.split("\\s+")[0], true);
                }
            }
        } else {
            MolImporter mi = new MolImporter(in);
            Molecule m;
            while ((m = mi.read()) != null) {
                molecules.add(m);
                keys.add(m.toFormat("smarts"));
            }
        }
    }

    private void add(String s, boolean smarts) throws IOException {
        Molecule m = parse(s, smarts);
        molecules.add(m);
        keys.add(smarts ? s : m.toFormat("smarts"));
    }

    /**
     * Reads one key structure.
     */
    static Molecule parse(String s, boolean smarts) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes("UTF-8")),
                smarts ? "smarts" : null);
        mi.setQueryMode(true);
        Molecule m = mi.read();
        mi.close();
        if (m == null) {
            throw new IOException("No structure in key: " + s);
        }
        return m;
    }

    /**
     * @return the key structures (Molecule elements)
     */
    public ArrayList getMolecules() {
        return molecules;
    }

    /**
     * @return the configuration string: the keys as SMARTS, one a line
     */
    public String getConfig() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            sb.append(keys.get(i)).append('\n');
        }
        return sb.toString();
    }
}
