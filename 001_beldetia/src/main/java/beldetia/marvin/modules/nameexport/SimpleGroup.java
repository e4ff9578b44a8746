package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A characteristic group of one atom: halogens, hydroxy, oxo, amino, imino, sulfanyl.
 */
class SimpleGroup extends CharacteristicGroup {

    /** A group on the atom a, attached through rootBond (which may be null). */
    SimpleGroup(MolBond rootBond, MolAtom a) {
        this(rootBond == null ? null : otherAtom(rootBond, a), a,
             GroupDictionary.singleAtomGroup(SubmoleculeBuilder.originalAtom(a), rootBond == null ? 1 : rootBond.getType()));
        setRootBond(rootBond);
    }

    private SimpleGroup(MolAtom root, MolAtom a, GroupDictionary.Structure group) {
        super(root, null, a, amine(a, group), false, amine(a, group) == null ? null : amine(a, group).prefixName, false);
    }

    /** A nitrogen named as an amine whatever its hydrogens (its substituents replace them). */
    private static GroupDictionary.Structure amine(MolAtom a, GroupDictionary.Structure group) {
        if (group == null && a.getAtno() == 7) return GroupDictionary.byName("amine");
        return group;
    }

    private static MolAtom otherAtom(MolBond b, MolAtom a) {
        MolAtom original = SubmoleculeBuilder.originalAtom(a);
        return b.getAtom1() == a || b.getAtom1() == original ? b.getAtom2() : b.getAtom1();
    }

    static CharacteristicGroup create(MolBond rootBond, MolAtom a) {
        return new SimpleGroup(rootBond, a);
    }

    /** The group on start, attached to root. */
    static CharacteristicGroup create(MolAtom root, MolAtom start) {
        MolBond b = root == null ? null : (MolBond)start.getEdgeTo(root);
        SimpleGroup res = new SimpleGroup(root, start, GroupDictionary.singleAtomGroup(SubmoleculeBuilder.originalAtom(start),
                                                                                   b == null ? 1 : b.getType()));
        res.setRootBond(b);
        return res;
    }

    /** A terminal atom that is a one-atom group on a single bond (halogen, OH, SH, NH2). */
    static boolean isGroup(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        return o.getEdgeCount() <= 1 && GroupDictionary.singleAtomGroup(o, 1) != null;
    }

    /** A terminal atom that is a one-atom group on a double bond (=O, =S, =NH). */
    static boolean isGroup2(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        return o.getEdgeCount() <= 1 && GroupDictionary.singleAtomGroup(o, 2) != null;
    }

    /** Suffix juniority of an ion: anions before cations (P-41). */
    static int ionSeniority(MolAtom a) {
        return GroupDictionary.Structure.seniority(a.getCharge() < 0 ? GroupDictionary.ANION : GroupDictionary.CATION,
                                                   Chem.seniority(a.getAtno()), 0);
    }
}
