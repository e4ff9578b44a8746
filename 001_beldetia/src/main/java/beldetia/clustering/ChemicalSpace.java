package beldetia.clustering;

import java.util.Vector;

/**
 * The compounds (ACompoundInTheSpace) of a clustering run, with the fingerprint length, the
 * number of coordinates and the weights of the distance.
 */
class ChemicalSpace extends Vector {
    private final float[] weights;
    private final int dims;
    /** For each fingerprint bit, the indexes of the compounds that have it set. */
    private int[][] invertedFile = null;

    /**
     * @param weights the fingerprint weight followed by one weight per coordinate (the loaders
     *        scale the coordinates by the square roots of theirs); null for weight 1
     * @param fpsize fingerprint length in bits (the compounds carry their fingerprints)
     * @param dims number of coordinates
     */
    ChemicalSpace(float[] weights, int fpsize, int dims) {
        this.weights = weights;
        this.dims = dims;
    }

    /** Returns the number of coordinates; 0 for a space of fingerprints only. */
    int getDim() {
        return dims;
    }

    /**
     * Returns the distance of two compounds: 1 - Tanimoto of the fingerprints, combined with the
     * Euclidean distance of the coordinates when there are any.
     */
    float distance(ACompoundInTheSpace a, ACompoundInTheSpace b) {
        float fpWeight = (weights == null || weights.length == 0) ? 1F : weights[0];
        return a.distance(b, fpWeight);
    }

    /**
     * Builds the inverted file of the fingerprints: for each bit, the indexes (in this space) of
     * the compounds that have it set.
     */
    void prepareInvertedFile() {
        if (isEmpty() || ((ACompoundInTheSpace) get(0)).fingerprint() == null) {
            invertedFile = new int[0][];
            return;
        }
        int nbits = ((ACompoundInTheSpace) get(0)).fingerprint().length();
        int[] count = new int[nbits];
        for (int i = 0; i < size(); i++) {
            beldetia.clustering.chemistry.Fingerprint f = ((ACompoundInTheSpace) get(i)).fingerprint();
            for (int k = 0; k < nbits; k++)
                if (f.get(k))
                    count[k]++;
        }
        invertedFile = new int[nbits][];
        for (int k = 0; k < nbits; k++) {
            invertedFile[k] = new int[count[k]];
            count[k] = 0;
        }
        for (int i = 0; i < size(); i++) {
            beldetia.clustering.chemistry.Fingerprint f = ((ACompoundInTheSpace) get(i)).fingerprint();
            for (int k = 0; k < nbits; k++)
                if (f.get(k))
                    invertedFile[k][count[k]++] = i;
        }
    }
}
