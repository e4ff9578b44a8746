package beldetia.marvin.modelling.linalg;

/**
 * Scalar helpers of the modelling package's linear algebra.
 */
public class M {

    /** The square of x. */
    public static double sqr(double x) {
        return x * x;
    }
}
