package beldetia.clustering;

import beldetia.struc.Molecule;

/**
 * A hierarchy node for one molecule (kept as a StaticMolecule with its properties).
 */
public class MMoleculeNode extends SimpleMoleculeNode {

    public MMoleculeNode() {
    }

    public MMoleculeNode(Molecule m) {
        super(m);
    }

    public MBaseNode copy() {
        MMoleculeNode copy = new MMoleculeNode();
        copy.sm = sm;
        return copy;
    }
}
