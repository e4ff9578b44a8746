/*
 * Checks the atom-contribution logP engine on structures that first pass through the plugin's
 * standardization, comparing results with each other and with measured values within a tolerance.
 * Every case builds a fresh engine through core, so no engine state carries over between calls.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/**
 * logP by atom contributions (the engine behind the licence check of logPPlugin, given the
 * molecule as the plugin standardizes it).
 */
class logPTest {

    /**
     * Imports the SMILES, standardizes it in place with a new plugin instance, and only then hands
     * it to the engine, so the engine works on the standardized form rather than the raw import.
     */
    private static logP core(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        new logPPlugin().standardize(m);
        logP p = new logP();
        p.setMolecule(m);
        return p;
    }

    @Test
    void ordering() throws Exception {
        double octane = core("CCCCCCCC").calclogPTrue();
        double ethanol = core("CCO").calclogPTrue();
        double glycine = core("NCC(O)=O").calclogPTrue();
        assertTrue(octane > ethanol && ethanol > glycine, octane + " " + ethanol + " " + glycine);
        // measured: octane 5.18, ethanol -0.31, glycine -3.21
        assertEquals(5.18, octane, 0.5);
        assertEquals(-0.31, ethanol, 0.5);
        assertEquals(-3.21, glycine, 0.5);
    }

    @Test
    void zwitterionNeutralForm() throws Exception {
        logP zw = core("[NH3+]CC([O-])=O");
        // The charged zwitterion and uncharged glycine must give the same neutral logP to within
        // 1e-9, and the charged input must not set the critical error flag.
        assertEquals(core("NCC(O)=O").calclogPNeutral(), zw.calclogPNeutral(), 1e-9);
        assertFalse(zw.getCriticalErrorFlag());
    }

    @Test
    void intramolecularHydrogenBondRaisesTrueLogP() throws Exception {
        // salicylic acid, measured 2.26
        logP p = core("OC(=O)c1ccccc1O");
        // For this structure the true value must exceed the neutral one, the gap the test name
        // attributes to the intramolecular hydrogen bond.
        assertTrue(p.calclogPTrue() > p.calclogPNeutral());
        assertEquals(2.26, p.calclogPTrue(), 0.3);
    }

    @Test
    void enolIsReported() throws Exception {
        // Only the enol form reports a tautomeric error; acetone, its keto partner, does not.
        assertTrue(core("CC(O)=C").getTautomericError());
        assertFalse(core("CC(C)=O").getTautomericError());
    }
}
