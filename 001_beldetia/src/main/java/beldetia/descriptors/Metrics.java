/*
 * Computes dissimilarities between two descriptors, all in static methods with no shared state.
 * The public entry points convert int count arrays to float with toFloat, or keep binary
 * descriptors in packed form. They then call one of four private workers: the float Tanimoto,
 * euclidean, binaryTanimoto and binaryEuclidean. Each worker sums in double and returns a float.
 * Both Tanimoto workers finish in the shared formula tanimoto(xy, xx, yy, a, asym). Every loop
 * runs over x.length, so y, h and w must be at least that long.
 */
package beldetia.descriptors;

/**
 * Dissimilarity metrics of descriptor arrays.
 * <p>
 * Binary descriptors are bits packed into int cells: bit k is in cell k / 32 at position
 * 31 - k % 32, as in ChemicalFingerprint; a weight array has one weight per bit k.
 * Asymmetric forms take a factor a: a difference where the first descriptor is larger counts
 * a, one where the second is larger counts 1 - a (a = 0.5 halves the symmetric sums).
 * Normalized Euclidean forms divide by the sum of the two vector lengths.
 * Scaled forms weigh position i by 1 + scaleFactor * h[i], h being the scaling hypothesis.
 */
public final class Metrics {
    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private Metrics() {
    }

    /**
     * Returns the number of set bits of an int.
     */
    public static int calcBitCount(int v) {
        return Integer.bitCount(v);
    }

    private static int bit(int[] x, int k) {
        // Bit 0 is the highest bit of cell 0. For example, k = 33 reads cell 1 shifted right by
        // 30. The & 1 keeps only that bit.
        return (x[k / 32] >>> (31 - k % 32)) & 1;
    }

    /* ---------- Tanimoto ---------- */

    private static float tanimoto(double xy, double xx, double yy, float a, boolean asym) {
        // The symmetric denominator is (xx - xy) + (yy - xy) + xy, the union. The asymmetric form
        // weighs the two difference terms by a and 1 - a. For example, with xx = 3, yy = 2, xy = 2
        // and a = 0.9, d = 0.9 + 0 + 2 = 2.9 and the result is about 0.310, against 1 - 2/3 ≈
        // 0.333 when symmetric.
        double d = asym ? a * (xx - xy) + (1.0 - a) * (yy - xy) + xy : xx + yy - xy;
        // When both descriptors are all zero, d and xy are 0, so the result is NaN.
        return (float) (1.0 - xy / d);
    }

    /** 1 - common / union of two bit descriptors. */
    public static float binaryTanimoto(int[] x, int[] y) {
        return binaryTanimoto(x, y, 0, false);
    }

    public static float binaryAsymmetricTanimoto(int[] x, int[] y, float a) {
        return binaryTanimoto(x, y, a, true);
    }

    private static float binaryTanimoto(int[] x, int[] y, float a, boolean asym) {
        // For 0/1 vectors the dot products are plain counts: x·y is the number of common bits, and
        // x·x is the number of set bits.
        int c = 0, bx = 0, by = 0;
        for (int i = 0; i < x.length; i++) {
            c += calcBitCount(x[i] & y[i]);
            bx += calcBitCount(x[i]);
            by += calcBitCount(y[i]);
        }
        return tanimoto(c, bx, by, a, asym);
    }

    /** 1 - xy / (xx + yy - xy) of two count descriptors. */
    public static float tanimoto(int[] x, int[] y) {
        // The counts are converted to float first, so every int overload shares the float worker.
        return tanimoto(toFloat(x), toFloat(y), null, 0, 0, false);
    }

    public static float tanimoto(float[] x, float[] y) {
        return tanimoto(x, y, null, 0, 0, false);
    }

    public static float asymmetricTanimoto(int[] x, int[] y, float a) {
        return tanimoto(toFloat(x), toFloat(y), null, 0, a, true);
    }

    public static float asymmetricTanimoto(float[] x, float[] y, float a) {
        return tanimoto(x, y, null, 0, a, true);
    }

