package beldetia.jep.context;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The context of a reaction rule: the reactants and products of one reaction step and their
 * atoms by atom map. The functions named in {@link #CFNS} read it: <code>reactant(i)</code>
 * and <code>product(i)</code> give the i-th (0-based) reactant and product,
 * <code>ratom(m)</code> and <code>patom(m)</code> the reactant and product atom of map m.
 * <p>
 * In a multi-step context (a reaction sequence sharing one context) the reactant side is the
 * input of the first step: once set, it is kept when later steps set their own reactants, until
 * it is reset with null or by {@link #clear()}. The product side is always the last set.
 */
public class ReactionContext extends MolContext {

    /**
     * The context function names (for syntax highlighting).
     */
    public static final String[] CFNS = {"reactant", "product", "ratom", "patom"};

    private final boolean multiStep;
    private Molecule[] reactants = null;
    private Molecule[] products = null;
    private MolAtom[] reactantAtoms = null;
    private MolAtom[] productAtoms = null;

    /**
     * @param multiStep true if the context is shared by the steps of a reaction sequence
     */
    public ReactionContext(boolean multiStep) {
        this.multiStep = multiStep;
    }

    /**
     * Resets both sides.
     */
    public void clear() {
        reactants = null;
        products = null;
        reactantAtoms = null;
        productAtoms = null;
    }

    public void setReactants(Molecule[] reactants) {
        if (reactants == null || !multiStep || this.reactants == null) {
            this.reactants = reactants;
        }
    }

    public void setProducts(Molecule[] products) {
        this.products = products;
    }

    /**
     * Sets the reactant atoms by map: element m is the reactant atom of map m (null if none).
     */
    public void setReactantAtomsByMap(MolAtom[] atoms) {
        if (atoms == null || !multiStep || reactantAtoms == null) {
            reactantAtoms = atoms;
        }
    }

    /**
     * Sets the product atoms by map: element m is the product atom of map m (null if none).
     */
    public void setProductAtomsByMap(MolAtom[] atoms) {
        productAtoms = atoms;
    }

    /**
     * Answers the context functions: the argument is the index (reactant, product) or the map
     * (ratom, patom) as a Number. An index out of range gives null.
     */
    public Object callback(String name, Object arg) throws ParseException {
        if (name.equals(CFNS[0])) {
            return get(reactants, arg, name);
        } else if (name.equals(CFNS[1])) {
            return get(products, arg, name);
        } else if (name.equals(CFNS[2])) {
            return get(reactantAtoms, arg, name);
        } else if (name.equals(CFNS[3])) {
            return get(productAtoms, arg, name);
        }
        return super.callback(name, arg);
    }

    private static Object get(Object[] array, Object arg, String name) throws ParseException {
        if (array == null) {
            throw new ParseException("No " + name + " in the context");
        }
        int i = ((Number) arg).intValue();
        return (i >= 0 && i < array.length) ? array[i] : null;
    }
}
