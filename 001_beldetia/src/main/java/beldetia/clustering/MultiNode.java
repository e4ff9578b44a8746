package beldetia.clustering;

/**
 * A node whose structure stands at several places of the hierarchy: each place holds one
 * instance, and every instance knows all the others.
 */
public interface MultiNode {

    /** The number of instances (this one included). */
    int countInstances();

    /** The i-th instance. */
    MBaseNode instance(int i);
}
