package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

/**
 * Maximum common substructure of two molecules: the largest connected set of atoms (counted in
 * atoms) found in both, with the same bonds among them in both (an induced common subgraph).
 * <p>
 * The search grows a common substructure from each seed pair of compatible atoms by
 * backtracking over the molecule graphs: the first unmapped neighbour of the mapped part is
 * either paired with a compatible neighbour in the other molecule or left out, and a branch is
 * abandoned when it cannot beat the best size found (bound: matching atom labels left).
 * Atoms match by element, charge, isotope and hybridization, bonds by type; each comparison
 * can be switched off. With ring bonds kept, ring bonds match only ring bonds and a result
 * holds each ring of either molecule whole or not at all.
 * <p>
 * Fast search limits the number of search steps by the mode: 1 (normal) none, 2 (fast) and
 * 3 (very fast) fewer and fewer; the best substructure found within the limit is the result.
 */
public class MCS {
    private static final long STEPS_PER_MODE = 40000;

    private MatchGraph g1, g2;
    private Molecule mol1;
    private int mode = 3;
    private boolean fastSearch = false;
    private int minimumCommonSize = 1;
    private final boolean[] ignore = new boolean[5];
    private boolean dontBreakRingBonds = false;

    private int[] map12, map21, best;
    private boolean[] excluded;
    private int size, bestSize;
    private long steps, stepLimit;
    private int[][] labelCount1, labelCount2;

    public MCS() {
    }

    /**
     * Sets the two molecules; the result is a substructure of the first one.
     */
    public void setMolecules(StaticMolecule m1, StaticMolecule m2) {
        mol1 = m1.toMolecule();
        best = null;
        g1 = new MatchGraph(mol1);
        g2 = new MatchGraph(m2.toMolecule());
    }

    /** Search mode, 1 normal (exact), 2 fast, 3 very fast; used with fast search. */
    public void setMode(int mode) {
        this.mode = Math.max(1, Math.min(3, mode));
    }

    public void setFastSearch(boolean b) {
        fastSearch = b;
    }

    /** Common substructures with fewer atoms do not count as a result. */
    public void setMinimumCommonSize(int n) {
        minimumCommonSize = n;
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

    public void setDontBreakRingBonds(boolean b) {
        dontBreakRingBonds = b;
    }

    /**
     * Runs the search.
     *
     * @return true if a common substructure of at least the minimum common size was found
     */
    public boolean findFirst() {
        best = null;
        bestSize = 0;
        if (g1 == null || g1.n == 0 || g2.n == 0) {
            return false;
        }
        int n1 = g1.n, n2 = g2.n;
        map12 = new int[n1];
        map21 = new int[n2];
        java.util.Arrays.fill(map12, -1);
        java.util.Arrays.fill(map21, -1);
        excluded = new boolean[n1];
        size = 0;
        steps = 0;
        stepLimit = (fastSearch && mode > 1) ? STEPS_PER_MODE * (4 - mode) * (4 - mode) : Long.MAX_VALUE;
        int labels = Math.max(g1.maxLabel(ignore), g2.maxLabel(ignore)) + 1;
        labelCount1 = new int[1][labels];
        labelCount2 = new int[1][labels];
        for (int a = 0; a < n1 && steps < stepLimit; a++) {
            if (remaining1() <= bestSize) {
                break;
            }
            for (int b = 0; b < n2 && steps < stepLimit; b++) {
                if (map21[b] < 0 && MatchGraph.atomsMatch(g1, a, g2, b, ignore)) {
                    pair(a, b);
                    grow();
                    unpair(a, b);
                }
            }
            // every common substructure holding a has been seen
            excluded[a] = true;
        }
        return best != null && bestSize >= Math.max(1, minimumCommonSize);
    }

    /**
     * The common substructure found by the last search, cut from the first molecule (its atoms
     * and the bonds among them, with their coordinates), without properties.
     */
    public StaticMolecule getResultAsStaticMolecule() {
        if (best == null) {
            return null;
        }
        Molecule m = mol1.cloneMolecule();
        for (int i = g1.n - 1; i >= 0; i--) {
            if (best[i] < 0) {
                m.removeNode(m.getAtom(i));
            }
        }
        m.clearProperties();
        return new StaticMolecule(m);
    }

    private int remaining1() {
        int r = 0;
        for (int i = 0; i < g1.n; i++) {
            if (!excluded[i]) {
                r++;
            }
        }
        return r;
    }

    private void pair(int a, int b) {
        map12[a] = b;
        map21[b] = a;
        size++;
    }

    private void unpair(int a, int b) {
        map12[a] = -1;
        map21[b] = -1;
        size--;
    }

    private void grow() {
        steps++;
        if (size > bestSize && (!dontBreakRingBonds || ringsWhole())) {
            bestSize = size;
            best = map12.clone();
        }
        if (steps >= stepLimit || bound() <= bestSize) {
            return;
        }
        // first unmapped, not excluded neighbour of the mapped part
        int a = -1;
        for (int i = 0; i < g1.n && a < 0; i++) {
            if (map12[i] < 0 && !excluded[i]) {
                for (int k = 0; k < g1.nbr[i].length; k++) {
                    if (map12[g1.nbr[i][k]] >= 0) {
                        a = i;
                        break;
                    }
                }
            }
        }
        if (a < 0) {
            return;
        }
        for (int b = 0; b < g2.n; b++) {
            if (map21[b] < 0 && MatchGraph.atomsMatch(g1, a, g2, b, ignore) && consistent(a, b)) {
                pair(a, b);
                grow();
                unpair(a, b);
                if (steps >= stepLimit) {
                    return;
                }
            }
        }
        excluded[a] = true;
        grow();
        excluded[a] = false;
    }

    /** The bonds between a and the mapped atoms are the same as those between b and their images. */
    private boolean consistent(int a, int b) {
        boolean bonded = false;
        for (int i = 0; i < g1.n; i++) {
            int j = map12[i];
            if (j < 0) {
                continue;
            }
            int t1 = g1.bond[a][i], t2 = g2.bond[b][j];
            if ((t1 < 0) != (t2 < 0)) {
                return false;
            }
            if (t1 >= 0) {
                if (!MatchGraph.bondsMatch(g1, a, i, g2, b, j, ignore, dontBreakRingBonds)) {
                    return false;
                }
                bonded = true;
            }
        }
        return bonded;
    }

    /** Current size plus the atoms that could still pair, counted by atom label. */
    private int bound() {
        int[] c1 = labelCount1[0], c2 = labelCount2[0];
        java.util.Arrays.fill(c1, 0);
        java.util.Arrays.fill(c2, 0);
        for (int i = 0; i < g1.n; i++) {
            if (map12[i] < 0 && !excluded[i]) {
                c1[g1.label(i, ignore)]++;
            }
        }
        for (int j = 0; j < g2.n; j++) {
            if (map21[j] < 0) {
                c2[g2.label(j, ignore)]++;
            }
        }
        int b = size;
        for (int l = 0; l < c1.length; l++) {
            b += Math.min(c1[l], c2[l]);
        }
        return b;
    }

    /** Each ring of both molecules has all of its bonds or none in the mapped part. */
    private boolean ringsWhole() {
        return g1.ringsWhole(map12) && g2.ringsWhole(map21);
    }
}

/**
 * The matching view of a molecule used by {@link MCS} and {@link SubstructureSearch}: atom
 * data, bond type matrix, neighbour lists and rings.
 */
class MatchGraph {
    static final int ATOM_TYPE = 0, BOND_TYPE = 1, CHARGE = 2, HYBRIDIZATION = 3, ISOTOPE = 4;

