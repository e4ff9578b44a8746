/*
 * Checks the matching rules of MolSearch. Each test builds a query and a target, either with Mols
 * or by importing a string, then calls isMatching, findFirst, findNext, findAll or getMatchCount.
 * Several tests change the target, the query or an option on the same instance and ask again, so a
 * search is evaluated anew after each setter. The last two tests use StandardizedMolSearch, where
 * a chemical-terms filter on the target must hold as well as the atom-by-atom match, and the
 * filter may use names from a definitions file.
 */
package beldetia.sss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The matching rules that the search jobs (file and database search, reactor, standardizer)
 * rest on.
 */
class MolSearchTest {

    /**
     * Sets the type before the query and the target. In the tests below, type 2 acts as
     * substructure, 4 as exact, 6 as superstructure, 7 as exact fragment, and 3 throws on
     * atom-by-atom calls.
     */
    private static MolSearch search(int type, Molecule q, Molecule t) {
        MolSearch ms = new MolSearch();
        ms.setSearchType(type);
        ms.setQuery(q);
        ms.setTarget(t);
        return ms;
    }

    @Test
    void substructureHitAndMiss() throws SearchException {
        Molecule benzene = Mols.benzene();
        // Mols.benzene(6) is toluene: ring atoms 0-5 plus carbon 6 on atom 0. A hit is indexed by
        // query atom and holds target atom indices, so the methyl carbon 6 must never appear in
        // it.
        MolSearch ms = search(2, benzene, Mols.benzene(6));
        int[] hit = ms.findFirst();
        assertNotNull(hit);
        assertEquals(6, hit.length);
        for (int t : hit) {
            assertTrue(t >= 0 && t < 6, "benzene atoms map onto the ring of toluene");
        }
        // One MolSearch serves several targets: the cartridge sets each in turn.
        ms.setTarget(Mols.cyclohexane());
        // Only the target changes here. Cyclohexane has only single bonds, so the aromatic query
        // fails, and findFirst reports the miss as null.
        assertFalse(ms.isMatching());
        assertNull(ms.findFirst());
    }

    @Test
    void chargeMatchingSwitch() throws SearchException {
        Molecule ammonium = Mols.mol(new int[] {7, 6}, new int[][] {{0, 1, 1}});
        ammonium.getAtom(0).setCharge(1);
        Molecule amine = Mols.mol(new int[] {7, 6}, new int[][] {{0, 1, 1}});
        MolSearch ms = search(2, amine, ammonium);
        assertTrue(ms.isMatching(), "an uncharged query atom matches any charge by default");
        // With exact charge matching, the uncharged query nitrogen needs charge 0 on the target,
        // so the +1 nitrogen no longer fits.
        ms.setExactChargeMatching(true);
        assertFalse(ms.isMatching());
        // Option 5 is set and query and target are swapped, so the charged atom is now in the
        // query. Value 2 lets the neutral amine match it, and value 0 makes the +1 charge
        // required.
        ms.setOption(5, 2);
        ms.setQuery(ammonium);
        ms.setTarget(amine);
        assertTrue(ms.isMatching(), "charge ignored");
        ms.setOption(5, 0);
        assertFalse(ms.isMatching(), "a charged query atom needs that charge");
    }

