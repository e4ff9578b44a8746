package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A one-carbon part named by a fixed suffix, as "carbonyl" (a carbon with an oxo group between
 * two parts) or "carboximidoyl".
 */
class Suffix extends Part {
    final String suffix;

    Suffix(Molecule m, MolAtom atom, String suffix) {
        super(m);
        this.root = atom;
        this.radical = atom;
        this.suffix = suffix;
    }

    String getName() {
        return suffix;
    }
}
