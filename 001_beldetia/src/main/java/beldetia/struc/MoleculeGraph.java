package beldetia.struc;

import java.util.ArrayList;
import java.util.Vector;

import beldetia.marvin.util.MProgressMonitor;

/**
 * A molecular graph: atoms ({@link MolAtom}) and bonds ({@link MolBond}) with the
 * graph and chemistry operations shared by molecules and selections.
 */
public abstract class MoleculeGraph extends CGraph {
    /** Dimension of the coordinates: 0, 2 or 3. */
    int dim = 2;
    /** Document holding this graph, if any. */
    transient MDocument document;
    /** Absolute stereo (chiral) flag. */
    boolean absStereo;
    /** Origin of the graph. */
    DPoint3 location = new DPoint3();
    /** Cached smallest set of smallest rings, cleared on structure changes. */
    transient int[][] sssrCache;
    /** Monitor of the graph; an empty array, so that a serialized graph (sent over RMI) keeps one. */
    private final Object lock = new Object[0];

    // ---- atoms and bonds ----

    public MolAtom getAtom(int i) {
        return (MolAtom) nodes.get(i);
    }

    public int getAtomCount() {
        return nodes.size();
    }

    public MolBond getBond(int i) {
        return (MolBond) edges.get(i);
    }

    public int getBondCount() {
        return edges.size();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public MolAtom[] getAtomArray() {
        return nodes.toArray(new MolAtom[nodes.size()]);
    }

    public MolBond[] getBondArray() {
        return edges.toArray(new MolBond[edges.size()]);
    }

    public int indexOf(MolAtom a) {
        return nodes.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return edges.indexOf(b);
    }

    public int indexOf(CNode n) {
        return nodes.indexOf(n);
    }

    public boolean contains(MolAtom a) {
        return nodes.contains(a);
    }

    /**
     * Whether every atom of <code>g</code> is in this graph.
     */
    public boolean contains(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (!nodes.contains(g.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Whether the graph is one atom without bonds.
     */
    public boolean isAtom() {
        return nodes.size() == 1 && edges.isEmpty();
    }

    /**
     * Whether the graph is one bond with its two atoms.
     */
    public boolean isBond() {
        return nodes.size() == 2 && edges.size() == 1;
    }

    /**
     * Takes an atom or bond into this (owning) graph: it becomes the atom's or bond's
     * parent. A graph it was taken from keeps listing it (fusing a selection of one molecule
     * into another leaves the first whole), so the atom keeps its bonds.
     */
    void adopt(Object o) {
        if (o instanceof MolAtom) {
            MolAtom a = (MolAtom) o;
            a.parent = this;
            a.hDirty = true;
        } else if (o instanceof MolBond) {
            ((MolBond) o).parent = this;
        }
        structureChanged();
    }

    /**
     * Takes atoms and the bonds among them out of this graph's lists without touching the
     * atoms' bonds (for moving them to another molecule).
     */
    void detach(java.util.Collection<? extends CNode> atoms, java.util.Collection<? extends CEdge> bonds) {
        nodes.removeAll(atoms);
        edges.removeAll(bonds);
        structureChanged();
    }

    /**
     * Removes an atom with its bonds.
     */
    public void removeNode(MolAtom a) {
        if (!nodes.contains(a)) {
            return;
        }
        if (isOwner()) {
            for (int i = a.getEdgeCount() - 1; i >= 0; i--) {
                removeEdge((MolBond) a.getEdge(i));
            }
            if (a.parent == this) {
                a.parent = null;
            }
        } else {
            for (int i = edges.size() - 1; i >= 0; i--) {
                CEdge e = edges.get(i);
                if (e.node1 == a || e.node2 == a) {
                    edges.remove(i);
                }
            }
        }
        nodes.remove(a);
        structureChanged();
    }

    public void removeNode(int i) {
        removeNode(getAtom(i));
    }

    public void removeNode(CNode n) {
        removeNode((MolAtom) n);
    }

    public void removeEdge(MolBond b) {
        if (!edges.remove(b)) {
            return;
        }
        if (isOwner()) {
            if (b.node1 != null) {
                b.node1.removeEdge(b);
            }
            if (b.node2 != null) {
                b.node2.removeEdge(b);
            }
            if (b.parent == this) {
                b.parent = null;
            }
        }
        structureChanged();
    }

    /**
     * Removes the bond with the given index.
     */
    public void removeEdge(int i) {
        removeEdge(getBond(i));
    }

    /**
     * Puts <code>nb</code> in the place of <code>ob</code>.
     */
    public void replaceEdge(MolBond ob, MolBond nb) {
        int i = edges.indexOf(ob);
        if (i < 0) {
            add(nb);
            return;
        }
        removeEdge(ob);
        add(nb);
        edges.remove(nb);
        edges.add(Math.min(i, edges.size()), nb);
    }

    public void removeAll() {
        if (isOwner()) {
            for (CEdge e : edges) {
                if (e.node1 != null) {
                    e.node1.removeEdge(e);
                }
                if (e.node2 != null) {
                    e.node2.removeEdge(e);
                }
                if (((MolBond) e).parent == this) {
                    ((MolBond) e).parent = null;
                }
            }
            for (CNode n : nodes) {
                if (((MolAtom) n).parent == this) {
                    ((MolAtom) n).parent = null;
                }
            }
        }
        nodes.clear();
        edges.clear();
        structureChanged();
    }

    /**
     * Moves the bonds of <code>target</code> to <code>source</code> and removes
     * <code>target</code>.
     */
    public void mergeNodes(MolAtom source, MolAtom target) {
        ArrayList<CEdge> tb = new ArrayList<CEdge>(target.edgeList);
        for (CEdge e : tb) {
            MolBond b = (MolBond) e;
            CNode other = b.getOtherNode(target);
            if (other == source || source.getEdgeTo(other) != null) {
                removeEdge(b);
                continue;
            }
            target.removeEdge(b);
            if (b.node1 == target) {
                b.node1 = source;
            } else {
                b.node2 = source;
            }
            source.addEdge(b);
        }
        removeNode(target);
        source.hDirty = true;
    }

    /**
     * Adds the bonds between atoms of this graph (from the atoms' bond lists).
     */
    public void regenEdges() {
        for (int i = 0; i < nodes.size(); i++) {
            CNode n = nodes.get(i);
            for (int j = 0; j < n.getEdgeCount(); j++) {
                CEdge e = n.getEdge(j);
                if (!edges.contains(e) && nodes.contains(e.getOtherNode(n))) {
                    edges.add(e);
                }
            }
        }
        structureChanged();
    }

    /**
     * Called after atoms or bonds are added or removed.
     */
    void structureChanged() {
        sssrCache = null;
    }

    // ---- connection tables ----

    /**
     * For each atom, the indices of its neighbours in this graph.
     */
    public int[][] getCtab() {
        return tables()[0];
    }

    /**
     * Neighbour indices and the matching bond indices for every atom: {ctab, bonds}.
     */
    int[][][] tables() {
        int n = nodes.size();
        java.util.IdentityHashMap<CNode, Integer> idx = new java.util.IdentityHashMap<CNode, Integer>();
        for (int i = 0; i < n; i++) {
            idx.put(nodes.get(i), i);
        }
        int[] deg = new int[n];
        int m = edges.size();
        int[] e1 = new int[m], e2 = new int[m];
        for (int k = 0; k < m; k++) {
            Integer i = idx.get(edges.get(k).node1), j = idx.get(edges.get(k).node2);
            e1[k] = i == null ? -1 : i;
            e2[k] = j == null ? -1 : j;
            if (e1[k] >= 0 && e2[k] >= 0) {
                deg[e1[k]]++;
                deg[e2[k]]++;
            }
        }
        int[][] ct = new int[n][], bt = new int[n][];
        for (int i = 0; i < n; i++) {
            ct[i] = new int[deg[i]];
            bt[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int k = 0; k < m; k++) {
            int i = e1[k], j = e2[k];
            if (i >= 0 && j >= 0) {
                ct[i][deg[i]] = j;
                bt[i][deg[i]++] = k;
                ct[j][deg[j]] = i;
                bt[j][deg[j]++] = k;
            }
        }
        return new int[][][] {ct, bt};
    }

    /**
     * An atom-by-atom matrix of bond indices, -1 where the atoms are not bound.
     */
    public int[][] getBtab() {
        int n = nodes.size();
        int[][] t = new int[n][n];
        for (int i = 0; i < n; i++) {
            java.util.Arrays.fill(t[i], -1);
        }
        for (int k = 0; k < edges.size(); k++) {
            CEdge e = edges.get(k);
            int i = nodes.indexOf(e.node1), j = nodes.indexOf(e.node2);
            if (i >= 0 && j >= 0) {
                t[i][j] = k;
                t[j][i] = k;
            }
        }
        return t;
    }

    // ---- fragments ----

    /**
     * Fragment id of every atom (0, 1, ... in the order of first atoms).
     */
    public int[] getFragIds() {
        int n = nodes.size();
        int[][] ct = getCtab();
        int[] ids = new int[n];
        java.util.Arrays.fill(ids, -1);
        int f = 0;
        for (int i = 0; i < n; i++) {
            if (ids[i] >= 0) {
                continue;
            }
            int[] stack = new int[n];
            int sp = 0;
            stack[sp++] = i;
            ids[i] = f;
            while (sp > 0) {
                int a = stack[--sp];
                for (int b : ct[a]) {
                    if (ids[b] < 0) {
                        ids[b] = f;
                        stack[sp++] = b;
                    }
                }
            }
            f++;
        }
        return ids;
    }

    public int getFragCount() {
        int[] ids = getFragIds();
        int m = 0;
        for (int id : ids) {
            m = Math.max(m, id + 1);
        }
        return m;
    }

    /**
     * Adds the atoms and bonds of the fragment containing atom <code>i</code> to
     * <code>frag</code> (the same objects, not copies).
     */
    public void findFrag(int i, MoleculeGraph frag) {
        int[] ids = getFragIds();
        int f = ids[i];
        ArrayList<CNode> ns = new ArrayList<CNode>();
        ArrayList<CEdge> es = new ArrayList<CEdge>();
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == f) {
                ns.add(nodes.get(k));
            }
        }
        for (CEdge e : edges) {
            if (ns.contains(e.node1)) {
                es.add(e);
            }
        }
        for (CNode n : ns) {
            frag.add(n);
        }
        for (CEdge e : es) {
            frag.add(e);
        }
    }

    /**
     * The fragments as selections of this graph.
     */
    public SelectionMolecule[] findFrags() {
        CGraph[] g = findFrags(SelectionMolecule.class);
        SelectionMolecule[] s = new SelectionMolecule[g.length];
        System.arraycopy(g, 0, s, 0, g.length);
        return s;
    }

    /**
     * The fragments: selections of this graph's atoms for <code>SelectionMolecule</code>,
     * otherwise new molecules holding copies of the fragment atoms and bonds.
     */
    public CGraph[] findFrags(Class<?> cls) {
        int[] ids = getFragIds();
        int nf = 0;
        for (int id : ids) {
            nf = Math.max(nf, id + 1);
        }
        CGraph[] res = new CGraph[nf];
        boolean sel = SelectionMolecule.class.isAssignableFrom(cls);
        for (int f = 0; f < nf; f++) {
            MoleculeGraph g;
            if (sel) {
                g = new SelectionMolecule();
            } else {
                Molecule m;
                try {
                    m = (Molecule) cls.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    m = new Molecule();
                }
                m.removeAll();
                g = m;
            }
            g.dim = dim;
            ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
            for (int k = 0; k < ids.length; k++) {
                if (ids[k] == f) {
                    atoms.add(getAtom(k));
                }
            }
            if (sel) {
                for (MolAtom a : atoms) {
                    g.add(a);
                }
                for (CEdge e : edges) {
                    if (atoms.contains(e.node1)) {
                        g.add(e);
                    }
                }
            } else {
                copyInto(g, atoms);
            }
            res[f] = g;
        }
        return res;
    }

    /**
     * Copies the given atoms and the bonds among them into <code>g</code>.
     * @return the copies, in the order of <code>atoms</code>
     */
    MolAtom[] copyInto(MoleculeGraph g, java.util.List<MolAtom> atoms) {
        MolAtom[] copies = new MolAtom[atoms.size()];
        java.util.IdentityHashMap<MolAtom, MolAtom> map = new java.util.IdentityHashMap<MolAtom, MolAtom>();
        for (int k = 0; k < atoms.size(); k++) {
            MolAtom a = atoms.get(k);
            MolAtom c = a.clone();
            copies[k] = c;
            map.put(a, c);
            g.add(c);
        }
        for (int k = 0; k < edges.size(); k++) {
            MolBond b = getBond(k);
            MolAtom c1 = map.get(b.getAtom1()), c2 = map.get(b.getAtom2());
            if (c1 != null && c2 != null) {
                MolBond nb = b.clone();
                nb.node1 = c1;
                nb.node2 = c2;
                nb.ctAtom1 = b.ctAtom1 == null ? null : map.get(b.ctAtom1);
                nb.ctAtom4 = b.ctAtom4 == null ? null : map.get(b.ctAtom4);
                g.add(nb);
                if (!g.isOwner()) {
                    // copies held by a selection only still know their bonds
                    c1.addEdge(nb);
                    c2.addEdge(nb);
                }
            }
        }
        for (int k = 0; k < copies.length; k++) {
            copies[k].implicitH = atoms.get(k).implicitH;
            copies[k].hDirty = atoms.get(k).hDirty;
        }
        return copies;
    }

    /**
     * The graph of all atoms and bonds (for composite structures, the union of the parts).
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    // ---- copying ----

    /**
     * Makes <code>target</code> hold copies of this graph's atoms and bonds (its previous
     * contents are removed).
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
        copyInto(target, atoms);
    }

    /**
     * Makes <code>target</code> hold this graph's own atoms and bonds (not copies); its
     * previous contents are removed.
     */
    public void clonelesscopy(MoleculeGraph target) {
        if (target == this) {
            return;
        }
        target.removeAll();
        target.dim = dim;
        target.absStereo = absStereo;
        target.location = new DPoint3(location);
        target.fuse(this);
    }

    /**
     * A copy with copied atoms and bonds.
     */
    public MoleculeGraph clone() {
        MoleculeGraph g = newGraph();
        clonecopy(g);
        return g;
    }

    /**
     * An empty graph of the same kind.
     */
    abstract MoleculeGraph newGraph();

    // ---- geometry ----

    public int getDim() {
        return dim;
    }

    /**
     * Sets the dimension of the coordinates (0 unknown, 2 or 3); the coordinates are kept.
     */
    public void setDim(int d) {
        dim = d;
    }

    public void transform(CTransform3D t) {
        DPoint3 p = new DPoint3();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            a.getLocation(p);
            t.transform(p);
            a.setLocation(p);
        }
    }

    public DPoint3 getLocation() {
        return new DPoint3(location);
    }

    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }

    /**
     * The mean of the atom positions, stored in <code>c</code>.
     */
    public void calcCenter(DPoint3 c) {
        int n = getAtomCount();
        c.x = c.y = c.z = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            c.x += a.x;
            c.y += a.y;
            c.z += a.z;
        }
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
    }

