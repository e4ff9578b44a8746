/*
 * Exercises the reaction engine. The command-line entry is only checked for stopping at the
 * licence gate, while ReactionPerformer is driven directly. Each test builds a Reaction through
 * the helper or a configuration, loads reactants with setReactants and calls react repeatedly:
 * each call returns the next product array, and null once no reaction site is left. Flags on the
 * performer (ignored rules, single mode, reverse) change what react yields. restart rewinds the
 * enumeration over the reactants already set, and setReactants starts it over with new ones.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jep.Evaluator;
import beldetia.reaction.synthesis.MemSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.MultiMolSetCounter;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reaction product generator (J1): the licence gate of the command line, and the engine
 * behind it (a Reaction run by a ReactionPerformer, as Reactor joins them) with its rules.
 */
class ReactorTest {

    /**
     * The acid's hydroxyl oxygen is unmapped and missing on the right, so it is dropped; the
     * mapped atoms 1, 2 and 3 carry over into the amide.
     */
    private static final String AMIDE = "[C:1](=[O:2])O.[N:3]>>[C:1](=[O:2])[N:3]";

    @TempDir
    Path dir;

    /** A reaction as Reactor.createReactionObject makes it (default mapping style 2). */
    private static Reaction reaction(String smarts, String reactivity, String selectivity, String tol)
            throws Exception {
        Reaction r = new Reaction("R1");
        r.setMappingStyle(2);
        r.setReaction(ConfigTools.getQueryMolecule(smarts, "string", null), false);
        // A null rule leaves the reaction without it, and each rule gets its own Evaluator.
        if (reactivity != null) {
            r.setReactivityRule(reactivity, new Evaluator());
        }
        if (selectivity != null) {
            // The tolerance string, such as "0.5", is parsed by Reaction.getTolerances before it
            // is attached to the selectivity rule.
            r.setSelectivityRule(selectivity, Reaction.getTolerances(tol), new Evaluator());
        }
        return r;
    }

    private static Molecule[] mols(String... smiles) throws Exception {
        Molecule[] m = new Molecule[smiles.length];
        for (int i = 0; i < m.length; ++i) {
            m[i] = MolImporter.importMol(smiles[i]);
        }
        return m;
    }

    private static String unique(String smiles) throws Exception {
        // Unique SMILES is canonical, so two structures compare equal as strings whatever order
        // their atoms were written in.
        return MolImporter.importMol(smiles).toFormat("smiles:u");
    }

