package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The joins of a fragment (a floating piece, a drawn bond or a dragged part of the molecule) to
 * the atoms of the molecule. Distances are measured on the screen plane, after the view rotation.
 * <p>
 * The first join is the closest pair of a fragment atom and a molecule atom nearer than the
 * stick distance. Once that pair is put together, the other fragment atoms nearer than the
 * stick distance (for fragments of one or two atoms, whose ends follow the pointer) or the
 * merge distance (for larger fragments, whose atoms must coincide) to a free molecule atom are
 * joined too. A molecule atom takes at most one fragment atom. The joint atom (the pivot of a
 * rotation) takes part in no join.
 */
public class MolJoin
{
    private Molecule mol;
    private MoleculeGraph frag;
    /** Pairs {molecule atom, fragment atom, ...}, or null if there is no join. */
    private MolAtom[] primary;
    /** Bonds that would join an atom to itself after the merge. */
    private MolBond[] corrupt;
    private IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();

    /**
     * @param mol the molecule
     * @param frag the fragment to join (may be a part of the molecule)
     * @param sr stick distance
     * @param mr merge distance
     * @param joint the joint atom, or null
     * @param trot the view rotation
     */
    public MolJoin(Molecule mol, MoleculeGraph frag, double sr, double mr, MolAtom joint,
                   CTransform3D trot)
    {
        this.mol = mol;
        this.frag = frag;
        if (mol == null || frag == null || frag.isEmpty()) {
            return;
        }
        List<MolAtom> fatoms = new ArrayList<MolAtom>();
        for (int i = 0; i < frag.getAtomCount(); i++) {
            MolAtom a = frag.getAtom(i);
            if (a != joint) {
                fatoms.add(a);
            }
        }
        MoleculeGraph u = mol.getGraphUnion();
        List<MolAtom> matoms = new ArrayList<MolAtom>();
        for (int i = 0; i < u.getAtomCount(); i++) {
            MolAtom a = u.getAtom(i);
            if (a != joint && !frag.contains(a)) {
                matoms.add(a);
            }
        }
        int nf = fatoms.size(), nm = matoms.size();
        if (nf == 0 || nm == 0) {
            return;
        }
        double[][] fp = screenPositions(fatoms, trot);
        double[][] mp = screenPositions(matoms, trot);

        // the first (snapping) pair
        int bf = -1, bm = -1;
        double best = sr * sr;
        for (int i = 0; i < nf; i++) {
            for (int j = 0; j < nm; j++) {
                double d = dist2(fp[i], mp[j], 0, 0);
                if (d < best) {
                    best = d;
                    bf = i;
                    bm = j;
                }
            }
        }
        if (bf < 0) {
            return;
        }
        double ox = mp[bm][0] - fp[bf][0];
        double oy = mp[bm][1] - fp[bf][1];
        List<MolAtom> pairs = new ArrayList<MolAtom>();
        boolean[] fused = new boolean[nf];
        boolean[] mused = new boolean[nm];
        pairs.add(matoms.get(bm));
        pairs.add(fatoms.get(bf));
        fused[bf] = true;
        mused[bm] = true;

        // further pairs, closest first
        double r = (frag.getAtomCount() <= 2) ? sr : mr;
        while (true) {
            int cf = -1, cm = -1;
            double c = r * r;
            for (int i = 0; i < nf; i++) {
                if (fused[i]) {
                    continue;
                }
                for (int j = 0; j < nm; j++) {
                    if (mused[j]) {
                        continue;
                    }
                    double d = dist2(fp[i], mp[j], ox, oy);
                    if (d < c) {
                        c = d;
                        cf = i;
                        cm = j;
                    }
                }
            }
            if (cf < 0) {
                break;
            }
            fused[cf] = true;
            mused[cm] = true;
            pairs.add(matoms.get(cm));
            pairs.add(fatoms.get(cf));
        }
        primary = pairs.toArray(new MolAtom[pairs.size()]);
        for (int i = 0; i < primary.length; i += 2) {
            map.put(primary[i + 1], primary[i]);
        }

        // bonds whose two ends come together
        List<MolBond> cb = new ArrayList<MolBond>();
        for (int i = 0; i < nf; i++) {
            MolAtom a = fatoms.get(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (!cb.contains(b) && target(b.getAtom1()) == target(b.getAtom2())) {
                    cb.add(b);
                }
            }
        }
        corrupt = cb.toArray(new MolBond[cb.size()]);
    }

