package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;

/**
 * A function answered by the evaluation context (ReactionContext.CFNS): its one argument, an
 * index or an atom map, is passed to the context, and the context's answer is the result.
 */
public class ContextFunction extends ChemFunction {

    private final String name;

    public ContextFunction(String name) {
        super(1);
        this.name = name;
    }

    public void run(OptStack s) throws ParseException {
        int i = getInt(s.pop());
        s.push(callback(name, Integer.valueOf(i)));
    }
}
