package beldetia.marvin.modules;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * The largest connected common substructure of a query and a target, as an atom map from the
 * query to the target. Atoms match by element and charge, bonds by type (an induced common
 * subgraph); with query properties honoured, query atoms 112 (any atom) and 113 (neither C nor
 * H) match as their names say. The search is exhaustive backtracking from each seed pair, cut
 * when the unmapped query atoms cannot beat the best size.
 */
public class CommonStructureSearch {
    private Molecule query, target;
    private boolean ignoreCharge = false;
    private boolean ignoreQueryProperties = false;
    private Graph q, t;
    private int[] map, rmap, best;
    private boolean[] excluded;
    private int size, bestSize;

    public CommonStructureSearch() {
    }

    public void setQuery(Molecule m) {
        query = m;
    }

    public void setTarget(Molecule m) {
        target = m;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /**
     * Runs the search.
     * @return true if a common substructure of at least one atom was found
     */
    public boolean search() {
        best = null;
        bestSize = 0;
        if (query == null || target == null) {
            return false;
        }
        q = new Graph(query);
        t = new Graph(target);
        map = new int[q.n];
        rmap = new int[t.n];
        Arrays.fill(map, -1);
        Arrays.fill(rmap, -1);
        excluded = new boolean[q.n];
        size = 0;
        for (int a = 0; a < q.n && q.n - a > bestSize; a++) {
            for (int b = 0; b < t.n; b++) {
                if (atomsMatch(a, b)) {
                    pair(a, b);
                    grow();
                    unpair(a, b);
                }
            }
            excluded[a] = true;
        }
        return bestSize > 0;
    }

    /** Number of mapped atoms of the last search. */
    public int getResultSize() {
        return bestSize;
    }

    /** The target atom of each query atom, -1 if unmapped; null without a result. */
    public int[] getResult() {
        return best == null ? null : best.clone();
    }

    private boolean atomsMatch(int a, int b) {
        int qa = q.atno[a], ta = t.atno[b];
        boolean element;
        if (!ignoreQueryProperties && qa == 112) {
            element = true;
        } else if (!ignoreQueryProperties && qa == 113) {
            element = ta != 6 && ta != 1;
        } else {
            element = qa == ta;
        }
        return element && (ignoreCharge || q.charge[a] == t.charge[b]);
    }

    private void pair(int a, int b) {
        map[a] = b;
        rmap[b] = a;
        size++;
    }

    private void unpair(int a, int b) {
        map[a] = -1;
        rmap[b] = -1;
        size--;
    }

    private void grow() {
        if (size > bestSize) {
            bestSize = size;
            best = map.clone();
        }
        int free = 0;
        for (int i = 0; i < q.n; i++) {
            if (map[i] < 0 && !excluded[i]) {
                free++;
            }
        }
        if (size + free <= bestSize) {
            return;
        }
        int a = -1;
        for (int i = 0; i < q.n && a < 0; i++) {
            if (map[i] < 0 && !excluded[i]) {
                for (int k : q.nbr[i]) {
                    if (map[k] >= 0) {
                        a = i;
                        break;
                    }
                }
            }
        }
        if (a < 0) {
            return;
        }
        for (int b = 0; b < t.n; b++) {
            if (rmap[b] < 0 && atomsMatch(a, b) && consistent(a, b)) {
                pair(a, b);
                grow();
                unpair(a, b);
            }
        }
        excluded[a] = true;
        grow();
        excluded[a] = false;
    }

    /** Atom data, bond type matrix (-1: no bond) and neighbour lists of a molecule. */
    private static final class Graph {
        final int n;
        final int[] atno, charge;
        final int[][] bond, nbr;

        Graph(Molecule m) {
            n = m.getAtomCount();
            atno = new int[n];
            charge = new int[n];
            bond = new int[n][n];
            for (int i = 0; i < n; i++) {
                atno[i] = m.getAtom(i).getAtno();
                charge[i] = m.getAtom(i).getCharge();
                Arrays.fill(bond[i], -1);
            }
            int[] deg = new int[n];
            for (int k = 0; k < m.getBondCount(); k++) {
                MolBond b = m.getBond(k);
                int i = m.indexOf(b.getAtom1()), j = m.indexOf(b.getAtom2());
                if (i >= 0 && j >= 0 && i != j && bond[i][j] < 0) {
                    deg[i]++;
                    deg[j]++;
                }
                if (i >= 0 && j >= 0 && i != j) {
                    bond[i][j] = bond[j][i] = b.getType();
                }
            }
            nbr = new int[n][];
            for (int i = 0; i < n; i++) {
                nbr[i] = new int[deg[i]];
                int c = 0;
                for (int j = 0; j < n; j++) {
                    if (bond[i][j] >= 0) {
                        nbr[i][c++] = j;
                    }
                }
            }
        }
    }

    /** Same bonds (or none) between a and the mapped query atoms as between b and their images. */
    private boolean consistent(int a, int b) {
        for (int i = 0; i < q.n; i++) {
            if (map[i] >= 0 && q.bond[a][i] != t.bond[b][map[i]]) {
                return false;
            }
        }
        return true;
    }
}