    public MDocument getDocument() {
        return document;
    }

    /**
     * Joins this graph to a document (called by the document that holds it).
     */
    void setDocument(MDocument d) {
        document = d;
    }

    /**
     * The object to synchronize on while reading or changing this graph.
     */
    public Object getLock() {
        return lock;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    // ---- chemistry ----

    /**
     * The molecular mass (atoms and implicit hydrogens).
     */
    public double getMass() {
        double m = 0;
        double h = PeriodicSystem.mass(1);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            m += a.getMass() + a.getImplicitHcount() * h;
        }
        return m;
    }

    /**
     * Aromatizes: <code>true</code> as {@link #aromatize(int) aromatize(2)},
     * <code>false</code> dearomatizes.
     */
    public void aromatize(boolean b) {
        if (b) {
            aromatize(2);
        } else {
            dearomatize();
        }
    }

    /**
     * Marks the aromatic rings by the Huckel 4n+2 rule: method 1 (basic) tests the
     * smallest rings one by one, method 2 (general) also the fused pairs of rings.
     */
    public void aromatize(int method) {
        Aromaticity.aromatize(this, method);
    }

    /**
     * Turns aromatic bonds into alternating single and double bonds.
     */
    public void dearomatize() {
        Aromaticity.dearomatize(this);
    }

