package gov.nih.ncgc.chemical.fastmap;

/**
 * Collection of static methods performing some useful operations on
 * metric spaces.
 */
public class MetricOps {
    /**
     * Strain between two metric spaces of equal size:
     * sum over pairs of (m1 - m2)^2 / m2, skipping pairs where m2 is zero.
     *
     * @throws IllegalStateException if the sizes differ
     */
    public static double strain(MetricSpace m1, MetricSpace m2) throws IllegalStateException {
        if (m1.size() != m2.size()) {
            throw new IllegalStateException("Metrics must be the same size");
        }

        double totaldistance = 0.0;
        double tmpdistance = 0.0;

        for (int x = 0; x < m1.size(); x++) {
            // Each unordered pair is visited once, with y > x. For m1 = 3 and m2 = 2, a pair adds
            // (3 − 2)²/2 = 0.5.
            for (int y = x + 1; y < m1.size(); y++) {
                // skip the diagonal
                if (x != y) {
                    double a = m2.getValue(x, y);

                    if (a != 0.0) {
                        tmpdistance = m1.getValue(x, y) - a;
                        totaldistance += (tmpdistance * tmpdistance) / a;
                    }
                }
            }
        }

        return totaldistance;
    }

    public static MetricSpace makeEuclidian(double[] pts, int dim) {
    	DataSource data = new DataSource();
    	// pts holds dim values per point; a trailing partial point is ignored.
    	for(int i = 0; i < (pts.length)/dim; i++){
    		double[] x = new double[dim];
    		for(int j = 0; j < dim; j++){
    			x[j] = pts[i*dim+j];
    		}
    		data.add(x);
    	}
    	return new CachedMetricSpace<double[]>(data, new Euclidean());
    }
}
