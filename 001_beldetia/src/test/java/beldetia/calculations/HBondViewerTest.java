package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/**
 * Intramolecular hydrogen bonds as the conformer plugin reads them (one molecule, conformer 0).
 */
class HBondViewerTest {

    private static HBondViewer viewer(Molecule m) {
        HBondViewer v = new HBondViewer();
        v.setTakeConformers(false);
        v.setMolecule(m);
        v.calcDACouples();
        return v;
    }

    @Test
    void orthoHydroxyCarbonylPair() throws Exception {
        // salicylaldehyde: O0 (phenol, donor) to O8 (carbonyl, acceptor) closes a six-ring
        Molecule m = MolImporter.importMol("Oc1ccccc1C=O");
        HBondViewer v = viewer(m);
        assertEquals(1, v.getConformerCount());
        assertEquals(1, v.getHBondCountOfConformer(0));
        assertEquals(8, v.getADCoupleOfConformer(0, 0)[0]);
        assertEquals(0, v.getADCoupleOfConformer(0, 0)[1]);
        // para isomer: no intramolecular pair
        assertEquals(0, viewer(MolImporter.importMol("Oc1ccc(C=O)cc1")).getConformerCount());
    }
}
