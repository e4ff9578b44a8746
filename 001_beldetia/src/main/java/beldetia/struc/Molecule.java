package beldetia.struc;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.TreeMap;
import java.util.Vector;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * A molecule: a molecular graph that owns its atoms and bonds, with S-groups,
 * properties (as in SDF data fields), a name and a comment.
 */
public class Molecule extends MoleculeGraph {
    ArrayList<Sgroup> sgroups = new ArrayList<Sgroup>();
    MPropertyContainer props = new MPropertyContainer();
    String name = "";
    String comment;
    String inputFormat;
    long startPosition = -1;
    long endPosition = -1;
    /** Parent structure (R-group or reaction) of a part, if any. */
    Molecule parentMolecule;
    /** S-groups expanded by setGUIContracted(false), contracted again by (true). */
    private transient ArrayList<Expandable> guiExpanded;

    public Molecule() {
    }

    /**
     * A molecule of one atom.
     */
    public Molecule(Molecule parent, MolAtom a) {
        parentMolecule = parent;
        add(a);
    }

    /**
     * A molecule of one bond with its atoms.
     */
    public Molecule(Molecule parent, MolBond b) {
        parentMolecule = parent;
        add(b);
    }

    MoleculeGraph newGraph() {
        return (MoleculeGraph) newInstance();
    }

