package beldetia.descriptors;

/**
 * Hypothesis of the position-wise minimum: for fingerprints, the bits set in every descriptor.
 */
public class MDMinHypothesisGenerator extends MDHypothesisGenerator {
    protected float combine(float[] values) {
        float m = values[0];
        for (int i = 1; i < values.length; i++)
            m = Math.min(m, values[i]);
        return m;
    }
}
