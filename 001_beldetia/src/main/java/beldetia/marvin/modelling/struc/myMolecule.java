package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * The modelling package's molecule: a flat copy of a core molecule (graph) in arrays, with the
 * package's own atom and bond codes of {@link myMoleculeConstants}. Atom <code>i</code> is atom
 * <code>i</code> of the source molecule, bond <code>i</code> its bond <code>i</code>.
 */
public class myMolecule extends myMoleculeConstants {
    /** Number of atoms. */
    public int a;
    /** Number of bonds. */
    public int bonds;
    /** Atomic numbers. */
    public int[] anum;
    /** Formal charges. */
    public int[] charge;
    /** Coordinates, <code>coord[atom][xyz]</code>. */
    public double[][] coord;
    /** Bonded atoms, <code>bat[0][bond]</code> and <code>bat[1][bond]</code>. */
    public int[][] bat;
    /** Bond descriptors: B_O_* order codes and B_R_* ring flags. */
    public int[] bdesc;
    /** Atom flags: A_HS_* hybridization and A_T_* chain/ring type. */
    public int[] atomFlag;
    /** Neighbours of each atom. */
    public int[][] ctab;
    /** Bond index of each neighbour in {@link #ctab}. */
    public int[][] btab;
    /** Dreiding atom type names (e.g. "C_3", "C_R"), set by {@link #fillDreidingDescriptors()}. */
    public String[] dreidingType;
    /** Dimension of the source coordinates. */
    private int dim;
    private final MoleculeGraph orig;

