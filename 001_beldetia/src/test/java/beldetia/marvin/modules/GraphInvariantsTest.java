package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

/**
 * Smallest ring size per atom, which the stereoisomer enumeration uses to leave out double bonds
 * in small rings.
 */
class GraphInvariantsTest {

    @Test
    void smallestRingPerAtom() throws Exception {
        assertArrayEquals(new int[] {3, 3, 3, 0, 0, 6, 6, 6, 6, 6, 6},
                GraphInvariants.generateSmallestRingToIdx(MolImporter.importMol("C1CC1CCC1CCCCC1")));
        // indane: the fused atoms lie on the five-membered ring
        assertArrayEquals(new int[] {6, 6, 6, 5, 5, 5, 5, 5, 6},
                GraphInvariants.generateSmallestRingToIdx(MolImporter.importMol("c1ccc2CCCc2c1")));
    }
}
