package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Aromatizes a Markush structure part by part: the root structure and every R-group member,
 * so that rings closed inside one part get their aromatic form before the parts are joined.
 */
public class MarkushAromata {

    /** Creates an aromatizer. */
    public MarkushAromata() {
    }

    /**
     * Aromatizes the root and the R-group members of a Markush structure, or the molecule itself
     * if it has no R-group definitions.
     * @param mol the structure, changed in place
     */
    public void aromatize(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)mol;
            rg.getRoot().aromatize();
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    rg.getRgroupMember(i, j).aromatize();
                }
            }
        } else {
            mol.aromatize();
        }
    }
}
