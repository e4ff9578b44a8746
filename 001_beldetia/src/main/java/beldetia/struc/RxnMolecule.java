package beldetia.struc;

import java.util.ArrayList;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.graphics.MPolyline;

/**
 * A reaction: reactant, product and agent structures (components) and the reaction
 * arrow. Each component is a molecule owning its atoms; the reaction lists the atoms and
 * bonds of all components. A component id is <code>(kind &lt;&lt; 32) | index</code>.
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANT = 0;
    public static final int PRODUCT = 1;
    /** Agent component kind. */
    static final int AGENT = 2;

    @SuppressWarnings("unchecked")
    private final ArrayList<Molecule>[] components = new ArrayList[] {
        new ArrayList<Molecule>(), new ArrayList<Molecule>(), new ArrayList<Molecule>()};
    private DPoint3[] arrowPoints;
    private MObject arrow;
    private int arrowType;

    public RxnMolecule() {
    }

    boolean isOwner() {
        return false;
    }

    void partChanged() {
        rebuild();
    }

    private void rebuild() {
        nodes.clear();
        edges.clear();
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                MoleculeGraph u = m.getGraphUnion();
                nodes.addAll(u.nodes);
                edges.addAll(u.edges);
            }
        }
        sssrCache = null;
    }

    ArrayList<Sgroup> allSgroups() {
        ArrayList<Sgroup> l = new ArrayList<Sgroup>(sgroups);
        for (ArrayList<Molecule> c : components) {
            for (Molecule m : c) {
                l.addAll(m.allSgroups());
            }
        }
        return l;
    }

    public boolean isReaction() {
        return true;
    }

    /**
     * The reaction of a molecule: the molecule itself, or the root of an R-group molecule,
     * if it is a reaction; otherwise null.
     */
    public static RxnMolecule getReaction(MoleculeGraph m) {
        if (m instanceof RxnMolecule) {
            return (RxnMolecule) m;
        }
        if (m instanceof RgMolecule && ((RgMolecule) m).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) m).getRoot();
        }
        return null;
    }

    /**
     * The structure holding this reaction (an R-group molecule), or null.
     */
    public Molecule getParent() {
        return parentMolecule;
    }

    public RxnMolecule newInstance() {
        return new RxnMolecule();
    }

    public RxnMolecule clone() {
        RxnMolecule r = new RxnMolecule();
        clonecopy(r);
        return r;
    }

    public void clonecopy(MoleculeGraph target) {
        if (!(target instanceof RxnMolecule) || target == this) {
            super.clonecopy(target);
            return;
        }
        RxnMolecule t = (RxnMolecule) target;
        t.removeAll();
        for (int k = 0; k < 3; k++) {
            for (Molecule m : components[k]) {
                t.addComponent(m.cloneMolecule(), k);
            }
        }
        t.arrowPoints = arrowPoints == null ? null
            : new DPoint3[] {new DPoint3(arrowPoints[0]), new DPoint3(arrowPoints[1])};
        t.arrowType = arrowType;
        t.props = props.clone();
        t.name = name;
        t.comment = comment;
        t.dim = dim;
        t.absStereo = absStereo;
    }

    // ---- components ----

    public void addComponent(Molecule m, int kind) {
        m.parentMolecule = this;
        components[kind & 3].add(m);
        rebuild();
    }

    /**
     * Adds a component; with <code>move</code> its atoms and bonds are taken out of the
     * other components, and components left empty are dropped.
     */
    public void addComponent(Molecule m, int kind, boolean move) {
        if (move) {
            MoleculeGraph u = m.getGraphUnion();
            for (ArrayList<Molecule> l : components) {
                for (Molecule c : l) {
                    c.getGraphUnion().detach(u.nodes, u.edges);
                }
            }
        }
        addComponent(m, kind);
        if (move) {
            removeEmptyComponents();
        }
    }

    /**
     * The number of components of a kind (0 reactants, 1 products, 2 agents).
     */
    public int getComponentCount(int kind) {
        return components[kind & 3].size();
    }

    /**
     * Component <code>i</code> of a kind; bits above the kind (such as 4) are ignored.
     */
    public Molecule getComponent(int kind, int i) {
        return components[kind & 3].get(i);
    }

    public Molecule getComponent(long id) {
        return components[(int) (id >> 32)].get((int) id);
    }

    /**
     * The id of a component, or of the component holding an atom or bond; -1 if none.
     */
    public long getComponentID(Molecule m) {
        for (int k = 0; k < 3; k++) {
            int i = components[k].indexOf(m);
            if (i >= 0) {
                return ((long) k << 32) | i;
            }
        }
        return -1;
    }

    public long getComponentID(MolAtom a) {
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < components[k].size(); i++) {
                if (components[k].get(i).getGraphUnion().contains(a)) {
                    return ((long) k << 32) | i;
                }
            }
        }
        return -1;
    }

    public long getComponentID(MolBond b) {
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < components[k].size(); i++) {
                if (components[k].get(i).getGraphUnion().contains(b)) {
                    return ((long) k << 32) | i;
                }
            }
        }
        return -1;
    }

    public int getReactantCount() {
        return components[REACTANT].size();
    }

    public Molecule getReactant(int i) {
        return components[REACTANT].get(i);
    }

    public int getProductCount() {
        return components[PRODUCT].size();
    }

    public Molecule getProduct(int i) {
        return components[PRODUCT].get(i);
    }

    public int getAgentCount() {
        return components[AGENT].size();
    }

    public Molecule getAgent(int i) {
        return components[AGENT].get(i);
    }

    public void removeEmptyComponents() {
        for (ArrayList<Molecule> l : components) {
            for (int i = l.size() - 1; i >= 0; i--) {
                if (l.get(i).getGraphUnion().isEmpty()) {
                    Molecule m = l.remove(i);
                    if (m.parentMolecule == this) {
                        m.parentMolecule = null;
                    }
                }
            }
        }
        rebuild();
    }

    /**
     * Splits a component into its fragments, each a component of the same kind.
     */
    public void splitDisconnectedComponent(long id) {
        int k = (int) (id >> 32), i = (int) id;
        Molecule c = components[k].get(i);
        if (c.getFragCount() < 2) {
            return;
        }
        ArrayList<Sgroup> sgs = new ArrayList<Sgroup>(c.sgroups);
        Molecule[] frags = c.convertToFrags();
        c.parentMolecule = null;
        components[k].remove(i);
        for (int j = 0; j < frags.length; j++) {
            frags[j].parentMolecule = this;
            components[k].add(i + j, frags[j]);
        }
        reassignSgroups(sgs);
        rebuild();
    }

    /**
     * A plain molecule of all components' atoms (for a reaction left with one component);
     * the atoms move to the new molecule.
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
        Molecule m = new Molecule();
        m.dim = dim;
        ArrayList<Sgroup> sgs = new ArrayList<Sgroup>();
        for (ArrayList<Molecule> l : components) {
            for (Molecule c : l) {
                sgs.addAll(c.sgroups);
                m.fuse(c);
            }
        }
        for (Sgroup sg : sgs) {
            m.addSgroup(sg);
        }
        m.props = props.clone();
        m.name = name;
        return m;
    }

    // ---- the arrow ----

    /**
     * The arrow's tail and head, or null without an arrow.
     */
    public DPoint3[] getReactionArrow() {
        if (arrow != null && arrow.getPointCount() >= 2) {
            return new DPoint3[] {arrow.getPoint(0).getLocation(),
                                  arrow.getPoint(arrow.getPointCount() - 1).getLocation()};
        }
        if (arrowPoints == null) {
            return null;
        }
        return new DPoint3[] {new DPoint3(arrowPoints[0]), new DPoint3(arrowPoints[1])};
    }

    public void setReactionArrow(DPoint3[] p) {
        arrowPoints = p == null ? null : new DPoint3[] {new DPoint3(p[0]), new DPoint3(p[p.length - 1])};
        arrow = null;
    }

    /**
     * Takes the graphical arrow; its end points are the reaction arrow.
     */
    public void setReactionArrow(MPolyline l) {
        arrow = l;
        if (l != null && l.getPointCount() >= 2) {
            arrowPoints = new DPoint3[] {l.getPoint(0).getLocation(),
                                         l.getPoint(l.getPointCount() - 1).getLocation()};
        }
    }

    /**
     * The graphical arrow object, or null.
     */
    public MObject getItsArrow() {
        return arrow;
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
    }

    /**
     * Position of a point along the arrow: 0 at the tail, 1 at the head (the x coordinate
     * without an arrow).
     */
    public static double determineArrowDistance(double x, double y, double z, DPoint3[] arw) {
        if (arw == null || arw.length < 2) {
            return x;
        }
        double dx = arw[1].x - arw[0].x, dy = arw[1].y - arw[0].y, dz = arw[1].z - arw[0].z;
        double l2 = dx * dx + dy * dy + dz * dz;
        if (l2 == 0) {
            return x - arw[0].x;
        }
        return ((x - arw[0].x) * dx + (y - arw[0].y) * dy + (z - arw[0].z) * dz) / l2;
    }

    /**
     * The kind of component a structure at the given point belongs to: before the arrow
     * reactant, after it product, along it agent.
     */
    public int determineType(double x, double y, double z) {
        double u = determineArrowDistance(x, y, z, getReactionArrow());
        if (getReactionArrow() == null) {
            return REACTANT;
        }
        return u < 0 ? REACTANT : (u > 1 ? PRODUCT : AGENT);
    }

    /**
     * A reaction made of the fragments of <code>g</code>, sorted by their place relative to
     * the arrow; the atoms move from <code>g</code> to the components.
     */
    public static RxnMolecule createReaction(MoleculeGraph g, DPoint3[] arrow) {
        RxnMolecule r = new RxnMolecule();
        r.dim = g.dim;
        r.setReactionArrow(arrow);
        ArrayList<Sgroup> sgs = new ArrayList<Sgroup>();
        if (g instanceof Molecule) {
            sgs.addAll(((Molecule) g).allSgroups());
            r.props = ((Molecule) g).props.clone();
            r.name = ((Molecule) g).name;
        }
        r.distribute(g, sgs);
        return r;
    }

    public static RxnMolecule createReaction(Molecule m, DPoint3[] arrow, int type) {
        RxnMolecule r = createReaction(m, arrow);
        r.arrowType = type;
        return r;
    }

    /**
     * Sorts the structures into reactants, products and agents again by the current arrow.
     */
    public void rebuildStructures() {
        Molecule all = new Molecule();
        ArrayList<Sgroup> sgs = allSgroups();
        for (ArrayList<Molecule> l : components) {
            for (Molecule c : l) {
                all.fuse(c);
                c.parentMolecule = null;
            }
            l.clear();
        }
        distribute(all, sgs);
    }

    /**
     * Sets the arrow and its type, then sorts the structures again.
     */
    public void rebuildStructures(DPoint3[] arrow, int type) {
        setReactionArrow(arrow);
        arrowType = type;
        rebuildStructures();
    }

    private void distribute(MoleculeGraph g, ArrayList<Sgroup> sgs) {
        int nf = g.getFragCount();
        Molecule[] frags = new Molecule[nf];
        int[] ids = g.getFragIds();
        boolean[] done = new boolean[nf];
        ArrayList<MolAtom> firsts = new ArrayList<MolAtom>();
        for (int i = 0; i < ids.length; i++) {
            if (!done[ids[i]]) {
                done[ids[i]] = true;
                firsts.add(g.getAtom(i));
            }
        }
        for (int f = 0; f < nf; f++) {
            frags[f] = new Molecule();
            frags[f].dim = g.dim;
            g.findFrag(g.indexOf(firsts.get(f)), frags[f]);
        }
        for (Molecule m : frags) {
            DPoint3 c = m.calcOutRectCenter();
            int kind = determineType(c.x, c.y, c.z);
            m.parentMolecule = this;
            components[kind].add(m);
        }
        reassignSgroups(sgs);
        rebuild();
    }

    private void reassignSgroups(ArrayList<Sgroup> sgs) {
        for (Sgroup sg : sgs) {
            MolAtom a = sg.contracted ? sg.superAtom : (sg.atoms.isEmpty() ? null : sg.atoms.get(0));
            if (a != null && a.parent instanceof Molecule) {
                Molecule owner = (Molecule) a.parent;
                if (sg.parentMolecule != null && sg.parentMolecule != owner) {
                    sg.parentMolecule.sgroups.remove(sg);
                }
                owner.addSgroup(sg);
            }
        }
    }

    // ---- whole-reaction operations ----

    public void setDim(int d) {
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                m.setDim(d);
            }
        }
        dim = d;
    }

    /**
     * Empties the reaction.
     */
    public void removeAll() {
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                if (m.parentMolecule == this) {
                    m.parentMolecule = null;
                }
            }
            l.clear();
        }
        arrowPoints = null;
        arrow = null;
        sgroups.clear();
        rebuild();
    }

    public void add(CNode n) {
        target().add(n);
    }

    public void add(CEdge e) {
        target().add(e);
    }

    /**
     * Fuses into the first reactant (made if missing).
     */
    public void fuse(CGraph g) {
        target().fuse(g);
    }

    private Molecule target() {
        if (components[REACTANT].isEmpty()) {
            addComponent(new Molecule(), REACTANT);
        }
        return components[REACTANT].get(0);
    }

    public void removeNode(MolAtom a) {
        if (a.parent instanceof Molecule && a.parent != this) {
            ((Molecule) a.parent).removeNode(a);
        }
        rebuild();
    }

    public void removeEdge(MolBond b) {
        if (b.parent != null && b.parent != this) {
            b.parent.removeEdge(b);
        }
        rebuild();
    }

    /**
     * Cleans every component, then (in 2D) lays the reaction out from left to right:
     * reactants, the arrow with the agents above it, products.
     */
    public boolean clean(int d, String opts, MProgressMonitor pmon) {
        boolean ok = true;
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                if (pmon != null && pmon.isCanceled()) {
                    return false;
                }
                ok = m.clean(d, opts, pmon) && ok;
            }
        }
        dim = d;
        if (d != 2) {
            return ok;
        }
        double gap = 1.54, x = 0;
        for (Molecule m : components[REACTANT]) {
            x = place(m, x, 0) + gap;
        }
        double agentsWidth = 0;
        for (Molecule m : components[AGENT]) {
            agentsWidth += width(m) + gap;
        }
        double tail = x, head = x + Math.max(3 * gap, agentsWidth + gap);
        double ax = tail + gap / 2;
        for (Molecule m : components[AGENT]) {
            ax = place(m, ax, 1.5 * gap) + gap;
        }
        arrowPoints = new DPoint3[] {new DPoint3(tail, 0, 0), new DPoint3(head, 0, 0)};
        arrow = null;
        x = head + gap;
        for (Molecule m : components[PRODUCT]) {
            x = place(m, x, 0) + gap;
        }
        return ok;
    }

    private static double width(Molecule m) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            min = Math.min(min, m.getAtom(i).x);
            max = Math.max(max, m.getAtom(i).x);
        }
        return m.getAtomCount() == 0 ? 0 : max - min;
    }

    /**
     * Moves a component so that its left edge is at <code>x</code> and its centre at height
     * <code>y</code>; returns its right edge.
     */
    private static double place(Molecule m, double x, double y) {
        if (m.getAtomCount() == 0) {
            return x;
        }
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            minx = Math.min(minx, a.x);
            miny = Math.min(miny, a.y);
            maxy = Math.max(maxy, a.y);
        }
        double dx = x - minx, dy = y - (miny + maxy) / 2;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setXY(a.x + dx, a.y + dy);
        }
        return x + width(m);
    }
}
