/*
 * Retypes ring bonds as aromatic where a ring system passes a Huckel electron count, and turns
 * aromatic bonds back into single and double bonds by a matching search. Both work in place on a
 * MoleculeGraph and bracket their changes with saveH and restoreH. The implicit hydrogen counts
 * taken before any bond is retyped are the ones used for electron and valence counting and the
 * ones left on the atoms afterwards. aromatize builds candidate systems from the SSSR, plus fused
 * pairs, finding bonds through a BondIndex, and repeats the test until nothing changes.
 * dearomatize marks atoms that still need a double bond and solves each connected aromatic system
 * by backtracking, with a greedy fallback.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Aromatization by the Huckel rule and dearomatization (Kekule structure assignment).
 * The hydrogen counts of the atoms are kept through both.
 */
final class Aromaticity {
    private Aromaticity() {
    }

    /**
     * Implicit hydrogen counts by atom index, read before any bond is retyped.
     */
    private static int[] saveH(MoleculeGraph g) {
        int[] h = new int[g.getAtomCount()];
        for (int i = 0; i < h.length; i++) {
            h[i] = g.getAtom(i).getImplicitHcount();
        }
        return h;
    }

    private static void restoreH(MoleculeGraph g, int[] h) {
        for (int i = 0; i < h.length; i++) {
            MolAtom a = g.getAtom(i);
            // Writes the saved count straight into the field and clears hDirty, so the count taken
            // at the start is the one left on the atom.
            a.implicitH = h[i];
            a.hDirty = false;
        }
    }

    /**
     * Method 1 tests the smallest rings; method 2 also tests pairs of fused rings as one
     * system (their outer cycle).
     */
    static void aromatize(MoleculeGraph g, int method) {
        int[] h = saveH(g);
        // Rings come as atom cycles, and ringBonds relies on consecutive atoms, and the last with
        // the first, being bonded.
        int[][] rings = g.getSSSR();
        ArrayList<int[]> systems = new ArrayList<int[]>();
        ArrayList<int[]> systemBonds = new ArrayList<int[]>();
        BondIndex bt = new BondIndex(g);
        // systems and systemBonds run in parallel: index s holds an atom set and its bond indices,
        // and the first rings.length entries are the SSSR rings themselves.
        for (int[] r : rings) {
            systems.add(r);
            systemBonds.add(ringBonds(r, bt));
        }
        if (method >= 2) {
            // fused pairs: rings that share a bond
            java.util.HashMap<Integer, ArrayList<Integer>> byBond = new java.util.HashMap<Integer, ArrayList<Integer>>();
            // byBond maps each ring bond index to the rings containing it, so two rings share a
            // list only when they share a bond.
            for (int i = 0; i < rings.length; i++) {
                for (int b : systemBonds.get(i)) {
                    byBond.computeIfAbsent(b, k -> new ArrayList<Integer>()).add(i);
                }
            }
            HashSet<Long> pairs = new HashSet<Long>();
            for (ArrayList<Integer> l : byBond.values()) {
                for (int x = 0; x < l.size(); x++) {
                    for (int y = x + 1; y < l.size(); y++) {
                        int i = Math.min(l.get(x), l.get(y)), j = Math.max(l.get(x), l.get(y));
                        // The key i * rings.length + j is unique for i < j < rings.length, so a
                        // pair sharing two bonds is added only once.
                        if (!pairs.add((long) i * rings.length + j)) {
                            continue;
                        }
                        // A pair is tested on its outer cycle (the symmetric difference of bond
                        // sets) with all atoms of both rings; e.g. two fused six-rings give 10
                        // atoms and 10 bonds. envelope is never null here, since the pair shares a
                        // bond.
                        int[] env = envelope(systemBonds.get(i), systemBonds.get(j));
                        HashSet<Integer> atoms = new HashSet<Integer>();
                        for (int a : rings[i]) {
                            atoms.add(a);
                        }
                        for (int a : rings[j]) {
                            atoms.add(a);
                        }
                        int[] a = new int[atoms.size()];
                        int k = 0;
                        for (int z : atoms) {
                            a[k++] = z;
                        }
                        systems.add(a);
                        systemBonds.add(env);
                    }
                }
            }
        }
        // Repeats until a full pass marks nothing, because bonds set aromatic by one system count
        // as in-system double bonds for systems tested later; each system is marked at most once,
        // so the loop ends.
        boolean changed = true;
        boolean[] done = new boolean[systems.size()];
        while (changed) {
            changed = false;
            for (int s = 0; s < systems.size(); s++) {
                if (done[s]) {
                    continue;
                }
                int[] atoms = systems.get(s);
                int[] bonds = systemBonds.get(s);
                if (isAromatic(g, atoms, bonds, h)) {
                    done[s] = true;
                    changed = true;
                    // A ring marks its own cycle bonds; a fused pair marks every bond between its
                    // atoms, including the shared bond left out of its envelope.
                    int[] all = s < rings.length ? bonds : unionBonds(atoms, bt);
                    for (int b : all) {
                        g.getBond(b).flags = (g.getBond(b).flags & ~MolBond.TYPE_MASK) | MolBond.AROMATIC;
                    }
                }
            }
        }
        restoreH(g, h);
    }

