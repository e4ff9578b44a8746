package beldetia.struc;

/**
 * A selection: a subset of the atoms and bonds of other molecules. Adding an atom or bond
 * to a selection does not change its molecule.
 */
public class SelectionMolecule extends MoleculeGraph {
    public SelectionMolecule() {
    }

    boolean isOwner() {
        return false;
    }

    MoleculeGraph newGraph() {
        return new SelectionMolecule();
    }

    /**
     * A selection of the same atoms and bonds.
     */
    public SelectionMolecule clone() {
        SelectionMolecule s = new SelectionMolecule();
        s.dim = dim;
        s.absStereo = absStereo;
        s.location = new DPoint3(location);
        s.nodes.addAll(nodes);
        s.edges.addAll(edges);
        return s;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }
}
