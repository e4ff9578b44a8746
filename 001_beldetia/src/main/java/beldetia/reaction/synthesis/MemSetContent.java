package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * This class is an implementation of the SetHandler interface, storing molecules in the memory (in a simple list in
 * the order they were added).
 *
 * @see SetHandler
 */
public class MemSetContent implements SetHandler {
    /**
     * mols and originCodes are parallel lists; entry i of one belongs to entry i of the other.
     */
    private ArrayList mols = new ArrayList();
    private ArrayList originCodes = new ArrayList();
    private boolean clonemol = false;

    /**
     * This class implements the beldetia.reaction.synthesis.MolIterator interface to provide access to the molecules
     * stored in the memory.
     */
    class MemMolIterator implements beldetia.reaction.synthesis.MolIterator {
        /**
         * -1 means before the first molecule; next() increments before reading.
         */
        private int index = -1;

        private int count = 0;

        public MemMolIterator() {
            // Size taken at creation; molecules added later are not visible to this iterator.
            count = mols.size();
        }

        public int size() throws ReactionException {
            return count;
        }

        public Molecule get(int i) throws ReactionException {
            // Constant-time access: positions just before i, then reads one.
            index = i - 1;
            return next();
        }

        public Molecule next() throws ReactionException {
            if (index < count - 1) {
                Molecule mol = (Molecule) mols.get(++index);
                // Without clonemol the stored instance itself is returned, so caller changes alter
                // the set content.
                return clonemol ? (Molecule) mol.clone() : mol;
            }
            return null;
        }

        /**
         * This function always returns 0: Molecules retrieved from MemSetContent does not have an ID.
         *
         * @return 0, always
         */
        public int getID() {
            return 0;
        }

        public int[] getOriginCodes() {
            // Codes of the molecule last returned; valid only after next() or get() has returned a
            // molecule.
            return (int[]) originCodes.get(index);
        }

        public void reset() throws ReactionException {
            index = -1;
        }

        public void close() throws ReactionException {
        }

        /**
         * Always returns null. There are no random access methods for molecules in memory.
         *
         * @return null, always
         */
        public Molecule getRandom(int screenMolIndex) throws ReactionException {
            return null;
        }
    }

    public MemSetContent() {
        this(false);
    }

    /**
     * Creates a MemSetContent object. Once this object is filled through the <CODE>add</CODE> methods, it can provide a
     * molecule iterator for the previously stored molecules by the <CODE>iterator</CODE> method.
     *
     * @param clonemol If true, the iterators of this object return clones of the stored molecules.
     */
    public MemSetContent(boolean clonemol) {
        this.clonemol = clonemol;
    }

    public beldetia.reaction.synthesis.MolIterator iterator() throws ReactionException {
        return new MemMolIterator();
    }

    public beldetia.reaction.synthesis.MolIterator iterator(Molecule[] screenMols) throws ReactionException {
        return iterator();
    }

    public int add(Molecule mol) throws ReactionException {
        // Every atom gets origin code 0.
        return add(mol, new int[mol.getAtomCount()], 0, false);
    }

    /**
     * This method stores a molecule in this set together with its associated origin codes.
     *
     * @param mol         the molecule to be stored
     * @param originCodes the origin codes to be stored
     * @param defcode     default origin code value; it is not used in this implementation
     * @return 0, always
     * @exception ReactionException never thrown in this implementation
     */
    public int add(Molecule mol, int[] originCodes, int defcode, boolean doNotStoreDuplicates)
            throws ReactionException {
        // The originCodes array is stored by reference, and duplicates are kept because
        // doNotStoreDuplicates is not read.
        mols.add(mol);
        this.originCodes.add(originCodes);
        return 0;
    }

    public void close() throws ReactionException {
    }
}