    private MolAtom target(MolAtom a)
    {
        MolAtom t = map.get(a);
        return t != null ? t : a;
    }

    private static double[][] screenPositions(List<MolAtom> atoms, CTransform3D trot)
    {
        double[][] p = new double[atoms.size()][];
        DPoint3 q = new DPoint3();
        for (int i = 0; i < p.length; i++) {
            atoms.get(i).getLocation(q);
            if (trot != null) {
                trot.transform(q);
            }
            p[i] = new double[] {q.x, q.y};
        }
        return p;
    }

    private static double dist2(double[] f, double[] m, double ox, double oy)
    {
        double dx = f[0] + ox - m[0];
        double dy = f[1] + oy - m[1];
        return dx * dx + dy * dy;
    }

    /**
     * The joined atoms in pairs: element 2i is a molecule atom, element 2i+1 the fragment atom
     * joined to it. The first pair is the closest one.
     * @return the pairs, or null if there is no join
     */
    public MolAtom[] getPrimary()
    {
        return primary;
    }

    /**
     * The bonds of the fragment that would join an atom to itself.
     * @return the bonds, or null if there is no join
     */
    public MolBond[] getCorrupt()
    {
        return corrupt;
    }

    /**
     * Tells whether a fragment atom or a molecule atom takes part in a join.
     */
    public boolean isJoin(MolAtom a)
    {
        if (primary != null) {
            for (int i = 0; i < primary.length; i++) {
                if (primary[i] == a) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Highlights the molecule atoms that take part in the joins.
     */
    public void hilitJoins(MolPainter p, MoleculeGraph m, MoleculeGraph f, double sr, Graphics g)
    {
        if (primary == null) {
            return;
        }
        for (int i = 0; i < primary.length; i += 2) {
            p.hilitAtom(primary[i], sr, g);
        }
    }

    /**
     * Puts the fragment into the molecule and merges each joined fragment atom into its
     * molecule atom. The fragment is first moved so that its first joined atom comes onto its
     * partner (unless a joint atom holds it).
     * @param g the fragment (the one given to the constructor, or a replacement of it)
     * @param aromerge a lone fragment atom passes its element and properties (or, for an atom of
     *        no element, its charge) to the molecule atom it is merged into
     * @param bondmerge a fragment bond laid over a bond of the molecule passes its type to it
     * @return the fragment as it now stands in the molecule, or null if there is no fragment
     */
    public SelectionMolecule join(MoleculeGraph g, boolean aromerge, boolean bondmerge)
    {
        if (g == null) {
            return null;
        }
        MolAtom[] pri = primary;
        if (pri != null && g != frag) {
            pri = null;
            for (int i = 1; primary != null && i < primary.length; i += 2) {
                if (g.contains(primary[i])) {
                    pri = primary;
                }
            }
        }

        // contracted groups of the fragment are expanded while they are moved over
        List<Sgroup> groups = new ArrayList<Sgroup>();
        List<Sgroup> recontract = new ArrayList<Sgroup>();
        Map<MolAtom, MolAtom> subst = new IdentityHashMap<MolAtom, MolAtom>();
        MolAtom[] atoms = g.getAtomArray();
        boolean inMol = atoms.length > 0 && mol.getGraphUnion().contains(atoms[0]);
        if (g instanceof Molecule && !inMol) {
            Molecule gm = (Molecule) g;
            for (Sgroup sg : gm.getSgroupArray()) {
                if (sg instanceof SuperatomSgroup && !((Expandable) sg).isExpanded()) {
                    SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
                    ((Expandable) sg).expand(0);
                    MolAtom at = ((SuperatomSgroup) sg).findAttachAtom();
                    if (sa != null && at != null) {
                        subst.put(sa, at);
                    }
                    recontract.add(sg);
                }
                groups.add(sg);
            }
        }

        // move the fragment onto its first join
        if (pri != null) {
            MolAtom m0 = pri[0];
            MolAtom f0 = subst.containsKey(pri[1]) ? subst.get(pri[1]) : pri[1];
            boolean anchored = false;
            for (int i = 0; i < f0.getBondCount(); i++) {
                MolAtom o = f0.getBond(i).getOtherAtom(f0);
                if (!g.contains(o)) {
                    anchored = true;
                }
            }
            if (!anchored && g.contains(f0)) {
                CTransform3D t = new CTransform3D();
                t.setTranslation(m0.getX() - f0.getX(), m0.getY() - f0.getY(),
                                 m0.getZ() - f0.getZ());
                g.transform(t);
            }
        }

        atoms = g.getAtomArray();
        MolBond[] bonds = g.getBondArray();
        if (!inMol) {
            // the fragment gives its atoms and bonds up (this unlinks them), the molecule takes
            // them (this links them again)
            g.removeAll();
            for (int i = 0; i < atoms.length; i++) {
                mol.add(atoms[i]);
            }
            for (int i = 0; i < bonds.length; i++) {
                mol.add(bonds[i]);
            }
            for (Sgroup sg : groups) {
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    mol.setSgroupParent(sg.getAtom(i), sg, true);
                }
            }
        }

        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < atoms.length; i++) {
            sel.add(atoms[i]);
        }

        if (pri != null) {
            boolean lone = atoms.length == 1;
            for (int i = 0; i < pri.length; i += 2) {
                MolAtom m = pri[i];
                MolAtom f = subst.containsKey(pri[i + 1]) ? subst.get(pri[i + 1]) : pri[i + 1];
                if (!mol.getGraphUnion().contains(m) || !mol.getGraphUnion().contains(f)) {
                    continue;
                }
                if (aromerge && lone && !isRgroupAttachment(m, f)) {
                    mergeProperties(m, f);
                }
                for (int k = 0; k < f.getBondCount(); k++) {
                    MolBond fb = f.getBond(k);
                    MolAtom o = fb.getOtherAtom(f);
                    MolBond mb = m.getEdgeTo(o);
                    if (mb == null) {
                        o = target(o);
                        mb = m.getEdgeTo(o);
                    }
                    if (mb != null && mb != fb && bondmerge) {
                        mb.setFlags(fb.getFlags());
                    }
                }
                Object owner = f.getParent();
                MoleculeGraph og = (owner instanceof MoleculeGraph) ? (MoleculeGraph) owner : mol;
                og.mergeNodes(m, f);
                sel.removeNode(f);
                sel.add(m);
            }
        }
        for (Sgroup sg : recontract) {
            ((Expandable) sg).contract(0);
        }
        sel.regenEdges();
        return sel;
    }

    /**
     * An R-group atom dropped on an atom of its own R-group member marks an attachment point
     * (done by the editor) instead of replacing the atom.
     */
    private boolean isRgroupAttachment(MolAtom m, MolAtom f)
    {
        return f.getAtno() == 115 && mol instanceof RgMolecule
            && ((RgMolecule) mol).rgroupIndexOf(m) >= 0;
    }

    /**
     * Passes the element and the properties of a placed atom to the atom it is dropped on. An
     * atom of no element (a charge button) changes the charge only, and the special atoms 209 and
     * 210 change nothing.
     */
    private static void mergeProperties(MolAtom m, MolAtom f)
    {
        int atno = f.getAtno();
        if (atno == 0) {
            m.setCharge(m.getCharge() + f.getCharge());
        } else if (atno != 209 && atno != 210 && canBeReplacedBy(f, m)) {
            m.set(f);
        }
        m.valenceCheck();
    }

    /**
     * Tells whether a new bond can be attached to the atom: not to a lone pair, and to a
     * contracted group only if it has a free attachment point.
     */
    public static boolean canBeBound(MolAtom a)
    {
        if (a == null) {
            return false;
        }
        if (a.getAtno() == 111) {
            return false;
        }
        if (a instanceof SgroupAtom) {
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            if (sg != null) {
                MolAtom[] free = sg.getFreeLegalAttachAtoms();
                return free != null && free.length > 0;
            }
        }
        return true;
    }

    /**
     * Tells whether dropping atom <code>a</code> on atom <code>p</code> changes it: false for a
     * contracted group atom, and for an atom that carries the same element, charge, isotope,
     * radical, alias and query as <code>p</code> already has.
     */
    public static boolean canBeReplacedBy(MolAtom a, MolAtom p)
    {
        if (a == null || p == null || p instanceof SgroupAtom || a instanceof SgroupAtom) {
            return false;
        }
        return a.getAtno() != p.getAtno()
            || a.getCharge() != p.getCharge()
            || a.getMassno() != p.getMassno()
            || a.getRadical() != p.getRadical()
            || a.getRgroup() != p.getRgroup()
            || !same(a.getAliasstr(), p.getAliasstr())
            || !same(a.getQuerystr(), p.getQuerystr())
            || !java.util.Arrays.equals(a.getList(), p.getList());
    }

    private static boolean same(String s, String t)
    {
        return (s == null || s.length() == 0) ? (t == null || t.length() == 0) : s.equals(t);
    }

    /**
     * The nearest atom to the pointer on the screen, within distance <code>sr</code>.
     * @param lonePairs whether lone pair atoms may be found too
     * @return the atom, or null
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double sr,
                                       boolean lonePairs, CTransform3D trot)
    {
        MolAtom found = null;
        double best = sr * sr;
        DPoint3 p = new DPoint3();
        for (int i = 0; atoms != null && i < atoms.length; i++) {
            MolAtom a = atoms[i];
            if (!lonePairs && a.getAtno() == 111) {
                continue;
            }
            a.getLocation(p);
            if (trot != null) {
                trot.transform(p);
            }
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d < best) {
                best = d;
                found = a;
            }
        }
        return found;
    }

    /**
     * The nearest bond to the pointer on the screen: the pointer must lie within
     * <code>sr</code> of the bond line, between its two ends.
     * @return the bond, or null
     */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double sr,
                                       CTransform3D trot)
    {
        MolBond found = null;
        double best = sr * sr;
        for (int i = 0; bonds != null && i < bonds.length; i++) {
            MolBond b = bonds[i];
            double d = segmentDist2(b.getAtom1(), b.getAtom2(), x, y, trot, null);
            if (d < best) {
                best = d;
                found = b;
            }
        }
        return found;
    }

