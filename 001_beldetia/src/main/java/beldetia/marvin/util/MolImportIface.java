package beldetia.marvin.util;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A structure importer that fills molecules record by record.
 */
public interface MolImportIface {

    /**
     * Creates an empty molecule of the kind this importer fills.
     * @return the molecule
     */
    Molecule createMol();

    /**
     * Reads the next record into the given molecule.
     * @param m the molecule to fill
     * @return false at the end of the input
     * @throws IOException on read or format error
     */
    boolean readMol(Molecule m) throws IOException;
}
