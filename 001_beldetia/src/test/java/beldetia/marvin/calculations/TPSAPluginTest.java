package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

/**
 * Polar surface area (Ertl's fragment contributions), on the molecule as given and on its major
 * microspecies at a pH.
 */
class TPSAPluginTest {

    private static double tpsa(String smiles, double pH) throws Exception {
        TPSAPlugin plugin = new TPSAPlugin();
        plugin.setpH(pH);
        plugin.setMolecule(MolImporter.importMol(smiles));
        assertTrue(plugin.run(), smiles);
        return plugin.getTPSA();
    }

    @Test
    void publishedValues() throws Exception {
        // paracetamol 49.33, aspirin 63.60 (Ertl et al. 2000)
        assertEquals(49.33, tpsa("CC(=O)Nc1ccc(O)cc1", Double.NaN), 0.005);
        assertEquals(63.60, tpsa("CC(=O)Oc1ccccc1C(O)=O", Double.NaN), 0.005);
    }

    @Test
    void majorMicrospeciesAtpH() throws Exception {
        // acetic acid: OH 20.23 + O= 17.07; at pH 7.4 acetate: O- 23.06 + O= 17.07
        assertEquals(37.30, tpsa("CC(O)=O", Double.NaN), 0.005);
        assertEquals(40.13, tpsa("CC(O)=O", 7.4), 0.005);
        assertEquals(37.30, tpsa("CC(O)=O", 2.0), 0.005);
        // ethylamine: NH2 26.02; at pH 7.4 ethylammonium NH3+ 27.64
        assertEquals(27.64, tpsa("CCN", 7.4), 0.005);
        assertEquals(26.02, tpsa("CC[NH3+]", 12.0), 0.005);
    }
}
