/*
 * Checks the screening tools: folded fingerprints with Tanimoto similarity, fingerprints combined
 * with structural-key words, a hash code that ignores atom order, R-group decomposition against a
 * scaffold, and template-based coordinate cleaning. Each test compares the outputs of separate
 * calls on equal or related molecules, so it relies on each call being deterministic for equal
 * input.
 */
package beldetia.sss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.ScreenMol;
import beldetia.sss.screen.Similarity;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * Fingerprint screening, hash codes, R-group decomposition and template cleaning.
 */
class ScreenTest {

    @Test
    void fingerprintsScreenSubstructures() {
        // All four calls use the same arguments, so the byte arrays line up position by position.
        // Identical input gives identical bits, hence Tanimoto 1.0.
        byte[] toluene = ScreenMol.fingerprint(Mols.benzene(6), 128, 6, 2, 2, true);
        byte[] again = ScreenMol.fingerprint(Mols.benzene(6), 128, 6, 2, 2, true);
        byte[] benzene = ScreenMol.fingerprint(Mols.benzene(), 128, 6, 2, 2, true);
        byte[] hexane = ScreenMol.fingerprint(Mols.cyclohexane(), 128, 6, 2, 2, true);
        assertEquals(1.0, Similarity.getTanimoto(toluene, again));
        for (int i = 0; i < benzene.length; i++) {
            // Subset rule: every bit set for benzene is also set for toluene, so benzene[i] &
            // toluene[i] == benzene[i].
            assertEquals(benzene[i], (byte) (benzene[i] & toluene[i]),
                "a substructure sets no bit its superstructure lacks");
        }
        double sim = Similarity.getTanimoto(benzene, toluene);
        assertTrue(sim > 0 && sim < 1);
        // Cyclohexane has single bonds instead of aromatic ones, so it shares fewer bits with
        // benzene than toluene does.
        assertTrue(Similarity.getTanimoto(benzene, hexane) < sim);
    }

    @Test
    void combinedFingerprintKeys() throws Exception {
        StrucFPConfig keys = new StrucFPConfig();
        // Two keys: a hydroxyl oxygen and a benzene ring.
        keys.setMolStrings(new ArrayList(Arrays.asList("[OX2H]", "c1ccccc1")), true);
        assertEquals(2, keys.getMolecules().size());
        CombinedFingerprint cf = new CombinedFingerprint(1, keys.getConfig(), null, 16, 6, 2, false);
        int[][] phenol = cf.getCombinedFingerprints(MolImporter.importMol("Oc1ccccc1"), null, false, false);
        assertEquals(2, phenol.length);
        assertEquals(17, phenol[1].length, "16 path words and 1 key word");
        // Phenol matches both keys and gets 3; hexanol matches only the hydroxyl key and gets 1,
        // which fits key i setting bit i of the key word.
        assertEquals(3, phenol[1][16]);
        assertFalse(cf.isRingInfoIncomplete());
        int[][] hexanol = cf.getCombinedFingerprints(MolImporter.importMol("OC1CCCCC1"), null, false, false);
        assertEquals(1, hexanol[1][16]);
        // With the third argument true the molecule is treated as a query, and the ring-info flag
        // is raised.
        cf.getCombinedFingerprints(MolImporter.importMol("OC1CCCCC1"), null, true, false);
        assertTrue(cf.isRingInfoIncomplete(), "a query's chain bonds may be ring bonds of a target");
    }

    @Test
    void hashCodeIgnoresAtomOrder() {
        Molecule propanol = Mols.mol(new int[] {6, 6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}, {2, 3, 1}});
        // Propanol again with atoms and bonds numbered in reverse, while isopropanol has a
        // different graph.
        Molecule reordered = Mols.mol(new int[] {8, 6, 6, 6}, new int[][] {{3, 2, 1}, {2, 1, 1}, {0, 1, 1}});
        Molecule isopropanol = Mols.mol(new int[] {6, 6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}, {1, 3, 1}});
        HashCode hc = new HashCode();
        assertEquals(hc.getHashCode(propanol, null), hc.getHashCode(reordered, null));
        assertNotEquals(hc.getHashCode(propanol, null), hc.getHashCode(isopropanol, null));
    }

    @Test
    void rGroupDecomposition() throws SearchException {
        Molecule scaffold = Mols.benzene();
        // Adds one R atom per implicit hydrogen: 6 ring atoms + 6 R atoms = 12, with the R atoms
        // at 6-11.
        RGroupDecomposition.addRGroups(scaffold, 0);
        assertEquals(12, scaffold.getAtomCount(), "one R atom per hydrogen of benzene");
        Molecule toluene = Mols.benzene(6);
        // Makes the target hydrogens explicit so that each R atom can map onto an H. Toluene then
        // has 7 heavy + 8 H = 15 atoms.
        toluene.hydrogenize(true);
        RGroupDecomposition d = new RGroupDecomposition();
        d.setQuery(scaffold);
        d.setTarget(toluene);
        int[] hit = d.findFirst();
        // Ligands are indexed by query atom. Slots 6-11 are the R atoms: the methyl ligand is its
        // C plus three H, and each other is a single H.
        Molecule[] ligands = d.findLigands(hit);
        int methyls = 0, hydrogens = 0;
        Molecule methyl = null;
        for (int i = 6; i < 12; i++) {
            if (ligands[i].getAtomCount() == 4 && ligands[i].getAtom(0).getAtno() == 6) {
                methyls++;
                methyl = ligands[i];
            } else if (ligands[i].getAtomCount() == 1 && ligands[i].getAtom(0).getAtno() == 1) {
                hydrogens++;
            }
        }
        assertEquals(1, methyls);
        assertEquals(5, hydrogens);
        // The map has one entry per target atom: 0 for scaffold atoms and positive values for
        // atoms in a ligand.
        int[] rmap = d.getTargetRMap(d.findLigandIds(hit));
        assertEquals(0, rmap[0], "ring atoms are the scaffold");
        assertTrue(rmap[6] > 0, "the methyl carbon is in a ligand");
        // One "2" for each of the methyl ligand's four atoms, separated by semicolons.
        assertEquals("2;2;2;2", RGroupDecomposition.getUniformRMapString(2, methyl));
    }

    @Test
    void templateBasedClean() throws SearchException {
        Molecule template = Mols.benzene();
        TemplateBasedClean tbc = new TemplateBasedClean(new Molecule[] {template});
        // Cyclohexane's single bonds fit no aromatic template, so clean returns null.
        assertNull(tbc.clean(Mols.cyclohexane()), "no template fits");
        Molecule mol = Mols.benzene();
        for (int i = 0; i < 6; i++) {
            mol.getAtom(i).setXYZ(0, 0, 0);
        }
        // clean returns the very template instance it used, and it moves the collapsed atoms onto
        // the template's coordinates.
        assertSame(template, tbc.clean(mol));
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                double dx = mol.getAtom(i).getX() - mol.getAtom(j).getX();
                double dy = mol.getAtom(i).getY() - mol.getAtom(j).getY();
                assertTrue(dx * dx + dy * dy > 0.01, "the template's coordinates were taken");
            }
        }
    }
}
