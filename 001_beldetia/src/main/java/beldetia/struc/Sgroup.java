package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;

import beldetia.struc.sgroup.SgroupAtom;

/**
 * A group of atoms of a molecule (an S-group). Types: 1 superatom (abbreviation),
 * 2 multiple group, 3 structural repeating unit, 4 monomer, 5 mer, 6 copolymer,
 * 7 crosslink, 8 mixture, 9 formulation, 10 data, 11 any polymer, 12 generic,
 * 13 component.
 * <p>
 * A contractible group (superatom) is shown either expanded (its atoms are in the
 * molecule) or contracted (a single {@link SgroupAtom} stands for them; the atoms and
 * the bonds among them are kept by the group, and the bonds leaving the group are joined
 * to the S-group atom).
 */
public class Sgroup implements java.io.Serializable {
    int type;
    ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    Molecule parentMolecule;
    Sgroup parentSgroup;
    String subscript = "";

    // state of a contracted group
    boolean contracted;
    SgroupAtom superAtom;
    ArrayList<MolBond> innerBonds = new ArrayList<MolBond>();
    ArrayList<MolBond> crossBonds = new ArrayList<MolBond>();
    ArrayList<MolAtom> crossInner = new ArrayList<MolAtom>();
    DPoint3 anchor;

    public Sgroup(Molecule parent, int type) {
        this.parentMolecule = parent;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /**
     * Makes <code>sg</code> a child group of this one.
     */
    public void addChildSgroup(Sgroup sg) {
        sg.parentSgroup = this;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s == null ? "" : s;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    /**
     * A group is visible unless it lies inside a contracted group.
     */
    public boolean isVisible() {
        for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
            if (p.contracted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts groups: <code>by</code> 1 by type, 2 by atom count (smallest first),
     * otherwise by subscript.
     */
    public static void sort(Sgroup[] a, int by) {
        Comparator<Sgroup> c;
        if (by == 1) {
            c = Comparator.comparingInt(Sgroup::getType);
        } else if (by == 2) {
            c = Comparator.comparingInt(Sgroup::getAtomCount);
        } else {
            c = Comparator.comparing(Sgroup::getSubscript);
        }
        Arrays.sort(a, c);
    }

    /**
     * A new molecule holding copies of the group's atoms, the bonds among them and a copy
     * of this group (its first S-group), in the same expanded or contracted state.
     */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        if (parentMolecule != null) {
            m.dim = parentMolecule.dim;
        }
        IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.clone();
            c.implicitH = a.implicitH;
            map.put(a, c);
            m.add(c);
        }
        ArrayList<MolBond> bonds = new ArrayList<MolBond>(innerBonds);
        if (!contracted && parentMolecule != null) {
            for (int i = 0; i < parentMolecule.getBondCount(); i++) {
                MolBond b = parentMolecule.getBond(i);
                if (atoms.contains(b.getAtom1()) && atoms.contains(b.getAtom2())) {
                    bonds.add(b);
                }
            }
        }
        for (MolBond b : bonds) {
            MolBond nb = b.clone();
            nb.node1 = map.get(b.getAtom1());
            nb.node2 = map.get(b.getAtom2());
            m.add(nb);
        }
        Sgroup c = copyShell(m);
        for (MolAtom a : atoms) {
            c.atoms.add(map.get(a));
        }
        m.addSgroup(c);
        if (contracted) {
            c.contractGroup();
        }
        return m;
    }

    /**
     * A new group of the same kind with the same settings and no atoms, for molecule
     * <code>m</code>.
     */
    protected Sgroup copyShell(Molecule m) {
        Sgroup c = new Sgroup(m, type);
        copySettings(c);
        return c;
    }

    /**
     * Copies the settings (not the atoms) to another group.
     */
    protected void copySettings(Sgroup c) {
        c.type = type;
        c.subscript = subscript;
    }

    /**
     * A copy of this group for the copy <code>m</code> of its molecule; <code>map</code>
     * maps the original atoms in the molecule graph to their copies.
     */
    Sgroup cloneFor(Molecule m, IdentityHashMap<MolAtom, MolAtom> map) {
        Sgroup c = copyShell(m);
        c.parentMolecule = m;
        if (!contracted) {
            for (MolAtom a : atoms) {
                MolAtom x = map.get(a);
                c.atoms.add(x != null ? x : a.clone());
            }
            return c;
        }
        // contracted: the hidden atoms and inner bonds are copied here
        IdentityHashMap<MolAtom, MolAtom> hidden = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom x = a.clone();
            x.implicitH = a.implicitH;
            x.hDirty = a.hDirty;
            hidden.put(a, x);
            c.atoms.add(x);
        }
        for (MolBond b : innerBonds) {
            MolBond nb = b.clone();
            nb.node1 = hidden.get(b.getAtom1());
            nb.node2 = hidden.get(b.getAtom2());
            ((MolAtom) nb.node1).addEdge(nb);
            ((MolAtom) nb.node2).addEdge(nb);
            c.innerBonds.add(nb);
        }
        for (MolAtom a : atoms) {
            hidden.get(a).hDirty = a.hDirty;
        }
        c.contracted = true;
        c.anchor = anchor == null ? null : new DPoint3(anchor);
        c.superAtom = (SgroupAtom) map.get(superAtom);
        if (c.superAtom != null) {
            c.adoptSuperAtom(c.superAtom);
        }
        for (int i = 0; i < crossBonds.size(); i++) {
            MolBond b = crossBonds.get(i);
            MolAtom outer = (MolAtom) b.getOtherNode(superAtom);
            MolAtom oc = map.get(outer);
            if (c.superAtom != null && oc != null) {
                MolBond nb = c.superAtom.getEdgeTo(oc);
                if (nb != null) {
                    c.crossBonds.add(nb);
                    c.crossInner.add(hidden.get(crossInner.get(i)));
                }
            }
        }
        return c;
    }

    /**
     * The atom of the group that bonds leaving the group start from: the first attachment
     * point, else the first atom bound outside the group, else the first atom.
     */
    protected MolAtom attachAtom() {
        for (MolAtom a : atoms) {
            if (a.getAttach() != 0) {
                return a;
            }
        }
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getEdgeCount(); i++) {
                if (!atoms.contains(a.getLigand(i))) {
                    return a;
                }
            }
        }
        return atoms.isEmpty() ? null : atoms.get(0);
    }

    /**
     * The S-group atom standing for the group when contracted.
     */
    protected SgroupAtom superAtom() {
        return superAtom;
    }

    /**
     * Sets the S-group atom of this group (made by groups that can be contracted).
     */
    protected void setSuperAtom(SgroupAtom a) {
        superAtom = a;
    }

    /**
     * Makes a copied S-group atom refer to this group.
     */
    protected void adoptSuperAtom(SgroupAtom a) {
    }

    protected boolean isContracted() {
        return contracted;
    }

    /**
     * Replaces the group's atoms in the molecule by its S-group atom.
     * @return false if already contracted or empty
     */
    protected boolean contractGroup() {
        Molecule m = parentMolecule;
        if (contracted || m == null || atoms.isEmpty()) {
            return false;
        }
        for (MolAtom a : atoms) {
            // the hydrogen counts are kept as they are with the outer bonds
            a.getImplicitHcount();
        }
        MolAtom at = attachAtom();
        MolAtom sa = superAtom();
        if (sa == null) {
            return false;
        }
        sa.setXYZ(at.x, at.y, at.z);
        anchor = at.getLocation();
        innerBonds.clear();
        crossBonds.clear();
        crossInner.clear();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            boolean in1 = atoms.contains(b.getAtom1()), in2 = atoms.contains(b.getAtom2());
            if (in1 && in2) {
                innerBonds.add(b);
            } else if (in1 || in2) {
                crossBonds.add(b);
                crossInner.add(in1 ? b.getAtom1() : b.getAtom2());
            }
        }
        contracted = true;
        int pos = m.indexOf(at);
        // detach the inner atoms from the graph, keeping their inner bonds
        for (MolBond b : innerBonds) {
            m.edges.remove(b);
        }
        for (MolAtom a : atoms) {
            m.nodes.remove(a);
        }
        m.nodes.add(Math.max(0, Math.min(pos, m.nodes.size())), sa);
        sa.parent = m;
        for (int i = 0; i < crossBonds.size(); i++) {
            MolBond b = crossBonds.get(i);
            MolAtom inner = crossInner.get(i);
            inner.removeEdge(b);
            inner.hDirty = false;
            if (b.node1 == inner) {
                b.node1 = sa;
            } else {
                b.node2 = sa;
            }
            sa.addEdge(b);
        }
        m.structureChanged();
        return true;
    }

    /**
     * Puts the group's atoms back in place of its S-group atom, moved along with it.
     * @return false if not contracted
     */
    protected boolean expandGroup() {
        Molecule m = parentMolecule;
        if (!contracted || m == null) {
            return false;
        }
        MolAtom sa = superAtom;
        double dx = 0, dy = 0, dz = 0;
        if (anchor != null) {
            dx = sa.x - anchor.x;
            dy = sa.y - anchor.y;
            dz = sa.z - anchor.z;
        }
        int pos = m.nodes.indexOf(sa);
        m.nodes.remove(sa);
        if (pos < 0) {
            pos = m.nodes.size();
        }
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            a.setXYZ(a.x + dx, a.y + dy, a.z + dz);
            m.nodes.add(Math.min(pos + i, m.nodes.size()), a);
            a.parent = m;
        }
        for (MolBond b : innerBonds) {
            m.edges.add(b);
        }
        for (int i = 0; i < crossBonds.size(); i++) {
            MolBond b = crossBonds.get(i);
            MolAtom inner = crossInner.get(i);
            sa.removeEdge(b);
            if (b.node1 == sa) {
                b.node1 = inner;
            } else {
                b.node2 = inner;
            }
            inner.addEdge(b);
        }
        sa.edgeList.clear();
        sa.parent = null;
        innerBonds.clear();
        crossBonds.clear();
        crossInner.clear();
        contracted = false;
        m.structureChanged();
        return true;
    }

    /**
     * Mean position of the group's atoms, stored in <code>p</code>.
     */
    protected void middle(DPoint3 p) {
        p.x = p.y = p.z = 0;
        int n = atoms.size();
        for (MolAtom a : atoms) {
            p.x += a.x;
            p.y += a.y;
            p.z += a.z;
        }
        if (n > 0) {
            p.x /= n;
            p.y /= n;
            p.z /= n;
        }
    }
}