    @Test
    void commandLineStopsAtLicence() throws Exception {
        Path acid = dir.resolve("acid.smi");
        Path amine = dir.resolve("amine.smi");
        Path out = dir.resolve("out.smi");
        Files.write(acid, "CC(=O)O\n".getBytes());
        Files.write(amine, "CN\n".getBytes());
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            Reactor.main(new String[] {acid.toString(), amine.toString(), "-r", AMIDE, "-o", out.toString()});
        } finally {
            System.setErr(err);
        }
        // The captured error text must begin with the licence exception class name.
        assertTrue(buf.toString().startsWith("beldetia.marvin.modules.LicenseException"), buf.toString());
        // readAllBytes would throw if the file were missing, so the run created the output file
        // but wrote no product into it.
        assertEquals("", new String(Files.readAllBytes(out)).trim());
    }

    @Test
    void amideCoupling() throws Exception {
        // Acetic acid plus methylamine gives N-methylacetamide, the only combination these
        // reactants allow.
        ReactionPerformer p = new ReactionPerformer(reaction(AMIDE, null, null, null));
        p.setReactants(mols("CC(=O)O", "CN"));
        Molecule[] products = p.react();
        assertNotNull(products);
        assertEquals(1, products.length);
        assertEquals(unique("CNC(C)=O"), products[0].toFormat("smiles:u"));
        // There is just one site pair, so the second call finds nothing and returns null.
        assertNull(p.react());
    }

    @Test
    void reactivityRuleExcludesReactant() throws Exception {
        // The reactivity rule requires reactant(1) to contain a primary amino group; dimethylamine
        // CNC has none, so react returns null.
        Reaction r = reaction(AMIDE, "match(reactant(1), \"[NH2]\")", null, null);
        ReactionPerformer p = new ReactionPerformer(r);
        p.setReactants(mols("CC(=O)O", "CNC"));
        assertNull(p.react());
        p.setIgnoreRules(Reactor.IGNORE_REACTIVITY);
        // The earlier enumeration has already ended, so restart is needed before the same
        // reactants are tried again with the rule ignored.
        p.restart();
        assertEquals(unique("CC(=O)N(C)C"), p.react()[0].toFormat("smiles:u"));
        p.setIgnoreRules(0);
        // Flags are cleared with 0, and methylamine does satisfy the rule, so a product returns.
        p.setReactants(mols("CC(=O)O", "CN"));
        assertNotNull(p.react());
    }

    @Test
    void everySiteOrTheSelectedOne() throws Exception {
        // two different amino groups: each gives its own product list
        ReactionPerformer p = new ReactionPerformer(reaction(AMIDE, null, null, null));
        // NCCNC has one primary and one secondary amine, so the enumeration yields two product
        // arrays, one for each site.
        p.setReactants(mols("CC(=O)O", "NCCNC"));
        int n = 0;
        while (p.react() != null) {
            ++n;
        }
        assertEquals(2, n);
        // the selectivity rule keeps the site of the best value: here the tertiary amide
        p = new ReactionPerformer(reaction(AMIDE, null, "match(product(0), \"C(=O)N(C)C\")", "0.5"));
        p.setReactants(mols("CC(=O)O", "NCCNC"));
        assertEquals(unique("CC(=O)N(C)CCN"), p.react()[0].toFormat("smiles:u"));
        assertNull(p.react());
        // single mode refuses the ambiguous reactant set
        p = new ReactionPerformer(reaction(AMIDE, null, null, null));
        // In single mode, a reactant set with more than one reactive site gives null instead of
        // any product.
        p.setSingle(true);
        p.setReactants(mols("CC(=O)O", "NCCNC"));
        assertNull(p.react());
    }

    @Test
    void configurationReactionWithExcludeRule() throws Exception {
        // Inside the XML attribute the SMARTS is escaped as &quot;; the Exclude rule removes
        // reactant sets whose second reactant contains CNC.
        String xml = "<Reactor><Reactions>"
                + "<Reaction ID=\"amide\" Structure=\"" + AMIDE + "\" Exclude=\"match(reactant(1), &quot;CNC&quot;)\"/>"
                + "</Reactions></Reactor>";
        ReactorConfiguration rc = new ReactorConfiguration(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        Reaction[] seq = rc.getReactionSequence("amide");
        assertEquals(1, seq.length);
        ReactionPerformer p = new ReactionPerformer(seq[0]);
        p.setReactants(mols("CC(=O)O", "CNC"));
        assertNull(p.react());
        // Methylamine CN has no C–N–C substructure, so it passes the exclude rule.
        p.setReactants(mols("CC(=O)O", "CN"));
        assertEquals(unique("CNC(C)=O"), p.react()[0].toFormat("smiles:u"));
    }

    @Test
    void reverseReaction() throws Exception {
        ReactionPerformer p = new ReactionPerformer(reaction(AMIDE, null, null, null));
        // In reverse the product template is matched against the amide, and the reactants come
        // back in template order, acid first, with the dropped hydroxyl restored.
        p.setReverse(true);
        p.setReactants(mols("CNC(C)=O"));
        Molecule[] r = p.react();
        assertEquals(unique("CC(O)=O"), r[0].toFormat("smiles:u"));
        assertEquals(unique("CN"), r[1].toFormat("smiles:u"));
    }

    @Test
    void sequentialAndCombinatorialReactantSets() throws Exception {
        // Mode 0 pairs the i-th molecule of each set, giving 2 products. Mode 1 takes all 2×2
        // pairs with the last set varying fastest, as the expected list shows.
        for (int mode = 0; mode < 2; ++mode) {
            MoleculeSet[] sets = new MoleculeSet[2];
            String[][] smiles = {{"CC(=O)O", "OC(=O)c1ccccc1"}, {"CN", "CCN"}};
            for (int i = 0; i < 2; ++i) {
                sets[i] = new MoleculeSet(new MemSetContent());
                for (Molecule m : mols(smiles[i])) {
                    sets[i].add(m);
                }
            }
            MultiMolSetCounter counter = new MultiMolSetCounter(mode == 0
                    ? MultiMolSetCounter.MODE_SEQUENTIAL : MultiMolSetCounter.MODE_COMBINATORIAL);
            counter.init(sets);
            ReactionPerformer p = new ReactionPerformer(reaction(AMIDE, null, null, null));
            // One array is refilled on each counter.next call, which returns false once the
            // pairings are exhausted.
            Molecule[] reactants = new Molecule[2];
            List<String> products = new ArrayList<String>();
            while (counter.next(reactants)) {
                p.setReactants(reactants);
                products.add(p.react()[0].toFormat("smiles:u"));
            }
            if (mode == 0) {
                assertEquals(Arrays.asList(unique("CNC(C)=O"), unique("CCNC(=O)c1ccccc1")), products);
            } else {
                assertEquals(Arrays.asList(unique("CNC(C)=O"), unique("CCNC(C)=O"),
                        unique("CNC(=O)c1ccccc1"), unique("CCNC(=O)c1ccccc1")), products);
            }
        }
    }

    @Test
    void unmappedReactionIsMapped() throws Exception {
        // The template has no atom maps, so a mapping is derived; its OC matches the O–C of
        // ethanol, giving ethyl acetate rather than a methyl ester.
        ReactionPerformer p = new ReactionPerformer(reaction("CC(=O)O.OC>>CC(=O)OC", null, null, null));
        p.setReactants(mols("CC(=O)O", "CCO"));
        assertEquals(unique("CCOC(C)=O"), p.react()[0].toFormat("smiles:u"));
    }
}