    public static float scaledTanimoto(int[] x, int[] y, float[] h, float scaleFactor) {
        return tanimoto(toFloat(x), toFloat(y), h, scaleFactor, 0, false);
    }

    public static float scaledTanimoto(float[] x, float[] y, float[] h, float scaleFactor) {
        return tanimoto(x, y, h, scaleFactor, 0, false);
    }

    public static float scaledAsymmetricTanimoto(int[] x, int[] y, float[] h, float scaleFactor, float a) {
        return tanimoto(toFloat(x), toFloat(y), h, scaleFactor, a, true);
    }

    public static float scaledAsymmetricTanimoto(float[] x, float[] y, float[] h, float scaleFactor, float a) {
        return tanimoto(x, y, h, scaleFactor, a, true);
    }

    private static float tanimoto(float[] x, float[] y, float[] h, float sf, float a, boolean asym) {
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i < x.length; i++) {
            // Without a hypothesis, each position has weight 1. For example, scaleFactor 2 and
            // h[i] = 0.5 weigh position i by 2. A zero hypothesis scales nothing.
            double w = (h == null) ? 1.0 : 1.0 + sf * h[i];
            xy += w * x[i] * y[i];
            xx += w * x[i] * x[i];
            yy += w * y[i] * y[i];
        }
        // The weighted sums are passed to the shared formula, so scaling and asymmetry can
        // combine.
        return tanimoto(xy, xx, yy, a, asym);
    }

    /* ---------- Euclidean ---------- */

    public static float euclidean(int[] x, int[] y) {
        return euclidean(toFloat(x), toFloat(y), null, 0, false, false);
    }

    public static float euclidean(float[] x, float[] y) {
        return euclidean(x, y, null, 0, false, false);
    }

    public static float normalizedEuclidean(int[] x, int[] y) {
        return euclidean(toFloat(x), toFloat(y), null, 0, false, true);
    }

    public static float normalizedEuclidean(float[] x, float[] y) {
        return euclidean(x, y, null, 0, false, true);
    }

    public static float asymmetricEuclidean(int[] x, int[] y, float a) {
        return euclidean(toFloat(x), toFloat(y), null, a, true, false);
    }

    public static float asymmetricEuclidean(float[] x, float[] y, float a) {
        return euclidean(x, y, null, a, true, false);
    }

    public static float asymmetricNormalizedEuclidean(int[] x, int[] y, float a) {
        return euclidean(toFloat(x), toFloat(y), null, a, true, true);
    }

    public static float asymmetricNormalizedEuclidean(float[] x, float[] y, float a) {
        return euclidean(x, y, null, a, true, true);
    }

    public static float weightedEuclidean(int[] x, int[] y, float[] w) {
        return euclidean(toFloat(x), toFloat(y), w, 0, false, false);
    }

    public static float weightedEuclidean(float[] x, float[] y, float[] w) {
        return euclidean(x, y, w, 0, false, false);
    }

    public static float weightedNormalizedEuclidean(int[] x, int[] y, float[] w) {
        return euclidean(toFloat(x), toFloat(y), w, 0, false, true);
    }

    public static float weightedNormalizedEuclidean(float[] x, float[] y, float[] w) {
        return euclidean(x, y, w, 0, false, true);
    }

    public static float weightedAsymmetricEuclidean(int[] x, int[] y, float[] w, float a) {
        return euclidean(toFloat(x), toFloat(y), w, a, true, false);
    }

    public static float weightedAsymmetricEuclidean(float[] x, float[] y, float[] w, float a) {
        return euclidean(x, y, w, a, true, false);
    }

    public static float weightedAsymmetricNormalizedEuclidean(int[] x, int[] y, float[] w, float a) {
        return euclidean(toFloat(x), toFloat(y), w, a, true, true);
    }

    public static float weightedAsymmetricNormalizedEuclidean(float[] x, float[] y, float[] w, float a) {
        return euclidean(x, y, w, a, true, true);
    }

    private static float euclidean(float[] x, float[] y, float[] w, float a, boolean asym, boolean norm) {
        double s = 0, xx = 0, yy = 0;
        for (int i = 0; i < x.length; i++) {
            // A positive d means x is larger at this position.
            double d = x[i] - y[i];
            double f = (w == null) ? 1.0 : w[i];
            // When d is 0 the term adds nothing, so the factor is skipped. For example, x = 3, y =
            // 1 and a = 0.9 add 0.9 * 4 = 3.6.
            if (asym && d != 0)
                f *= (d > 0) ? a : 1.0 - a;
            s += f * d * d;
            // The lengths used for normalizing are unweighted, even when w is given.
            xx += x[i] * x[i];
            yy += y[i] * y[i];
        }
        // For the symmetric unweighted form, the triangle inequality keeps the normalized value
        // within 0 to 1. Two zero vectors give 0/0.
        return (float) (norm ? Math.sqrt(s) / (Math.sqrt(xx) + Math.sqrt(yy)) : Math.sqrt(s));
    }

    /* ---------- binary Euclidean ---------- */

    /** Square root of the number of differing bits. */
    public static float binaryEuclidean(int[] x, int[] y) {
        return binaryEuclidean(x, y, null, 0, false, false);
    }

    public static float binaryNormalizedEuclidean(int[] x, int[] y) {
        return binaryEuclidean(x, y, null, 0, false, true);
    }

    public static float binaryAsymmetricEuclidean(int[] x, int[] y, float a) {
        return binaryEuclidean(x, y, null, a, true, false);
    }

    public static float binaryAsymmetricNormalizedEuclidean(int[] x, int[] y, float a) {
        return binaryEuclidean(x, y, null, a, true, true);
    }

    public static float binaryWeightedEuclidean(int[] x, int[] y, float[] w) {
        return binaryEuclidean(x, y, w, 0, false, false);
    }

    public static float binaryWeightedNormalizedEuclidean(int[] x, int[] y, float[] w) {
        return binaryEuclidean(x, y, w, 0, false, true);
    }

    public static float binaryWeightedAsymmetricEuclidean(int[] x, int[] y, float[] w, float a) {
        return binaryEuclidean(x, y, w, a, true, false);
    }

    public static float binaryWeightedAsymmetricNormalizedEuclidean(int[] x, int[] y, float[] w, float a) {
        return binaryEuclidean(x, y, w, a, true, true);
    }

    private static float binaryEuclidean(int[] x, int[] y, float[] w, float a, boolean asym, boolean norm) {
        double s = 0;
        int bx = 0, by = 0;
        for (int i = 0; i < x.length; i++) {
            bx += calcBitCount(x[i]);
            by += calcBitCount(y[i]);
            // Without weights or asymmetry, XOR with a bit count gives the differing bits of a
            // whole cell at once. Otherwise each bit is examined, as below.
            if (w == null && !asym) {
                s += calcBitCount(x[i] ^ y[i]);
                continue;
            }
            // Bits are visited in the packed order used by bit(), so w[k] lines up with bit k. The
            // array w must therefore hold 32 entries per cell.
            for (int k = i * 32; k < i * 32 + 32; k++) {
                int b1 = bit(x, k);
                int b2 = bit(y, k);
                if (b1 != b2) {
                    double f = (w == null) ? 1.0 : w[k];
                    // When b1 is 1, the bit is set only in x, which counts a; a bit set only in y
                    // counts 1 - a.
                    s += asym ? f * ((b1 == 1) ? a : 1.0 - a) : f;
                }
            }
        }
        // The square roots of the bit counts are the lengths of the 0/1 vectors. For example, x
        // with 4 bits and y with 1 of them differ in 3 bits, giving sqrt(3) / (2 + 1) ≈ 0.577.
        return (float) (norm ? Math.sqrt(s) / (Math.sqrt(bx) + Math.sqrt(by)) : Math.sqrt(s));
    }

    private static float[] toFloat(int[] x) {
        // The conversion is exact for magnitudes up to 2^24; larger counts are rounded to the
        // nearest float.
        float[] f = new float[x.length];
        for (int i = 0; i < x.length; i++)
            f[i] = x[i];
        return f;
    }
}
