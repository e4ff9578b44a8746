package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the links from the atoms of submolecules (the copied atoms of a part) to the atoms they
 * were copied from (parent) and to the atoms of the named molecule (original).
 */
class SubmoleculeBuilder {

    /** The molecule being named (its canonical copy). */
    static Molecule globalMolecule;

    private static final Map parents = new WeakHashMap();
    private static final Map originals = new WeakHashMap();

    static void setParentAtom(MolAtom atom, MolAtom parent) {
        parents.put(atom, parent);
    }

    static void setOriginalAtom(MolAtom atom, MolAtom original) {
        originals.put(atom, originalAtom(original));
    }

    /** The atom of the named molecule that a is a copy of; a itself if it is not a copy. */
    static MolAtom originalAtom(MolAtom a) {
        if (a == null) return null;
        MolAtom res = (MolAtom)originals.get(a);
        return res == null ? a : res;
    }

    /** The atom of m that is a copy of the same original atom as a, or null. */
    static MolAtom localAtom(MolAtom a, Molecule m) {
        MolAtom original = originalAtom(a);
        for (int i = m.getAtomCount(); --i >= 0;) {
            if (originalAtom(m.getAtom(i)) == original) return m.getAtom(i);
        }
        return null;
    }

    /** Index of the original atom of a in the named molecule. */
    static int indexOf(MolAtom a) {
        return globalMolecule.indexOf(originalAtom(a));
    }
}
