package beldetia.descriptors;

/**
 * Parameters of an MDSet: the weight of each component descriptor in the set dissimilarity.
 */
public class MDSetParameters {
    /** Weight of each component, 1 by default. */
    public float[] weights = new float[0];

    public MDSetParameters() {
    }

    public MDSetParameters(int nComponents) {
        setSize(nComponents);
    }

    /**
     * Sets the number of components; the weights of the kept components stay, new ones are 1.
     */
    public void setSize(int nComponents) {
        float[] w = new float[nComponents];
        for (int i = 0; i < nComponents; i++)
            w[i] = (i < weights.length) ? weights[i] : 1.0f;
        weights = w;
    }

    public void setWeight(int componentIndex, float weight) {
        weights[componentIndex] = weight;
    }
}
