package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

/**
 * Pools of compiled chemical expressions (evaluated on a molecule context) by expression text.
 */
public class ChemJepCacheMolContext extends CachedPools {

    private static final ChemJepCacheMolContext INSTANCE = new ChemJepCacheMolContext();

    private ChemJepCacheMolContext() {
    }

    protected Object createPoolItem(Object key) throws Exception {
        return new Evaluator().compile((String) key, MolContext.class);
    }

    /**
     * Takes a compiled form of the expression from the pool, or compiles it.
     *
     * @throws ParseException if the expression is invalid
     */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        try {
            return (ChemJEP) INSTANCE.getCreatePoolItem(expression);
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ParseException pe = new ParseException("Cannot compile " + expression + ": " + e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Hands a compiled expression back to the pool of its text.
     */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        INSTANCE.recyclePoolItem(expression, chemJep);
    }
}
