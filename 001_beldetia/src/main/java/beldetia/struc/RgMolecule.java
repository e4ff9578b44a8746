package beldetia.struc;

import java.util.ArrayList;

/**
 * A molecule with R-groups: a root structure (which may be a reaction) and R-group
 * definitions, each with an id, member structures and R-logic (occurrence range,
 * rest-H flag and if-then partner). The atoms and bonds of the whole (root and members)
 * are listed by this object; each part owns its own.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
    private Molecule root;
    private final ArrayList<Rgroup> rgroups = new ArrayList<Rgroup>();

    /** One R-group definition. */
    private static final class Rgroup implements java.io.Serializable {
        int id;
        ArrayList<Molecule> members = new ArrayList<Molecule>();
        /** Rlogic word: id in bits 0-14, bit 15 if-then, partner id in bits 16-30, bit 31 rest H. */
        int rlogic;
        String range = ">0";
    }

    public RgMolecule() {
        root = new Molecule();
        root.parentMolecule = this;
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
        addPart(root);
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                addPart(m);
            }
        }
        sssrCache = null;
    }

    private void addPart(Molecule m) {
        if (m == null) {
            return;
        }
        MoleculeGraph u = m.getGraphUnion();
        nodes.addAll(u.nodes);
        edges.addAll(u.edges);
    }

    ArrayList<Sgroup> allSgroups() {
        ArrayList<Sgroup> l = new ArrayList<Sgroup>(sgroups);
        l.addAll(root.allSgroups());
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                l.addAll(m.allSgroups());
            }
        }
        return l;
    }

    // ---- changes go to the parts ----

    /**
     * Adds to the root.
     */
    public void add(CNode n) {
        root.add(n);
    }

    /**
     * Adds to the root.
     */
    public void add(CEdge e) {
        root.add(e);
    }

    /**
     * Fuses into the root.
     */
    public void fuse(CGraph g) {
        root.fuse(g);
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
     * Empties the root and removes the R-group definitions.
     */
    public void removeAll() {
        if (root != null) {
            root.removeAll();
        }
        rgroups.clear();
        sgroups.clear();
        rebuild();
    }

    // ---- root ----

    public Molecule getRoot() {
        return root;
    }

    public MoleculeGraph getRootG() {
        return root;
    }

    /**
     * Makes <code>m</code> (a molecule or a reaction) the root.
     */
    public void setRoot(Molecule m) {
        if (root != null && root.parentMolecule == this) {
            root.parentMolecule = null;
        }
        root = m;
        m.parentMolecule = this;
        dim = m.dim;
        rebuild();
    }

    public void setDim(int d) {
        root.setDim(d);
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                m.setDim(d);
            }
        }
        dim = d;
    }

    public boolean isReaction() {
        return root.isReaction();
    }

    public boolean isAbsStereo() {
        return root.isAbsStereo();
    }

    public void setAbsStereo(boolean b) {
        root.setAbsStereo(b);
    }

    /**
     * Sets the absolute stereo flag of the root (<code>i</code> -1) or of member
     * <code>j</code> of R-group <code>i</code>.
     */
    public void setAbsStereo(boolean b, int i, int j) {
        if (i < 0) {
            root.setAbsStereo(b);
        } else {
            getRgroupMember(i, j).setAbsStereo(b);
        }
    }

    // ---- R-groups ----

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    /**
     * The index of the R-group definition with the given id, -1 if none.
     */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /**
     * The id of the R-group whose member holds the atom, -1 for the root or unknown atoms.
     */
    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i < 0 ? -1 : rgroups.get(i).id;
    }

    /**
     * The index of the R-group whose member holds the atom, -1 for the root.
     */
    public int rgroupIndexOf(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            for (Molecule m : rgroups.get(i).members) {
                if (m.getGraphUnion().contains(a)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves the selected atoms (and the bonds among them) out of the root into a new member
     * of R-group <code>id</code>, creating the definition if needed.
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int id) {
        Molecule member = new Molecule();
        member.dim = dim;
        ArrayList<CEdge> bonds = new ArrayList<CEdge>();
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            for (int j = 0; j < a.getEdgeCount(); j++) {
                CEdge e = a.getEdge(j);
                if (sel.contains(e.getOtherNode(a)) && !bonds.contains(e)) {
                    bonds.add(e);
                }
            }
        }
        ArrayList<CNode> atoms = new ArrayList<CNode>();
        for (int i = 0; i < sel.getAtomCount(); i++) {
            atoms.add(sel.getAtom(i));
        }
        root.detach(atoms, bonds);
        for (CNode a : atoms) {
            member.add(a);
        }
        for (CEdge e : bonds) {
            member.add(e);
        }
        int k = findRgroupIndex(id);
        Rgroup rg;
        if (k < 0) {
            rg = new Rgroup();
            rg.id = id;
            rg.rlogic = id & 0x7fff;
            rgroups.add(rg);
        } else {
            rg = rgroups.get(k);
        }
        member.parentMolecule = this;
        rg.members.add(member);
        rebuild();
    }

    /**
     * The R-logic word of R-group <code>i</code>.
     */
    public int getRlogic(int i) {
        return rgroups.get(i).rlogic;
    }

    public void setRlogic(int i, int v) {
        rgroups.get(i).rlogic = v;
    }

    /**
     * The occurrence range of R-group <code>i</code> (for example "&gt;0", "1-3", "2,4").
     */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    public void setRlogicRange(int i, String range) {
        rgroups.get(i).range = checkRlogicRange(i, range);
    }

    /**
     * Checks an occurrence range: comma separated items "n", "n-m", "&gt;n" or "&lt;n".
     * @return the range in normal form (no spaces; empty gives "&gt;0")
     * @throws IllegalArgumentException if the range is malformed
     */
    public String checkRlogicRange(int i, String range) {
        String r = range == null ? "" : range.replaceAll("\\s+", "");
        if (r.length() == 0) {
            return ">0";
        }
        for (String item : r.split(",", -1)) {
            boolean ok;
            if (item.startsWith(">") || item.startsWith("<")) {
                ok = item.substring(1).matches("\\d+");
            } else if (item.indexOf('-') > 0) {
                String[] p = item.split("-", -1);
                ok = p.length == 2 && p[0].matches("\\d+") && p[1].matches("\\d+")
                    && Integer.parseInt(p[0]) <= Integer.parseInt(p[1]);
            } else {
                ok = item.matches("\\d+");
            }
            if (!ok) {
                throw new IllegalArgumentException("Invalid occurrence range: " + range);
            }
        }
        return r;
    }

    // ---- copying ----

    public void clonecopy(MoleculeGraph target) {
        if (!(target instanceof RgMolecule) || target == this) {
            super.clonecopy(target);
            return;
        }
        RgMolecule t = (RgMolecule) target;
        t.removeAll();
        Molecule r = root.cloneMolecule();
        t.setRoot(r);
        for (Rgroup rg : rgroups) {
            Rgroup c = new Rgroup();
            c.id = rg.id;
            c.rlogic = rg.rlogic;
            c.range = rg.range;
            for (Molecule m : rg.members) {
                Molecule mc = m.cloneMolecule();
                mc.parentMolecule = t;
                c.members.add(mc);
            }
            t.rgroups.add(c);
        }
        t.props = props.clone();
        t.name = name;
        t.comment = comment;
        t.dim = dim;
        t.rebuild();
    }
}
