package beldetia.descriptors;

/**
 * A function of bounded float variables, to be maximized by the Optimizer.
 */
public interface OptimizerProblem {
    /** Number of variables. */
    int nVariables();

    /** Lower bound of variable v. */
    float variableMinValue(int v);

    /** Upper bound of variable v. */
    float variableMaxValue(int v);

    /** True if variable v can be optimized on its own, independently of the others. */
    boolean isIndependentVariable(int v);

    /** The function value at the given variables. */
    float f(float[] variables);
}