    /**
     * Copies the atoms, bonds and coordinates of <code>m</code>; <code>debug</code> (may be null)
     * receives a printout of the result.
     */
    public myMolecule(MoleculeGraph m, debugPrintout debug) {
        orig = m;
        a = m.getAtomCount();
        bonds = m.getBondCount();
        dim = m.getDim();
        anum = new int[a];
        charge = new int[a];
        coord = new double[a][3];
        for (int i = 0; i < a; i++) {
            MolAtom at = m.getAtom(i);
            anum[i] = at.getAtno();
            charge[i] = at.getCharge();
            coord[i][0] = at.getX();
            coord[i][1] = at.getY();
            coord[i][2] = at.getZ();
        }
        bat = new int[2][bonds];
        bdesc = new int[bonds];
        int[] deg = new int[a];
        for (int i = 0; i < bonds; i++) {
            MolBond b = m.getBond(i);
            bat[0][i] = m.indexOf(b.getAtom1());
            bat[1][i] = m.indexOf(b.getAtom2());
            deg[bat[0][i]]++;
            deg[bat[1][i]]++;
            switch (b.getType()) {
                case 1: bdesc[i] = B_O_SINGLE; break;
                case 2: bdesc[i] = B_O_DOUBLE; break;
                case 3: bdesc[i] = B_O_TRIPLE; break;
                case 4: bdesc[i] = B_O_AROMATIC; break;
                default: bdesc[i] = B_O_UNKNOWN; break;
            }
        }
        ctab = new int[a][];
        btab = new int[a][];
        for (int i = 0; i < a; i++) {
            ctab[i] = new int[deg[i]];
            btab[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int i = 0; i < bonds; i++) {
            int a1 = bat[0][i], a2 = bat[1][i];
            btab[a1][deg[a1]] = i;
            ctab[a1][deg[a1]++] = a2;
            btab[a2][deg[a2]] = i;
            ctab[a2][deg[a2]++] = a1;
        }
        atomFlag = new int[a];
        for (int i = 0; i < a; i++) {
            atomFlag[i] = hybridization(i);
        }
        markRings();
        if (debug != null && debug.getWillPrint()) {
            printout(debug);
        }
    }

    private int hybridization(int i) {
        int doubles = 0, triples = 0, arom = 0;
        for (int b : btab[i]) {
            int o = bdesc[b] & 31;
            if (o == B_O_DOUBLE) doubles++;
            else if (o == B_O_TRIPLE) triples++;
            else if (o == B_O_AROMATIC) arom++;
        }
        if (anum[i] == 1) return A_HS_S;
        if (triples > 0 || doubles > 1) return A_HS_SP;
        if (doubles > 0 || arom > 0) return A_HS_SP2;
        return A_HS_SP3;
    }

    /** Marks ring bonds (B_R_INRING) and ring/chain atoms (A_T_*). */
    private void markRings() {
        for (int i = 0; i < bonds; i++) {
            // a bond is in a ring if its ends stay connected without it
            if (connectedWithout(bat[0][i], bat[1][i], i)) {
                bdesc[i] |= B_R_INRING;
            }
        }
        for (int i = 0; i < a; i++) {
            boolean ring = false, chain = false;
            for (int b : btab[i]) {
                if ((bdesc[b] & B_R_INRING) != 0) ring = true; else chain = true;
            }
            atomFlag[i] |= ring ? (chain ? A_T_IRBBA : A_T_RINGA) : A_T_CHAINA;
        }
    }

    private boolean connectedWithout(int from, int to, int skip) {
        boolean[] seen = new boolean[a];
        int[] stack = new int[a];
        int sp = 0;
        stack[sp++] = from;
        seen[from] = true;
        while (sp > 0) {
            int x = stack[--sp];
            for (int k = 0; k < ctab[x].length; k++) {
                if (btab[x][k] == skip) continue;
                int y = ctab[x][k];
                if (y == to) return true;
                if (!seen[y]) {
                    seen[y] = true;
                    stack[sp++] = y;
                }
            }
        }
        return false;
    }

    /**
     * Twice the bond order of bond i: 2 single, 3 aromatic, 4 double, 6 triple.
     */
    public int getBondOrder(int i) {
        switch (bdesc[i] & 31) {
            case B_O_DOUBLE: return 4;
            case B_O_TRIPLE: return 6;
            case B_O_AROMATIC: return 3;
            default: return 2;
        }
    }

    /** Bond orders of all bonds as {@link #getBondOrder(int)}. */
    public int[] getBondOrders() {
        int[] r = new int[bonds];
        for (int i = 0; i < bonds; i++) r[i] = getBondOrder(i);
        return r;
    }

    /** Bond list: <code>[bond][2]</code> atom pairs. */
    public int[][] getBList() {
        int[][] r = new int[bonds][2];
        for (int i = 0; i < bonds; i++) {
            r[i][0] = bat[0][i];
            r[i][1] = bat[1][i];
        }
        return r;
    }

    /** Bond order codes (B_O_*) of all bonds. */
    public int[] getBOlist() {
        int[] r = new int[bonds];
        for (int i = 0; i < bonds; i++) r[i] = bdesc[i] & 31;
        return r;
    }

    public int[][] getCtab() { return ctab; }

    public int[][] getBtab() { return btab; }

    public int[] getAtomNumbers() { return anum; }

    public int getAtomCount() { return a; }

    public int getDim() { return dim; }

    /** Bond length of bond i in the current coordinates. */
    public double getBlen(int i) {
        double s = 0;
        for (int k = 0; k < 3; k++) {
            double d = coord[bat[0][i]][k] - coord[bat[1][i]][k];
            s += d * d;
        }
        return Math.sqrt(s);
    }

    /** A copy of the source molecule with the current coordinates. */
    public Molecule getOriginalMolCopy() {
        Molecule m = new Molecule();
        orig.clonecopy(m);
        for (int i = 0; i < a; i++) {
            m.getAtom(i).setXYZ(coord[i][0], coord[i][1], coord[i][2]);
        }
        m.setDim(3);
        return m;
    }

    /**
     * Assigns the Dreiding atom types from element and hybridization: X_1, X_2, X_3, X_R
     * (resonant, for aromatic atoms), H_ and the halogens.
     */
    public void fillDreidingDescriptors() {
        dreidingType = new String[a];
        for (int i = 0; i < a; i++) {
            String el = beldetia.struc.PeriodicSystem.getSymbol(anum[i]);
            boolean arom = false;
            for (int b : btab[i]) {
                if ((bdesc[b] & 31) == B_O_AROMATIC) arom = true;
            }
            int hs = atomFlag[i] & A_HS_MASK;
            String t;
            if (anum[i] == 1 || anum[i] == 9 || anum[i] == 17 || anum[i] == 35 || anum[i] == 53) {
                t = el + "_";
            } else if (arom) {
                t = el + "_R";
            } else if (hs == A_HS_SP) {
                t = el + "_1";
            } else if (hs == A_HS_SP2) {
                t = el + "_2";
            } else {
                t = el + "_3";
            }
            dreidingType[i] = t;
        }
    }

    /** Prints atoms, types and bonds. */
    public void printout(debugPrintout debug) {
        debug.println("myMolecule: " + a + " atoms, " + bonds + " bonds");
        for (int i = 0; i < a; i++) {
            debug.println(i + " " + anum[i] + " " + (dreidingType == null ? "" : dreidingType[i]) + " "
                + debugPrintout.formatNumber(coord[i][0]) + " " + debugPrintout.formatNumber(coord[i][1])
                + " " + debugPrintout.formatNumber(coord[i][2]));
        }
        for (int i = 0; i < bonds; i++) {
            debug.println("bond " + bat[0][i] + "-" + bat[1][i] + " order " + getBondOrder(i));
        }
    }
}
