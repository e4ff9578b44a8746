package beldetia.marvin.modules;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Aromatizes a molecule or a reaction (all its components) in place, by the molecule's own
 * Huckel method.
 */
public class Aromata {
    private Molecule mol;

    public Aromata() {
    }

    public void setMol(Molecule m) {
        mol = m;
    }

    public void setMol(RxnMolecule m) {
        mol = m;
    }

    /**
     * @param arom true aromatizes, false turns aromatic bonds into alternating single and double
     *        bonds
     * @param b kept for callers
     * @param i1 kept for callers
     * @param i2 kept for callers
     * @param method 1 basic (single rings), 2 general (also fused pairs); others count as 2
     * @param b2 kept for callers
     */
    public void aromatize(boolean arom, boolean b, int i1, int i2, int method, boolean b2) {
        if (mol == null) {
            return;
        }
        if (arom) {
            mol.aromatize(method == 1 ? 1 : 2);
        } else {
            mol.dearomatize();
        }
    }
}
