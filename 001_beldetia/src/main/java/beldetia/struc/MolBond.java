package beldetia.struc;

/**
 * A bond. Its flag word holds:
 * type <code>&amp; 7</code> (0 any, 1 single, 2 double, 3 triple, 4 aromatic, 5 single or double,
 * 6 single or aromatic, 7 double or aromatic);
 * stereo1 <code>&amp; 0x18</code> (8 wedge up, 16 hashed down, 24 either);
 * stereo2 <code>&amp; 0xe0</code> (32 cis, 64 trans, 96 cis or trans, 128 unspecified);
 * <code>0x100</code> stereo care; topology <code>&amp; 0x600</code> (0x200 ring, 0x400 chain);
 * reaction centre <code>&amp; 0x1e000000</code>; <code>0x20000000</code> marks an arrow drawn
 * as a bond.
 */
public class MolBond extends CEdge {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    /** Aromatic bond type. */
    static final int AROMATIC = 4;

    static final int TYPE_MASK = 7;
    static final int STEREO1_MASK = 0x18;
    static final int UP = 8;
    static final int DOWN = 16;
    static final int STEREO2_MASK = 0xe0;
    static final int CIS = 32;
    static final int TRANS = 64;
    static final int ARROW = 0x20000000;

    int flags;
    int setSeq;
    MolAtom ctAtom1;
    MolAtom ctAtom4;
    /** The molecule owning the bond. */
    transient MoleculeGraph parent;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * A bond with the given flag word (a plain bond type is a flag word).
     */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2);
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return (MolAtom) node1;
    }

    public MolAtom getAtom2() {
        return (MolAtom) node2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return (MolAtom) getOtherNode(a);
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        setFlags(t, TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        typeChanged();
    }

    /**
     * Sets the bits of <code>mask</code> to those of <code>f</code>.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        typeChanged();
    }

    private void typeChanged() {
        if (node1 != null) {
            ((MolAtom) node1).changed();
        }
        if (node2 != null) {
            ((MolAtom) node2).changed();
        }
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isArrow() {
        return (flags & ARROW) != 0;
    }

    /**
     * Exchanges the two ends (the wedge then starts at the other atom).
     */
    public void swap() {
        CNode n = node1;
        node1 = node2;
        node2 = n;
        MolAtom c = ctAtom1;
        ctAtom1 = ctAtom4;
        ctAtom4 = c;
    }

    /**
     * The distance between the two atoms.
     */
    public double getLength() {
        return getAtom1().getLocation().distance(getAtom2().getLocation());
    }

    /**
     * The reference ligand of atom 1 for the cis/trans flags; by default the first
     * neighbour of atom 1 other than atom 2.
     */
    public MolAtom getCTAtom1() {
        if (ctAtom1 != null && ctAtom1.isBoundTo(getAtom1())) {
            return ctAtom1;
        }
        return firstOtherLigand(getAtom1(), getAtom2());
    }

    /**
     * The reference ligand of atom 2 for the cis/trans flags.
     */
    public MolAtom getCTAtom4() {
        if (ctAtom4 != null && ctAtom4.isBoundTo(getAtom2())) {
            return ctAtom4;
        }
        return firstOtherLigand(getAtom2(), getAtom1());
    }

    private static MolAtom firstOtherLigand(MolAtom a, MolAtom other) {
        if (a == null) {
            return null;
        }
        for (int i = 0; i < a.getEdgeCount(); i++) {
            MolAtom l = (MolAtom) a.getLigand(i);
            if (l != other && l.getAtno() != MolAtom.LONE_PAIR) {
                return l;
            }
        }
        return null;
    }

    /**
     * Sets the cis (32) or trans (64) flags relative to the ligands <code>a1</code> of atom 1
     * and <code>a4</code> of atom 2.
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int f) {
        ctAtom1 = a1;
        ctAtom4 = a4;
        setFlags(f, STEREO2_MASK);
    }

    /**
     * Cis (32) or trans (64) of a double bond from the coordinates, relative to the
     * reference ligands; 0 if it cannot be decided (no ligand, linear or collinear).
     */
    public int calcStereo2() {
        return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    int calcStereo2(MolAtom r1, MolAtom r4) {
        MolAtom a = getAtom1(), b = getAtom2();
        if (r1 == null || r4 == null || a == null || b == null) {
            return 0;
        }
        DPoint3 pa = a.getLocation(), pb = b.getLocation();
        double ux = pb.x - pa.x, uy = pb.y - pa.y, uz = pb.z - pa.z;
        double[] n1 = cross(ux, uy, uz, r1.getX() - pa.x, r1.getY() - pa.y, r1.getZ() - pa.z);
        double[] n4 = cross(ux, uy, uz, r4.getX() - pb.x, r4.getY() - pb.y, r4.getZ() - pb.z);
        double d = n1[0] * n4[0] + n1[1] * n4[1] + n1[2] * n4[2];
        double l = Math.sqrt((n1[0] * n1[0] + n1[1] * n1[1] + n1[2] * n1[2])
                             * (n4[0] * n4[0] + n4[1] * n4[1] + n4[2] * n4[2]));
        if (l < 1e-8 || Math.abs(d) < 1e-3 * l) {
            return 0;
        }
        return d > 0 ? CIS : TRANS;
    }

    private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
        return new double[] {ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    /**
     * A copy with the same ends and flags; the copy is in no molecule.
     */
    public MolBond clone() {
        MolBond b = (MolBond) super.clone();
        b.parent = null;
        return b;
    }
}
