package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;

import org.nfunk.jep.Node;

/**
 * A compiled chemical expression (made by {@link Evaluator#compile}). It is evaluated on a
 * context that holds the molecule (or the reaction); the chemical functions read the context
 * through ChemFunction.callback. One instance evaluates one context at a time.
 */
public class ChemJEP extends JEP {

    private Node node = null;
    private MolContext context = null;
    private boolean cached = false;

    ChemJEP() {
        addStandardFunctions();
        addStandardConstants();
    }

    /**
     * Registers a function; a ChemFunction is bound to this expression so that it reads its
     * context.
     */
    public void addFunction(String name, org.nfunk.jep.function.PostfixMathCommandI function) {
        if (function instanceof ChemFunction) {
            ((ChemFunction) function).jep = this;
        }
        super.addFunction(name, function);
    }

    /**
     * Parses the expression.
     */
    void compile(String expression) throws ParseException {
        try {
            node = parse(expression);
        } catch (ParseException e) {
            throw e;
        } catch (org.nfunk.jep.ParseException e) {
            throw wrap(e);
        } catch (org.nfunk.jep.TokenMgrError e) {
            // the served parser reports characters it cannot read as an Error
            ParseException pe = new ParseException("Syntax error in \"" + expression + "\": " + e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * The context of the running evaluation, null outside evaluate.
     */
    MolContext getContext() {
        return context;
    }

    /**
     * Sets whether the calculator plugin functions cache their results in the molecules.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Whether the calculator plugin functions cache their results in the molecules.
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Evaluates the expression on a context.
     * @return the value: a Double for numbers, comparisons and logical operators (1.0 true,
     * 0.0 false), or the object a function gave (String, Molecule, double[] ...)
     * @throws ParseException if a function fails on the context
     */
    public Object evaluate(MolContext context) throws ParseException {
        this.context = context;
        try {
            return evaluate(node);
        } catch (ParseException e) {
            throw e;
        } catch (org.nfunk.jep.ParseException e) {
            throw wrap(e);
        } finally {
            this.context = null;
        }
    }

    /**
     * Evaluates the expression as a condition: a number is true when not 0 and not NaN (a
     * function that cannot decide gives NaN); a Boolean is itself.
     * @throws ParseException if the value is no number or Boolean
     */
    public boolean evaluate_boolean(MolContext context) throws ParseException {
        Object value = evaluate(context);
        if (value == PostfixMathCommandI.UNDECIDED) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        throw new ParseException("The expression gives no condition: " + value);
    }

    private static ParseException wrap(org.nfunk.jep.ParseException e) {
        ParseException pe = new ParseException(e.getMessage());
        pe.initCause(e);
        return pe;
    }
}
