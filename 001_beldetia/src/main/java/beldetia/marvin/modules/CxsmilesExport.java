package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * The CXSMILES export module. Besides the text it tells, for each output atom, which input
 * atom it comes from.
 */
public class CxsmilesExport extends MolExportModule {

    private int[] originalIndexes = new int[0];

    /**
     * Starts a CXSMILES output.
     * @param fmt the format ("cxsmiles" with options)
     * @return the header (empty)
     */
    public String open(String fmt) {
        return super.open(fmt == null || fmt.length() == 0 ? "cxsmiles" : fmt);
    }

    /**
     * The CXSMILES of a molecule, ending with a line end (each call gives one line).
     * @param m the molecule
     * @return the record
     * @throws MolExportException if the molecule cannot be written
     */
    public String convert(Molecule m) throws MolExportException {
        String s = super.convert(m);
        if (s.startsWith("\n")) {
            s = s.substring(1);
        }
        s += "\n";
        int[] order = exporter.getLastAtomOrder();
        originalIndexes = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            if (order[i] >= 0 && order[i] < order.length) {
                originalIndexes[order[i]] = i;
            }
        }
        return s;
    }

    /**
     * For each atom of the last output, the index of the atom of the input molecule.
     * @return the indexes
     */
    public int[] getOriginalAtomIndexes() {
        return originalIndexes.clone();
    }

    /**
     * Tells whether CXSMILES can hold the structure: no R-group definitions, atom lists, SMARTS
     * or other query atoms, and no query bonds.
     * @param m the molecule
     * @return true if it can
     */
    public static boolean canBeDescribedByCxsmiles(Molecule m) {
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            if (rg.getRgroupCount() > 0) {
                return false;
            }
            m = rg.getRoot();
        }
        if (m.isReaction()) {
            return true;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            MolAtom a = m.getAtom(i);
            if (z == 110 || z == 238 || z == 113 || z == 207 || z == 111 || z == 116 || a.isQProp()
                    || a.getQuerystr() != null) {
                return false;
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            int t = m.getBond(i).getType();
            if (t == 0 || t > 4) {
                return false;
            }
        }
        return true;
    }
}
