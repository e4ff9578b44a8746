package beldetia.struc;

/**
 * The selection of a document: a selection molecule (a view of selected atoms and bonds) and the
 * selected objects, which are the objects of the document themselves.
 */
public class MSelectionDocument extends MDocument {

    public MSelectionDocument(SelectionMolecule m) {
        super(m);
    }

    /**
     * Empties the selection: the selected atoms and objects are dropped, not deleted.
     */
    public void clear() {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g != null) {
            g.removeAll();
        }
        dropObjects();
    }

    /**
     * Drops an atom from the selection molecule.
     */
    public void removeNodeFromGraphs(MolAtom a) {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g != null && g.contains(a)) {
            g.removeNode(a);
        }
    }
}
