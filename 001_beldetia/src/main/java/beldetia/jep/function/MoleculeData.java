package beldetia.jep.function;

/**
 * A result cached in a molecule property: the reaction package's molecule data, under the name
 * the expression functions use.
 */
public abstract class MoleculeData extends beldetia.reaction.MoleculeData {

    protected MoleculeData(long grinvCC) {
        super(grinvCC);
    }
}
