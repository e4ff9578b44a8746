/*
 * Combines values position by position into their arithmetic mean, summed in double and narrowed
 * to float.
 */
package beldetia.descriptors;

/**
 * Hypothesis of the position-wise average.
 */
public class MDAvgHypothesisGenerator extends MDHypothesisGenerator {
    protected float combine(float[] values) {
        double s = 0;
        for (int i = 0; i < values.length; i++)
            s += values[i];
        return (float) (s / values.length);
    }
}
