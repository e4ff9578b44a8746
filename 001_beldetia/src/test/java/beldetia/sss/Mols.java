package beldetia.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds test molecules with the model's own calls: <code>chain(atnos, bonds)</code> where bond
 * i joins atoms bonds[i][0] and bonds[i][1] with type bonds[i][2].
 */
final class Mols {

    private Mols() {
    }

    static Molecule mol(int[] atnos, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i], 1.5 * Math.cos(i), 1.5 * Math.sin(i), 0);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        return m;
    }

    /** Benzene with aromatic bonds, plus extra atoms bonded (single) to ring atom 0. */
    static Molecule benzene(int... substituents) {
        int[] atnos = new int[6 + substituents.length];
        int[][] bonds = new int[6 + substituents.length][];
        for (int i = 0; i < 6; i++) {
            atnos[i] = 6;
            bonds[i] = new int[] {i, (i + 1) % 6, 4};
        }
        for (int i = 0; i < substituents.length; i++) {
            atnos[6 + i] = substituents[i];
            bonds[6 + i] = new int[] {0, 6 + i, 1};
        }
        return mol(atnos, bonds);
    }

    static Molecule cyclohexane() {
        int[][] bonds = new int[6][];
        for (int i = 0; i < 6; i++) {
            bonds[i] = new int[] {i, (i + 1) % 6, 1};
        }
        return mol(new int[] {6, 6, 6, 6, 6, 6}, bonds);
    }

    /** Isobutane: a centre carbon (atom 0) with three methyls. */
    static Molecule isobutane() {
        return mol(new int[] {6, 6, 6, 6}, new int[][] {{0, 1, 1}, {0, 2, 1}, {0, 3, 1}});
    }

    static Molecule atom(int atno) {
        return mol(new int[] {atno}, new int[0][]);
    }
}