    /**
     * The nearest atom pair to the pointer on the screen. The pointer must lie within
     * <code>sr</code> of the line between the two atoms, and its squared distance from the nearer
     * atom must be at least <code>c2</code> times the squared half distance of the pair (so a
     * pair is pointed near its middle).
     * @return the two atoms, or null
     */
    public static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double sr,
                                             double c2, CTransform3D trot)
    {
        MolAtom[] found = null;
        double best = sr * sr;
        double[] ends = new double[3];
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            MolAtom[] p = pairs[i];
            if (p == null || p.length < 2) {
                continue;
            }
            double d = segmentDist2(p[0], p[1], x, y, trot, ends);
            if (d >= best) {
                continue;
            }
            double half2 = ends[2] / 4;
            if (Math.min(ends[0], ends[1]) < c2 * half2) {
                continue;
            }
            best = d;
            found = new MolAtom[] {p[0], p[1]};
        }
        return found;
    }

    /**
     * Squared screen distance of (x, y) from the segment a1-a2, or infinity if the foot of the
     * perpendicular is outside it. <code>ends</code>, if given, receives the squared distances
     * from the two ends and the squared length.
     */
    private static double segmentDist2(MolAtom a1, MolAtom a2, double x, double y,
                                       CTransform3D trot, double[] ends)
    {
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        if (trot != null) {
            trot.transform(p1);
            trot.transform(p2);
        }
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double l2 = dx * dx + dy * dy;
        double d1 = (x - p1.x) * (x - p1.x) + (y - p1.y) * (y - p1.y);
        double d2 = (x - p2.x) * (x - p2.x) + (y - p2.y) * (y - p2.y);
        if (ends != null) {
            ends[0] = d1;
            ends[1] = d2;
            ends[2] = l2;
        }
        if (l2 == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double t = ((x - p1.x) * dx + (y - p1.y) * dy) / l2;
        if (t < 0 || t > 1) {
            return Double.POSITIVE_INFINITY;
        }
        double px = p1.x + t * dx - x, py = p1.y + t * dy - y;
        return px * px + py * py;
    }

    /**
     * Ungroups the abbreviated group (superatom S-group) that the atom is a member of, since an
     * edited member makes the abbreviation wrong. The atom standing for a contracted group is
     * left alone.
     * @return true if a group was ungrouped
     */
    public static boolean ungroupSgroupOf(MolAtom a, Molecule mol)
    {
        if (a == null || mol == null || a instanceof SgroupAtom) {
            return false;
        }
        Sgroup sg = mol.findSgroupContaining(a);
        if (sg instanceof Expandable) {
            mol.ungroupSgroup(sg);
            return true;
        }
        return false;
    }

    /**
     * Ungroups the abbreviated groups of the bond's atoms when the bond lies inside a group.
     */
    public static void ungroupSgroupOf(MolBond b, Molecule mol)
    {
        if (b == null || mol == null) {
            return;
        }
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        Sgroup s1 = (a1 instanceof SgroupAtom) ? null : mol.findSgroupContaining(a1);
        Sgroup s2 = (a2 instanceof SgroupAtom) ? null : mol.findSgroupContaining(a2);
        if (s1 != null && s1 == s2) {
            ungroupSgroupOf(a1, mol);
        }
    }
}