    @Test
    void exactAgainstSubstructure() throws SearchException {
        Molecule ethane = Mols.mol(new int[] {6, 6}, new int[][] {{0, 1, 1}});
        Molecule propane = Mols.mol(new int[] {6, 6, 6}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        assertTrue(search(2, ethane, propane).isMatching());
        // An exact match must cover the whole target, and two ethane atoms cannot cover three
        // propane atoms.
        assertFalse(search(4, ethane, propane).isMatching());
        // The same propane graph with its bonds listed in reverse order and reversed direction
        // still matches, so input order does not matter.
        assertTrue(search(4, propane, Mols.mol(new int[] {6, 6, 6}, new int[][] {{2, 1, 1}, {1, 0, 1}}))
            .isMatching());
        // Exact fragment: ethane is a whole fragment of ethane + methane, not of propane.
        Molecule mixture = Mols.mol(new int[] {6, 6, 6}, new int[][] {{0, 1, 1}});
        // In this mixture atoms 0-1 are bonded and atom 2 stands alone. Type 7 accepts ethane
        // because it equals one whole connected fragment.
        assertTrue(search(7, ethane, mixture).isMatching());
        assertFalse(search(7, ethane, propane).isMatching());
    }

    @Test
    void findAllAndMatchCount() throws SearchException {
        Molecule methyl = Mols.atom(6);
        // Restricts the query carbon to target atoms with three hydrogens. Centre atom 0 of
        // isobutane has three carbon neighbours and so one H, which leaves atoms 1-3.
        methyl.getAtom(0).setQProp("H", 3);
        MolSearch ms = search(2, methyl, Mols.isobutane());
        int[][] all = ms.findAll();
        assertEquals(3, all.length, "three methyl groups in isobutane");
        for (int[] h : all) {
            assertTrue(h[0] != 0, "the centre CH is no methyl");
        }
        // The count equals findAll's three hits: 3 lies in [3,3] with both bounds inclusive, 3 > 2
        // holds and 3 < 3 fails.
        assertEquals(3, ms.getMatchCount());
        assertTrue(ms.isMatchCountBetween(3, true, 3, true));
        assertTrue(ms.isMatchCountInRelation(">", 2));
        assertFalse(ms.isMatchCountInRelation("<", 3));

        Molecule ethane = Mols.mol(new int[] {6, 6}, new int[][] {{0, 1, 1}});
        ms.setQuery(ethane);
        // By default a two-atom query maps each of the three C-C bonds once, not once per
        // direction.
        assertEquals(3, ms.getMatchCount(), "one hit per bond");
        ms.setOrderSensitiveSearch(true);
        // Order-sensitive search counts each direction: 3 bonds × 2 = 6.
        assertEquals(6, ms.getMatchCount(), "both directions of each bond");
        int n = 0;
        // findNext goes on from where findFirst left off and returns null after the last hit, so
        // the loop sees the same six hits.
        for (int[] h = ms.findFirst(); h != null; h = ms.findNext()) {
            n++;
        }
        assertEquals(6, n);
    }

    @Test
    void superstructure() throws SearchException {
        // Type 6 swaps the roles: the toluene query contains the benzene target, and the reverse
        // does not hold.
        assertTrue(search(6, Mols.benzene(6), Mols.benzene()).isMatching());
        assertFalse(search(6, Mols.benzene(), Mols.benzene(6)).isMatching());
    }

    @Test
    void atomListQuery() throws SearchException {
        // Atom 1 has atno 110 and carries the list {7, 8}. The assertions show it matching the O
        // of ethanol but not the Cl of chloroethane.
        Molecule q = Mols.mol(new int[] {6, 110}, new int[][] {{0, 1, 1}});
        q.getAtom(1).setList(new int[] {7, 8});
        Molecule ethanol = Mols.mol(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        Molecule chloroethane = Mols.mol(new int[] {6, 6, 17}, new int[][] {{0, 1, 1}, {1, 2, 1}});
        int[] hit = search(2, q, ethanol).findFirst();
        // Query C0 must be bonded to the list atom, so it maps to target C1 and the list atom maps
        // to O2.
        assertArrayEquals(new int[] {1, 2}, hit);
        assertFalse(search(2, q, chloroethane).isMatching());
        // With atno 238 and the same list, the list is negated, so Cl, which is not in {7, 8}, now
        // matches.
        q.getAtom(1).setAtno(238);
        assertTrue(search(2, q, chloroethane).isMatching(), "NOT list");
    }

    @Test
    void bondTypesAndExcludedAtoms() throws SearchException {
        // A Kekule query ring is aromatized by default; without that it matches an aromatic
        // target only through the vague bond levels.
        int[][] kb = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Even i gives a double bond and odd i a single one; closing bond 5→0 is single, which
            // gives a Kekulé ring.
            kb[i] = new int[] {i, (i + 1) % 6, i % 2 == 0 ? 2 : 1};
        }
        Molecule kekule = Mols.mol(new int[] {6, 6, 6, 6, 6, 6}, kb);
        MolSearch ms = search(2, kekule, Mols.benzene());
        assertTrue(ms.isMatching());
        // After this call the Kekulé query fails at option 9 value 1, so the default aromatization
        // no longer applies to it.
        ms.setStandardizer(null, true, true);
        ms.setOption(9, 1);
        assertFalse(ms.isMatching());
        // Option 9 value 2 lets the single and double query bonds match the aromatic target bonds
        // again.
        ms.setOption(9, 2);
        assertTrue(ms.isMatching());

        Molecule phenol = Mols.benzene(8);
        MolSearch co = search(2, Mols.mol(new int[] {6, 8}, new int[][] {{0, 1, 1}}), phenol);
        assertNotNull(co.findFirst());
        // Atom 6 is phenol's only oxygen. Excluding it leaves the C-O query with no hit.
        co.setTarget(phenol, new int[] {6});
        assertNull(co.findFirst(), "excluded target atoms are in no hit");
    }

    @Test
    void rGroupAtomsInHits() throws SearchException {
        // Atom 115 is an R atom. By default its slot in the hit is -1, and with
        // setHitIncludesRNodes(true) it holds ring carbon 0, the neighbour of oxygen 6.
        Molecule q = Mols.mol(new int[] {8, 115}, new int[][] {{0, 1, 1}});
        MolSearch ms = search(2, q, Mols.benzene(8));
        assertEquals(-1, ms.findFirst()[1]);
        ms.setHitIncludesRNodes(true);
        assertEquals(0, ms.findFirst()[1]);
    }

    private static MolSearch read(int type, String q, String t) throws Exception {
        return search(type, MolImporter.importMol(q), MolImporter.importMol(t));
    }

    @Test
    void smartsAndStereoQueries() throws Exception {
        // Glycolic acid: the hydroxyl O and the acid OH carry H, the carbonyl O does not, which
        // gives 2.
        assertEquals(2, read(2, "[O;!H0]", "OCC(=O)O").getMatchCount());
        // Toluene has five aromatic CH; the ring carbon bearing the methyl has none, so the count
        // is 5.
        assertEquals(5, read(2, "[c;H1]", "Cc1ccccc1").getMatchCount());
        // Only the acid OH sits on a carbon with =O; the terminal alcohol O does not, so the count
        // is 1.
        assertEquals(1, read(2, "[$([OH]C=O)]", "OC(=O)CCO").getMatchCount(), "recursive SMARTS");
        // Methylcyclopropane: the three ring carbons count and the methyl does not.
        assertEquals(3, read(2, "[#6;R]", "C1CC1C").getMatchCount());
        // The target OCC lies inside the query when the list atom maps to O. The S of SCC is not
        // in the list.
        assertTrue(read(6, "[#7,#8]CCC", "OCC").isMatching(), "superstructure with a query atom list");
        assertFalse(read(6, "[#7,#8]CCC", "SCC").isMatching());
        assertTrue(read(2, "C[C@H](N)O", "N[C@@H](C)O").isMatching(), "same centre, other atom order");
        assertFalse(read(2, "C[C@H](N)O", "C[C@@H](N)O").isMatching(), "mirror image");
        MolSearch ez = read(2, "C/C=C/C", "C/C=C\\C");
        // With mode 0 the trans query misses the cis target; with mode 2 the two match.
        ez.setDoubleBondStereoMatchingMode(0);
        assertFalse(ez.isMatching());
        ez.setDoubleBondStereoMatchingMode(2);
        assertTrue(ez.isMatching());
    }

    @Test
    void explicitQueryHydrogen() throws Exception {
        // The reactor and the standardizer read their queries as SMARTS.
        Molecule q = new MolHandler("[H]C", true).getMolecule();
        // The query comes from MolHandler with the flag true, and it matches whether the target's
        // hydrogens are implicit or an explicit [H].
        for (String t : new String[] {"CC", "[H]CC"}) {
            MolSearch ms = search(2, q, MolImporter.importMol(t));
            assertTrue(ms.isMatching(), "[H]C in " + t);
        }
        assertTrue(read(2, "[H]C", "CC").isMatching());
        // The nitrogen of trimethylamine has no hydrogen for the query's explicit H to map onto.
        assertFalse(read(2, "[H]N(C)C", "CN(C)C").isMatching(), "no hydrogen on the target atom");
    }

    @Test
    void exactSearchWithSmartsQuery() throws Exception {
        // A query string of jcsearch is read as SMARTS: its ring bonds are "single or aromatic".
        Molecule q = new MolHandler("c1ccccc1Cl", true).getMolecule();
        // The exact match holds with the chlorine written first or last.
        assertTrue(search(4, q, MolImporter.importMol("Clc1ccccc1")).isMatching());
        assertTrue(search(7, q, MolImporter.importMol("O.Clc1ccccc1")).isMatching());
        // The extra methyl carbon of chlorotoluene breaks an exact match.
        assertFalse(search(4, q, MolImporter.importMol("Cc1ccccc1Cl")).isMatching());
    }

    @Test
    void tautomerOption() throws Exception {
        // Acetone C3H6O and propen-2-ol C3H6O have different bonds, so they do not match exactly
        // until option 3 is set.
        MolSearch ms = read(4, "CC(C)=O", "CC(O)=C");
        assertFalse(ms.isMatching());
        ms.setOption(3, 1);
        assertTrue(ms.isMatching(), "acetone and its enol are tautomers");
        // Isopropanol is C3H8O, two hydrogens off, so it is no tautomer of acetone.
        ms.setTarget(MolImporter.importMol("CC(O)C"));
        assertFalse(ms.isMatching(), "isopropanol has two hydrogens more");
    }

    @Test
    void similarityIsNotAtomByAtom() {
        MolSearch ms = search(3, Mols.benzene(), Mols.benzene());
        // Type 3 is not an atom-by-atom search, so isMatching fails with SearchException instead
        // of returning false.
        assertThrows(SearchException.class, ms::isMatching);
    }

    @Test
    void chemicalTermsFilterOverHits() throws Exception {
        // jcsearch -q c1ccccc1 -e "mass() > 120 && match(\"[#7]\")"
        StandardizedMolSearch ms = new StandardizedMolSearch();
        ms.setSearchType(2);
        ms.setQuery(MolImporter.importMol("c1ccccc1"));
        // The filter is evaluated on the target. A match needs both the filter and the benzene
        // substructure.
        ms.setFilter("mass() > 120 && match(\"[#7]\")");
        // Phenethylamine C8H11N weighs about 121 and has a nitrogen, so the filter passes and the
        // ring gives one hit.
        ms.setTarget(MolImporter.importMol("NCCc1ccccc1"));
        assertTrue(ms.isMatching());
        assertEquals(1, ms.findAll().length);
        ms.setTarget(MolImporter.importMol("CCCc1ccccc1"));
        assertFalse(ms.isMatching(), "mass 120.2 but no nitrogen");
        // On no match, findAll returns null, not an empty array.
        assertNull(ms.findAll());
        ms.setTarget(MolImporter.importMol("NCC1CCCCC1"));
        // The saturated ring gives no aromatic substructure hit.
        assertFalse(ms.isMatching(), "passes the filter, but no benzene ring");
        // A malformed expression is rejected when it is set, not at match time.
        assertThrows(SearchException.class, () -> ms.setFilter("mass() >"));
    }

    @Test
    void chemicalTermsConfiguration(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("terms.xml");
        // "heavy" counts non-hydrogen atoms, and "big" tests heavy > 3, with &gt; escaped for XML.
        Files.write(cfg, Arrays.asList("<?xml version=\"1.0\"?>", "<ChemicalTerms>",
                "  <Define ID=\"heavy\">atomCount() - atomCount(\"H\")</Define>",
                "  <Define ID=\"big\">heavy &gt; 3</Define>", "</ChemicalTerms>"));
        StandardizedMolSearch ms = new StandardizedMolSearch();
        ms.setQuery(Mols.atom(6));
        ms.setTarget(Mols.isobutane());
        ms.setFilterConfig(cfg.toFile());
        ms.setFilter("big && mass() < 100");
        // Isobutane has 4 heavy atoms and C4H10 weighs about 58, so both parts of the filter hold.
        assertTrue(ms.isMatching());
        ms.setTarget(Mols.mol(new int[] {6, 6}, new int[][] {{0, 1, 1}}));
        // Ethane has only 2 heavy atoms, so "big" is false.
        assertFalse(ms.isMatching());
        Files.write(cfg, Arrays.asList("heavy = atomCount()"));
        // After the file is overwritten with a plain text line, loading it throws SearchException.
        assertThrows(SearchException.class, () -> ms.setFilterConfig(cfg.toFile()));
    }
}