    /**
     * The smallest set of smallest rings, as atom index lists in ring order.
     */
    public int[][] getSSSR() {
        if (sssrCache == null) {
            sssrCache = Rings.sssr(this);
        }
        int[][] r = new int[sssrCache.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = sssrCache[i].clone();
        }
        return r;
    }

    /**
     * Adds (<code>true</code>) the implicit hydrogens as explicit atoms with coordinates,
     * or removes (<code>false</code>) the explicit hydrogens that can be implicit.
     * @return whether the graph changed
     */
    public boolean hydrogenize(boolean add) {
        return add ? Hydrogens.addExplicit(this) : Hydrogens.removeExplicit(this, 0);
    }

    /**
     * Adds lone pair atoms (code 111) for the free electron pairs.
     */
    public void addExplicitLonePairs() {
        Hydrogens.addLonePairs(this);
    }

    /**
     * Removes the lone pair atoms.
     */
    public void removeExplicitLonePairs() {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            if (getAtom(i).getAtno() == MolAtom.LONE_PAIR) {
                removeNode(i);
            }
        }
    }

    /**
     * Graph invariants (equivalence classes) of the atoms, refined from element, charge,
     * mass number, hydrogen count and connectivity. Equal numbers mean symmetry-equivalent
     * atoms in the refined sense.
     */
    public void getGrinv(int[] g) {
        getGrinv(g, 0);
    }

    /**
     * As {@link #getGrinv(int[])}; option bit 1 ignores charges and isotopes.
     */
    public void getGrinv(int[] g, int options) {
        int[] r = Invariants.ranks(this, (options & 1) != 0);
        System.arraycopy(r, 0, g, 0, Math.min(g.length, r.length));
    }

    /**
     * A 64-bit hash of the graph that does not depend on the atom order.
     */
    public long getGrinvCC() {
        return Invariants.hash(this);
    }

    /**
     * The tetrahedral parity of an atom: 0 not a stereocentre, 16 odd, 32 even, 48 a
     * stereocentre without a defined configuration (no wedges or 3D coordinates).
     */
    public int getParity(int i) {
        return Stereo.parity(this, i);
    }

    /**
     * The CIP label of an atom: 0 not a stereocentre, 128 R, 256 S, 48 undefined.
     */
    public int getChirality(int i) {
        return Stereo.chirality(this, i);
    }

    /**
     * Sets the CIP label (128 R, 256 S; 48 removes the wedges) of an atom by wedging
     * one of its bonds.
     * @return whether anything changed
     */
    public boolean setChirality(int i, int c) {
        return Stereo.setChirality(this, i, c);
    }

    /**
     * Computes 2D (<code>dim</code> 2) or 3D coordinates. Options (e.g. "O1") are accepted
     * as written by callers; the 2D layout is always done in full.
     */
    public void clean(int dim, String opts) {
        clean(dim, opts, null);
    }

    /**
     * As {@link #clean(int, String)}, checking the monitor for cancellation.
     * @return false when cancelled or when the coordinates could not be built
     */
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        if (pmon != null && pmon.isCanceled()) {
            return false;
        }
        boolean ok = CdkBridge.clean(this, dim, opts);
        if (ok) {
            setDim(dim);
        }
        return ok;
    }

    // ---- link nodes ----

    /**
     * Whether atom <code>i</code> can be a link node with the given outer ligand indices
     * (-1 where not given): a chain atom with one or two bonds, or with the two outer
     * ligands among its bonds.
     */
    public boolean isValidLinkNode(int i, int outer1, int outer2) {
        if (i < 0 || i >= getAtomCount()) {
            return false;
        }
        MolAtom a = getAtom(i);
        int n = a.getBondCount();
        if (n == 0 || outer1 >= n || outer2 >= n || (outer1 >= 0 && outer1 == outer2)) {
            return false;
        }
        if (n > 2 && (outer1 < 0 || outer2 < 0)) {
            return false;
        }
        int[][] rings = getSSSR();
        for (int[] r : rings) {
            for (int x : r) {
                if (x == i && n > 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets the outer atoms of a link node to its first two ligands.
     */
    public void setLinkNodeDefaultOuters(MolAtom a) {
        int n = a.getBondCount();
        a.setLinkNodeOuterAtom(0, n > 0 ? 0 : -1);
        a.setLinkNodeOuterAtom(1, n > 1 ? 1 : -1);
    }
}
