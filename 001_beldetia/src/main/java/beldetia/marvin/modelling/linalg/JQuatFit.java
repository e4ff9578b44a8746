package beldetia.marvin.modelling.linalg;

/**
 * Best rigid superposition of point sets by the quaternion method (Horn 1987): the rotation
 * maximising the overlap is the eigenvector of the largest eigenvalue of a symmetric 4x4 matrix
 * built from the correlation of the centred point sets.
 */
public class JQuatFit {
    private final double[][] ref;

    /** @param reference the reference coordinates, <code>[atom][xyz]</code> */
    public JQuatFit(double[][] reference) {
        ref = reference;
    }

    /**
     * Fits the reference points <code>pairs[0][i]</code> onto the points <code>pairs[1][i]</code>
     * of <code>fit</code>.
     * @return the root mean square deviation after the best superposition
     */
    public double quatfit(double[][] fit, int[][] pairs) {
        int n = pairs[0].length;
        if (n == 0) {
            return 0.0;
        }
        double[] ca = new double[3], cb = new double[3];
        for (int i = 0; i < n; i++) {
            for (int q = 0; q < 3; q++) {
                ca[q] += ref[pairs[0][i]][q] / n;
                cb[q] += fit[pairs[1][i]][q] / n;
            }
        }
        double[][] r = new double[3][3];
        double ga = 0, gb = 0;
        for (int i = 0; i < n; i++) {
            double[] a = new double[3], b = new double[3];
            for (int q = 0; q < 3; q++) {
                a[q] = ref[pairs[0][i]][q] - ca[q];
                b[q] = fit[pairs[1][i]][q] - cb[q];
                ga += a[q] * a[q];
                gb += b[q] * b[q];
            }
            for (int p = 0; p < 3; p++) {
                for (int q = 0; q < 3; q++) {
                    r[p][q] += a[p] * b[q];
                }
            }
        }
        double[][] f = {
            {r[0][0] + r[1][1] + r[2][2], r[1][2] - r[2][1], r[2][0] - r[0][2], r[0][1] - r[1][0]},
            {r[1][2] - r[2][1], r[0][0] - r[1][1] - r[2][2], r[0][1] + r[1][0], r[0][2] + r[2][0]},
            {r[2][0] - r[0][2], r[0][1] + r[1][0], -r[0][0] + r[1][1] - r[2][2], r[1][2] + r[2][1]},
            {r[0][1] - r[1][0], r[0][2] + r[2][0], r[1][2] + r[2][1], -r[0][0] - r[1][1] + r[2][2]}
        };
        double lmax = maxEigenvalue(f);
        double msd = (ga + gb - 2 * lmax) / n;
        return Math.sqrt(Math.max(msd, 0.0));
    }

    /** Largest eigenvalue of a symmetric matrix by cyclic Jacobi rotations. */
    private static double maxEigenvalue(double[][] a) {
        int n = a.length;
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (Math.abs(a[p][q]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                }
            }
        }
        double max = a[0][0];
        for (int i = 1; i < n; i++) {
            max = Math.max(max, a[i][i]);
        }
        return max;
    }
}
