package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * The context of an expression evaluated on one molecule.
 */
public class MolContext {

    private Molecule mol = null;

    public MolContext() {
    }

    /**
     * Sets the molecule the expression is evaluated on.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Answers a function's request (ChemFunction.callback): "mol" gives the molecule; a molecule
     * context has no atom, so "atom" and other names give null.
     */
    public Object callback(String name, Object arg) throws ParseException {
        return "mol".equals(name) ? mol : null;
    }
}
