package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * A heteromonocycle with a benzene ring fused to it, named "benzo" + the heterocycle (P-25.2.2.4),
 * eg. 1,3-benzodioxole; the heteroatom locants are those of the whole bicycle.
 */
class BenzoHeterocycle extends Monocycle {
    /** Size of the hetero ring (the molecule holds both rings). */
    final int ringSize;

    BenzoHeterocycle(Molecule m, int[] atomIndexMap, int ringSize) {
        super(m, atomIndexMap);
        this.ringSize = ringSize;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        if (omitSuffix) return "benzo";
        return "benzo" + getName(originalMolecule, numbering, saturatedBase, true, ringSize);
    }
}
