package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;

import org.nfunk.jep.function.PostfixMathCommand;

import java.util.Stack;

/**
 * A function of the chemical expression language. It is registered in one ChemJEP and reads
 * the molecule (and the atom) that the expression is evaluated on through {@link #callback}.
 */
public abstract class ChemFunction extends PostfixMathCommand {

    /**
     * The expression this function is registered in; set by ChemJEP.addFunction.
     */
    ChemJEP jep = null;

    /**
     * Creates a function.
     * @param nParams the number of arguments, -1 for a variable number (read from
     * curNumberOfParameters in run)
     */
    public ChemFunction(int nParams) {
        numberOfParameters = nParams;
        curNumberOfParameters = nParams;
    }

    /**
     * Takes this call's arguments from the parser's stack, runs the function on them and puts
     * what it pushed back on the parser's stack.
     */
    public void run(Stack s) throws org.nfunk.jep.ParseException {
        Object[] args = new Object[curNumberOfParameters];
        for (int i = args.length - 1; i >= 0; --i) {
            args[i] = s.pop();
        }
        OptStack os = new OptStack();
        for (int i = 0; i < args.length; ++i) {
            os.push(args[i]);
        }
        run(os);
        for (int i = 0; i < os.size(); ++i) {
            s.push(os.get(i));
        }
    }

    /**
     * Pops the curNumberOfParameters arguments (the last one first) and pushes the result.
     */
    public abstract void run(OptStack s) throws ParseException;

    /**
     * Asks the evaluation context for a value: "mol" gives the molecule evaluated on, "atom"
     * the index of the atom evaluated on (null if none); a reaction context also answers the
     * names of ReactionContext.CFNS with the argument as index or map.
     * @return the value, null if the context has none or no evaluation is running
     */
    public Object callback(String name, Object arg) throws ParseException {
        MolContext context = (jep != null) ? jep.getContext() : null;
        return (context != null) ? context.callback(name, arg) : null;
    }

    /**
     * Returns an integer argument (the parser passes numbers as Double).
     */
    public int getInt(Object o) throws ParseException {
        if (!(o instanceof Number)) {
            throw new ParseException("Integer expected: " + o);
        }
        double d = ((Number) o).doubleValue();
        if (d != Math.rint(d)) {
            throw new ParseException("Integer expected: " + o);
        }
        return (int) d;
    }

    /**
     * Whether results may be cached in the molecule (set by ChemJEP.setCached).
     */
    public boolean isCached() {
        return jep != null && jep.isCached();
    }
}
