package beldetia.jchem.db;

/**
 * An Interface provides the file type constants for transfer processes.
 */
public interface Transfer {

    /**
     * Filetype constant.
     */
    int MOLFILE = 1;
    /**
     * Filetype constant.
     */
    int SDFILE = 2;
    /**
     * Filetype constant.
     */
    int SMILES = 3;
    /**
     * Filetype constant.
     */
    int JTF = 4;
    /**
     * Filetype constant.
     */
    int RDFILE = 5;
    /**
     * Filetype constant.
     */
    int MRV = 6;
    /**
     * Filetype constant.
     */
    int RXNFILE = 7;
}
