package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.IdentityHashMap;

/**
 * Hashed path fingerprints for screening: every linear path of the heavy-atom graph up to a
 * given number of bonds is written as a string of atom and bond codes (in the smaller of its two
 * directions), and the hash of that string sets a few bits of the fingerprint. A substructure
 * therefore sets no bit that its superstructures lack.
 */
public class ScreenMol {

    private ScreenMol() {
    }

    /**
     * Generates a path fingerprint.
     *
     * @param mol the molecule
     * @param bytes the fingerprint length in bytes
     * @param bonds the longest path, in bonds
     * @param bits the bits set by each path
     * @param atomLevel 1 atoms coded by element, 2 by element, charge and aromaticity
     * @param ringInfo whether bonds are coded as ring or chain bonds
     * @return the fingerprint
     */
    public static byte[] fingerprint(Molecule mol, int bytes, int bonds, int bits, int atomLevel,
            boolean ringInfo) {
        return fingerprint(new Graph(mol, null), bytes, bonds, bits, atomLevel, ringInfo);
    }

    /**
     * As {@link #fingerprint(Molecule, int, int, int, int, boolean)}, on a prepared graph.
     */
    static byte[] fingerprint(Graph g, int bytes, int bonds, int bits, int atomLevel,
            boolean ringInfo) {
        byte[] fp = new byte[bytes];
        int nbits = bytes * 8;
        if (nbits == 0) {
            return fp;
        }
        int[] atomCode = new int[g.n];
        for (int v = 0; v < g.n; v++) {
            atomCode[v] = g.atomCode(v, atomLevel);
        }
        int[][] bondCode = new int[g.n][];
        for (int v = 0; v < g.n; v++) {
            bondCode[v] = new int[g.nbr[v].length];
            for (int k = 0; k < g.nbr[v].length; k++) {
                int type = g.bflags[v][k] & 7;
                bondCode[v][k] = ringInfo ? type + (g.inRing(v, k) ? 8 : 0) : type;
            }
        }
        int[] path = new int[bonds + 1];
        int[] codes = new int[2 * bonds + 1];
        boolean[] onPath = new boolean[g.n];
        for (int v = 0; v < g.n; v++) {
            path[0] = v;
            codes[0] = atomCode[v];
            onPath[v] = true;
            walk(g, atomCode, bondCode, path, codes, onPath, 0, bonds, bits, fp, nbits);
            onPath[v] = false;
        }
        return fp;
    }

    private static void walk(Graph g, int[] atomCode, int[][] bondCode, int[] path, int[] codes,
            boolean[] onPath, int len, int maxLen, int bits, byte[] fp, int nbits) {
        // Each path is met from both ends; it is set from the end whose code string is smaller.
        if (compareReversed(codes, 2 * len + 1) <= 0) {
            long h = hash(codes, 2 * len + 1);
            for (int i = 0; i < bits; i++) {
                h = mix(h + i);
                int bit = (int) ((h >>> 1) % nbits);
                fp[bit >> 3] |= (byte) (1 << (bit & 7));
            }
        }
        if (len == maxLen) {
            return;
        }
        int v = path[len];
        for (int k = 0; k < g.nbr[v].length; k++) {
            int w = g.nbr[v][k];
            if (onPath[w]) {
                continue;
            }
            onPath[w] = true;
            path[len + 1] = w;
            codes[2 * len + 1] = bondCode[v][k];
            codes[2 * len + 2] = atomCode[w];
            walk(g, atomCode, bondCode, path, codes, onPath, len + 1, maxLen, bits, fp, nbits);
            onPath[w] = false;
        }
    }

    private static int compareReversed(int[] c, int n) {
        for (int i = 0; i < n; i++) {
            int a = c[i], b = c[n - 1 - i];
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static long hash(int[] c, int n) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < n; i++) {
            h ^= c[i];
            h *= 0x100000001b3L;
        }
        return h;
    }

    static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    /**
     * The heavy-atom graph of a molecule (hydrogens, other than those bound only to hydrogen,
     * are left out; they count in the hydrogen number of their neighbour).
     */
    static final class Graph {
        final int n;
        final MolAtom[] atoms;
        final int[] hcount;
        final int[][] nbr, bflags;
        final boolean[] aromatic;
        private int[][] ring;

