package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Graph invariants of a molecule.
 */
public class GraphInvariants {

    private GraphInvariants() {
    }

    /**
     * The size of the smallest ring through each atom: for every bond of the atom, the shortest
     * path back to it that avoids that bond, plus one.
     *
     * @param mol the molecule
     * @return the smallest ring size by atom index, 0 for an atom in no ring
     */
    public static int[] generateSmallestRingToIdx(Molecule mol) {
        int n = mol.getAtomCount();
        int[][] nb = new int[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            nb[i] = new int[a.getBondCount()];
            for (int j = 0; j < nb[i].length; j++) {
                nb[i][j] = mol.indexOf(a.getBond(j).getOtherAtom(a));
            }
        }
        int[] ring = new int[n];
        int[] dist = new int[n];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int s = mol.indexOf(bond.getAtom1()), t = mol.indexOf(bond.getAtom2());
            // shortest s-t path without the bond s-t
            Arrays.fill(dist, -1);
            dist[s] = 0;
            queue.clear();
            queue.add(s);
            while (!queue.isEmpty() && dist[t] < 0) {
                int u = queue.poll();
                for (int v : nb[u]) {
                    if (dist[v] < 0 && !(u == s && v == t)) {
                        dist[v] = dist[u] + 1;
                        queue.add(v);
                    }
                }
            }
            if (dist[t] > 0) {
                int size = dist[t] + 1;
                // every atom on a shortest cycle through this bond lies on a ring of this size
                markCycle(nb, dist, t, size, ring);
            }
        }
        return ring;
    }

    /**
     * Marks the atoms on the shortest paths back from t to the start atom (distance 0) as lying on
     * a ring of the given size, where that is smaller than their ring so far.
     */
    private static void markCycle(int[][] nb, int[] dist, int t, int size, int[] ring) {
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        boolean[] seen = new boolean[dist.length];
        queue.add(t);
        seen[t] = true;
        while (!queue.isEmpty()) {
            int u = queue.poll();
            if (ring[u] == 0 || size < ring[u]) {
                ring[u] = size;
            }
            for (int v : nb[u]) {
                if (!seen[v] && dist[v] >= 0 && dist[v] == dist[u] - 1) {
                    seen[v] = true;
                    queue.add(v);
                }
            }
        }
    }
}
