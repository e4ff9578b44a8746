/*
 * Checks fragmenters that cut the bonds matched by a mapped reaction rule. A fragmenter is built
 * either from an XML configuration string or directly from rule objects. Each test imports a
 * SMILES, runs create and indexes the resulting fragments by unique SMILES, so the expected sets
 * can be compared in any output order. The test then reads the tag properties named in the
 * configuration's SDFTags element off single fragments. The same fragmenter object can be given a
 * new molecule and run again, as the greedy test does.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * Fragmentation with cut rules (J13): the rules and the Recap reviser read from a fragmenter
 * configuration, the exhaustive and the greedy search over the rule hits, and the fragments with
 * their tags.
 */
class FragmenterTest {

    /**
     * Atoms 1 and 2 are bonded on the left and lie in separate components on the right, so the C–N
     * bond between them is the bond this rule cuts.
     */
    private static final String AMIDE = "[C:1](=O)[N:2]>>[C:1]=O.[N:2]";

    /**
     * The configuration aromatizes first, then applies the one cut action with ID amide, names the
     * five tag properties, and passes reviserParams verbatim into the Recap reviser's element; an
     * empty string gives Recap with no extra parameters.
     */
    private static String config(String reviserParams) {
        return "<Fragmentation><Standardizer><Actions><Action Act=\"aromatize\"/></Actions>"
                + "</Standardizer><Fragmenter><Actions>"
                + "<Action ID=\"amide\" Type=\"string\" Structure=\"" + AMIDE + "\"/>"
                + "</Actions><Params><SDFTags CutIds=\"CutIds\" CutCounts=\"CutCounts\""
                + " CutSum=\"CutSum\" FragmentSets=\"Sets\" Count=\"Count\"/></Params></Fragmenter>"
                + "<Reviser><CutBondReviser Class=\"beldetia.reaction.Recap\">" + reviserParams
                + "</CutBondReviser></Reviser></Fragmentation>";
    }

    // fragments by unique SMILES
    private static TreeMap<String, Molecule> fragment(Fragmenter f, String smiles) throws Exception {
        // The molecule must be set before create; each call here replaces the molecule, so one
        // fragmenter can be reused.
        f.setMolecule(MolImporter.importMol(smiles));
        List list = new ArrayList();
        f.create(list);
        TreeMap<String, Molecule> frags = new TreeMap<String, Molecule>();
        for (Object o : list) {
            Molecule m = (Molecule) o;
            frags.put(m.toFormat("smiles:u"), m);
        }
        // Any two equal fragments would share a key and shrink the map, so equal sizes show create
        // listed each distinct fragment once.
        assertEquals(list.size(), frags.size(), "equal fragments are listed once");
        return frags;
    }

    private static String smiles(String s) throws Exception {
        return MolImporter.importMol(s).toFormat("smiles:u");
    }

    @Test
    void amideSplitsIntoAcidAndAminePartsWithRecapConfig() throws Exception {
        ExhaustiveFragmenter f = new ExhaustiveFragmenter(config(""));
        TreeMap<String, Molecule> frags = fragment(f, "CC(=O)NCc1ccccc1");
        // Cutting the single amide C–N bond of CC(=O)NCc1ccccc1 leaves the acetyl side CC=O and
        // the benzylamine side NCc1ccccc1.
        assertEquals(2, frags.size(), frags.keySet().toString());
        Molecule acid = frags.get(smiles("CC=O"));
        Molecule amine = frags.get(smiles("NCc1ccccc1"));
        // CutIds pairs the action ID with the mapped side of the cut: the carbon side gets amide:1
        // and the nitrogen side gets amide:2.
        assertEquals("amide:1", acid.getProperty("CutIds"));
        assertEquals("amide:2", amine.getProperty("CutIds"));
        assertEquals("1", amine.getProperty("CutSum"));
        assertEquals("1", amine.getProperty("Sets"));
        // UID holds the fragment's unique SMILES, the same string used as its map key.
        assertEquals(smiles("NCc1ccccc1"), amine.getProperty("UID"));
    }

    @Test
    void bothAmidesAreCutAndTheEqualAcidPartsCounted() throws Exception {
        ExhaustiveFragmenter f = new ExhaustiveFragmenter(config(""));
        // CC(=O)NCCNC(C)=O has two amide bonds; cutting both gives two identical CC=O pieces,
        // listed once with Count 2, plus NCCN.
        TreeMap<String, Molecule> frags = fragment(f, "CC(=O)NCCNC(C)=O");
        assertEquals(2, frags.size(), frags.keySet().toString());
        assertEquals("2", frags.get(smiles("CC=O")).getProperty("Count"));
        Molecule diamine = frags.get(smiles("NCCN"));
        // The diamine takes part in both cuts, so both its per-rule count and the sum are 2.
        assertEquals("2", diamine.getProperty("CutCounts"));
        assertEquals("2", diamine.getProperty("CutSum"));
    }

    @Test
    void greedySearchCutsEveryFreeHit() throws Exception {
        RxnMolecule rule = RxnMolecule.getReaction(MolImporter.importMol(AMIDE));
        // The rule is passed directly instead of through a configuration; the null second argument
        // means no reviser is built in here.
        GreedyFragmenter f = new GreedyFragmenter(new RxnMolecule[] {rule}, null);
        TreeMap<String, Molecule> frags = fragment(f, "CC(=O)NCCNC(C)=O");
        assertEquals(2, frags.size(), frags.keySet().toString());
        // With at most two fragments only one amide is cut: CC=O plus CC(=O)NCCN, so exactly one
        // key contains nitrogen.
        f.setMaxFragmentCount(2);
        frags = fragment(f, "CC(=O)NCCNC(C)=O");
        assertEquals(2, frags.size(), frags.keySet().toString());
        assertEquals(1, frags.keySet().stream().filter(s -> s.contains("N")).count());
    }

    @Test
    void ringAmideIsNotCut() throws Exception {
        // Only the exocyclic acetyl amide is cut; the lactam C–N bond inside the ring stays
        // intact, giving CC=O and O=C1CCCN1.
        TreeMap<String, Molecule> frags = fragment(new ExhaustiveFragmenter(config("")),
                "CC(=O)N1CCCC1=O");
        assertEquals(new TreeSet<String>(Arrays.asList(smiles("CC=O"), smiles("O=C1CCCN1"))),
                frags.keySet());
    }

    @Test
    void recapMinimumAtomCountKeepsSmallSides() throws Exception {
        // With MinAtomCount 4, the acetyl side CC=O has 3 atoms, so the cut is refused and the
        // whole molecule stays as one fragment; the propionyl side CCC=O has 4 atoms, so the cut
        // is kept.
        ExhaustiveFragmenter f = new ExhaustiveFragmenter(
                config("<Params><Limits MinAtomCount=\"4\"/></Params>"));
        TreeMap<String, Molecule> frags = fragment(f, "CC(=O)NCc1ccccc1");
        assertEquals(1, frags.size(), frags.keySet().toString());
        frags = fragment(f, "CCC(=O)NCc1ccccc1");
        assertEquals(2, frags.size(), frags.keySet().toString());
    }

    @Test
    void ruleThatCutsNoBondIsRejected() throws Exception {
        // The product side keeps the C–N bond, so the rule cuts nothing, and the constructor
        // rejects it with SearchException.
        RxnMolecule rule = RxnMolecule.getReaction(MolImporter.importMol("[C:1][N:2]>>[C:1][N:2]"));
        assertThrows(SearchException.class,
                () -> new GreedyFragmenter(new RxnMolecule[] {rule}, null));
    }
}
