package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

/**
 * Steps through reactant combinations taken from several molecule sets, one molecule from each.
 * In sequential mode the i-th combination holds the i-th molecule of every set and the counting
 * ends with the shortest set; in combinatorial mode every combination is given, the last set
 * changing fastest.
 */
public class MultiMolSetCounter {

    public static final int MODE_SEQUENTIAL = 0;
    public static final int MODE_COMBINATORIAL = 1;

    private int mode = MODE_SEQUENTIAL;
    private MolIterator[] iterators = null;
    private Molecule[] current = null;
    private boolean started = false;

    /**
     * @param mode MODE_SEQUENTIAL or MODE_COMBINATORIAL
     */
    public MultiMolSetCounter(int mode) {
        this.mode = mode;
    }

    /**
     * Starts the counting on the sets.
     */
    public void init(MoleculeSet[] sets) throws ReactionException {
        iterators = new MolIterator[sets.length];
        for (int i = 0; i < sets.length; ++i) {
            iterators[i] = sets[i].iterator();
        }
        current = new Molecule[sets.length];
        started = false;
    }

    /**
     * Fills the next combination.
     * @param mols receives one molecule per set
     * @return false when there are no more combinations (the iterators are then closed)
     */
    public boolean next(Molecule[] mols) throws ReactionException {
        boolean more = advance();
        if (more) {
            System.arraycopy(current, 0, mols, 0, current.length);
        } else {
            close();
        }
        return more;
    }

    /**
     * Fills the next combination and the storage IDs of its molecules.
     * @param mols receives one molecule per set
     * @param ids receives the ID of each molecule
     * @return false when there are no more combinations
     */
    public boolean next(Molecule[] mols, int[] ids) throws ReactionException {
        boolean more = next(mols);
        if (more) {
            for (int i = 0; i < ids.length && i < iterators.length; ++i) {
                ids[i] = iterators[i].getID();
            }
        }
        return more;
    }

    /**
     * @return the origin codes of the molecule of set i in the present combination
     */
    public int[] getOriginCodes(int i) {
        return iterators[i].getOriginCodes();
    }

    private boolean advance() throws ReactionException {
        if (iterators.length == 0) {
            return false;
        }
        if (!started || mode == MODE_SEQUENTIAL) {
            started = true;
            for (int i = 0; i < iterators.length; ++i) {
                if ((current[i] = iterators[i].next()) == null) {
                    return false;
                }
            }
            return true;
        }
        for (int i = iterators.length - 1; i >= 0; --i) {
            if ((current[i] = iterators[i].next()) != null) {
                return true;
            }
            if (i == 0) {
                return false;
            }
            iterators[i].reset();
            if ((current[i] = iterators[i].next()) == null) {
                return false;
            }
        }
        return false;
    }

    private void close() throws ReactionException {
        for (int i = 0; i < iterators.length; ++i) {
            iterators[i].close();
        }
    }
}
