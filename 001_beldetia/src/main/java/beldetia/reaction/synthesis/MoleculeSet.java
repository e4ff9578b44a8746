package beldetia.reaction.synthesis;

import beldetia.formats.MolExporter;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A set of molecules (reactants or products of a synthesis step) kept by a SetHandler. In
 * transform mode the molecules read from the set are copies, since a transformation changes its
 * reactant in place.
 */
public class MoleculeSet {

    private SetHandler handler = null;
    private String id = null;
    private boolean transform = false;

    /**
     * @param handler storage of the set
     */
    public MoleculeSet(SetHandler handler) {
        this(handler, null);
    }

    /**
     * @param handler storage of the set
     * @param id set ID
     */
    public MoleculeSet(SetHandler handler, String id) {
        this.handler = handler;
        this.id = id;
    }

    /**
     * Sets transform mode: molecules read from the set are copies.
     */
    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    /**
     * Adds a molecule with origin code 0 on every atom.
     * @return the ID the storage gives it
     */
    public int add(Molecule mol) throws ReactionException {
        return handler.add(mol);
    }

    /**
     * Adds a molecule with its origin codes.
     * @return the ID the storage gives it
     */
    public int add(Molecule mol, int[] codes, int defcode, boolean doNotStoreDuplicates) throws ReactionException {
        return handler.add(mol, codes, defcode, doNotStoreDuplicates);
    }

    /**
     * Standardizes a molecule (if a standardizer is given) and adds it.
     * @return the ID the storage gives it
     */
    public int add(Molecule mol, Standardizer standardizer) throws ReactionException {
        if (standardizer != null) {
            try {
                standardizer.standardize(mol);
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
        }
        return add(mol);
    }

    /**
     * @return an iterator over the molecules of the set
     */
    public MolIterator iterator() throws ReactionException {
        handler.close();
        MolIterator it = handler.iterator();
        return transform ? new CopyIterator(it) : it;
    }

    /**
     * Writes the molecules of the set.
     * @param out output
     * @param fmt output format
     * @param stag property that receives the set ID, null for none
     */
    public void print(PrintStream out, String fmt, String stag) throws ReactionException {
        MolIterator it = iterator();
        try {
            MolExporter exporter = new MolExporter(out, fmt);
            for (Molecule mol = it.next(); mol != null; mol = it.next()) {
                if (stag != null && id != null) {
                    mol.setProperty(stag, id);
                }
                exporter.write(mol);
            }
            exporter.close();
        } catch (IOException e) {
            throw new ReactionException(e);
        } finally {
            it.close();
        }
    }

    /**
     * An iterator returning copies of the molecules.
     */
    private static class CopyIterator implements MolIterator {
        private final MolIterator it;

        CopyIterator(MolIterator it) {
            this.it = it;
        }

        private static Molecule copy(Molecule mol) {
            return mol == null ? null : (Molecule) mol.clone();
        }

        public int size() throws ReactionException {
            return it.size();
        }

        public Molecule get(int i) throws ReactionException {
            return copy(it.get(i));
        }

        public Molecule next() throws ReactionException {
            return copy(it.next());
        }

        public int getID() {
            return it.getID();
        }

        public int[] getOriginCodes() {
            return it.getOriginCodes();
        }

        public void reset() throws ReactionException {
            it.reset();
        }

        public void close() throws ReactionException {
            it.close();
        }

        public Molecule getRandom(int screenMolIndex) throws ReactionException {
            return copy(it.getRandom(screenMolIndex));
        }
    }
}
