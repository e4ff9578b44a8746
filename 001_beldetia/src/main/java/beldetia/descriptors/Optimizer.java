package beldetia.descriptors;

/**
 * Finds the maximum of a function of n variables by repeated one-dimensional
 * grid searches along each variable.
 */

public class Optimizer {
    /**
     * The first grid has 11 points per variable. Each iteration refines it to 2n-1 points (11, 21,
     * 41, ...), so every new grid contains the old points at half the step.
     */
    private final static int STARTING_NR_OF_POINTS = 11;

    private OptimizerProblem p;
    private float[] variables = null;

    /**
     * Creates an Optimizer and initializes the variables to the middle
     * of their allowed range.
     */
    public Optimizer(OptimizerProblem p) {
        this.p = p;
        variables = new float[p.nVariables()];
        int n = STARTING_NR_OF_POINTS - 1;
        for (int v = 0; v < variables.length; v++) {
            float minValue = p.variableMinValue(v);
            float maxValue = p.variableMaxValue(v);
            // Middle grid point. Here n=10 and n/2=5, so a 0..1 range starts at 0.5.
            variables[v] = minValue + (maxValue - minValue) / n * (n / 2);
        }
    }

    /**
     * Starts optimization.
     * Attempts to find the maximum of the given function with 1-dimensional search steps in each variables.
     * @param maxNIterations the maximum number of iterations
     * @param maxErrorInF the accepted error in the function value
     * @param maxErrorInX the accepted error in the relative values of the variables
     * @return <code>true</code> if the calculation succeeded within the limits, <code>false</code> otherwise
     */
    public boolean optimize(int maxNIterations,
                            float maxErrorInF,
                            float maxErrorInX) {
        // Probe point. Only one coordinate is varied at a time while the others hold their best
        // values.
        float[] actVariables = (float[]) variables.clone();
        float[] oldVariables = new float[actVariables.length];
        float[] previousVariables = new float[actVariables.length];
        for (int v = 0; v < variables.length; v++) {
            // Extreme sentinels make the first termination checks fail, so at least one full sweep
            // and one refinement comparison happen.
            oldVariables[v] = Float.MAX_VALUE;
            previousVariables[v] = Float.MAX_VALUE;
        }
        float maxFVal = p.f(variables);
        float oldMaxFVal = -Float.MAX_VALUE;
        float previousMaxFVal = -Float.MAX_VALUE;
        int n = STARTING_NR_OF_POINTS;
        float errorInX = 0;
        float scale = 1;
        for (int i = 0; i < maxNIterations; i++) {
            boolean valuesChange = true;
            while (valuesChange) {
                for (int v = 0; v < variables.length; v++) {
                    // With more than 50 variables, a variable unchanged since its last scan is
                    // skipped to save function calls. With 50 or fewer, every variable is
                    // rescanned.
                    if (!(variables.length > 50 && variables[v] == previousVariables[v])) {
                        previousVariables[v] = variables[v];
                        float minValue = p.variableMinValue(v);
                        float maxValue = p.variableMaxValue(v);
                        // For a 0..1 range and n=11, the step is 0.1.
                        float step = (maxValue - minValue) / (n - 1);
                        maxFVal = -Float.MAX_VALUE;
                        actVariables[v] = minValue;
                        for (int j = 0; j < n; j++) {
                            float fval = p.f(actVariables);
                            // With >=, ties go to the later, larger grid point.
                            if (fval >= maxFVal) {
                                maxFVal = fval;
                                variables[v] = actVariables[v];
                            }
                            actVariables[v] += step;
                        }
                        // The probe takes the best value before the next variable is scanned, so
                        // the scans build on each other.
                        actVariables[v] = variables[v];
                    }
                }
                // Sweeps are repeated at the current resolution until one sweep changes neither
                // the variables nor the maximum beyond the tolerances.
                valuesChange = !checkTerminationCondition(variables, previousVariables, maxFVal, previousMaxFVal,
                        maxErrorInX, maxErrorInF);
                previousMaxFVal = maxFVal;
            }
            // Converged when this resolution agrees with the result of the previous resolution.
            if (checkTerminationCondition(variables, oldVariables, maxFVal, oldMaxFVal,
                    maxErrorInX, maxErrorInF))
                return true;
            oldMaxFVal = maxFVal;
            for (int v = 0; v < variables.length; v++) {
                previousVariables[v] = oldVariables[v];
                oldVariables[v] = variables[v];
            }
            n += n - 1;
        }
        return false;
    }

    /**
     * Returns the value of the requested variable.
     * @return a value, after calling <code>optimize()</code>.
     */
    public float getVariable(int i) {
        return variables[i];
    }

    /**
     * Returns the coordinates of the maximum, after calling <code>optimize()</code> in a <code>float</code> array.
     * @return an array the size of the number of variables.
     */
    public float[] getVariables() {
        // Returns the internal array, so changes by the caller alter the optimizer's state.
        return variables;
    }

    /**
     * Variables not marked independent are compared up to a common factor. The first one above
     * maxErrorInX sets rescale = previous/current. Example: previous (0.2, 0.4), current (0.1,
     * 0.2): rescale is 2 and the error is 0.
     */
    private boolean checkTerminationCondition(float[] variables, float[] previousVariables,
                                              float maxFVal, float previousMaxFVal,
                                              float maxErrorInX, float maxErrorInF) {
        float errorInX = 0;
        boolean allIndependent = true;
        int v;
        // For maxErrorInX = 0.01 this is 0.0001.
        float quasiZero = maxErrorInX / 100;
        for (v = 0; v < variables.length; v++) {
            allIndependent &= p.isIndependentVariable(v);
            if (allIndependent) continue;
            if (variables[v] > quasiZero) break;
        }
        // Throws when dependent variables exist but none from the first of them onward exceeds
        // quasiZero.
        if (!allIndependent && v == variables.length) throw new RuntimeException("All variables are set to zero");
        for (; v < variables.length; v++) {
            allIndependent &= p.isIndependentVariable(v);
            if (allIndependent) continue;
            if (variables[v] > maxErrorInX) break;
        }
        float rescale;
        if (allIndependent || v == variables.length || previousVariables[v] <= maxErrorInX)
            rescale = 1f;
        else
            rescale = previousVariables[v] / variables[v];
        for (v = 0; v < variables.length; v++) {
            float scale = 1;
            if (!p.isIndependentVariable(v))
                scale = rescale;
            errorInX = Math.max(errorInX, Math.abs(scale * variables[v] - previousVariables[v]));
        }
        // Both the function change and the largest variable change must be within their
        // tolerances.
        if (Math.abs(maxFVal - previousMaxFVal) <= maxErrorInF &&
                errorInX <= maxErrorInX)
            return true;
        else
            return false;
    }
}