    private static int[] ringBonds(int[] r, BondIndex bt) {
        int[] b = new int[r.length];
        for (int k = 0; k < r.length; k++) {
            // The bond between each atom and the next around the ring, wrapping from last to
            // first; -1 if they are not bonded.
            b[k] = bt.get(r[k], r[(k + 1) % r.length]);
        }
        return b;
    }

    /**
     * Bond index by its two atom indices.
     */
    private static final class BondIndex {
        private final java.util.HashMap<Long, Integer> map = new java.util.HashMap<Long, Integer>();

        BondIndex(MoleculeGraph g) {
            // From the use below, t[0][i] lists the neighbour atom indices of atom i and t[1][i]
            // the matching bond indices.
            int[][][] t = g.tables();
            for (int i = 0; i < t[0].length; i++) {
                for (int k = 0; k < t[0][i].length; k++) {
                    // Both directions are stored, since each atom lists all its neighbours;
                    // distinct atom pairs give distinct long keys as long as j <
                    // Integer.MAX_VALUE.
                    map.put((long) i * Integer.MAX_VALUE + t[0][i][k], t[1][i][k]);
                }
            }
        }

        int get(int i, int j) {
            Integer b = map.get((long) i * Integer.MAX_VALUE + j);
            return b == null ? -1 : b;
        }
    }

    /**
     * The bonds of two rings that share at least one bond, without the shared bonds; null if
     * they share none.
     */
    private static int[] envelope(int[] b1, int[] b2) {
        HashSet<Integer> s1 = new HashSet<Integer>(), s2 = new HashSet<Integer>();
        for (int b : b1) {
            s1.add(b);
        }
        for (int b : b2) {
            s2.add(b);
        }
        HashSet<Integer> x = new HashSet<Integer>(s1);
        x.retainAll(s2);
        if (x.isEmpty()) {
            return null;
        }
        HashSet<Integer> u = new HashSet<Integer>(s1);
        u.addAll(s2);
        // Removing the shared bonds from the union leaves the outer cycle of the fused pair.
        u.removeAll(x);
        int[] r = new int[u.size()];
        int k = 0;
        for (int b : u) {
            r[k++] = b;
        }
        return r;
    }

