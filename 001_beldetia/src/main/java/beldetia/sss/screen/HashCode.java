package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Hash codes of structures for exact search: equal structures (whatever their atom order, and
 * whether their hydrogens are explicit or implicit) get equal codes, so rows whose code differs
 * from the query's need no atom-by-atom comparison.
 */
public class HashCode {

    public HashCode() {
    }

    /**
     * Computes the hash code of a structure from atom invariants (element, charge, mass number,
     * radical, hydrogen count, aromaticity) refined over the bonds, and from its fingerprint.
     *
     * @param mol the structure
     * @param fingerprint the fingerprint of the structure, or null
     * @return the hash code
     */
    public int getHashCode(Molecule mol, int[] fingerprint) {
        ScreenMol.Graph g = new ScreenMol.Graph(mol, null);
        int n = g.n;
        long[] inv = new long[n];
        for (int v = 0; v < n; v++) {
            MolAtom a = g.atoms[v];
            long h = a.getAtno();
            h = h * 31 + a.getCharge();
            h = h * 31 + a.getMassno();
            h = h * 31 + a.getRadical();
            h = h * 31 + g.hcount[v];
            h = h * 31 + (g.aromatic[v] ? 1 : 0);
            h = h * 31 + g.nbr[v].length;
            inv[v] = ScreenMol.mix(h);
        }
        // Refinement: each round folds the sorted (bond type, neighbour invariant) pairs into the
        // atom's invariant; n rounds reach every atom of a fragment.
        long[] next = new long[n];
        for (int round = 0; round < n; round++) {
            int before = classCount(inv);
            for (int v = 0; v < n; v++) {
                long[] pairs = new long[g.nbr[v].length];
                for (int k = 0; k < pairs.length; k++) {
                    pairs[k] = ScreenMol.mix(inv[g.nbr[v][k]] * 8 + (g.bflags[v][k] & 7));
                }
                Arrays.sort(pairs);
                long h = inv[v];
                for (long p : pairs) {
                    h = ScreenMol.mix(h * 0x9e3779b97f4a7c15L + p);
                }
                next[v] = h;
            }
            long[] t = inv;
            inv = next;
            next = t;
            if (classCount(inv) == before && round > 0) {
                break;
            }
        }
        long[] sorted = inv.clone();
        Arrays.sort(sorted);
        long h = n;
        for (long x : sorted) {
            h = ScreenMol.mix(h * 0x9e3779b97f4a7c15L + x);
        }
        if (fingerprint != null) {
            for (int w : fingerprint) {
                h = ScreenMol.mix(h * 31 + w);
            }
        }
        return (int) (h ^ (h >>> 32));
    }

    private static int classCount(long[] inv) {
        long[] s = inv.clone();
        Arrays.sort(s);
        int c = s.length == 0 ? 0 : 1;
        for (int i = 1; i < s.length; i++) {
            if (s[i] != s[i - 1]) {
                c++;
            }
        }
        return c;
    }
}
