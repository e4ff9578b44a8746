package beldetia.util;

/**
 * Symmetric matrix of distances between n points, stored as its lower triangle. The diagonal is
 * zero.
 */
public class DDistanceMatrix {
    private final int n;
    private final double[] d;

    /**
     * Creates an all-zero matrix for n points.
     */
    public DDistanceMatrix(int n) {
        this.n = n;
        this.d = new double[n * (n - 1) / 2];
    }

    private static int index(int i, int j) {
        if (i < j) {
            int t = i;
            i = j;
            j = t;
        }
        return i * (i - 1) / 2 + j;
    }

    /**
     * Sets the distance of two different points, in either order.
     */
    public void setDistance(int i, int j, double dist) {
        if (i == j) {
            throw new IllegalArgumentException("The distance of a point from itself is 0");
        }
        d[index(i, j)] = dist;
    }

    /**
     * Returns the distance of two points, in either order; 0 for i == j.
     */
    public double getDistance(int i, int j) {
        return i == j ? 0 : d[index(i, j)];
    }

    /**
     * Returns the largest distance, 0 for fewer than two points.
     */
    public double getMaxDistance() {
        double max = 0;
        for (int k = 0; k < d.length; k++) {
            if (d[k] > max) {
                max = d[k];
            }
        }
        return max;
    }

    /**
     * Returns the number of points.
     */
    public int length() {
        return n;
    }
}
