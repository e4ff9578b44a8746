package beldetia.nfunk.jep.function;

/**
 * A function of the expression parser; the values below are the results a function pushes
 * when it cannot compute one.
 */
public interface PostfixMathCommandI extends org.nfunk.jep.function.PostfixMathCommandI {

    /** Result of a calculation that failed. */
    Double NAN = Double.valueOf(Double.NaN);

    /** Result when the evaluation context holds no molecule to work on. */
    Double UNDECIDED = Double.valueOf(Double.NaN);
}