        /**
         * @param mol the molecule
         * @param only atom indices to keep, or null for all
         */
        Graph(Molecule mol, int[] only) {
            int na = mol.getAtomCount();
            boolean[] keep = new boolean[na];
            if (only == null) {
                java.util.Arrays.fill(keep, true);
            } else {
                for (int a : only) {
                    if (a >= 0 && a < na) {
                        keep[a] = true;
                    }
                }
            }
            IdentityHashMap<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
            MolAtom[] all = new MolAtom[na];
            for (int i = 0; i < na; i++) {
                all[i] = mol.getAtom(i);
                index.put(all[i], Integer.valueOf(i));
            }
            int nb = mol.getBondCount();
            int[] b1 = new int[nb], b2 = new int[nb];
            boolean[] drop = new boolean[na];
            int[] extraH = new int[na];
            for (int i = 0; i < nb; i++) {
                MolBond b = mol.getBond(i);
                Integer i1 = index.get(b.getAtom1()), i2 = index.get(b.getAtom2());
                b1[i] = i1 == null ? -1 : i1.intValue();
                b2[i] = i2 == null ? -1 : i2.intValue();
            }
            for (int i = 0; i < na; i++) {
                if (all[i].getAtno() == 1 && all[i].getMassno() == 0 && all[i].getCharge() == 0) {
                    boolean heavyNeighbour = false;
                    for (int k = 0; k < all[i].getBondCount(); k++) {
                        if (all[i].getBond(k).getOtherAtom(all[i]).getAtno() != 1) {
                            heavyNeighbour = true;
                        }
                    }
                    drop[i] = heavyNeighbour && all[i].getBondCount() == 1;
                }
            }
            int[] node = new int[na];
            int c = 0;
            for (int i = 0; i < na; i++) {
                node[i] = drop[i] || !keep[i] ? -1 : c++;
            }
            n = c;
            atoms = new MolAtom[n];
            hcount = new int[n];
            aromatic = new boolean[n];
            int[] deg = new int[n];
            for (int i = 0; i < nb; i++) {
                if (b1[i] < 0 || b2[i] < 0) {
                    continue;
                }
                if (drop[b1[i]] && node[b2[i]] >= 0) {
                    extraH[b2[i]]++;
                } else if (drop[b2[i]] && node[b1[i]] >= 0) {
                    extraH[b1[i]]++;
                } else if (node[b1[i]] >= 0 && node[b2[i]] >= 0) {
                    deg[node[b1[i]]]++;
                    deg[node[b2[i]]]++;
                }
            }
            nbr = new int[n][];
            bflags = new int[n][];
            for (int i = 0; i < na; i++) {
                if (node[i] >= 0) {
                    int v = node[i];
                    atoms[v] = all[i];
                    hcount[v] = (int) all[i].getImplicitHcount() + extraH[i];
                    nbr[v] = new int[deg[v]];
                    bflags[v] = new int[deg[v]];
                    deg[v] = 0;
                }
            }
            for (int i = 0; i < nb; i++) {
                if (b1[i] < 0 || b2[i] < 0 || node[b1[i]] < 0 || node[b2[i]] < 0) {
                    continue;
                }
                int u = node[b1[i]], v = node[b2[i]];
                int f = mol.getBond(i).getFlags();
                nbr[u][deg[u]] = v;
                bflags[u][deg[u]++] = f;
                nbr[v][deg[v]] = u;
                bflags[v][deg[v]++] = f;
                if ((f & 7) == 4) {
                    aromatic[u] = true;
                    aromatic[v] = true;
                }
            }
        }

        int atomCode(int v, int level) {
            int code = atoms[v].getAtno();
            if (level >= 2) {
                code = code * 2 + (aromatic[v] ? 1 : 0);
                code = code * 16 + (atoms[v].getCharge() + 8);
            }
            return code;
        }

        /**
         * Whether the k-th bond of node v is in a ring (its ends stay connected without it).
         */
        boolean inRing(int v, int k) {
            if (ring == null) {
                ring = new int[n][];
                for (int i = 0; i < n; i++) {
                    ring[i] = new int[nbr[i].length];
                    java.util.Arrays.fill(ring[i], -1);
                }
            }
            if (ring[v][k] < 0) {
                int w = nbr[v][k];
                boolean[] seen = new boolean[n];
                int[] stack = new int[n];
                int sp = 0;
                stack[sp++] = v;
                seen[v] = true;
                boolean found = false;
                while (sp > 0 && !found) {
                    int x = stack[--sp];
                    for (int y : nbr[x]) {
                        if ((x == v && y == w) || seen[y]) {
                            continue;
                        }
                        if (y == w) {
                            found = true;
                            break;
                        }
                        seen[y] = true;
                        stack[sp++] = y;
                    }
                }
                ring[v][k] = found ? 1 : 0;
                for (int j = 0; j < nbr[w].length; j++) {
                    if (nbr[w][j] == v) {
                        ring[w][j] = ring[v][k];
                    }
                }
            }
            return ring[v][k] == 1;
        }
    }
}
