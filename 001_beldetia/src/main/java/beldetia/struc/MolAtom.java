package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import beldetia.struc.sgroup.SgroupAtom;

/**
 * An atom. The atomic number is an element (1 to 109) or one of the special codes:
 * 110 atom list, 238 NOT list, 111 lone pair, 112 any atom, 113 neither C nor H,
 * 115 R-group atom, 116 S-group atom ({@link SgroupAtom}), 117 pseudo (alias) atom,
 * 207 SMARTS query atom, 0, 209 and 210 property atoms (210 free valence).
 * <p>
 * The implicit hydrogen count follows the standard valences of the element unless it is
 * set with {@link #setImplicitHcount(int)}; it is recomputed when the atom or its bonds
 * change. The flag word holds the tetrahedral parity in bits 4-6 (16 odd, 32 even,
 * 48 either).
 */
public class MolAtom extends CNode {
    /** Atom list code. */
    static final int LIST = 110;
    /** NOT list code. */
    static final int NOTLIST = 238;
    /** Lone pair code. */
    static final int LONE_PAIR = 111;
    /** Any atom code. */
    static final int ANY = 112;
    /** Hetero atom (not C or H) code. */
    static final int HETERO = 113;
    /** R-group atom code. */
    static final int RGROUP = 115;
    /** Pseudo atom code. */
    static final int PSEUDO = 117;
    /** SMARTS query atom code. */
    static final int SMARTS = 207;

    /** Parity bits of the flag word. */
    static final int PARITY_MASK = 0x70;
    static final int PARITY_ODD = 16;
    static final int PARITY_EVEN = 32;

    int atno;
    double x, y, z;
    int charge;
    int massno;
    int radical;
    int atomMap;
    int flags;
    int implicitH;
    boolean hFixed;
    boolean hDirty = true;
    boolean valenceError;
    String aliasstr;
    String querystr;
    String extraLabel;
    long extraLabelColor = -1;
    int[] list;
    LinkedHashMap<String, Object> qprops;
    int queryAromaticity;
    int valenceProp = -1;
    int rgroup;
    int setSeq;
    boolean selected;
    int stereoGroupType;
    int stereoGroupNumber;
    int reactionStereo;
    int attach;
    Sgroup attachSgroup;
    int minRep = 1;
    int maxRep = 1;
    int[] linkOuters = {-1, -1};
    int hybridization;
    int[] corners;
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A carbon atom at the given 2D position.
     */
    public MolAtom(double x, double y) {
        this(6, x, y, 0);
    }

    // ---- element data (static) ----

    public static String symbolOf(int atno) {
        return PeriodicSystem.getSymbol(atno);
    }

    public static String nameOf(int atno) {
        return PeriodicSystem.getName(atno);
    }

    /**
     * The atomic number of an element symbol, 0 if unknown.
     */
    public static int numOf(String sym) {
        return PeriodicSystem.numOf(sym);
    }

    public static int getColumn(int atno) {
        return PeriodicSystem.getColumn(atno);
    }

    /**
     * Pauling electronegativity in tenths (25 for 2.5), 0 if unknown.
     */
    public static int electronegOf(int atno) {
        return (int) Math.round(PeriodicSystem.electronegativity(atno) * 10);
    }

    /**
     * The number of common oxidation states of the element.
     */
    public static int numoxstatesOf(int atno) {
        return PeriodicSystem.oxidationStates(atno).length;
    }

    /**
     * The i-th common oxidation state, ascending.
     */
    public static int oxstateOf(int atno, int i) {
        return PeriodicSystem.oxidationStates(atno)[i];
    }

