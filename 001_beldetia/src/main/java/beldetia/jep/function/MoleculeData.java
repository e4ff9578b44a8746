package beldetia.jep.function;

/**
 * A result cached in a molecule property. The value is fixed by the subclass constructor, and
 * the final getter keeps subclasses from redefining it.
 */
public abstract class MoleculeData {
    private long grinvCC = -1;

    protected MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public final long getGrinvCC() {
        return grinvCC;
    }
}
