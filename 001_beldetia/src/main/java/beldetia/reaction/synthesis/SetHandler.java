package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

/**
 * Storage of a molecule set (in memory, in a file or in a database table): molecules are added
 * with their origin codes and read back through iterators.
 */
public interface SetHandler {

    /**
     * @return an iterator over the molecules stored so far
     */
    MolIterator iterator() throws ReactionException;

    /**
     * @param screenMols molecules a storage may use to filter the molecules returned (by
     * substructure); storages without such filtering ignore them
     * @return an iterator over the molecules stored so far
     */
    MolIterator iterator(Molecule[] screenMols) throws ReactionException;

    /**
     * Stores a molecule with origin code 0 on every atom.
     * @return the ID the storage gives the molecule (0 if it gives none)
     */
    int add(Molecule mol) throws ReactionException;

    /**
     * Stores a molecule with its origin codes (one per atom).
     * @param defcode default origin code, for storages that need one
     * @param doNotStoreDuplicates true asks a storage that can check for duplicates to skip them
     * @return the ID the storage gives the molecule (0 if it gives none)
     */
    int add(Molecule mol, int[] originCodes, int defcode, boolean doNotStoreDuplicates) throws ReactionException;

    /**
     * Ends the writing: data still buffered is stored.
     */
    void close() throws ReactionException;
}
