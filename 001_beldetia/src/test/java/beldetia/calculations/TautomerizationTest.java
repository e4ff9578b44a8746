/*
 * Covers the tautomer job. The plugin must refuse to run without a licence. Tautomerization
 * enumerates tautomers by hydrogen shifts in createDACouples, optionally reduced to the dominant
 * ones with a percentage distribution. CanonicTautomer picks one canonical form. Tautomers are
 * compared as "smiles:ua0" exports of both the result and a re-imported reference SMILES, so one
 * structure written two ways compares equal.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The tautomer job: the licence gate of the plugin, the enumeration by hydrogen shifts behind it,
 * the dominant distribution and the canonical tautomer.
 */
class TautomerizationTest {

    /**
     * A set of the exported SMILES of all tautomers, in which duplicates collapse into one entry.
     */
    private static Set<String> smiles(Tautomerization t) {
        Set<String> s = new HashSet<String>();
        for (int i = 0; i < t.getTCount(); i++) {
            s.add(t.getTMolecule(i).toFormat("smiles:ua0"));
        }
        return s;
    }

    private static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles).toFormat("smiles:ua0");
    }

    @Test
    void pluginRefusesToRunWithoutLicence() throws Exception {
        TautomerizationPlugin p = new TautomerizationPlugin();
        Molecule m = MolImporter.importMol("Oc1ccccn1");
        // Checking and setting the molecule succeed; only run throws PluginException.
        p.checkMolecule(m);
        p.setMolecule(m);
        assertThrows(PluginException.class, p::run);
    }

    @Test
    void hydroxypyridineGivesPyridone() throws Exception {
        Tautomerization t = new Tautomerization();
        t.setMolecule(MolImporter.importMol("Oc1ccccn1"));
        // createDACouples fills the tautomer list that getTCount and getTMolecule then read.
        t.createDACouples();
        assertFalse(t.getCriticalErrorFlag());
        Set<String> s = smiles(t);
        assertTrue(s.contains(unique("O=C1C=CC=CN1")), s.toString());
        assertTrue(s.contains(unique("Oc1ccccn1")), s.toString());
        // the input structure is the last one
        assertEquals(unique("Oc1ccccn1"), t.getTMolecule(t.getTCount() - 1).toFormat("smiles:ua0"));
        // a symmetric molecule gives each tautomer once
        assertEquals(s.size(), t.getTCount());
    }

    @Test
    void distributionFavoursTheKetoForm() throws Exception {
        Tautomerization t = new Tautomerization();
        t.setMolecule(MolImporter.importMol("CC(C)=O"));
        t.createDACouples();
        t.calcDominantTautomerDistribution();
        assertEquals(2, t.getTCount());
        double total = 0;
        int keto = -1;
        for (int i = 0; i < t.getTCount(); i++) {
            total += t.getTauDistribution(i);
            if (t.getTMolecule(i).toFormat("smiles:ua0").equals(unique("CC(C)=O"))) {
                keto = i;
            }
        }
        // The distribution is in percent and sums to 100 over acetone's two tautomers, with the
        // keto form above 99.
        assertEquals(100, total, 1e-6);
        assertTrue(t.getTauDistribution(keto) > 99);

        // from the enol, the dominant ones are the ketone and the input enol (always kept, last)
        t.setMolecule(MolImporter.importMol("CC(O)=C"));
        // The same object is reused; asking for dominant tautomers before createDACouples gives
        // the ketone at index 0 and the input enol at index 1, below 1%.
        t.setTakeDominantTautomers(true);
        t.createDACouples();
        assertEquals(2, t.getTCount());
        assertEquals(unique("CC(C)=O"), t.getTMolecule(0).toFormat("smiles:ua0"));
        assertTrue(t.getTauDistribution(1) < 1);
    }

    @Test
    void canonicalTautomerOfAnEnolIsTheKetone() throws Exception {
        Molecule m = MolImporter.importMol("CC(O)=C");
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(m);
        ct.setParentOfCanonicalStructureConserved(false);
        // The option is set before calcCanonicalTautomer so that the calculation uses it.
        ct.calcCanonicalTautomer();
        assertFalse(ct.getCriticalErrorFlag());
        assertEquals(unique("CC(C)=O"), ct.getCanonicalTautomer().toFormat("smiles:ua0"));
    }
}