    final int n;
    final int[] atno, charge, massno, hybrid;
    final int[][] bond, nbr;
    final boolean[][] ringBond;
    final int[][] rings;

    MatchGraph(Molecule m) {
        n = m.getAtomCount();
        atno = new int[n];
        charge = new int[n];
        massno = new int[n];
        hybrid = new int[n];
        bond = new int[n][n];
        ringBond = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            atno[i] = a.getAtno();
            charge[i] = a.getCharge();
            massno[i] = a.getMassno();
            hybrid[i] = a.getHybridizationState();
            java.util.Arrays.fill(bond[i], -1);
        }
        int[] deg = new int[n];
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            int i = m.indexOf(b.getAtom1()), j = m.indexOf(b.getAtom2());
            if (i < 0 || j < 0 || i == j) {
                continue;
            }
            if (bond[i][j] < 0) {
                deg[i]++;
                deg[j]++;
            }
            bond[i][j] = bond[j][i] = b.getType();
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
        rings = m.getSSSR();
        for (int[] r : rings) {
            for (int k = 0; k < r.length; k++) {
                int i = r[k], j = r[(k + 1) % r.length];
                ringBond[i][j] = ringBond[j][i] = true;
            }
        }
    }

    /** A label with the compared atom properties, for the bound of the search. */
    int label(int i, boolean[] ignore) {
        return ignore[ATOM_TYPE] ? 0 : Math.max(0, Math.min(atno[i], 255));
    }

    int maxLabel(boolean[] ignore) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            m = Math.max(m, label(i, ignore));
        }
        return m;
    }

    static boolean atomsMatch(MatchGraph g1, int a, MatchGraph g2, int b, boolean[] ignore) {
        return (ignore[ATOM_TYPE] || g1.atno[a] == g2.atno[b])
            && (ignore[CHARGE] || g1.charge[a] == g2.charge[b])
            && (ignore[ISOTOPE] || g1.massno[a] == g2.massno[b])
            && (ignore[HYBRIDIZATION] || g1.hybrid[a] == g2.hybrid[b]);
    }

    static boolean bondsMatch(MatchGraph g1, int a1, int a2, MatchGraph g2, int b1, int b2,
            boolean[] ignore, boolean ringToRing) {
        if (!ignore[BOND_TYPE] && g1.bond[a1][a2] != g2.bond[b1][b2]) {
            return false;
        }
        return !ringToRing || g1.ringBond[a1][a2] == g2.ringBond[b1][b2];
    }

    /** Each ring has all of its bonds or none among the mapped atoms (map entry >= 0). */
    boolean ringsWhole(int[] map) {
        for (int[] r : rings) {
            int in = 0;
            for (int k = 0; k < r.length; k++) {
                if (map[r[k]] >= 0 && map[r[(k + 1) % r.length]] >= 0) {
                    in++;
                }
            }
            if (in != 0 && in != r.length) {
                return false;
            }
        }
        return true;
    }
}
