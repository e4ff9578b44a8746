/*
 * Counts hydrogen-bond donor and acceptor atoms and sites in a molecule's macrostate. The counts
 * are taken either as drawn or at a given pH, where acids and bases take their major protonation
 * state. The tests also check that amide and pyrrole nitrogens give no acceptor sites. Finally, an
 * HBond BCUT descriptor must separate ethanol from propane. The site-count arrays have one entry
 * per atom, in input atom order.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.descriptors.BCUT;
import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;

class InteractionTest {

    private static Interaction count(String smiles, float pH) throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol(smiles));
        // A NaN pH selects the overload without a pH, which counts the molecule as drawn.
        if (Float.isNaN(pH)) {
            in.calcAcceptorDonorCount();
        } else {
            in.calcAcceptorDonorCount(pH);
        }
        return in;
    }

    @Test
    void acidsAndBasesAreCountedInTheirMajorStateAtThePH() throws Exception {
        Interaction acid = count("CC(O)=O", Float.NaN);
        assertEquals(1, acid.getDonorAtomNumberOfMacroState());
        assertEquals(2, acid.getAcceptorAtomNumberOfMacroState());
        acid = count("CC(O)=O", 7.4F); // acetate
        assertEquals(0, acid.getDonorAtomNumberOfMacroState());
        // In "CC(O)=O" atom 2 is the hydroxyl O and atom 3 the carbonyl O; as acetate at pH 7.4,
        // atom 2 has 3 acceptor sites and atom 3 has 2.
        assertArrayEquals(new int[] {0, 0, 3, 2}, acid.getAcceptorSiteCountListOfMacroState());
        acid = count("CC(O)=O", 2F);
        assertEquals(1, acid.getDonorAtomNumberOfMacroState());

        Interaction amine = count("CCN", 7.4F); // ethylammonium
        // Ethylammonium's N, atom 2, has 3 hydrogens and no lone pair; at pH 12 the neutral amine
        // N has 2 donor sites and 1 acceptor site.
        assertArrayEquals(new int[] {0, 0, 3}, amine.getDonorSiteCountListOfMacroState());
        assertEquals(0, amine.getAcceptorAtomNumberOfMacroState());
        amine = count("CCN", 12F);
        assertArrayEquals(new int[] {0, 0, 2}, amine.getDonorSiteCountListOfMacroState());
        assertArrayEquals(new int[] {0, 0, 1}, amine.getAcceptorSiteCountListOfMacroState());
    }

    @Test
    void delocalisedNitrogenLonePairsAreNoAcceptors() throws Exception {
        Interaction amide = count("CC(N)=O", Float.NaN);
        // The amide N, atom 2, gives 2 donor hydrogens but no acceptor site, while the carbonyl O,
        // atom 3, takes both acceptor sites.
        assertArrayEquals(new int[] {0, 0, 2, 0}, amide.getDonorSiteCountListOfMacroState());
        assertArrayEquals(new int[] {0, 0, 0, 2}, amide.getAcceptorSiteCountListOfMacroState());
        assertEquals(0, count("c1cc[nH]c1", Float.NaN).getAcceptorAtomNumberOfMacroState());
        assertEquals(1, count("c1cc[nH]c1", Float.NaN).getDonorAtomNumberOfMacroState());
        // Pyrrole's NH counts only as a donor, while pyridine's N counts as one acceptor.
        assertEquals(1, count("c1ccncc1", Float.NaN).getAcceptorAtomNumberOfMacroState());
    }

    @Test
    void hBondBcutPutsTheSiteCountsOnTheDiagonal() throws Exception {
        String xml = "<BCUTConfiguration><BCUTDescriptors>"
                + "<BCUT Type=\"HBond\" Lowest=\"1\" Highest=\"1\"/>"
                + "</BCUTDescriptors></BCUTConfiguration>";
        BCUT alcohol = new BCUT(xml);
        alcohol.generate(MolImporter.importMol("CCO"));
        BCUT alkane = new BCUT(xml);
        alkane.generate(MolImporter.importMol("CCC"));
        // the O of ethanol carries 1 donor and 2 acceptor sites
        assertTrue(alcohol.getHighestEigenvalue(0) > 2.5F);
        // Propane has no sites, so its largest eigenvalue must stay under 1.5, while ethanol's
        // must pass 2.5.
        assertTrue(alkane.getHighestEigenvalue(0) < 1.5F);
    }
}
