package beldetia.struc;

/**
 * A molecule graph made of a root structure and R-group definitions.
 */
public interface RgMoleculeGraphIface {
    /**
     * The root structure.
     */
    MoleculeGraph getRootG();

    /**
     * The number of R-group definitions.
     */
    int getRgroupCount();
}
