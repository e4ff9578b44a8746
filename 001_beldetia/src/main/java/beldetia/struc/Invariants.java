/*
 * Computes descriptions of a molecule graph that do not depend on atom order, using the connection
 * tables from g.tables(). ranks gives each atom a symmetry rank. It starts from atom properties
 * and degree, then re-ranks each atom by its own rank and its neighbours' sorted ranks and bond
 * types until the number of classes stops growing. hash refines per-atom hashes in the same way
 * for a bounded number of rounds and sums them into one value.
 */
package beldetia.struc;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Graph invariants: atom classes refined from atom properties and neighbourhoods until
 * stable (Morgan-like refinement), ranked by content so that isomorphic graphs get the
 * same ranks.
 */
final class Invariants {
    private Invariants() {
    }

    /**
     * Ranks from 1 (equal ranks for equivalent atoms).
     */
    static int[] ranks(MoleculeGraph g, boolean ignoreCharge) {
        int n = g.getAtomCount();
        int[][][] t = g.tables();
        // ct[i] lists atom i's neighbour atom indices, and bt[i] the matching bond indices.
        int[][] ct = t[0], bt = t[1];
        long[][] keys = new long[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            // The charge offset of 100 keeps charges apart from the zero used when ignoreCharge is
            // set. ignoreCharge also drops the mass number.
            keys[i] = new long[] {a.getAtno(), ignoreCharge ? 0 : a.getCharge() + 100,
                                  ignoreCharge ? 0 : a.getMassno(), ct[i].length, a.getImplicitHcount(),
                                  a.getRadical()};
        }
        int[] rank = rankOf(keys);
        int classes = count(rank);
        while (true) {
            long[][] k2 = new long[n][];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[ct[i].length];
                for (int j = 0; j < nb.length; j++) {
                    int o = ct[i][j];
                    // Packs a neighbour's rank with its bond type as rank * 8 + type, which keeps
                    // pairs distinct while types stay below 8.
                    nb[j] = (long) rank[o] * 8 + g.getBond(bt[i][j]).getType();
                }
                // Sorting makes the key independent of neighbour order.
                Arrays.sort(nb);
                k2[i] = new long[nb.length + 1];
                // The atom's previous rank leads the key, so classes can only split, never merge.
                // That bounds the loop at n rounds.
                k2[i][0] = rank[i];
                System.arraycopy(nb, 0, k2[i], 1, nb.length);
            }
            int[] r2 = rankOf(k2);
            int c2 = count(r2);
            rank = r2;
            // No class split in this round, so the ranks are stable.
            if (c2 == classes) {
                break;
            }
            classes = c2;
        }
        return rank;
    }

    /**
     * Ranks are dense from 1, so the maximum equals the number of classes.
     */
    private static int count(int[] r) {
        int m = 0;
        for (int x : r) {
            m = Math.max(m, x);
        }
        return m;
    }

    /**
     * Sorts atom indices by key and gives equal keys the same dense rank. Example: keys {5}, {3},
     * {5} give ranks 2, 1, 2.
     */
    private static int[] rankOf(long[][] keys) {
        int n = keys.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Comparator<Integer> c = (x, y) -> compare(keys[x], keys[y]);
        Arrays.sort(idx, c);
        int[] r = new int[n];
        int cur = 0;
        for (int k = 0; k < n; k++) {
            if (k == 0 || compare(keys[idx[k]], keys[idx[k - 1]]) != 0) {
                cur++;
            }
            r[idx[k]] = cur;
        }
        return r;
    }

    /**
     * Lexicographic order; when one key is a prefix of the other, the shorter comes first.
     */
    private static int compare(long[] a, long[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return Long.compare(a[i], b[i]);
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * A hash of the graph independent of atom order: atom hashes refined over the
     * neighbourhoods, summed.
     */
    static long hash(MoleculeGraph g) {
        int n = g.getAtomCount();
        int[][][] t = g.tables();
        int[][] ct = t[0], bt = t[1];
        long[] h = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            h[i] = mix(a.getAtno() * 1000003L + (a.getCharge() + 50) * 1009L + a.getMassno() * 31L
                       + a.getImplicitHcount() * 7L + a.getRadical());
        }
        // Runs one refinement round per atom, capped at 12 rounds.
        for (int it = 0; it < Math.min(n, 12); it++) {
            long[] h2 = new long[n];
            for (int i = 0; i < n; i++) {
                long s = h[i] * 31;
                for (int j = 0; j < ct[i].length; j++) {
                    // The bond type is scaled by a large odd constant so that different bond types
                    // change the sum differently. Summing makes neighbour order irrelevant.
                    s += mix(h[ct[i][j]] + g.getBond(bt[i][j]).getType() * 0x9E3779B97F4A7C15L);
                }
                h2[i] = mix(s);
            }
            h = h2;
        }
        // Seeds the total with the atom and bond counts. Summing the per-atom hashes, with
        // wrap-around on overflow, keeps the result independent of atom order.
        long s = n * 0x632BE59BD9B4E019L + g.getBondCount();
        for (long x : h) {
            s += mix(x);
        }
        return s;
    }

    /**
     * The SplitMix64 finalizer spreads every input bit over the whole 64-bit result.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
