package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * Coordinate helpers of the editor and the standardizer: saving and restoring coordinates,
 * scoring the overlap of a fragment with a molecule, rotation about a bond, the drawing of
 * unspecified double bond geometry, and the placing of reaction and R-group components side by
 * side.
 */
public class CleanUtil {

    /** Bond type mask and stereo bits of the bond flags. */
    private static final int TYPE_MASK = 7;
    private static final int STEREO1_MASK = 0x18;
    private static final int STEREO1_EITHER = 0x18;
    private static final int STEREO2_MASK = 0xe0;
    private static final int CT_UNSPEC = 0x60;
    private static final int STEREO_MASK = STEREO1_MASK | STEREO2_MASK;

    /** Bond length used when a molecule has no bond to measure. */
    private static final double DEFAULT_BOND_LENGTH = 1.54;

    private CleanUtil() {
    }

    // ---- coordinates ----

    /**
     * Returns an array large enough for the coordinates of the graph's atoms.
     */
    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        return new double[3 * g.getAtomCount()];
    }

    /**
     * Copies the atom coordinates into the array (x, y, z of each atom in turn).
     */
    public static void saveCoords(MoleculeGraph g, double[] c) {
        int n = g.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            c[3 * i] = a.getX();
            c[3 * i + 1] = a.getY();
            c[3 * i + 2] = a.getZ();
        }
    }

    /**
     * Sets the atom coordinates from an array filled by {@link #saveCoords}.
     */
    public static void restoreCoords(MoleculeGraph g, double[] c) {
        int n = g.getAtomCount();
        for (int i = 0; i < n; i++) {
            g.getAtom(i).setXYZ(c[3 * i], c[3 * i + 1], c[3 * i + 2]);
        }
    }

    /**
     * Scores how badly the atoms of a fragment crowd those of a molecule: each pair of a molecule
     * atom and a fragment atom closer than a bond length adds (L/d)^2 - 1, where L is the mean
     * bond length of the molecule and d the distance (at least L/100). Atoms of the fragment that
     * are also in the molecule are not scored.
     *
     * @param mol the molecule
     * @param frag the fragment placed near it
     * @param molSkip indexes of molecule atoms left out, or null
     * @param fragSkip indexes of fragment atoms left out, or null
     * @return 0 when no atoms are too close, larger for worse overlaps
     */
    public static double calcBadness(MoleculeGraph mol, MoleculeGraph frag, int[] molSkip,
                                     int[] fragSkip) {
        double len = meanBondLength(mol);
        double min = len / 100;
        double badness = 0;
        int n = mol.getAtomCount();
        int m = frag.getAtomCount();
        boolean[] skipM = mask(n, molSkip);
        boolean[] skipF = mask(m, fragSkip);
        for (int j = 0; j < m; j++) {
            MolAtom b = frag.getAtom(j);
            if (skipF[j] || mol.contains(b)) {
                continue;
            }
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                if (skipM[i] || a == b) {
                    continue;
                }
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d < len) {
                    d = Math.max(d, min);
                    badness += (len * len) / (d * d) - 1;
                }
            }
        }
        return badness;
    }

    private static boolean[] mask(int n, int[] indexes) {
        boolean[] b = new boolean[n];
        if (indexes != null) {
            for (int k = 0; k < indexes.length; k++) {
                if (indexes[k] >= 0 && indexes[k] < n) {
                    b[indexes[k]] = true;
                }
            }
        }
        return b;
    }

    private static double meanBondLength(MoleculeGraph g) {
        double sum = 0;
        int k = 0;
        for (int i = 0; i < g.getBondCount(); i++) {
            double l = g.getBond(i).getLength();
            if (l > 0) {
                sum += l;
                k++;
            }
        }
        return k == 0 ? DEFAULT_BOND_LENGTH : sum / k;
    }

    /**
     * Returns the rotation by the given angle (radians) about the axis of a bond.
     */
    public static CTransform3D createRotationAboutBond(MolBond b, double angle) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        CTransform3D t = new CTransform3D();
        t.setRotation(a2.getX() - a1.getX(), a2.getY() - a1.getY(), a2.getZ() - a1.getZ(), angle);
        t.setRotationCenter(new DPoint3(a1.getX(), a1.getY(), a1.getZ()));
        return t;
    }

    // ---- unspecified double bond geometry ----

    /**
     * Draws each double bond of unspecified geometry (cis/trans flags both set, or a crossed
     * double bond) with a wavy single bond: a single bond at one of its ends, without stereo
     * flags, gets the "either" flag and starts at the double bond atom; the double bond is drawn
     * plain, keeping the unspecified cis/trans flags.
     */
    public static void setCTWigglyBond(Molecule mol) {
        int n = mol.getBondCount();
        for (int i = 0; i < n; i++) {
            MolBond b = mol.getBond(i);
            if (!isUnspecifiedDouble(mol, b)) {
                continue;
            }
            b.setFlags(CT_UNSPEC, STEREO_MASK);
            if (findWiggly(mol, b) != null) {
                continue;
            }
            MolBond w = findPlainSingle(mol, b, b.getAtom1());
            MolAtom end = b.getAtom1();
            if (w == null) {
                w = findPlainSingle(mol, b, b.getAtom2());
                end = b.getAtom2();
            }
            if (w != null) {
                if (w.getAtom1() != end) {
                    w.swap();
                }
                w.setFlags(STEREO1_EITHER, STEREO1_MASK);
            }
        }
    }

    /**
     * Draws each double bond of unspecified geometry (cis/trans flags both set, or a wavy single
     * bond at one of its ends) as a crossed double bond; the wavy single bonds become plain.
     */
    public static void setCTCrossedBond(Molecule mol) {
        int n = mol.getBondCount();
        for (int i = 0; i < n; i++) {
            MolBond b = mol.getBond(i);
            if (!isUnspecifiedDouble(mol, b)) {
                continue;
            }
            MolBond w;
            while ((w = findWiggly(mol, b)) != null) {
                w.setFlags(0, STEREO1_MASK);
            }
            b.setFlags(STEREO1_EITHER | CT_UNSPEC, STEREO_MASK);
        }
    }

    private static boolean isUnspecifiedDouble(Molecule mol, MolBond b) {
        if ((b.getFlags() & TYPE_MASK) != MolBond.DOUBLE) {
            return false;
        }
        int f = b.getFlags();
        return (f & CT_UNSPEC) == CT_UNSPEC || (f & STEREO1_MASK) == STEREO1_EITHER
            || findWiggly(mol, b) != null;
    }

    /** A single bond with the "either" flag that starts at an end of the double bond. */
    private static MolBond findWiggly(Molecule mol, MolBond db) {
        MolAtom[] ends = {db.getAtom1(), db.getAtom2()};
        for (int e = 0; e < 2; e++) {
            MolAtom a = ends[e];
            for (int k = 0; k < a.getEdgeCount(); k++) {
                MolBond w = (MolBond) a.getEdge(k);
                if (w != db && w.getAtom1() == a && (w.getFlags() & TYPE_MASK) == MolBond.SINGLE
                    && (w.getFlags() & STEREO1_MASK) == STEREO1_EITHER && mol.contains(w.getAtom2())) {
                    return w;
                }
            }
        }
        return null;
    }

    /** A single bond without stereo flags at the given end of the double bond. */
    private static MolBond findPlainSingle(Molecule mol, MolBond db, MolAtom a) {
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond w = (MolBond) a.getEdge(k);
            if (w != db && (w.getFlags() & TYPE_MASK) == MolBond.SINGLE
                && (w.getFlags() & STEREO1_MASK) == 0 && mol.contains(w.getOtherAtom(a))) {
                return w;
            }
        }
        return null;
    }

    // ---- component arrangement ----

    /**
     * Places the components of a reaction (reactants, the arrow with the agents above it,
     * products) or of an R-group molecule (the root, then each R-group's members in a column)
     * side by side from left to right, each centred on the x axis. Other molecules, and molecules
     * without coordinates, are left unchanged.
     */
    public static void arrangeComponents(Molecule mol) {
        if (mol.getDim() == 0) {
            return;
        }
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            arrangeReaction(rxn);
        } else if (mol instanceof RgMolecule) {
            arrangeRgMolecule((RgMolecule) mol);
        }
    }

    private static void arrangeReaction(RxnMolecule rxn) {
        double len = meanBondLength(rxn);
        double gap = 1.5 * len;
        double x = 0;
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            x = place(rxn.getReactant(i), x, 0, gap);
        }
        double agentsWidth = 0;
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            double[] bb = bounds(rxn.getAgent(i));
            if (bb != null) {
                agentsWidth += bb[1] - bb[0] + (agentsWidth > 0 ? gap : 0);
            }
        }
        double arrowLength = Math.max(3 * len, agentsWidth + gap);
        double ax = x;
        double cx = ax + (arrowLength - agentsWidth) / 2;
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            MoleculeGraph g = rxn.getAgent(i);
            double[] bb = bounds(g);
            if (bb != null) {
                translate(g, cx - bb[0], 0.5 * len - bb[2]);
                cx += bb[1] - bb[0] + gap;
            }
        }
        rxn.setReactionArrow(new DPoint3[] {new DPoint3(ax, 0, 0), new DPoint3(ax + arrowLength, 0, 0)});
        x = ax + arrowLength + gap;
        for (int i = 0; i < rxn.getProductCount(); i++) {
            x = place(rxn.getProduct(i), x, 0, gap);
        }
    }

    private static void arrangeRgMolecule(RgMolecule rg) {
        double len = meanBondLength(rg.getRoot());
        double gap = 1.5 * len;
        double x = place(rg.getRoot(), 0, 0, gap);
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            double y = 0;
            double width = 0;
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                MoleculeGraph g = rg.getRgroupMember(i, j);
                double[] bb = bounds(g);
                if (bb == null) {
                    continue;
                }
                translate(g, x - bb[0], y - bb[3]);
                y -= bb[3] - bb[2] + gap;
                width = Math.max(width, bb[1] - bb[0]);
            }
            if (width > 0) {
                x += width + gap;
            }
        }
    }

    /** Moves a component to start at x, centred on y; returns the x where the next one starts. */
    private static double place(MoleculeGraph g, double x, double y, double gap) {
        double[] bb = bounds(g);
        if (bb == null) {
            return x;
        }
        translate(g, x - bb[0], y - (bb[2] + bb[3]) / 2);
        return x + (bb[1] - bb[0]) + gap;
    }

    /** {minX, maxX, minY, maxY}, or null for no atoms. */
    private static double[] bounds(MoleculeGraph g) {
        int n = g.getAtomCount();
        if (n == 0) {
            return null;
        }
        double[] bb = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            bb[0] = Math.min(bb[0], a.getX());
            bb[1] = Math.max(bb[1], a.getX());
            bb[2] = Math.min(bb[2], a.getY());
            bb[3] = Math.max(bb[3], a.getY());
        }
        return bb;
    }

    private static void translate(MoleculeGraph g, double dx, double dy) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
        }
    }
}
