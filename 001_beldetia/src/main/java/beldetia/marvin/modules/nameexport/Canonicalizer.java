package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Prepares the molecule for naming: a copy with implicit hydrogens and Kekule bonds, and reads
 * the double bond stereo marks.
 */
class Canonicalizer {

    /** Bond flags of a cis and of a trans double bond. */
    private static final int CIS = 32, TRANS = 64;

    static Molecule canonicalize(Molecule m, boolean implicitHydrogens) {
        Molecule res = m.cloneMolecule();
        if (implicitHydrogens) res.hydrogenize(false);
        res.dearomatize();
        return res;
    }

    /** The cis/trans mark of a double bond: 1 cis, 2 trans, 0 none. */
    static int getStereo(MolBond b) {
        if (b.getType() != 2) return 0;
        int flags = b.getFlags();
        if ((flags & CIS) != 0 && (flags & TRANS) == 0) return 1;
        if ((flags & TRANS) != 0 && (flags & CIS) == 0) return 2;
        return 0;
    }
}
