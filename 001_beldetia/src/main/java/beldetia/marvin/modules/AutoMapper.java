package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps the atoms of the reactants of a reaction to those of its products, and writes the map
 * numbers (1, 2, ...) on the pairs.
 *
 * <p>The mapping is a greedy maximum common substructure search: the pair of reactant and
 * product atoms whose neighbourhoods agree deepest (element, charge and bond orders, compared
 * sphere by sphere up to three bonds away) seeds a common substructure, which grows along bonds of
 * the same order to neighbours of the same element, taking the best agreeing pair first. New seeds
 * are taken until no pair of atoms with the same element and the same first sphere is left.
 * The atoms so mapped are the unchanged part of the reaction ({@link #MATCHING}). In the
 * {@link #COMPLETE} mode the remaining atoms are then mapped too: first the neighbours of mapped
 * atoms whose bonds changed, then any atoms of the same element, best agreeing first.
 */
public class AutoMapper {

    /** Maps every atom that has a counterpart of the same element. */
    public static final int COMPLETE = 2;
    /** Maps only the atoms of the common substructures (bonds unchanged). */
    public static final int MATCHING = 3;

    private static final int DEPTH = 3;

    private int mode = COMPLETE;
    private long stepLimit = Long.MAX_VALUE;
    private boolean ignoreH = false;
    private long steps;

    /**
     * Sets the mapping mode: {@link #COMPLETE} (2) or {@link #MATCHING} (3).
     */
    public void setMappingMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets the largest number of atom pairs compared in one mapping; 0 or less means no limit.
     */
    public void setStepCountLimit(long limit) {
        stepLimit = (limit <= 0) ? Long.MAX_VALUE : limit;
    }

    /**
     * Sets whether explicit hydrogen atoms are left unmapped.
     */
    public void setIgnoreH(boolean b) {
        ignoreH = b;
    }

    /**
     * Removes all atom map numbers of a reaction.
     */
    public static void clearMaps(RxnMolecule rxn) {
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < rxn.getComponentCount(k); i++) {
                Molecule m = rxn.getComponent(k, i);
                for (int j = 0; j < m.getAtomCount(); j++) {
                    m.getAtom(j).setAtomMap(0);
                }
            }
        }
    }

    /**
     * Maps a reaction: its old map numbers are replaced.
     *
     * @throws AutoMapperException if the reaction has no reactant or no product, if the mode is
     *         unknown, or if the step limit is reached before any atom is mapped
     */
    public void map(RxnMolecule rxn) throws AutoMapperException {
        if (mode != COMPLETE && mode != MATCHING) {
            throw new AutoMapperException("Unknown mapping mode: " + mode);
        }
        if (rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            throw new AutoMapperException("The reaction has no reactant or no product.");
        }
        clearMaps(rxn);
        MolAtom[] r = atoms(rxn, true);
        MolAtom[] p = atoms(rxn, false);
        long[][] rl = labels(r);
        long[][] pl = labels(p);
        int[] rm = new int[r.length];
        int[] pm = new int[p.length];
        Arrays.fill(rm, -1);
        Arrays.fill(pm, -1);
        steps = 0;
        boolean limited = false;
        try {
            // Common substructures: seeds with the same first sphere, grown along same bonds.
            while (true) {
                int[] seed = bestPair(r, p, rl, pl, rm, pm, 1);
                if (seed == null) {
                    break;
                }
                grow(seed, r, p, rl, pl, rm, pm, true);
            }
            if (mode == COMPLETE) {
                boolean more = true;
                while (more) {
                    more = false;
                    for (int i = 0; i < r.length; i++) {
                        if (rm[i] >= 0) {
                            more |= growFrom(i, r, p, rl, pl, rm, pm);
                        }
                    }
                }
                while (true) {
                    int[] seed = bestPair(r, p, rl, pl, rm, pm, 0);
                    if (seed == null) {
                        break;
                    }
                    grow(seed, r, p, rl, pl, rm, pm, false);
                }
            }
        } catch (StepLimit e) {
            limited = true;
        }
        int n = 0;
        for (int i = 0; i < r.length; i++) {
            if (rm[i] >= 0) {
                n++;
                r[i].setAtomMap(n);
                p[rm[i]].setAtomMap(n);
            }
        }
        if (limited && n == 0) {
            throw new AutoMapperException("Step count limit reached.");
        }
    }

    private static final class StepLimit extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private void step() throws StepLimit {
        if (++steps > stepLimit) {
            throw new StepLimit();
        }
    }

    private MolAtom[] atoms(RxnMolecule rxn, boolean reactants) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule m = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(j);
                if (!(ignoreH && a.getAtno() == 1)) {
                    l.add(a);
                }
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    /**
     * Sphere labels of the atoms: label[d] describes the atom and its neighbourhood up to d bonds.
     */
    private long[][] labels(MolAtom[] atoms) {
        long[][] l = new long[atoms.length][DEPTH + 1];
        java.util.IdentityHashMap<MolAtom, Integer> index = new java.util.IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.length; i++) {
            index.put(atoms[i], i);
            MolAtom a = atoms[i];
            l[i][0] = a.getAtno() * 1000L + (a.getCharge() + 10) * 10L
                    + Math.min(a.getImplicitHcount(), 9);
        }
        for (int d = 1; d <= DEPTH; d++) {
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                long[] nb = new long[a.getBondCount()];
                int k = 0;
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    Integer o = index.get(b.getOtherAtom(a));
                    if (o != null) {
                        nb[k++] = l[o][d - 1] * 31 + b.getType();
                    }
                }
                nb = Arrays.copyOf(nb, k);
                Arrays.sort(nb);
                long h = l[i][d - 1];
                for (long x : nb) {
                    h = h * 1000003L + x;
                }
                l[i][d] = h;
            }
        }
        return l;
    }

    /** The number of spheres on which two atoms agree (0: same element only; -1: not even). */
    private static int agreement(long[] a, long[] b) {
        if (a[0] / 1000 != b[0] / 1000) {
            return -1;
        }
        int d = 0;
        while (d <= DEPTH && a[d] == b[d]) {
            d++;
        }
        return d;
    }

    private int[] bestPair(MolAtom[] r, MolAtom[] p, long[][] rl, long[][] pl, int[] rm, int[] pm,
            int min) throws StepLimit {
        int[] best = null;
        int bs = min - 1;
        for (int i = 0; i < r.length; i++) {
            if (rm[i] >= 0) {
                continue;
            }
            for (int j = 0; j < p.length; j++) {
                if (pm[j] >= 0) {
                    continue;
                }
                step();
                int s = agreement(rl[i], pl[j]);
                if (s > bs) {
                    bs = s;
                    best = new int[] {i, j};
                }
            }
        }
        return best;
    }

    private void grow(int[] seed, MolAtom[] r, MolAtom[] p, long[][] rl, long[][] pl, int[] rm,
            int[] pm, boolean sameBond) throws StepLimit {
        List<int[]> queue = new ArrayList<int[]>();
        rm[seed[0]] = seed[1];
        pm[seed[1]] = seed[0];
        queue.add(seed);
        for (int q = 0; q < queue.size(); q++) {
            int[] pr = queue.get(q);
            while (true) {
                int[] next = bestNeighbourPair(pr[0], pr[1], r, p, rl, pl, rm, pm, sameBond);
                if (next == null) {
                    break;
                }
                rm[next[0]] = next[1];
                pm[next[1]] = next[0];
                queue.add(next);
            }
        }
    }

    /** Maps the unmapped neighbours of a mapped atom whatever their bonds (COMPLETE mode). */
    private boolean growFrom(int i, MolAtom[] r, MolAtom[] p, long[][] rl, long[][] pl, int[] rm,
            int[] pm) throws StepLimit {
        boolean any = false;
        while (true) {
            int[] next = bestNeighbourPair(i, rm[i], r, p, rl, pl, rm, pm, false);
            if (next == null) {
                return any;
            }
            rm[next[0]] = next[1];
            pm[next[1]] = next[0];
            any = true;
        }
    }

    private int[] bestNeighbourPair(int i, int j, MolAtom[] r, MolAtom[] p, long[][] rl,
            long[][] pl, int[] rm, int[] pm, boolean sameBond) throws StepLimit {
        MolAtom ra = r[i], pa = p[j];
        int[] best = null;
        int bs = -1;
        for (int x = 0; x < ra.getBondCount(); x++) {
            MolBond rb = ra.getBond(x);
            int ri = indexOf(r, rb.getOtherAtom(ra));
            if (ri < 0 || rm[ri] >= 0) {
                continue;
            }
            for (int y = 0; y < pa.getBondCount(); y++) {
                MolBond pb = pa.getBond(y);
                int pi = indexOf(p, pb.getOtherAtom(pa));
                if (pi < 0 || pm[pi] >= 0) {
                    continue;
                }
                step();
                if (sameBond && rb.getType() != pb.getType()) {
                    continue;
                }
                int s = agreement(rl[ri], pl[pi]);
                if (s > bs) {
                    bs = s;
                    best = new int[] {ri, pi};
                }
            }
        }
        return best;
    }

    private static int indexOf(MolAtom[] atoms, MolAtom a) {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] == a) {
                return i;
            }
        }
        return -1;
    }
}
