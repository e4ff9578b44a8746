package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Base class of the writers of descriptor sets (to descriptor files, SD file tags or a database).
 */
public abstract class MDWriter {
    /** Name of each component: file name, SD tag or descriptor table name. */
    protected String[] mdNames = null;

    public MDWriter() {
    }

    public MDWriter(int nComponents) {
        mdNames = new String[nComponents];
    }

    /** Generates the descriptors of a molecule and writes them under the given id. */
    public abstract void put(Molecule mol, int id) throws MDWriterException;

    public abstract void close() throws MDWriterException;
}
