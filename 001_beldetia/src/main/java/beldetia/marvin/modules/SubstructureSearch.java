package beldetia.marvin.modules;

import beldetia.struc.StaticMolecule;

/**
 * Substructure search of a query in a target, both given as <code>StaticMolecule</code>s, by
 * backtracking over the query atoms (each next query atom bonded to one already mapped, where
 * possible). Atoms and bonds compare as in {@link MCS}, with the same switches to ignore
 * atom type, bond type, charge, hybridization and isotopes; extra target bonds are allowed.
 */
public class SubstructureSearch {
    private MatchGraph q, t;
    private final boolean[] ignore = new boolean[5];
    private int[] order, qt;
    private boolean[] used;

    public SubstructureSearch() {
    }

    public void setMolecules(StaticMolecule query, StaticMolecule target) {
        q = new MatchGraph(query.toMolecule());
        t = new MatchGraph(target.toMolecule());
    }

    public void setIgnoreAtomType(boolean b) {
        ignore[MatchGraph.ATOM_TYPE] = b;
    }

    public void setIgnoreBondType(boolean b) {
        ignore[MatchGraph.BOND_TYPE] = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignore[MatchGraph.CHARGE] = b;
    }

    public void setIgnoreHybridization(boolean b) {
        ignore[MatchGraph.HYBRIDIZATION] = b;
    }

    public void setIgnoreIsotopes(boolean b) {
        ignore[MatchGraph.ISOTOPE] = b;
    }

    /**
     * @return true if the query is found in the target
     */
    public boolean findFirst() {
        if (q == null || q.n > t.n) {
            return false;
        }
        if (q.n == 0) {
            return true;
        }
        // breadth-first order of the query atoms, fragment by fragment
        order = new int[q.n];
        boolean[] seen = new boolean[q.n];
        int c = 0;
        for (int s = 0; s < q.n; s++) {
            if (seen[s]) {
                continue;
            }
            seen[s] = true;
            int head = c;
            order[c++] = s;
            while (head < c) {
                int a = order[head++];
                for (int k = 0; k < q.nbr[a].length; k++) {
                    int b = q.nbr[a][k];
                    if (!seen[b]) {
                        seen[b] = true;
                        order[c++] = b;
                    }
                }
            }
        }
        qt = new int[q.n];
        java.util.Arrays.fill(qt, -1);
        used = new boolean[t.n];
        return extend(0);
    }

    private boolean extend(int k) {
        if (k == q.n) {
            return true;
        }
        int a = order[k];
        for (int b = 0; b < t.n; b++) {
            if (used[b] || !MatchGraph.atomsMatch(q, a, t, b, ignore) || !fits(a, b)) {
                continue;
            }
            qt[a] = b;
            used[b] = true;
            if (extend(k + 1)) {
                return true;
            }
            qt[a] = -1;
            used[b] = false;
        }
        return false;
    }

    /** Every query bond from a to a mapped atom has a matching target bond from b. */
    private boolean fits(int a, int b) {
        for (int k = 0; k < q.nbr[a].length; k++) {
            int a2 = q.nbr[a][k], b2 = qt[a2];
            if (b2 < 0) {
                continue;
            }
            if (t.bond[b][b2] < 0 || !MatchGraph.bondsMatch(q, a, a2, t, b, b2, ignore, false)) {
                return false;
            }
        }
        return true;
    }
}
