package beldetia.jchem.cluster;

import java.io.IOException;

/**
 * Client side of one feature (such as structure search) of a node.
 */
public abstract class JChemNodeFeatureClient {

    protected JChemNodeFeatureClient() throws IOException {
    }

    /** The number of processors the feature may use on its node. */
    public abstract int getAvailableProcessors() throws IOException;
}
