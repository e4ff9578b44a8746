package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.jep.function.ContextFunction;
import beldetia.jep.function.MolFunction;
import beldetia.jep.function.Plugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;

import java.util.regex.Pattern;

/**
 * Compiles chemical expressions ("Chemical Terms"): the arithmetic, comparison and logical
 * operators and standard functions of the parser, the built-in chemical functions
 * ({@link MolFunction}), the calculator plugin functions below and, for a reaction context, the
 * context functions of {@link ReactionContext#CFNS}.
 */
public class Evaluator {

    /**
     * The calculator plugin functions: name and plugin class. A plugin is created only for an
     * expression that calls it.
     */
    private static final String[][] PLUGINS = {
        {"logP", "beldetia.marvin.calculations.logPPlugin"},
        {"logD", "beldetia.marvin.calculations.logDPlugin"},
        {"pKa", "beldetia.marvin.calculations.pKaPlugin"},
        {"tpsa", "beldetia.marvin.calculations.TPSAPlugin"},
        {"conformers", "beldetia.marvin.calculations.ConformerPlugin"},
        {"stereoisomers", "beldetia.marvin.calculations.StereoisomerPlugin"},
        {"tautomers", "beldetia.marvin.calculations.TautomerizationPlugin"},
    };

    /**
     * Creates an evaluator with the built-in function set.
     * @throws ParseException declared for an evaluator configuration that cannot be read; the
     * built-in set has none to read
     */
    public Evaluator() throws ParseException {
    }

    /**
     * Compiles an expression.
     * @param expr the expression, e.g. <code>mass() &gt; 100 &amp;&amp; match("c1ccccc1")</code>
     * @param contextClass the class of the contexts it will be evaluated on (MolContext or a
     * subclass); a ReactionContext class adds the reaction functions
     * @return the compiled expression
     * @throws ParseException if the expression is invalid or calls a plugin that cannot be
     * created
     */
    public ChemJEP compile(String expr, Class contextClass) throws ParseException {
        if (contextClass == null || !MolContext.class.isAssignableFrom(contextClass)) {
            throw new ParseException("Not an evaluation context class: " + contextClass);
        }
        ChemJEP jep = new ChemJEP();
        for (int i = 0; i < MolFunction.NAMES.length; ++i) {
            jep.addFunction(MolFunction.NAMES[i], new MolFunction(MolFunction.NAMES[i]));
        }
        if (ReactionContext.class.isAssignableFrom(contextClass)) {
            for (int i = 0; i < ReactionContext.CFNS.length; ++i) {
                jep.addFunction(ReactionContext.CFNS[i], new ContextFunction(ReactionContext.CFNS[i]));
            }
        }
        for (int i = 0; i < PLUGINS.length; ++i) {
            String name = PLUGINS[i][0];
            if (Pattern.compile("\\b" + name + "\\s*\\(").matcher(expr).find()) {
                try {
                    jep.addFunction(name, new Plugin(name, CalculatorPlugin.create(PLUGINS[i][1], null)));
                } catch (PluginException e) {
                    throw new ParseException(e);
                }
            }
        }
        jep.compile(expr);
        return jep;
    }
}
