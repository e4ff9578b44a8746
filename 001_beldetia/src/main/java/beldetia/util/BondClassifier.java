package beldetia.util;

/**
 * Ring and chain classification of the atoms and bonds of a molecule graph, found by one
 * depth-first search. The atoms are numbered in depth-first preorder, each connected component
 * (a depth-first tree) taking a contiguous range of numbers that starts at its root, and each
 * subtree taking a contiguous range that starts at its own root. A bond is a ring bond if it is
 * not a bridge of the graph; a ring atom has at least one ring bond.
 */
public class BondClassifier {
    private final int[][] ctab;
    private final int[] atom2dfs;
    private final int[] dfs2atom;
    private final int[] rootdfs;
    private final int[] low;
    private final int[] parent;
    private final boolean[] ringAtom;

    /**
     * Classifies the graph given by its connection table: ctab[i] lists the neighbour atom
     * indexes of atom i.
     */
    public BondClassifier(int[][] ctab) {
        this.ctab = ctab;
        int n = ctab.length;
        atom2dfs = new int[n];
        dfs2atom = new int[n];
        rootdfs = new int[n];
        low = new int[n];
        parent = new int[n];
        ringAtom = new boolean[n];
        java.util.Arrays.fill(atom2dfs, -1);
        int count = 0;
        int[] stack = new int[n];
        int[] next = new int[n];
        for (int r = 0; r < n; r++) {
            if (atom2dfs[r] >= 0) {
                continue;
            }
            int root = count;
            parent[r] = -1;
            atom2dfs[r] = low[r] = count;
            dfs2atom[count++] = r;
            rootdfs[r] = root;
            int sp = 0;
            stack[sp++] = r;
            next[r] = 0;
            while (sp > 0) {
                int a = stack[sp - 1];
                if (next[a] < ctab[a].length) {
                    int b = ctab[a][next[a]++];
                    if (atom2dfs[b] < 0) {
                        parent[b] = a;
                        atom2dfs[b] = low[b] = count;
                        dfs2atom[count++] = b;
                        rootdfs[b] = root;
                        next[b] = 0;
                        stack[sp++] = b;
                    } else if (b != parent[a]) {
                        low[a] = Math.min(low[a], atom2dfs[b]);
                    }
                } else {
                    sp--;
                    int p = parent[a];
                    if (p >= 0) {
                        low[p] = Math.min(low[p], low[a]);
                    }
                }
            }
        }
        for (int a = 0; a < n; a++) {
            for (int k = 0; k < ctab[a].length; k++) {
                if (isRingBond(a, ctab[a][k])) {
                    ringAtom[a] = true;
                    break;
                }
            }
        }
    }

    /**
     * Tells whether the bond between two bonded atoms lies in a ring.
     */
    public boolean isRingBond(int a1, int a2) {
        // a tree edge is a bridge when the child's subtree has no back edge above the child
        if (parent[a2] == a1) {
            return low[a2] < atom2dfs[a2];
        }
        if (parent[a1] == a2) {
            return low[a1] < atom2dfs[a1];
        }
        return true; // a back edge closes a ring
    }

    /**
     * Tells whether the atom is in a ring.
     */
    public boolean isRingAtom(int a) {
        return ringAtom[a];
    }

    /**
     * Returns the atom with the given depth-first number.
     */
    public int getAtomIndex(int dfs) {
        return dfs2atom[dfs];
    }

    /**
     * Returns the depth-first number of the root of the atom's component.
     */
    public int getRootDFS(int a) {
        return rootdfs[a];
    }
}
