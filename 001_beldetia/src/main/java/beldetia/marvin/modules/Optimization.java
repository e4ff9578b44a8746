package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * Gradient minimiser of a {@link FunctionOptimization}: nonlinear conjugate gradients
 * (Polak-Ribiere, restarted on uphill directions) or steepest descent, each with a backtracking
 * line search under the Armijo condition.
 */
public class Optimization {
    /** Method code of {@link #GradOpt(int, double)}: steepest descent. */
    public static final int STEEPEST_DESCENT = 0;
    /** Method code of {@link #GradOpt(int, double)}: conjugate gradients. */
    public static final int CONJUGATE_GRADIENT = 1;
    /** Step limit of one minimisation. */
    public static int MAX_STEPS = 2000;

    /**
     * A function of <code>n</code> variables with its gradient. The optimiser writes the
     * variables into {@link #getVariablesScratch()} and reads the gradient from
     * {@link #getGradientsScratch()}.
     */
    public abstract static class FunctionOptimization {
        /** Flag bit of GetFunction: compute the value. */
        public static final int F_VALUE = 0;
        /** Flag bit of GetFunction: compute the gradient into the gradient scratch array. */
        public static final int F_GRADIENT = 1;
        /** Flag bit of GetFunction: the variables are to be read from the variable scratch array. */
        public static final int F_VARIABLES = 3;

        /** The variables. */
        public abstract double[] getVariablesScratch();

        /** The gradient at the variables of the last call with bit {@link #F_GRADIENT}. */
        public abstract double[] getGradientsScratch();

        /** Evaluates the function at the scratch variables; bits as the F_* constants. */
        public abstract double GetFunction(BitSet flags);

        /** Called after each accepted step. */
        public void stepDone() {
        }
    }

    /** Ordering callback of {@link Optimization#quickSort(int, int, Sortable)}. */
    public interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /** Number of steps of the last minimisation. */
    public int laststepcount = 0;
    private final FunctionOptimization funct;
    private final Clean3D.ProgressTool.Canceller canceller;

    public Optimization(Opt3D.MMOptimization f) {
        this(f, null);
    }

    public Optimization(Opt3D.MMOptimization f, Clean3D.ProgressTool.Canceller c) {
        funct = f;
        canceller = c;
    }

    /** Minimises a general function. */
    public Optimization(FunctionOptimization f) {
        funct = f;
        canceller = null;
    }

    public Opt3D.MMOptimization getFunct() {
        return (Opt3D.MMOptimization) funct;
    }

    /** Minimises with the default tolerance 1e-4. */
    public void GradOpt(int method) {
        GradOpt(method, 1e-4);
    }

    /**
     * Minimises until the energy changes less than <code>ftol</code> (relative, with an absolute
     * floor) in a step and the gradient is small, or the step limit is reached.
     * @return the final function value
     */
    public double GradOpt(int method, double ftol) {
        double[] x = funct.getVariablesScratch();
        double[] g = funct.getGradientsScratch();
        int n = x.length;
        BitSet both = new BitSet(4);
        both.set(FunctionOptimization.F_VALUE);
        both.set(FunctionOptimization.F_GRADIENT);
        both.set(FunctionOptimization.F_VARIABLES);
        BitSet value = new BitSet(4);
        value.set(FunctionOptimization.F_VALUE);
        value.set(FunctionOptimization.F_VARIABLES);
        double f = funct.GetFunction(both);
        double[] grad = g.clone();
        double[] dir = new double[n];
        for (int i = 0; i < n; i++) {
            dir[i] = -grad[i];
        }
        double[] x0 = new double[n];
        double step = 0.1;
        laststepcount = 0;
        for (int it = 0; it < MAX_STEPS; it++) {
            if (canceller != null && canceller.isCancelled()) {
                break;
            }
            double slope = 0;
            for (int i = 0; i < n; i++) {
                slope += dir[i] * grad[i];
            }
            if (slope >= 0) {
                // not a descent direction: restart along the negative gradient
                slope = 0;
                for (int i = 0; i < n; i++) {
                    dir[i] = -grad[i];
                    slope -= grad[i] * grad[i];
                }
            }
            if (slope == 0) {
                break;
            }
            double dmax = 0;
            for (int i = 0; i < n; i++) {
                dmax = Math.max(dmax, Math.abs(dir[i]));
            }
            // no variable moves by more than 0.3 in one trial step
            double t = Math.min(step, 0.3 / dmax);
            System.arraycopy(x, 0, x0, 0, n);
            double fnew;
            while (true) {
                for (int i = 0; i < n; i++) {
                    x[i] = x0[i] + t * dir[i];
                }
                fnew = funct.GetFunction(value);
                if (fnew <= f + 1e-4 * t * slope || t < 1e-12) {
                    break;
                }
                t *= 0.5;
            }
            if (fnew > f) {
                System.arraycopy(x0, 0, x, 0, n);
                funct.GetFunction(both);
                break;
            }
            step = t * 2;
            funct.GetFunction(both);
            laststepcount++;
            funct.stepDone();
            double gg = 0, dgg = 0, gnew2 = 0;
            for (int i = 0; i < n; i++) {
                gg += grad[i] * grad[i];
                dgg += (g[i] - grad[i]) * g[i];
                gnew2 += g[i] * g[i];
            }
            double df = f - fnew;
            f = fnew;
            System.arraycopy(g, 0, grad, 0, n);
            if (df <= ftol * Math.max(Math.abs(f), 1e-3) && Math.sqrt(gnew2 / n) < ftol) {
                break;
            }
            double beta = method == STEEPEST_DESCENT || gg == 0 ? 0 : Math.max(0, dgg / gg);
            for (int i = 0; i < n; i++) {
                dir[i] = -grad[i] + beta * dir[i];
            }
        }
        return f;
    }

    /** Sorts the index range [from, to] of <code>s</code> in ascending order. */
    public static void quickSort(int from, int to, Sortable s) {
        if (from >= to) {
            return;
        }
        int p = (from + to) >>> 1;
        s.swap(p, to);
        int store = from;
        for (int i = from; i < to; i++) {
            if (!s.isGreater(i, to)) {
                s.swap(i, store++);
            }
        }
        s.swap(store, to);
        quickSort(from, store - 1, s);
        quickSort(store + 1, to, s);
    }
}
