/*
 * Checks Hückel analysis of benzene in units of beta: levels 2, 1, 1, -1, -1, -2 and total pi
 * energy 8, twice the occupied levels 2+1+1.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

class HMOTest {

    @Test
    void benzeneLevelsAndPiEnergy() throws Exception {
        HuckelAnalysis h = new HuckelAnalysis(MolImporter.importMol("c1ccccc1"));
        h.calcHMOPiEnergy();
        assertEquals(8.0, h.getTotalPiEnergy(), 1e-6);
        assertArrayEquals(new double[] {2, 1, 1, -1, -1, -2}, h.getRealEigenValue(), 1e-6);
        // The HOMO level is 1-based, so index HOMO-1 picks level 1.
        assertEquals(1.0, h.getRealEigenValue()[h.getHOMOLevel() - 1], 1e-6);
    }
}
