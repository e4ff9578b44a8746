/*
 * Finds principal axes of row points. The constructor takes the column means, builds the
 * population covariance matrix (dividing by n), and diagonalizes it with Jacobi rotations into
 * axes sorted by falling eigenvalue. project centres a point and takes its dot product with each
 * of the first axes. embed does this for every stored row and packs the results into one flat
 * array. The data array is kept by reference, so embed reads the rows as they are when it is
 * called.
 */
package gov.nih.ncgc.chemical.fastmap;

/**
 * Principal component analysis of a set of points (one row a point): the points are centred,
 * and the eigenvectors of their covariance matrix, by falling eigenvalue, are the new axes.
 */
public class PCA {
    private final double[][] data;
    private final double[] mean;
    /** Principal axes, one row each, sorted by falling variance. */
    private final double[][] axes;

    public PCA(double[][] data) {
        this.data = data;
        int n = data.length;
        // Needs at least one row, since the column count is taken from row 0.
        int d = data[0].length;
        mean = new double[d];
        for (double[] row : data) {
            for (int j = 0; j < d; j++) {
                // Each term is divided by n so the sum is the mean directly; rows {1, 2} and {3,
                // 4} give mean {2, 3}.
                mean[j] += row[j] / n;
            }
        }
        double[][] cov = new double[d][d];
        for (double[] row : data) {
            for (int i = 0; i < d; i++) {
                for (int j = 0; j < d; j++) {
                    cov[i][j] += (row[i] - mean[i]) * (row[j] - mean[j]) / n;
                }
            }
        }
        axes = eigenvectors(cov);
    }

    /**
     * Coordinates of every point on the first dim axes, dim values per point.
     */
    public double[] embed(int dim) {
        double[] out = new double[data.length * dim];
        for (int i = 0; i < data.length; i++) {
            // Point i fills out[i*dim] up to out[i*dim + dim - 1]; with dim 3, point 2 starts at
            // index 6.
            System.arraycopy(project(data[i], dim), 0, out, i * dim, dim);
        }
        return out;
    }

    /**
     * Coordinates of one point on the first dim axes.
     */
    public double[] project(double[] x, int dim) {
        double[] out = new double[dim];
        for (int k = 0; k < dim; k++) {
            for (int j = 0; j < mean.length; j++) {
                // axes[k] is a row, so this is the dot product of the centred point with axis k;
                // dim must not exceed the column count.
                out[k] += (x[j] - mean[j]) * axes[k][j];
            }
        }
        return out;
    }

    /**
     * Eigenvectors of a symmetric matrix by cyclic Jacobi rotations, as rows sorted by
     * falling eigenvalue.
     */
    private static double[][] eigenvectors(double[][] m) {
        int d = m.length;
        // Works on a copy, because the rotations overwrite the matrix entries.
        double[][] a = new double[d][];
        for (int i = 0; i < d; i++) {
            a[i] = m[i].clone();
        }
        double[][] v = new double[d][d];
        for (int i = 0; i < d; i++) {
            v[i][i] = 1.0;
        }
        // Runs at most 100 sweeps, and stops early once the squared sum of the entries above the
        // diagonal drops below 1e-22.
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0.0;
            for (int p = 0; p < d; p++) {
                for (int q = p + 1; q < d; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < d; p++) {
                for (int q = p + 1; q < d; q++) {
                    if (a[p][q] == 0.0) {
                        continue;
                    }
                    // t is the smaller root of t^2 + 2*theta*t - 1 = 0, which gives the rotation
                    // that zeroes a[p][q]; when theta is 0 (equal diagonal entries) signum gives
                    // 0, so t is set to 1, a 45-degree turn.
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0.0) {
                        t = 1.0;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    // Columns p and q, then rows p and q, are turned by the same angle, so a stays
                    // symmetric and keeps its eigenvalues.
                    for (int k = 0; k < d; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < d; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    // v collects the product of all rotations; column j of v is the eigenvector
                    // for the diagonal value a[j][j].
                    for (int k = 0; k < d; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        Integer[] order = new Integer[d];
        for (int i = 0; i < d; i++) {
            order[i] = i;
        }
        final double[][] diag = a;
        // Sorts the indices by diagonal value, largest first; for the diagonal {1, 5, 3} the order
        // is 1, 2, 0.
        java.util.Arrays.sort(order, (x, y) -> Double.compare(diag[y][y], diag[x][x]));
        double[][] rows = new double[d][d];
        for (int k = 0; k < d; k++) {
            for (int j = 0; j < d; j++) {
                // Transposes as it copies, so column order[k] of v becomes row k, the axis with
                // the k-th largest eigenvalue.
                rows[k][j] = v[j][order[k]];
            }
        }
        return rows;
    }
}
