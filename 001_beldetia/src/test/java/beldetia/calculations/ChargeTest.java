package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/**
 * Partial charges (Gasteiger-Marsili sigma plus PEPE pi): the rule the charge-based results rest
 * on, that the charges of a molecule add up to its formal charge, and their direction.
 */
class ChargeTest {

    private static Charge charges(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        Charge c = new Charge();
        c.setMolecule(m);
        c.calcCharges();
        assertFalse(c.getCriticalErrorFlag(), smiles);
        return c;
    }

    private static double sum(Charge c) {
        double s = 0;
        for (int i = 0; i < c.mol.getAtomCount(); i++) {
            s += c.getAccumulatedCharge(i);
        }
        return s;
    }

    @Test
    void chargesSumToTheFormalCharge() throws Exception {
        assertEquals(0, sum(charges("CC(=O)O")), 1e-9);
        assertEquals(-1, sum(charges("CC(=O)[O-]")), 1e-9);
        assertEquals(1, sum(charges("C[N+](C)(C)C")), 1e-9);
    }

    @Test
    void chargeFlowsToTheMoreElectronegativeAtom() throws Exception {
        Charge c = charges("CC(=O)O");
        // atoms: 0 CH3, 1 C, 2 =O, 3 OH
        assertTrue(c.getAccumulatedCharge(1) > 0);
        assertTrue(c.getAccumulatedCharge(2) < 0);
        assertTrue(c.getAccumulatedCharge(3) < 0);
        assertTrue(c.getSigmaOEN(3) > c.getSigmaOEN(0));
    }
}
