package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The graph of a molecule as the matcher walks it: one node per atom, except terminal plain
 * hydrogens, which can be folded into the hydrogen count of their neighbour. Each node keeps its
 * neighbours with the flag word and index of the bond to each.
 */
final class SearchGraph {

    /** Bond topology bits of the flag word: ring, chain. */
    static final int RING = 0x200, CHAIN = 0x400;

    final Molecule mol;
    /** Node count. */
    final int n;
    /** Node to atom index. */
    final int[] orig;
    /** Atom index to node, -1 for a folded hydrogen. */
    final int[] node;
    final MolAtom[] atoms;
    final int[] atno, charge, massno, radical;
    /** Implicit plus folded hydrogens. */
    final int[] hTotal;
    /** Folded hydrogen atoms (atom indices) of each node. */
    final int[][] hAtoms;
    final boolean[] aromatic;
    final int[][] nbr, bflags, bidx;
    /** Fragment id of each node. */
    final int[] frag;
    /** Bonds between nodes. */
    final int bondCount;
    private int[][] ringSize;

    SearchGraph(Molecule mol, boolean foldHydrogens) {
        this.mol = mol;
        int na = mol.getAtomCount();
        int nb = mol.getBondCount();
        IdentityHashMap<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        MolAtom[] all = new MolAtom[na];
        for (int i = 0; i < na; i++) {
            all[i] = mol.getAtom(i);
            index.put(all[i], Integer.valueOf(i));
        }
        int[] b1 = new int[nb], b2 = new int[nb], bf = new int[nb];
        int[] deg = new int[na];
        for (int i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            b1[i] = i1 == null ? -1 : i1.intValue();
            b2[i] = i2 == null ? -1 : i2.intValue();
            bf[i] = b.getFlags();
            if (b1[i] >= 0 && b2[i] >= 0) {
                deg[b1[i]]++;
                deg[b2[i]]++;
            }
        }
        // A hydrogen is folded when it is plain (no charge, isotope or radical) and hangs on a
        // single (or SMARTS single-or-aromatic) bond from one heavy atom.
        boolean[] folded = new boolean[na];
        int[] hostOf = new int[na];
        if (foldHydrogens) {
            for (int i = 0; i < nb; i++) {
                if (b1[i] < 0 || b2[i] < 0 || ((bf[i] & 7) != 1 && (bf[i] & 7) != 6)) {
                    continue;
                }
                for (int e = 0; e < 2; e++) {
                    int h = e == 0 ? b1[i] : b2[i];
                    int o = e == 0 ? b2[i] : b1[i];
                    MolAtom a = all[h];
                    if (a.getAtno() == 1 && deg[h] == 1 && all[o].getAtno() != 1
                            && a.getCharge() == 0 && a.getMassno() == 0 && a.getRadical() == 0) {
                        folded[h] = true;
                        hostOf[h] = o;
                    }
                }
            }
        }
        node = new int[na];
        int cnt = 0;
        for (int i = 0; i < na; i++) {
            node[i] = folded[i] ? -1 : cnt++;
        }
        n = cnt;
        orig = new int[n];
        atoms = new MolAtom[n];
        atno = new int[n];
        charge = new int[n];
        massno = new int[n];
        radical = new int[n];
        hTotal = new int[n];
        hAtoms = new int[n][];
        aromatic = new boolean[n];
        ArrayList<int[]>[] adj = newLists(n);
        ArrayList<Integer>[] hl = newLists(n);
        for (int i = 0; i < na; i++) {
            if (folded[i]) {
                hl[node[hostOf[i]]].add(Integer.valueOf(i));
            } else {
                int v = node[i];
                orig[v] = i;
                atoms[v] = all[i];
                atno[v] = all[i].getAtno();
                charge[v] = all[i].getCharge();
                massno[v] = all[i].getMassno();
                radical[v] = all[i].getRadical();
            }
        }
        int bc = 0;
        for (int i = 0; i < nb; i++) {
            if (b1[i] < 0 || b2[i] < 0 || folded[b1[i]] || folded[b2[i]]) {
                continue;
            }
            int u = node[b1[i]], v = node[b2[i]];
            adj[u].add(new int[] {v, bf[i], i});
            adj[v].add(new int[] {u, bf[i], i});
            if ((bf[i] & 7) == 4) {
                aromatic[u] = true;
                aromatic[v] = true;
            }
            bc++;
        }
        bondCount = bc;
        nbr = new int[n][];
        bflags = new int[n][];
        bidx = new int[n][];
        for (int v = 0; v < n; v++) {
            int d = adj[v].size();
            nbr[v] = new int[d];
            bflags[v] = new int[d];
            bidx[v] = new int[d];
            for (int k = 0; k < d; k++) {
                int[] e = adj[v].get(k);
                nbr[v][k] = e[0];
                bflags[v][k] = e[1];
                bidx[v][k] = e[2];
            }
            hAtoms[v] = new int[hl[v].size()];
            for (int k = 0; k < hAtoms[v].length; k++) {
                hAtoms[v][k] = hl[v].get(k).intValue();
            }
            hTotal[v] = (int) atoms[v].getImplicitHcount() + hAtoms[v].length;
        }
        frag = new int[n];
        java.util.Arrays.fill(frag, -1);
        int f = 0;
        int[] stack = new int[n];
        for (int s = 0; s < n; s++) {
            if (frag[s] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = s;
            frag[s] = f;
            while (sp > 0) {
                int v = stack[--sp];
                for (int w : nbr[v]) {
                    if (frag[w] < 0) {
                        frag[w] = f;
                        stack[sp++] = w;
                    }
                }
            }
            f++;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T>[] newLists(int n) {
        ArrayList<T>[] a = new ArrayList[n];
        for (int i = 0; i < n; i++) {
            a[i] = new ArrayList<T>();
        }
        return a;
    }

    /**
     * The position of node w among the neighbours of v, -1 if they are not bonded.
     */
    int pos(int v, int w) {
        int[] a = nbr[v];
        for (int k = 0; k < a.length; k++) {
            if (a[k] == w) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The size of the smallest ring through the k-th bond of node v, 0 for a chain bond.
     */
    int ringSize(int v, int k) {
        if (ringSize == null) {
            ringSize = new int[n][];
            for (int i = 0; i < n; i++) {
                ringSize[i] = new int[nbr[i].length];
                java.util.Arrays.fill(ringSize[i], -1);
            }
        }
        if (ringSize[v][k] < 0) {
            int w = nbr[v][k];
            // Shortest path from v to w that avoids the bond itself.
            int[] dist = new int[n];
            java.util.Arrays.fill(dist, -1);
            int[] queue = new int[n];
            int qh = 0, qt = 0;
            queue[qt++] = v;
            dist[v] = 0;
            int size = 0;
            while (qh < qt && size == 0) {
                int x = queue[qh++];
                for (int j = 0; j < nbr[x].length; j++) {
                    int y = nbr[x][j];
                    if ((x == v && y == w) || dist[y] >= 0) {
                        continue;
                    }
                    dist[y] = dist[x] + 1;
                    if (y == w) {
                        size = dist[y] + 1;
                        break;
                    }
                    queue[qt++] = y;
                }
            }
            ringSize[v][k] = size;
            ringSize[w][pos(w, v)] = size;
        }
        return ringSize[v][k];
    }

    /**
     * The number of ring bonds of node v.
     */
    int ringBondCount(int v) {
        int c = 0;
        for (int k = 0; k < nbr[v].length; k++) {
            if (ringSize(v, k) > 0) {
                c++;
            }
        }
        return c;
    }
}
