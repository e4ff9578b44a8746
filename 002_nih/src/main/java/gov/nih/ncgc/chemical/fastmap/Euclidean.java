package gov.nih.ncgc.chemical.fastmap;

/**
 * Euclidean distance of two coordinate vectors of equal length.
 */
public class Euclidean implements Metric<double[]> {
    public double compute(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }
}
