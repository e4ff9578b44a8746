package beldetia.descriptors;

import java.util.Arrays;

/**
 * Hypothesis of the position-wise median (the mean of the two middle values for an even count).
 */
public class MDMedHypothesisGenerator extends MDHypothesisGenerator {
    protected float combine(float[] values) {
        float[] v = (float[]) values.clone();
        Arrays.sort(v);
        int n = v.length;
        return (n % 2 == 1) ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2;
    }
}
