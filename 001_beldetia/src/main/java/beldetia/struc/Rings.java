/*
 * Takes a molecule graph to its smallest set of smallest rings. sssr finds the bridges, labels
 * each ring system by walking from atom to atom over non-bridge bonds, and hands each system to
 * system. system builds an adjacency over that system's ring bonds and runs a breadth-first search
 * from every atom. It turns the search trees into candidate rings held as bond bitsets, and keeps
 * the shortest independent ones until it has as many as the system's cyclomatic number. order then
 * writes each kept bond set as atoms in ring order.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

/**
 * Smallest set of smallest rings: for each ring system (atoms joined by bonds that are
 * not bridges), a minimum cycle basis chosen from Horton's candidate cycles (shortest
 * paths from each atom to both ends of each bond), taken in order of size while they are
 * independent over GF(2).
 */
final class Rings {
    private Rings() {
    }

    /**
     * The tables are used as ct[x][k], the k-th neighbour of atom x, and bt[x][k], the index of
     * the bond to it. The result holds global atom indices and is sorted by ring size; the sort is
     * stable, so rings of equal size keep the order of their systems.
     */
    static int[][] sssr(MoleculeGraph g) {
        int n = g.getAtomCount();
        int[][][] t = g.tables();
        int[][] ct = t[0], bt = t[1];
        boolean[] bridge = bridges(ct, bt, g.getBondCount());
        // ring systems: union of atoms over non-bridge bonds
        int[] comp = new int[n];
        java.util.Arrays.fill(comp, -1);
        int nc = 0;
        for (int s = 0; s < n; s++) {
            // An atom that touches only bridges keeps comp -1 and never reaches system, so an
            // acyclic molecule gives an empty result.
            if (comp[s] >= 0 || !hasRingBond(s, ct, bt, bridge)) {
                continue;
            }
            // Each atom is labelled before it is pushed, so no more than n entries are ever on the
            // stack.
            int[] stack = new int[n];
            int sp = 0;
            stack[sp++] = s;
            comp[s] = nc;
            while (sp > 0) {
                int x = stack[--sp];
                for (int k = 0; k < ct[x].length; k++) {
                    int y = ct[x][k];
                    if (!bridge[bt[x][k]] && comp[y] < 0) {
                        comp[y] = nc;
                        stack[sp++] = y;
                    }
                }
            }
            nc++;
        }
        ArrayList<int[]> rings = new ArrayList<int[]>();
        for (int c = 0; c < nc; c++) {
            ArrayList<Integer> atoms = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                if (comp[i] == c) {
                    atoms.add(i);
                }
            }
            rings.addAll(system(atoms, ct, bt, bridge, comp, c));
        }
        rings.sort((a, b) -> Integer.compare(a.length, b.length));
        return rings.toArray(new int[rings.size()][]);
    }

    private static boolean hasRingBond(int x, int[][] ct, int[][] bt, boolean[] bridge) {
        for (int k = 0; k < ct[x].length; k++) {
            if (!bridge[bt[x][k]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bridges (bonds in no cycle), by Tarjan's low-link method without recursion.
     */
    private static boolean[] bridges(int[][] ct, int[][] bt, int nb) {
        // Each stack entry is an atom, and it[x] is the next neighbour entry it has to try. The
        // parent is skipped by bond index, so only the one tree bond back to the parent is
        // ignored.
        int n = ct.length;
        boolean[] br = new boolean[nb];
        int[] disc = new int[n], low = new int[n], parentEdge = new int[n], it = new int[n];
        java.util.Arrays.fill(disc, -1);
        int time = 0;
        int[] stack = new int[n];
        for (int s = 0; s < n; s++) {
            if (disc[s] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = s;
            disc[s] = low[s] = time++;
            parentEdge[s] = -1;
            it[s] = 0;
            while (sp > 0) {
                int x = stack[sp - 1];
                if (it[x] < ct[x].length) {
                    int k = it[x]++;
                    int y = ct[x][k], e = bt[x][k];
                    if (e == parentEdge[x]) {
                        continue;
                    }
                    if (disc[y] < 0) {
                        disc[y] = low[y] = time++;
                        parentEdge[y] = e;
                        it[y] = 0;
                        stack[sp++] = y;
                    } else {
                        // A bond to an atom that is already discovered can lower low[x] to that
                        // atom's discovery time.
                        low[x] = Math.min(low[x], disc[y]);
                    }
                } else {
                    // An atom with no neighbours left passes its low value to its tree parent p.
                    // If nothing below x reaches p or above (low[x] > disc[p]), the bond into x is
                    // on no cycle. For example, a methyl carbon bonded only to p keeps low[x] =
                    // disc[x] > disc[p].
                    sp--;
                    if (sp > 0) {
                        int p = stack[sp - 1];
                        low[p] = Math.min(low[p], low[x]);
                        if (low[x] > disc[p]) {
                            br[parentEdge[x]] = true;
                        }
                    }
                }
            }
        }
        return br;
    }

    private static ArrayList<int[]> system(ArrayList<Integer> atoms, int[][] ct, int[][] bt,
                                           boolean[] bridge, int[] comp, int c) {
        int n = atoms.size();
        int[] local = new int[ct.length];
        for (int k = 0; k < n; k++) {
            local[atoms.get(k)] = k;
        }
        // local adjacency over the ring bonds of this system
        int[][] adj = new int[n][];
        int[][] eid = new int[n][];
        HashSet<Integer> bondSet = new HashSet<Integer>();
        for (int k = 0; k < n; k++) {
            int x = atoms.get(k);
            ArrayList<int[]> l = new ArrayList<int[]>();
            for (int j = 0; j < ct[x].length; j++) {
                int y = ct[x][j];
                if (!bridge[bt[x][j]] && comp[y] == c) {
                    l.add(new int[] {local[y], bt[x][j]});
                    bondSet.add(bt[x][j]);
                }
            }
            adj[k] = new int[l.size()];
            eid[k] = new int[l.size()];
            for (int j = 0; j < l.size(); j++) {
                adj[k][j] = l.get(j)[0];
                eid[k][j] = l.get(j)[1];
            }
        }
        // This is the cyclomatic number of one connected system, bonds - atoms + 1. Naphthalene
        // has 11 ring bonds and 10 atoms, which gives 2 rings.
        int nrings = bondSet.size() - n + 1;
        ArrayList<int[]> res = new ArrayList<int[]>();
        if (nrings <= 0) {
            return res;
        }
        // parent[r][x] is the atom before x on a shortest path from root r, and parentBond[r][x]
        // is the bond it uses. Following parents from any x leads back to r.
        int[][] parent = new int[n][], parentBond = new int[n][], dist = new int[n][];
        for (int r = 0; r < n; r++) {
            int[] p = new int[n], pb = new int[n], d = new int[n];
            java.util.Arrays.fill(d, -1);
            int[] queue = new int[n];
            int qh = 0, qt = 0;
            queue[qt++] = r;
            d[r] = 0;
            p[r] = -1;
            pb[r] = -1;
            while (qh < qt) {
                int x = queue[qh++];
                for (int j = 0; j < adj[x].length; j++) {
                    int y = adj[x][j];
                    if (d[y] < 0) {
                        d[y] = d[x] + 1;
                        p[y] = x;
                        pb[y] = eid[x][j];
                        queue[qt++] = y;
                    }
                }
            }
            parent[r] = p;
            parentBond[r] = pb;
            dist[r] = d;
        }
        ArrayList<BitSet> cand = new ArrayList<BitSet>();
        HashSet<BitSet> seen = new HashSet<BitSet>();
        for (int r = 0; r < n; r++) {
            for (int x = 0; x < n; x++) {
                for (int j = 0; j < adj[x].length; j++) {
                    int y = adj[x][j];
                    // Each bond is tried once per root, from its lower-indexed end. A bond in r's
                    // tree is skipped, since it closes no ring.
                    if (y < x || parent[r][x] == y || parent[r][y] == x) {
                        continue;
                    }
                    // The two tree paths must share only r. If they share more, adding bond x-y
                    // gives a closed walk with a repeated stretch instead of a simple ring.
                    BitSet px = pathAtoms(x, parent[r]), py = pathAtoms(y, parent[r]);
                    px.and(py);
                    if (px.cardinality() != 1) {
                        continue;
                    }
                    BitSet cyc = new BitSet();
                    for (int v = x; v != r; v = parent[r][v]) {
                        cyc.set(parentBond[r][v]);
                    }
                    for (int v = y; v != r; v = parent[r][v]) {
                        cyc.set(parentBond[r][v]);
                    }
                    cyc.set(eid[x][j]);
                    // The same ring is found from several roots, so each bond set is kept only
                    // once.
                    if (seen.add(cyc)) {
                        cand.add(cyc);
                    }
                }
            }
        }
        // Cardinality is the bond count, which is also the ring size.
        cand.sort((a, b) -> Integer.compare(a.cardinality(), b.cardinality()));
        ArrayList<BitSet> reduced = new ArrayList<BitSet>();
        ArrayList<Integer> pivots = new ArrayList<Integer>();
        // This is Gaussian elimination over GF(2) with the kept rows in reduced form: each pivot
        // bit occurs only in its own row. XOR-ing in a row therefore cannot bring back an earlier
        // pivot. A candidate that reduces to empty is a sum of kept, no longer rings.
        for (BitSet cyc : cand) {
            BitSet v = (BitSet) cyc.clone();
            for (int k = 0; k < reduced.size(); k++) {
                if (v.get(pivots.get(k))) {
                    v.xor(reduced.get(k));
                }
            }
            if (v.isEmpty()) {
                continue;
            }
            int piv = v.nextSetBit(0);
            // Clearing the new pivot from the older rows keeps the reduced form for later
            // candidates.
            for (int k = 0; k < reduced.size(); k++) {
                if (reduced.get(k).get(piv)) {
                    reduced.get(k).xor(v);
                }
            }
            reduced.add(v);
            pivots.add(piv);
            // The stored ring is the original candidate, not its reduced row. For naphthalene, the
            // two six-membered rings fill the count of 2 before any larger candidate is looked at.
            res.add(order(cyc, atoms, adj, eid, local));
            if (res.size() == nrings) {
                break;
            }
        }
        return res;
    }

    /**
     * The path runs up to the root, whose parent entry is -1.
     */
    private static BitSet pathAtoms(int x, int[] parent) {
        BitSet b = new BitSet();
        for (int v = x; v != -1; v = parent[v]) {
            b.set(v);
        }
        return b;
    }

    /**
     * The atoms (global indices) of a cycle given by its bonds, in ring order.
     */
    private static int[] order(BitSet bonds, ArrayList<Integer> atoms, int[][] adj, int[][] eid, int[] local) {
        // A simple ring has as many atoms as bonds.
        int size = bonds.cardinality();
        int[] ring = new int[size];
        int start = -1;
        // Starts at the lowest local atom that lies on a bond of the ring.
        for (int k = 0; k < adj.length && start < 0; k++) {
            for (int j = 0; j < adj[k].length; j++) {
                if (bonds.get(eid[k][j])) {
                    start = k;
                    break;
                }
            }
        }
        int prev = -1, cur = start;
        for (int s = 0; s < size; s++) {
            ring[s] = atoms.get(cur);
            int next = -1;
            // Moves to the ring neighbour that is not the atom just left. At the start prev is -1,
            // so the first ring neighbour found sets the direction.
            for (int j = 0; j < adj[cur].length; j++) {
                if (bonds.get(eid[cur][j]) && adj[cur][j] != prev) {
                    next = adj[cur][j];
                    break;
                }
            }
            prev = cur;
            cur = next;
        }
        return ring;
    }
}
