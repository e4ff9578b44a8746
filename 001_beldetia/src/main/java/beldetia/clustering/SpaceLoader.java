package beldetia.clustering;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Loads the compounds of a chemical space.
 */
interface SpaceLoader {
    /**
     * @param fpsize fingerprint length in bits
     * @param dims number of float coordinates
     * @param weights the fingerprint weight followed by one weight per coordinate
     * @param readid read the ids from the input instead of numbering the compounds
     */
    ChemicalSpace loadSpace(int fpsize, int dims, float[] weights, boolean readid)
            throws IOException, SQLException, InvalidLicenseKeyException;
}
