package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the readers that return descriptor sets (MDSet) one by one, read from descriptor
 * files, generated from molecules, or read from a database.
 */
public abstract class MDReader {
    /** The set filled by next(). */
    protected MDSet mdSet = null;

    /** When true, next() returns a new copy of the set instead of refilling the same one. */
    protected boolean cloneResult = false;

    /** When true, the readers number the sets 1, 2, ... instead of taking ids from the input. */
    protected boolean generateId = false;

    /** When true, the descriptors are generated from molecules. */
    protected boolean generateDescriptor = false;

    /** The id of the next generated set. */
    protected int id = 1;

    /** The last molecule read, if the reader keeps it. */
    protected Molecule lastReadMolecule = null;

    /** For each component, the molecule property to take the descriptor from (or null). */
    protected List takeTags = new ArrayList();

    /** The molecule property holding the natural id, null if none. */
    protected String idTagName = null;

    public MDReader() {
    }

    /**
     * Creates a reader that generates the descriptors of the set from molecules; molecules carry
     * no ids, so the sets are numbered.
     */
    public MDReader(MDSet mdSet) {
        this.mdSet = mdSet;
        generateId = true;
        generateDescriptor = true;
    }

    /**
     * Returns the next descriptor set, null at the end of the input.
     */
    public abstract MDSet next() throws MDReaderException;

    /**
     * Starts the input again; the numbering restarts at 1.
     */
    public void reset() throws MDReaderException {
        id = 1;
    }

    public abstract void close() throws MDReaderException;

    /**
     * Returns the molecule of the last set read, null if the reader keeps none.
     */
    public Molecule getMolecule() throws MDReaderException {
        return lastReadMolecule;
    }

    public boolean getCloneResult() {
        return cloneResult;
    }

    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }

    /**
     * Sets component i of the set to a new descriptor of the given type (a name that
     * MolecularDescriptor.newInstance accepts) and XML parameters.
     */
    protected void createMDSetComponent(int i, String type, String params) throws MDParametersException {
        mdSet.setDescriptor(i, MolecularDescriptor.newInstance(type.trim(), params));
    }
}
