package beldetia.util;

/**
 * Number conversions: fractions, greatest common divisors and bit arrays.
 */
public class NumberUtil {
    /** Largest denominator tried by findFraction. */
    private static final int MAX_DENOMINATOR = 10000;
    /** Largest difference accepted between a value and its fraction. */
    private static final double TOLERANCE = 1e-3;

    public NumberUtil() {
    }

    /**
     * Finds a fraction close to the value by continued fractions. For example, 0.5 gives {1, 2},
     * 0.333 gives {1, 3} and 2.25 gives {9, 4}.
     *
     * @return {numerator, denominator}, the denominator positive
     */
    public int[] findFraction(double value) {
        double x = Math.abs(value);
        long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
        double r = x;
        long p = 0, q = 1;
        for (int iter = 0; iter < 64; iter++) {
            long a = (long) Math.floor(r);
            long p2 = a * p1 + p0;
            long q2 = a * q1 + q0;
            if (q2 > MAX_DENOMINATOR) {
                break;
            }
            p = p2;
            q = q2;
            if (Math.abs(x - (double) p / q) <= TOLERANCE) {
                break;
            }
            double frac = r - a;
            if (frac < 1e-12) {
                break;
            }
            r = 1 / frac;
            p0 = p1;
            q0 = q1;
            p1 = p2;
            q1 = q2;
        }
        int num = (int) p;
        return new int[] {value < 0 ? -num : num, (int) q};
    }

    /**
     * Returns the greatest common divisor of the absolute values, 1 if all are zero.
     */
    public int findGreatestCommonDivisor(int[] values) {
        int g = 0;
        for (int i = 0; i < values.length; i++) {
            g = gcd(g, Math.abs(values[i]));
        }
        return g == 0 ? 1 : g;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /**
     * Returns the 32 bits of the value, index i holding bit i.
     */
    public static boolean[] intToBooleanArray(int value) {
        boolean[] bits = new boolean[32];
        for (int i = 0; i < 32; i++) {
            bits[i] = (value & (1 << i)) != 0;
        }
        return bits;
    }
}
