/*
 * Tests pKa and microspecies on molecules standardized as pKaPlugin does. Cases are acetic acid at
 * pH 7.4, ethylamine at pH 7, the statistical split of succinic acid's two equal sites, overflow
 * when there are more ionizable sites than allowed, and the logD curve of hexanoic acid from pH 2
 * to 8. The helper major calls calcMicroSpecies before calcMsDistribution, so the distribution is
 * computed over the enumerated species.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/**
 * pKa values and microspecies (the engines behind the licence checks of pKaPlugin,
 * MajorMicrospeciesPlugin and logDPlugin, given the molecule as the plugin standardizes it).
 */
class IonizerTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Standardizing as the plugin does first makes the results match what the plugin would
        // compute.
        new pKaPlugin().standardize(m);
        return m;
    }

    private static Ionizer major(String smiles, double pH) throws Exception {
        Ionizer ion = new Ionizer();
        ion.setMolecule(mol(smiles));
        ion.calcMicroSpecies();
        ion.calcMsDistribution(pH);
        return ion;
    }

    /**
     * Returns the first nonzero formal charge on an atom of the given element, or 0 if there is
     * none; for acetate's oxygen (8) it gives -1.
     */
    private static int charge(Molecule m, int atno) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == atno && a.getCharge() != 0) {
                return a.getCharge();
            }
        }
        return 0;
    }

    @Test
    void aceticAcidIsAcetateAtpH74() throws Exception {
        Ionizer ion = major("CC(=O)O", 7.4);
        int o = ion.getIonizableAtoms()[0];
        assertEquals(4.76, ion.getpKa(o), 0.05);
        assertEquals(-1, ion.getpKaType(o));
        // The two species are the neutral acid and acetate; sorted index 0 is the most abundant,
        // above 99% at 2.6 units over the pKa.
        assertEquals(2, ion.getMicroSpeciesCount());
        assertEquals(-1, charge(ion.getSortedMicroSpecies(0), 8));
        assertTrue(ion.getSortedMsDistribution(0) > 0.99);
    }

    @Test
    void amineIsProtonatedAtpH7() throws Exception {
        Ionizer ion = major("CCN", 7.0);
        assertEquals(1, ion.getpKaType(ion.getIonizableAtoms()[0]));
        assertEquals(1, charge(ion.getSortedMicroSpecies(0), 7));
    }

    @Test
    void equalSitesGetStatisticalMacropKa() throws Exception {
        Ionizer ion = new Ionizer();
        ion.setMolecule(mol("OC(=O)CCC(O)=O"));
        ion.calculatepKa();
        int[] s = ion.getIonizableAtoms();
        assertEquals(2, s.length);
        double lo = Math.min(ion.getpKa(s[0]), ion.getpKa(s[1]));
        double hi = Math.max(ion.getpKa(s[0]), ion.getpKa(s[1]));
        // Two equal carboxyls split the macro pKa by log10(2), about 0.30, either side of 4.76:
        // about 4.46 and 5.06.
        assertEquals(4.76 - Math.log10(2), lo, 0.01);
        assertEquals(4.76 + Math.log10(2), hi, 0.01);
    }

    @Test
    void tooManySitesGiveNoMicrospecies() throws Exception {
        Ionizer ion = new Ionizer();
        // The amino acid has two ionizable sites, over the limit of 1, so the overflow flag is set
        // and no species are made.
        ion.setMaxIons(1);
        ion.setMolecule(mol("NCCC(O)=O"));
        ion.calcMicroSpecies();
        assertTrue(ion.getIonOverflowStatus());
        assertEquals(0, ion.getMicroSpeciesCount());
    }

    @Test
    void logDOfAnAcidFallsWithpH() throws Exception {
        logD d = new logD();
        d.setMolecule(mol("CCCCCC(=O)O"));
        d.setpHLowerLimit(2.0);
        d.setpHUpperLimit(8.0);
        d.setpHStepSize(1.0);
        d.calclogD();
        double[] v = d.getlogD();
        // From 2 to 8 in steps of 1 gives (8-2)/1+1 = 7 values; the last, at pH 8, must be below
        // the first.
        assertEquals(7, v.length);
        assertTrue(v[6] < v[0], v[0] + " " + v[6]);
    }
}