    // ---- identity ----

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        changed();
    }

    /**
     * The symbol: element symbol, "R" with the R-group number, or the special code's symbol.
     */
    public String getSymbol() {
        if (atno == RGROUP && rgroup > 0) {
            return "R" + rgroup;
        }
        return PeriodicSystem.getSymbol(atno);
    }

    /**
     * The label drawn for the atom: the alias string if set, otherwise the symbol, with
     * the mass number in front when <code>isotopes</code> is positive and a mass number is set.
     * The last two arguments (display context) may be null.
     */
    public String getAtomSymbol(int isotopes, int hlevel, Object font, Object context) {
        if (aliasstr != null) {
            return aliasstr;
        }
        String s = getSymbol();
        if (isotopes > 0 && massno > 0) {
            s = massno + s;
        }
        return s;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
        changed();
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
    }

    /**
     * Radical: 0 none, 1 monovalent (doublet), 2 divalent singlet, 3 divalent triplet.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        changed();
    }

    /**
     * The atomic mass: the isotope's exact mass when a mass number is set, otherwise the
     * standard atomic mass.
     */
    public double getMass() {
        if (massno > 0) {
            return PeriodicSystem.isotopeMass(atno, massno);
        }
        return PeriodicSystem.mass(atno);
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    /**
     * Elements and R-group atoms may carry atom maps.
     */
    public boolean isMappable() {
        return (atno >= 1 && atno <= PeriodicSystem.MAX_ELEMENT) || atno == RGROUP || atno == ANY
            || atno == HETERO || atno == LIST || atno == NOTLIST;
    }

    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /**
     * Query atoms: special query codes, lists, query strings or query properties.
     */
    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO || atno == SMARTS
            || querystr != null || isQProp() || queryAromaticity != 0 || valenceProp >= 0;
    }

    // ---- flags and simple properties ----

    public int getFlags() {
        return flags;
    }

    public void setFlags(int v, int mask) {
        flags = (flags & ~mask) | (v & mask);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public void clearExtraLabel() {
        extraLabel = null;
        extraLabelColor = -1;
    }

    public void setExtraLabelColor(long c) {
        extraLabelColor = c;
    }

    /**
     * The elements of an atom list (110) or NOT list (238).
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    /**
     * Attachment point order (0 none, 1 first, 2 second, 3 both).
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    /**
     * Sets the attachment point order belonging to an S-group.
     */
    public void setAttach(int a, Sgroup sg) {
        attach = a;
        attachSgroup = sg;
    }

    public int getMinRepetitions() {
        return minRep;
    }

    public void setMinRepetitions(int n) {
        minRep = n;
    }

    public int getMaxRepetitions() {
        return maxRep;
    }

    public void setMaxRepetitions(int n) {
        maxRep = n;
    }

    /**
     * The ligand index of the i-th (0 or 1) outer atom of a link node, -1 if not set.
     */
    public int getLinkNodeOuterAtom(int i) {
        return linkOuters[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkOuters[i] = ligandIndex;
    }

    /**
     * Bounding box of the drawn label in screen coordinates.
     */
    public void setCorners(int x1, int y1, int x2, int y2) {
        corners = new int[] {x1, y1, x2, y2};
    }

    /**
     * Hybridization computed by {@link Molecule#calcHybridization()}: 0 unknown,
     * 2 sp, 3 sp2, 4 sp3.
     */
    public int getHybridizationState() {
        return hybridization;
    }

    // ---- query properties ----

    /**
     * A query property value (Integer or String), or null.
     */
    public Object getQProp(String name) {
        return qprops == null ? null : qprops.get(name);
    }

    /**
     * An integer query property, -1 if not set.
     */
    public int getQPropAsInt(String name) {
        Object o = getQProp(name);
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        if (o != null) {
            try {
                return Integer.parseInt(o.toString());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public void setQProp(String name, int v) {
        if (qprops == null) {
            qprops = new LinkedHashMap<String, Object>();
        }
        qprops.put(name, Integer.valueOf(v));
    }

    /**
     * Sets a string query property; null removes it.
     */
    public void setQProp(String name, String v) {
        if (v == null) {
            if (qprops != null) {
                qprops.remove(name);
            }
            return;
        }
        if (qprops == null) {
            qprops = new LinkedHashMap<String, Object>();
        }
        qprops.put(name, v);
    }

    public boolean isQProp() {
        return qprops != null && !qprops.isEmpty();
    }

    public String[] getQPropNames() {
        return qprops == null ? new String[0] : qprops.keySet().toArray(new String[qprops.size()]);
    }

    public void clearQProps() {
        qprops = null;
        queryAromaticity = 0;
        valenceProp = -1;
    }

    /**
     * Increments an integer query property (an unset one becomes 0).
     */
    public void incQProp(String name) {
        setQProp(name, getQPropAsInt(name) + 1);
    }

    /**
     * Decrements an integer query property; below 0 it is removed.
     */
    public void decQProp(String name) {
        int v = getQPropAsInt(name) - 1;
        if (v < 0) {
            setQProp(name, (String) null);
        } else {
            setQProp(name, v);
        }
    }

    /**
     * Query aromaticity: 0 none, 1 aliphatic, 2 aromatic.
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    /**
     * Steps the query aromaticity 0, 1, 2 and back to 0.
     */
    public void incQueryAromaticity() {
        queryAromaticity = (queryAromaticity + 1) % 3;
    }

    /**
     * Query valence, -1 if not set.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    public void incValenceProp() {
        valenceProp++;
    }

    public void decValenceProp() {
        if (valenceProp >= 0) {
            valenceProp--;
        }
    }

    // ---- coordinates ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double v) {
        x = v;
    }

    public void setY(double v) {
        y = v;
    }

    public void setZ(double v) {
        z = v;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    /**
     * Copies the location into <code>p</code>.
     */
    public void getLocation(DPoint3 p) {
        p.x = x;
        p.y = y;
        p.z = z;
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    // ---- bonds and neighbours ----

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getEdgeTo(MolAtom a) {
        return (MolBond) getEdgeTo((CNode) a);
    }

    public boolean isBoundTo(MolAtom a) {
        return getEdgeTo((CNode) a) != null;
    }

    /**
     * The ligand index of a neighbour, -1 if not bound.
     */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < getEdgeCount(); i++) {
            if (getLigand(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < getEdgeCount(); i++) {
            if (getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * The molecule graph owning this atom.
     */
    public Object getParent() {
        return parent;
    }

    // ---- hydrogens and valence ----

    /**
     * The number of hydrogen atoms bound explicitly.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            if (((MolAtom) getLigand(i)).atno == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * The number of implicit hydrogens (from the standard valences, or as set).
     */
    public int getImplicitHcount() {
        if (hDirty && !hFixed) {
            computeImplicitH();
        }
        return implicitH;
    }

    /**
     * Fixes the implicit hydrogen count.
     */
    public void setImplicitHcount(int n) {
        implicitH = n;
        hFixed = true;
        hDirty = false;
    }

    /**
     * The valence: the sum of bond orders (aromatic bonds counted as in a Kekule structure)
     * plus the hydrogens, implicit and explicit.
     */
    public int getValence() {
        return bondOrderSum() + getImplicitHcount();
    }

    /**
     * Recomputes the implicit hydrogen count and checks the valence against the element's
     * allowed valences (the result is kept in {@link #hasValenceError()}).
     */
    public void valenceCheck() {
        if (!hFixed) {
            computeImplicitH();
        } else {
            int[] v = Valences.allowed(this);
            int s = bondOrderSum() + implicitH + radicalElectrons();
            valenceError = v != null && s > v[v.length - 1];
        }
    }

    boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Sum of bond orders; aromatic bonds count 1 each plus 1 for an atom with two or more
     * of them (its double bond in a Kekule structure). A query bond "single or aromatic"
     * (SMARTS without bond symbol) between two aromatic query atoms counts as aromatic. Bonds
     * to lone pairs do not count.
     */
    int bondOrderSum() {
        int sum = 0, arom = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            if (((MolAtom) b.getOtherNode(this)).atno == LONE_PAIR) {
                continue;
            }
            int t = b.getType();
            if (isAromatic(b)) {
                arom++;
            } else if (t >= 1 && t <= 3) {
                sum += t;
            } else {
                sum += 1;
            }
        }
        sum += arom;
        if (arom >= 2) {
            sum += 1;
        }
        return sum;
    }

    int aromaticBondCount() {
        int n = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            if (isAromatic(getBond(i))) {
                n++;
            }
        }
        return n;
    }

    private boolean isAromatic(MolBond b) {
        return b.getType() == MolBond.AROMATIC || (b.getType() == 6 && queryAromaticity == 2
                && ((MolAtom) b.getOtherNode(this)).queryAromaticity == 2);
    }

    int radicalElectrons() {
        return radical == 0 ? 0 : (radical == 1 ? 1 : 2);
    }

    void computeImplicitH() {
        hDirty = false;
        int[] v = Valences.allowed(this);
        if (v == null) {
            implicitH = 0;
            valenceError = false;
            return;
        }
        int s = bondOrderSum() + radicalElectrons();
        int arom = aromaticBondCount();
        int h = -1;
        for (int i = 0; i < v.length; i++) {
            if (v[i] >= s) {
                h = v[i] - s;
                break;
            }
        }
        if (arom >= 2) {
            // an aromatic atom either takes part with a double bond or gives a lone pair
            // (pyrrole N-H, furan O); the lone-pair form keeps a count already found that way
            // while the atom has no bond but its aromatic ones
            int lp = -1;
            for (int i = 0; i < v.length; i++) {
                if (v[i] >= s - 1) {
                    lp = v[i] - (s - 1);
                    break;
                }
            }
            if (h < 0 || (lp >= 0 && lp == implicitH && implicitH > 0 && lp != h
                    && arom == getEdgeCount())) {
                h = lp;
            }
        }
        valenceError = h < 0;
        implicitH = h < 0 ? 0 : h;
    }

    /**
     * Marks the implicit hydrogen count for recomputation.
     */
    void changed() {
        hDirty = true;
        if (parent != null) {
            parent.structureChanged();
        }
    }

    void addEdge(CEdge e) {
        super.addEdge(e);
        hDirty = true;
    }

    void removeEdge(CEdge e) {
        super.removeEdge(e);
        hDirty = true;
    }

    // ---- copying ----

    /**
     * Resets every property except the atomic number and the location.
     */
    public void clear() {
        MolAtom d = new MolAtom(atno, x, y, z);
        copyProperties(d);
        changed();
    }

    /**
     * Copies another atom's properties (not its bonds or parent) into this one.
     */
    public void set(MolAtom a) {
        double ox = x, oy = y, oz = z;
        copyProperties(a);
        x = ox;
        y = oy;
        z = oz;
        changed();
    }

    private void copyProperties(MolAtom a) {
        atno = a.atno;
        x = a.x;
        y = a.y;
        z = a.z;
        charge = a.charge;
        massno = a.massno;
        radical = a.radical;
        atomMap = a.atomMap;
        flags = a.flags;
        implicitH = a.implicitH;
        hFixed = a.hFixed;
        hDirty = true;
        aliasstr = a.aliasstr;
        querystr = a.querystr;
        extraLabel = a.extraLabel;
        extraLabelColor = a.extraLabelColor;
        list = a.list == null ? null : a.list.clone();
        qprops = a.qprops == null ? null : new LinkedHashMap<String, Object>(a.qprops);
        queryAromaticity = a.queryAromaticity;
        valenceProp = a.valenceProp;
        rgroup = a.rgroup;
        setSeq = a.setSeq;
        stereoGroupType = a.stereoGroupType;
        stereoGroupNumber = a.stereoGroupNumber;
        reactionStereo = a.reactionStereo;
        attach = a.attach;
        attachSgroup = a.attachSgroup;
        minRep = a.minRep;
        maxRep = a.maxRep;
        linkOuters = a.linkOuters.clone();
        hybridization = a.hybridization;
    }

    /**
     * A copy without bonds and parent.
     */
    public MolAtom clone() {
        MolAtom a = (MolAtom) super.clone();
        a.parent = null;
        a.list = list == null ? null : list.clone();
        a.qprops = qprops == null ? null : new LinkedHashMap<String, Object>(qprops);
        a.linkOuters = linkOuters.clone();
        a.corners = null;
        a.hDirty = true;
        return a;
    }

    public String toString() {
        return getSymbol();
    }
}
