package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * A condition on molecules given by a chemical expression, e.g. <code>mass() &lt;= 500</code>.
 */
public class MolCondition {

    private final String expression;
    private final ChemJEP jep;
    private final MolContext context = new MolContext();

    /**
     * Compiles the condition.
     * @throws ParseException if the expression is invalid
     */
    public MolCondition(String expression, Evaluator evaluator) throws ParseException {
        this.expression = expression;
        this.jep = evaluator.compile(expression, MolContext.class);
    }

    /**
     * Whether the molecule fulfils the condition.
     * @throws ConditionException if the expression cannot be evaluated on the molecule
     */
    public boolean check(Molecule mol) throws ConditionException {
        context.setMolecule(mol);
        try {
            return jep.evaluate_boolean(context);
        } catch (ParseException e) {
            throw new ConditionException("Cannot evaluate " + expression + ": " + e.getMessage(), e);
        } finally {
            context.setMolecule(null);
        }
    }
}
