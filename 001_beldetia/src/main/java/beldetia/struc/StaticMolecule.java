package beldetia.struc;

/**
 * A fixed snapshot of a molecule with its own property store (the molecule form used
 * by the clustering code). The structure is kept as a copy and returned as copies.
 */
public class StaticMolecule implements java.io.Serializable {
    private final Molecule mol;
    private final MPropertyContainer props;

    public StaticMolecule() {
        this(new Molecule());
    }

    public StaticMolecule(Molecule m) {
        mol = m.cloneMolecule();
        props = m.properties().clone();
    }

    public int getAtomCount() {
        return mol.getAtomCount();
    }

    public MPropertyContainer properties() {
        return props;
    }

    /**
     * A new molecule with the structure and the current properties.
     */
    public Molecule toMolecule() {
        Molecule m = mol.cloneMolecule();
        m.props = props.clone();
        return m;
    }
}