    /**
     * An empty molecule of the same class.
     */
    public CGraph newInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return new Molecule();
        }
    }

    // ---- copying ----

    public Molecule clone() {
        Molecule m = (Molecule) newInstance();
        clonecopy(m);
        return m;
    }

    public Molecule cloneMolecule() {
        return clone();
    }

    /**
     * A copy of this molecule as the main structure of a copy of its document (with the
     * document's other objects); without a document, a plain copy.
     */
    public Molecule cloneMoleculeWithDocument() {
        if (document != null && document.getMainMoleculeGraph() == this) {
            MoleculeGraph g = document.cloneDocument().getMainMoleculeGraph();
            if (g instanceof Molecule) {
                return (Molecule) g;
            }
        }
        return clone();
    }

    /**
     * Makes <code>target</code> a copy of this molecule: structure, and for a molecule
     * target also S-groups, properties, name and comment.
     */
    public void clonecopy(MoleculeGraph target) {
        if (target == this) {
            return;
        }
        target.removeAll();
        target.dim = dim;
        target.absStereo = absStereo;
        target.location = new DPoint3(location);
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < getAtomCount(); i++) {
            atoms.add(getAtom(i));
        }
        MolAtom[] copies = copyInto(target, atoms);
        if (!(target instanceof Molecule)) {
            return;
        }
        Molecule t = (Molecule) target;
        IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < copies.length; i++) {
            map.put(atoms.get(i), copies[i]);
        }
        IdentityHashMap<Sgroup, Sgroup> smap = new IdentityHashMap<Sgroup, Sgroup>();
        t.sgroups.clear();
        ArrayList<Sgroup> all = allSgroups();
        for (Sgroup sg : all) {
            Sgroup c = sg.cloneFor(t, map);
            smap.put(sg, c);
            t.addSgroup(c);
        }
        for (Sgroup sg : all) {
            if (sg.parentSgroup != null) {
                smap.get(sg).parentSgroup = smap.get(sg.parentSgroup);
            }
        }
        for (MolAtom c : copies) {
            if (c.attachSgroup != null) {
                c.attachSgroup = smap.get(c.attachSgroup);
            }
        }
        t.props = props.clone();
        t.name = name;
        t.comment = comment;
        t.inputFormat = inputFormat;
    }

    /**
     * Makes <code>target</code> hold this molecule's own atoms, bonds and (for a molecule
     * target) S-groups; the properties are copied.
     */
    public void clonelesscopy(MoleculeGraph target) {
        if (target == this) {
            return;
        }
        super.clonelesscopy(target);
        if (target instanceof Molecule) {
            Molecule t = (Molecule) target;
            for (Sgroup sg : sgroups) {
                t.addSgroup(sg);
            }
            t.props = props.clone();
            t.name = name;
            t.comment = comment;
        }
    }

    /**
     * Removes the atoms, bonds, S-groups and properties.
     */
    public void clear() {
        removeAll();
        sgroups.clear();
        props.clear();
    }

    public void removeAll() {
        super.removeAll();
        sgroups.clear();
    }

    /**
     * Clears computed data kept with the molecule (ring cache; <code>mode</code> is kept
     * for callers).
     */
    public void clearCachedInfo(int mode) {
        sssrCache = null;
    }

    /**
     * Splits the molecule into its fragments; the atoms move to the new molecules, which
     * leaves this molecule empty.
     */
    public Molecule[] convertToFrags() {
        MoleculeGraph u = getGraphUnion();
        int[] ids = u.getFragIds();
        int nf = 0;
        for (int id : ids) {
            nf = Math.max(nf, id + 1);
        }
        ArrayList<CEdge> es = new ArrayList<CEdge>(u.edges);
        ArrayList<CNode> ns = new ArrayList<CNode>(u.nodes);
        Molecule[] res = new Molecule[nf];
        for (int f = 0; f < nf; f++) {
            res[f] = new Molecule();
            res[f].dim = dim;
        }
        removeAll();
        for (int i = 0; i < ns.size(); i++) {
            res[ids[i]].add(ns.get(i));
        }
        for (CEdge e : es) {
            res[ids[ns.indexOf(e.node1)]].add(e);
        }
        return res;
    }

    /**
     * The fragment id of each given atom index.
     */
    public int[] findComponentIds(int[] atoms) {
        int[] ids = getGraphUnion().getFragIds();
        int[] r = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            r[i] = atoms[i] >= 0 && atoms[i] < ids.length ? ids[atoms[i]] : -1;
        }
        return r;
    }

    /**
     * Adds the atoms and bonds of fragment <code>id</code> (in the order of
     * {@link #getFragIds()}) to <code>sel</code>.
     */
    public void findFragById(int id, SelectionMolecule sel) {
        int[] ids = getFragIds();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                findFrag(i, sel);
                return;
            }
        }
    }

    // ---- neighbours ----

    public int getNeighborCount(int i) {
        return getCtab()[i].length;
    }

    /**
     * The index of the j-th neighbour of atom i.
     */
    public int getNeighbor(int i, int j) {
        return getCtab()[i][j];
    }

    // ---- names, comments, formats ----

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s == null ? "" : s;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String s) {
        comment = s;
    }

    /**
     * The format the molecule was read from, or null.
     */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    /**
     * Position of the record in the input file where it starts, -1 if unknown.
     */
    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Sets the byte positions where the record of the molecule starts and ends in its input.
     */
    public void setPositions(long start, long end) {
        startPosition = start;
        endPosition = end;
    }

    /**
     * The structure in a text format (e.g. "smiles", "mol", "sdf:-a").
     * @throws IllegalArgumentException if the format is unknown or the export fails
     */
    public String toFormat(String fmt) {
        try {
            return new String(toBytes(fmt), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The structure in a (binary or text) format, as bytes.
     * @throws IllegalArgumentException if the format is unknown or the export fails
     */
    public byte[] toBinFormat(String fmt) {
        try {
            return toBytes(fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * As {@link #toFormat(String)}, reporting failures as MolExportException.
     */
    public String exportToFormat(String fmt) throws MolExportException {
        try {
            return new String(toBytes(fmt), "UTF-8");
        } catch (MolExportException e) {
            throw e;
        } catch (IOException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }

    /**
     * An object form of the structure; "image:opts" gives an image made by the PNG
     * exporter with the same options.
     * @throws IllegalArgumentException for other formats or when the export fails
     */
    public Image toObject(String fmt) {
        String f = fmt;
        if (f.startsWith("image")) {
            f = "png" + f.substring(5);
        }
        try {
            return javax.imageio.ImageIO.read(new ByteArrayInputStream(toBytes(f)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private byte[] toBytes(String fmt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, fmt);
        ex.write(this);
        ex.close();
        byte[] b = out.toByteArray();
        int n = b.length;
        if (n > 0 && b[n - 1] == '\n' && new String(b, 0, n - 1, "UTF-8").indexOf('\n') < 0) {
            return java.util.Arrays.copyOf(b, n - 1); // a one-line record has no line end of its own
        }
        return b;
    }

    // ---- properties ----

    public MPropertyContainer properties() {
        return props;
    }

    /**
     * A property as a string, or null.
     */
    public String getProperty(String key) {
        return props.getString(key);
    }

    /**
     * Sets a string property; null removes it.
     */
    public void setProperty(String key, String value) {
        props.setString(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props.setObject(key, value);
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        return props.getKey(i);
    }

    public Enumeration getPropertyKeys() {
        return Collections.enumeration(Arrays.asList(props.getKeys()));
    }

    public void clearProperties() {
        props.clear();
    }

    // ---- kinds ----

    public boolean isReaction() {
        return false;
    }

    /**
     * Whether any atom or bond is a query feature.
     */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).isQuery() || getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            int t = getBond(i).getType();
            if (t == 0 || t > 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the molecule is a single S-group (all atoms in one group, or one S-group atom).
     */
    public boolean isSgroup() {
        if (getAtomCount() == 0) {
            return false;
        }
        if (getAtomCount() == 1 && getAtom(0) instanceof SgroupAtom) {
            return true;
        }
        for (Sgroup sg : allSgroups()) {
            if (sg.getAtomCount() > 0 && sg.getParentSgroup() == null
                && sg.atoms.containsAll(nodes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the molecule is one simple ring (every atom has two bonds, connected).
     */
    public boolean isRing() {
        int n = getAtomCount();
        if (n < 3 || getBondCount() != n || getFragCount() != 1) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (getAtom(i).getBondCount() != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether all atoms are equivalent by the graph invariants.
     */
    public boolean isSymmetric() {
        int n = getAtomCount();
        if (n == 0) {
            return false;
        }
        int[] g = new int[n];
        getGrinv(g);
        for (int i = 1; i < n; i++) {
            if (g[i] != g[0]) {
                return false;
            }
        }
        return true;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    // ---- geometry ----

    public void setLocation(DPoint3 p) {
        location = new DPoint3(p);
    }

    /**
     * Moves the molecule so that its location is at <code>p</code>.
     */
    public void moveTo(DPoint3 p) {
        double dx = p.x - location.x, dy = p.y - location.y, dz = p.z - location.z;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.x + dx, a.y + dy, a.z + dz);
        }
        location = new DPoint3(p);
    }

    /**
     * The centre of the bounding box of the atoms.
     */
    public DPoint3 calcOutRectCenter() {
        MoleculeGraph u = getGraphUnion();
        int n = u.getAtomCount();
        if (n == 0) {
            return new DPoint3();
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            MolAtom a = u.getAtom(i);
            double[] p = {a.x, a.y, a.z};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], p[k]);
                max[k] = Math.max(max[k], p[k]);
            }
        }
        return new DPoint3((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
    }

    /**
     * The atom positions.
     */
    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[getAtomCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = getAtom(i).getLocation();
        }
        return p;
    }

    /**
     * The mean bond length, 0 without bonds.
     */
    public double bondlength() {
        MoleculeGraph u = getGraphUnion();
        int n = u.getBondCount();
        if (n == 0) {
            return 0;
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += u.getBond(i).getLength();
        }
        return s / n;
    }

    /**
     * The bond length to draw: 1.54 in 2D, the sum of covalent radii (shortened for
     * multiple bonds) in 3D.
     */
    public double getDesiredLength(MolBond b) {
        return getDesiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType());
    }

    public double getDesiredLength(int atno1, int atno2, int type) {
        if (dim != 3) {
            return 1.54;
        }
        double r1 = PeriodicSystem.getCovalentRadius(atno1), r2 = PeriodicSystem.getCovalentRadius(atno2);
        if (r1 == 0) {
            r1 = 0.77;
        }
        if (r2 == 0) {
            r2 = 0.77;
        }
        double f = type == 2 ? 0.87 : (type == 3 ? 0.78 : (type == 4 ? 0.91 : 1.0));
        return (r1 + r2) * f;
    }

    /**
     * Cleans only the atoms not listed in <code>fixed</code>: the layout is computed for the
     * whole molecule and the free atoms are placed relative to the fixed ones (best
     * superposition of the fixed atoms).
     */
    public void partialClean(int dim, int[] fixed, String opts) {
        if (fixed == null || fixed.length == 0) {
            clean(dim, opts);
            return;
        }
        DPoint3[] old = getPoints();
        if (!clean(dim, opts, null)) {
            return;
        }
        Geometry.superimpose(this, old, fixed);
        for (int i : fixed) {
            getAtom(i).setLocation(old[i]);
        }
    }

    // ---- chemistry ----

    /**
     * Aromatizes by the general method.
     */
    public void aromatize() {
        aromatize(true);
    }

    /**
     * The number of explicit hydrogen atoms.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Removes the explicit hydrogens that can be implicit. The flag bits also remove
     * lone hydrogens (1), isotopes (2), charged ones (4), radicals (8), mapped ones (0x10)
     * and those on wedge bonds (0x20).
     */
    public void implicitizeHydrogens(int flags) {
        Hydrogens.removeExplicit(this, flags);
    }

    /**
     * Recomputes the implicit hydrogens and checks the valences of all atoms.
     */
    public void valenceCheck() {
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            u.getAtom(i).valenceCheck();
        }
    }

    /**
     * Checks the listed atoms (MolAtom elements of the vector).
     */
    public void valenceCheck(Vector atoms) {
        for (Object o : atoms) {
            if (o instanceof MolAtom) {
                ((MolAtom) o).valenceCheck();
            }
        }
    }

    /**
     * Sets the hybridization of every atom: 2 sp, 3 sp2, 4 sp3 (0 for special atoms).
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() < 1 || a.getAtno() > PeriodicSystem.MAX_ELEMENT || a.getAtno() == 1) {
                a.hybridization = 0;
                continue;
            }
            int dbl = 0, tri = 0, arom = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int t = a.getBond(j).getType();
                if (t == 2) {
                    dbl++;
                } else if (t == 3) {
                    tri++;
                } else if (t == MolBond.AROMATIC) {
                    arom++;
                }
            }
            int neighbours = a.getBondCount() + a.getImplicitHcount();
            if (tri > 0 || dbl > 1) {
                a.hybridization = 2;
            } else if (dbl == 1 || arom > 0) {
                a.hybridization = 3;
            } else if (neighbours <= 1 && PeriodicSystem.getColumn(a.getAtno()) <= 2) {
                a.hybridization = 0;
            } else {
                a.hybridization = 4;
            }
        }
    }

    /**
     * The molecular formula in Hill order (C, H, then alphabetical; alphabetical without
     * carbon), with charge; contracted S-groups count with their atoms.
     */
    public String getFormula() {
        TreeMap<String, Integer> count = new TreeMap<String, Integer>();
        int[] charge = new int[1];
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            countAtom(u.getAtom(i), count, charge);
        }
        StringBuilder sb = new StringBuilder();
        Integer c = count.get("C");
        if (c != null) {
            appendElement(sb, "C", count.remove("C"));
            if (count.containsKey("H")) {
                appendElement(sb, "H", count.remove("H"));
            }
        }
        for (String s : count.keySet()) {
            appendElement(sb, s, count.get(s));
        }
        if (charge[0] != 0) {
            int q = Math.abs(charge[0]);
            sb.append(q > 1 ? Integer.toString(q) : "").append(charge[0] > 0 ? '+' : '-');
        }
        return sb.toString();
    }

    private static void appendElement(StringBuilder sb, String s, int n) {
        sb.append(s);
        if (n > 1) {
            sb.append(n);
        }
    }

    private void countAtom(MolAtom a, TreeMap<String, Integer> count, int[] charge) {
        if (a instanceof SgroupAtom) {
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            if (sg != null) {
                for (MolAtom g : sg.getAtomArray()) {
                    countAtom(g, count, charge);
                }
            }
            return;
        }
        int atno = a.getAtno();
        if (atno < 1 || atno > PeriodicSystem.MAX_ELEMENT) {
            return;
        }
        String s = PeriodicSystem.getSymbol(atno);
        count.put(s, count.getOrDefault(s, 0) + 1);
        int h = a.getImplicitHcount();
        if (h > 0) {
            count.put("H", count.getOrDefault("H", 0) + h);
        }
        charge[0] += a.getCharge();
    }

    /**
     * The molecular mass from the standard atomic masses (isotope masses for atoms with a
     * mass number); contracted S-groups count with their atoms.
     */
    public double getMass() {
        double m = 0;
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            m += atomMass(u.getAtom(i), false);
        }
        return m;
    }

    /**
     * The monoisotopic mass (most abundant isotopes).
     */
    double getExactMass() {
        double m = 0;
        MoleculeGraph u = getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            m += atomMass(u.getAtom(i), true);
        }
        return m;
    }

    private double atomMass(MolAtom a, boolean exact) {
        if (a instanceof SgroupAtom) {
            double m = 0;
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            if (sg != null) {
                for (MolAtom g : sg.getAtomArray()) {
                    m += atomMass(g, exact);
                }
            }
            return m;
        }
        double h = exact ? PeriodicSystem.mostAbundantMass(1) : PeriodicSystem.mass(1);
        double m = a.getMassno() > 0 ? a.getMass()
            : (exact ? PeriodicSystem.mostAbundantMass(a.getAtno()) : a.getMass());
        return m + a.getImplicitHcount() * h;
    }

    // ---- stereo ----

    /**
     * Sets the parity of the atoms with a 16 (odd) or 32 (even) entry by wedging one
     * bond of each (other entries are left alone).
     * @param wedge kept for callers; the parity is always set through wedges in 2D and
     *        by mirroring a ligand in 3D
     */
    public void setParity(int[] parities, boolean wedge) {
        Stereo.setParities(this, parities);
    }

    /**
     * Whether the double bond between atoms i and j can have cis/trans isomers.
     */
    public boolean canBeCT(int i, int j) {
        return Stereo.canBeCT(this, getAtom(i), getAtom(j));
    }

    /**
     * Cis (32) or trans (64) of a double bond relative to the ligands <code>l1</code> (of
     * atom 1) and <code>l2</code> (of atom 2), from the bond's flags or, when
     * <code>coords</code> is set and the flags say nothing, from the coordinates;
     * 0 if not defined.
     */
    public int getStereo2(MolBond b, MolAtom l1, MolAtom l2, boolean coords) {
        return Stereo.stereo2(this, b, l1, l2, coords);
    }

    /**
     * Removes wedges that do not mark a stereocentre and makes each wedge start at its
     * stereocentre.
     * @return whether anything changed
     */
    public boolean stereoClean() {
        return Stereo.stereoClean(this);
    }

    // ---- extra labels ----

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).clearExtraLabel();
        }
    }

    // ---- S-groups ----

    public int getSgroupCount() {
        return allSgroups().size();
    }

    public Sgroup getSgroup(int i) {
        return allSgroups().get(i);
    }

    public Sgroup[] getSgroupArray() {
        return allSgroups().toArray(new Sgroup[allSgroups().size()]);
    }

    public int indexOf(Sgroup sg) {
        return allSgroups().indexOf(sg);
    }

    /**
     * The innermost S-group holding the atom (as a member or as its superatom), or null.
     */
    public Sgroup findSgroupContaining(MolAtom a) {
        if (a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup() != null
            && allSgroups().contains(((SgroupAtom) a).getSgroup())) {
            return ((SgroupAtom) a).getSgroup();
        }
        Sgroup best = null;
        for (Sgroup sg : allSgroups()) {
            if (sg.atoms.contains(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /**
     * The S-group whose superatom is <code>a</code>, or the group holding it.
     */
    public Sgroup findSgroupOf(MolAtom a) {
        return findSgroupContaining(a);
    }

    /**
     * Adds (<code>add</code> true) the atom to the S-group, registering the group in this
     * molecule if needed, or removes it; a group left without atoms is removed.
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (a.parent instanceof Molecule && a.parent != this) {
            ((Molecule) a.parent).setSgroupParent(a, sg, add);
            return;
        }
        if (add) {
            if (!sgroups.contains(sg)) {
                sgroups.add(sg);
                sg.parentMolecule = this;
            }
            if (!sg.atoms.contains(a)) {
                sg.atoms.add(a);
            }
        } else {
            sg.atoms.remove(a);
            if (sg.atoms.isEmpty()) {
                removeSgroup(sg);
            }
        }
    }

    void addSgroup(Sgroup sg) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        sg.parentMolecule = this;
    }

    void removeSgroup(Sgroup sg) {
        sgroups.remove(sg);
        for (Sgroup s : sgroups) {
            if (s.parentSgroup == sg) {
                s.parentSgroup = sg.parentSgroup;
            }
        }
    }

    /**
     * Expands every contracted expandable S-group.
     * @return whether any was expanded
     */
    public boolean expandSgroups() {
        boolean changed = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                changed = ((Expandable) sg).expand(0) || changed;
            }
        }
        return changed;
    }

    /**
     * Contracts every expanded expandable S-group.
     * @return whether any was contracted
     */
    public boolean contractSgroups() {
        boolean changed = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                changed = ((Expandable) sg).contract(0) || changed;
            }
        }
        return changed;
    }

    /**
     * The first contracted expandable S-group, or null.
     */
    public Sgroup findExpandableSgroup() {
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * The first expanded expandable S-group, or null.
     */
    public Sgroup findContractableSgroup() {
        for (Sgroup sg : allSgroups()) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Removes an S-group and keeps its atoms (a contracted group is expanded first).
     */
    public void ungroupSgroup(Sgroup sg) {
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(0);
        }
        (sg.parentMolecule != null ? sg.parentMolecule : this).removeSgroup(sg);
    }

    /**
     * The S-groups of this molecule and, for a structure made of parts, of its parts.
     */
    ArrayList<Sgroup> allSgroups() {
        return sgroups;
    }

    /**
     * Called by a part (R-group member, reaction component) when it changes.
     */
    void partChanged() {
    }

    void structureChanged() {
        super.structureChanged();
        if (parentMolecule != null) {
            parentMolecule.partChanged();
        }
    }

    /**
     * Removes every S-group, keeping the atoms.
     */
    public void ungroupSgroups() {
        for (Sgroup sg : getSgroupArray()) {
            ungroupSgroup(sg);
        }
    }

    /**
     * The atoms outside the S-groups bound to atoms of an S-group.
     */
    public MolAtom[] getSgroupLigands() {
        ArrayList<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            Sgroup s1 = findSgroupContaining(b.getAtom1()), s2 = findSgroupContaining(b.getAtom2());
            if (s1 != s2) {
                if (s1 == null && !l.contains(b.getAtom1())) {
                    l.add(b.getAtom1());
                }
                if (s2 == null && !l.contains(b.getAtom2())) {
                    l.add(b.getAtom2());
                }
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    /**
     * <code>false</code> expands the contracted S-groups for work on the full structure;
     * <code>true</code> contracts again those expanded that way.
     */
    public void setGUIContracted(boolean contracted) {
        if (!contracted) {
            ArrayList<Expandable> l = new ArrayList<Expandable>();
            for (Sgroup sg : getSgroupArray()) {
                if (sg instanceof Expandable && !((Expandable) sg).isExpanded()
                    && ((Expandable) sg).expand(0)) {
                    l.add((Expandable) sg);
                }
            }
            if (guiExpanded == null) {
                guiExpanded = l;
            } else {
                guiExpanded.addAll(l);
            }
        } else if (guiExpanded != null) {
            for (Expandable x : guiExpanded) {
                if (allSgroups().contains(x) && x.isExpanded()) {
                    x.contract(0);
                }
            }
            guiExpanded = null;
        }
    }

    /**
     * Removes an atom; an S-group atom takes its contracted group with it.
     */
    public void removeNode(MolAtom a) {
        super.removeNode(a);
        if (a instanceof SgroupAtom) {
            Sgroup g = ((SgroupAtom) a).getSgroup();
            if (g != null && g.superAtom == a) {
                removeSgroup(g);
            }
            return;
        }
        for (Sgroup sg : getSgroupArray()) {
            if (sg.contracted) {
                continue;
            }
            if (sg.atoms.remove(a) && sg.atoms.isEmpty()) {
                removeSgroup(sg);
            }
        }
    }
}
