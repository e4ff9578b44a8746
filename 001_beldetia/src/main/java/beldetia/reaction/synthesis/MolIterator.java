package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

/**
 * Reads the molecules of a set (SetHandler) in stored order.
 */
public interface MolIterator {

    /**
     * @return the number of molecules the iterator reads
     */
    int size() throws ReactionException;

    /**
     * @return the molecule at a 0-based position; the next call of next() reads the one after
     */
    Molecule get(int i) throws ReactionException;

    /**
     * @return the next molecule, null at the end
     */
    Molecule next() throws ReactionException;

    /**
     * @return the storage ID of the molecule last read (0 if the storage gives none)
     */
    int getID();

    /**
     * @return the origin codes of the molecule last read
     */
    int[] getOriginCodes();

    /**
     * Goes back before the first molecule.
     */
    void reset() throws ReactionException;

    /**
     * Releases what the iterator holds open.
     */
    void close() throws ReactionException;

    /**
     * @return a molecule drawn at random, for storages with random access; null otherwise
     */
    Molecule getRandom(int screenMolIndex) throws ReactionException;
}