    private static int[] unionBonds(int[] atoms, BondIndex bt) {
        ArrayList<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < atoms.length; i++) {
            // Every atom pair of the system is checked, so a bond between atoms of the two rings
            // that lies in neither ring is returned as well.
            for (int j = i + 1; j < atoms.length; j++) {
                int b = bt.get(atoms[i], atoms[j]);
                if (b >= 0) {
                    l.add(b);
                }
            }
        }
        int[] r = new int[l.size()];
        for (int k = 0; k < r.length; k++) {
            r[k] = l.get(k);
        }
        return r;
    }

    /**
     * Huckel test: every atom gives 0, 1 or 2 pi electrons to the system and the sum is
     * 4n+2.
     */
    private static boolean isAromatic(MoleculeGraph g, int[] atoms, int[] bonds, int[] h) {
        // The set of the system's bond objects lets piElectrons tell ring bonds from exocyclic
        // ones.
        HashSet<MolBond> sys = new HashSet<MolBond>();
        for (int b : bonds) {
            sys.add(g.getBond(b));
        }
        int sum = 0;
        for (int i : atoms) {
            int e = piElectrons(g.getAtom(i), sys, h[i]);
            // One atom that cannot contribute rules out the whole system.
            if (e < 0) {
                return false;
            }
            sum += e;
        }
        // Sums of 2, 6, 10 and so on pass; e.g. benzene gives 6 x 1 = 6 and (6 - 2) % 4 = 0, while
        // cyclobutadiene gives 4 and fails.
        return sum >= 2 && (sum - 2) % 4 == 0;
    }

    private static int piElectrons(MolAtom a, HashSet<MolBond> sys, int h) {
        int atno = a.getAtno();
        if (atno < 1 || atno > PeriodicSystem.MAX_ELEMENT) {
            return -1;
        }
        int q = a.getCharge();
        boolean inDouble = false, exoHetero = false, exoCarbon = false;
        // The loop returns early only for a triple bond anywhere, or for a ring bond that is
        // neither single, double nor aromatic; otherwise every bond is scanned before the flags
        // are weighed.
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond b = a.getBond(k);
            int t = b.getType();
            if (sys.contains(b)) {
                if (t == 2 || t == MolBond.AROMATIC) {
                    inDouble = true;
                } else if (t != 1) {
                    return -1;
                }
            } else if (t == 2) {
                if (b.getOtherAtom(a).getAtno() == 6) {
                    exoCarbon = true;
                } else {
                    exoHetero = true;
                }
            } else if (t == 3) {
                return -1;
            }
        }
        // A double or aromatic bond inside the system gives one electron whatever the element;
        // failing that, an exocyclic double bond to a non-carbon gives none, and one to carbon
        // rules the atom out.
        if (inDouble) {
            return 1;
        }
        if (exoHetero) {
            return 0;
        }
        if (exoCarbon) {
            return -1;
        }
        int col = PeriodicSystem.getColumn(atno);
        // Connectivity counts explicit bonds plus the saved implicit hydrogens.
        int conn = a.getEdgeCount() + h;
        if (col == 14) {
            // Group 14 atoms without a ring double bond contribute only when three-connected and
            // charged: an anion gives 2 and a cation 0.
            if (conn == 3 && q == -1) {
                return 2;
            }
            if (conn == 3 && q == 1) {
                return 0;
            }
            return -1;
        }
        if (col == 13) {
            return conn == 3 && q == 0 ? 0 : -1;
        }
        if (col == 15) {
            // A neutral three-connected group 15 atom gives its lone pair; e.g. the NH of pyrrole
            // adds 2 to 4 carbons at 1 each, making 6.
            return conn == 3 && q == 0 ? 2 : -1;
        }
        if (col == 16) {
            // Group 16 gives 2 when it is neutral and two-connected, as in furan, or cationic and
            // three-connected.
            return conn == 2 && q == 0 ? 2 : (conn == 3 && q == 1 ? 2 : -1);
        }
        return -1;
    }

    /**
     * Replaces the aromatic bonds by single and double bonds so that every atom that needs
     * a double bond (by its valence and hydrogens) gets exactly one.
     */
    static void dearomatize(MoleculeGraph g) {
        int n = g.getAtomCount();
        // Atom-to-index map by identity, since a bond yields its other atom as an object.
        java.util.IdentityHashMap<MolAtom, Integer> idx = new java.util.IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            idx.put(g.getAtom(i), i);
        }
        int[] h = saveH(g);
        ArrayList<MolBond> arom = new ArrayList<MolBond>();
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                arom.add(g.getBond(i));
            }
        }
        // With no aromatic bonds nothing is retyped, so the hydrogens need no restoring.
        if (arom.isEmpty()) {
            return;
        }
        boolean[] needs = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            int ar = 0, other = 0;
            for (int k = 0; k < a.getEdgeCount(); k++) {
                int t = a.getBond(k).getType();
                if (t == MolBond.AROMATIC) {
                    ar++;
                } else {
                    // Non-aromatic bonds add their order, with any type outside 1 to 3 counted as
                    // 1; each aromatic bond counts as a single bond.
                    other += t >= 1 && t <= 3 ? t : 1;
                }
            }
            if (ar == 0) {
                continue;
            }
            int[] v = Valences.allowed(a);
            // used is the valence spent if every aromatic bond became single; the atom needs a
            // double bond when the first allowed valence not below used exceeds it. E.g. allowed
            // {4} with two aromatic bonds and one hydrogen gives used 3, so it needs one.
            int used = other + ar + h[i] + a.radicalElectrons();
            // An atom with no allowed list, or whose allowed valences are all below used, never
            // needs a double bond.
            if (v == null) {
                continue;
            }
            for (int x : v) {
                if (x >= used) {
                    needs[i] = x > used;
                    break;
                }
            }
        }
        // All former aromatic bonds start as single; aromSet keeps them, so later steps find them
        // by membership rather than by their now single type.
        for (MolBond b : arom) {
            b.flags = (b.flags & ~MolBond.TYPE_MASK) | 1;
        }
        boolean[] matched = new boolean[n];
        HashSet<MolBond> aromSet = new HashSet<MolBond>(arom);
        // each connected aromatic system is solved on its own
        boolean[] seen = new boolean[n];
        for (int s0 = 0; s0 < n; s0++) {
            if (seen[s0] || !hasBondIn(g.getAtom(s0), aromSet)) {
                continue;
            }
            ArrayList<Integer> sys = new ArrayList<Integer>();
            ArrayList<Integer> stack = new ArrayList<Integer>();
            stack.add(s0);
            seen[s0] = true;
            while (!stack.isEmpty()) {
                int x = stack.remove(stack.size() - 1);
                sys.add(x);
                MolAtom a = g.getAtom(x);
                for (int k = 0; k < a.getEdgeCount(); k++) {
                    MolBond b = a.getBond(k);
                    if (aromSet.contains(b)) {
                        int y = indexOf(idx, b.getOtherAtom(a));
                        if (y >= 0 && !seen[y]) {
                            seen[y] = true;
                            stack.add(y);
                        }
                    }
                }
            }
            // Each component gets a fresh budget of 100000 match calls, shared through the array
            // across the recursion; when it runs out the search fails and the greedy pass runs.
            int[] budget = {100000};
            if (!match(g, idx, sys, aromSet, needs, matched, budget)) {
                // no complete assignment: give double bonds greedily
                for (int x : sys) {
                    MolAtom a = g.getAtom(x);
                    for (int k = 0; k < a.getEdgeCount(); k++) {
                        MolBond b = a.getBond(k);
                        if (aromSet.contains(b)) {
                            b.flags = (b.flags & ~MolBond.TYPE_MASK) | 1;
                        }
                    }
                    matched[x] = false;
                }
                for (int x : sys) {
                    // In component order, each atom still needing a partner takes its first
                    // candidate bond; an atom whose candidates are already used stays without a
                    // double bond.
                    if (needs[x] && !matched[x]) {
                        ArrayList<MolBond> c = candidates(g, idx, x, aromSet, needs, matched);
                        if (!c.isEmpty()) {
                            MolBond b = c.get(0);
                            b.flags = (b.flags & ~MolBond.TYPE_MASK) | 2;
                            matched[x] = true;
                            matched[indexOf(idx, b.getOtherAtom(g.getAtom(x)))] = true;
                        }
                    }
                }
            }
        }
        // Puts back the counts saved at the start, so the new single and double bonds do not
        // change the hydrogens.
        restoreH(g, h);
    }

    private static boolean hasBondIn(MolAtom a, HashSet<MolBond> set) {
        for (int k = 0; k < a.getEdgeCount(); k++) {
            if (set.contains(a.getBond(k))) {
                return true;
            }
        }
        return false;
    }

    private static boolean match(MoleculeGraph g, java.util.IdentityHashMap<MolAtom, Integer> idx,
                                 ArrayList<Integer> sys, HashSet<MolBond> arom,
                                 boolean[] needs, boolean[] matched, int[] budget) {
        // Every call spends one unit; once the budget is gone each call fails at once, which
        // unwinds the whole search.
        if (--budget[0] < 0) {
            return false;
        }
        // the atom with the fewest choices first
        int best = -1, bestCount = Integer.MAX_VALUE;
        for (int i : sys) {
            if (!needs[i] || matched[i]) {
                continue;
            }
            int c = candidates(g, idx, i, arom, needs, matched).size();
            // An atom with zero candidates is chosen first, and its empty loop then fails this
            // branch at once.
            if (c < bestCount) {
                best = i;
                bestCount = c;
            }
        }
        // No needing atom is left unmatched, so the assignment is complete.
        if (best < 0) {
            return true;
        }
        for (MolBond b : candidates(g, idx, best, arom, needs, matched)) {
            int j = indexOf(idx, b.getOtherAtom(g.getAtom(best)));
            // Tentatively makes the bond double and pairs both ends; this is undone below when the
            // deeper search fails.
            b.flags = (b.flags & ~MolBond.TYPE_MASK) | 2;
            matched[best] = true;
            matched[j] = true;
            if (match(g, idx, sys, arom, needs, matched, budget)) {
                return true;
            }
            b.flags = (b.flags & ~MolBond.TYPE_MASK) | 1;
            matched[best] = false;
            matched[j] = false;
        }
        return false;
    }

    private static ArrayList<MolBond> candidates(MoleculeGraph g,
            java.util.IdentityHashMap<MolAtom, Integer> idx, int i, HashSet<MolBond> arom,
                                                 boolean[] needs, boolean[] matched) {
        ArrayList<MolBond> l = new ArrayList<MolBond>();
        MolAtom a = g.getAtom(i);
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond b = a.getBond(k);
            if (!arom.contains(b)) {
                continue;
            }
            int j = indexOf(idx, b.getOtherAtom(a));
            // A candidate is a former aromatic bond to another atom that needs a double bond and
            // has none yet; an atom missing from the map gives -1 and is skipped.
            if (j >= 0 && needs[j] && !matched[j]) {
                l.add(b);
            }
        }
        return l;
    }

    private static int indexOf(java.util.IdentityHashMap<MolAtom, Integer> idx, MolAtom a) {
        Integer i = idx.get(a);
        // -1 for an atom not in the graph.
        return i == null ? -1 : i;
    }
}
