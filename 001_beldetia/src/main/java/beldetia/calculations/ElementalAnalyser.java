package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Elemental composition of a molecule: atom counts (implicit hydrogens included), the
 * molecular mass from standard atomic masses and the exact (monoisotopic) mass from the most
 * abundant isotopes.
 */
public class ElementalAnalyser {
    private Molecule mol;

    public ElementalAnalyser() {
    }

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Molecular mass (standard atomic masses; isotope masses for atoms with a mass number). */
    public double mass() {
        return mol.getMass();
    }

    /** Monoisotopic mass: each atom (and implicit hydrogen) as its most abundant isotope. */
    public double exactMass() {
        double m = 0;
        double h = isotopeMass(1, mostAbundant(1));
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int massno = a.getMassno() > 0 ? a.getMassno() : mostAbundant(a.getAtno());
            m += isotopeMass(a.getAtno(), massno) + a.getImplicitHcount() * h;
        }
        return m;
    }

    /** Number of atoms, implicit hydrogens included. */
    public int atomCount() {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            n += 1 + mol.getAtom(i).getImplicitHcount();
        }
        return n;
    }

    /** Number of atoms of an element; for hydrogen the implicit ones are counted too. */
    public int atomCount(int atno) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == atno) {
                n++;
            }
            if (atno == 1) {
                n += a.getImplicitHcount();
            }
        }
        return n;
    }

    private static int mostAbundant(int atno) {
        int best = 0, abund = -1;
        for (int i = 0; i < PeriodicSystem.getIsotopeCount(atno); i++) {
            int m = PeriodicSystem.getIsotope(atno, i);
            int ab = PeriodicSystem.getAbundance(atno, m);
            if (ab > abund) {
                abund = ab;
                best = m;
            }
        }
        return best;
    }

    private static double isotopeMass(int atno, int massno) {
        if (massno <= 0) {
            return new MolAtom(atno).getMass();
        }
        MolAtom a = new MolAtom(atno);
        a.setMassno(massno);
        return a.getMass();
    }
}
