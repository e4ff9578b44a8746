package beldetia.clustering;

import java.util.Vector;

/**
 * A cluster: the compounds (ACompoundInTheSpace) that belong to it.
 */
class Cluster extends Vector {
}
