package beldetia.util;

import beldetia.marvin.modelling.linalg.JLinAlg;

/**
 * Eigenvalues of a real symmetric matrix, computed by the cyclic Jacobi method of
 * {@link JLinAlg.JacobiTransformation}.
 */
public class SymEigenValues {
    private double[] eigenvalues = new double[0];

    public SymEigenValues() {
    }

    /**
     * Sets the symmetric matrix and computes its eigenvalues.
     */
    public void setSymMatr(double[][] m) {
        int n = m.length;
        double[] ev = new double[n];
        if (n > 0) {
            JLinAlg.JacobiTransformation jt;
            synchronized (JLinAlg.workingSpace.class) {
                jt = new JLinAlg.JacobiTransformation(new JLinAlg.Matrix(m));
            }
            for (int i = 0; i < n; i++) {
                ev[i] = jt.d.getElement(i, i);
            }
            java.util.Arrays.sort(ev);
        }
        eigenvalues = ev;
    }

    /**
     * Returns the eigenvalues in ascending order.
     */
    public double[] getRealEigenvalues() {
        return (double[]) eigenvalues.clone();
    }

    /**
     * Returns the number of eigenvalues (the order of the matrix).
     */
    public int size() {
        return eigenvalues.length;
    }
}
