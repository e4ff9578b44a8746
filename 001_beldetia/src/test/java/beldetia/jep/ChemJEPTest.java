/*
 * Compiles chemical expression strings with Evaluator for a given context class and evaluates them
 * on molecules read from SMILES. A compiled ChemJEP can be reused: several tests compile once and
 * swap the molecule in the same context between evaluations. Numeric results, counts included,
 * come back as Double, and formula() gives a String. Bad syntax, unknown functions and reaction
 * functions in a molecule context are rejected by compile. ReactionContext adds access to
 * reactants, products and mapped atoms, and MolCondition wraps an expression as a boolean check on
 * one molecule.
 */
package beldetia.jep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Chemical expressions evaluated on molecules and reactions (database columns and search
 * filters, reaction rules, synthesis conditions).
 */
class ChemJEPTest {

    /**
     * Returns the first molecule in the text. The importer is closed in finally even when read
     * throws.
     */
    private static Molecule read(String smiles) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(smiles.getBytes(StandardCharsets.UTF_8)));
        try {
            return mi.read();
        } finally {
            mi.close();
        }
    }

    /**
     * Compiles afresh on each call and uses a new context that holds only mol.
     */
    private static Object eval(String expr, Molecule mol) throws ParseException {
        MolContext context = new MolContext();
        context.setMolecule(mol);
        return new Evaluator().compile(expr, MolContext.class).evaluate(context);
    }

    @Test
    void moleculeFunctions() throws Exception {
        Molecule amine = read("NCCC1=CC=CC=C1");
        Molecule ethanol = read("CCO");
        MolContext context = new MolContext();
        // Phenethylamine, at about 121 with one nitrogen, passes both parts; ethanol fails the
        // mass test.
        ChemJEP filter = new Evaluator().compile("mass() > 100 && atomCount(\"N\") == 1", MolContext.class);
        context.setMolecule(amine);
        assertTrue(filter.evaluate_boolean(context));
        context.setMolecule(ethanol);
        assertFalse(filter.evaluate_boolean(context));

        assertEquals(121.18, ((Number) eval("mass()", amine)).doubleValue(), 0.01);
        assertEquals("C8H11N", eval("formula()", amine));
        // Hydrogens are counted too: C8H11N gives 8 + 11 + 1 = 20.
        assertEquals(20.0, eval("atomCount()", amine));
        // Ethanol has one C-C, one C-O, one O-H and five C-H bonds, 8 in all.
        assertEquals(8.0, eval("bondCount()", ethanol));
        assertEquals(1.0, eval("ringCount()", amine));
        assertEquals(6.0, eval("aromaticAtomCount()", amine));
        // Sodium acetate is two fragments, whose charges of +1 and -1 add up to 0.
        assertEquals(2.0, eval("fragmentCount()", read("[Na+].[O-]C(=O)C")));
        assertEquals(0.0, eval("charge()", read("[Na+].[O-]C(=O)C")));
    }

    @Test
    void smartsMatch() throws Exception {
        // [OX2H] is a hydroxyl oxygen. Phenethylamine has the ring and no OH, so it passes; phenol
        // has both, so it fails.
        ChemJEP jep = new Evaluator().compile("match(\"c1ccccc1\") && !match(\"[OX2H]\")", MolContext.class);
        MolContext context = new MolContext();
        context.setMolecule(read("NCCc1ccccc1"));
        assertTrue(jep.evaluate_boolean(context));
        context.setMolecule(read("Oc1ccccc1"));
        assertFalse(jep.evaluate_boolean(context));
    }

    @Test
    void brokenExpressionsAreParseErrors() throws Exception {
        Evaluator evaluator = new Evaluator();
        assertThrows(ParseException.class, () -> evaluator.compile("mass( > 100", MolContext.class));
        assertThrows(ParseException.class, () -> evaluator.compile("nosuch() > 1", MolContext.class));
        // reaction functions exist only in a reaction context
        assertThrows(ParseException.class, () -> evaluator.compile("charge(ratom(1))", MolContext.class));
        // An unknown element symbol is also a ParseException; eval both compiles and evaluates.
        assertThrows(ParseException.class, () -> eval("atomCount(\"Xx\")", read("C")));
    }

    @Test
    void reactionRule() throws Exception {
        Molecule reactant = read("[NH3+]CC(=O)[O-]");
        Molecule product = read("NCC(=O)O");
        // Indexed by atom-map number, with slot 0 unused: map 1 is atom 0, the ammonium N, and map
        // 2 is atom 4, the O-. With length 3 there is no map 3.
        MolAtom[] rmap = new MolAtom[3];
        rmap[1] = reactant.getAtom(0);
        rmap[2] = reactant.getAtom(4);
        ReactionContext context = new ReactionContext(false);
        context.setReactants(new Molecule[] {reactant});
        context.setProducts(new Molecule[] {product});
        context.setReactantAtomsByMap(rmap);
        Evaluator evaluator = new Evaluator();
        assertEquals(1.0, evaluator.compile("charge(ratom(1))", ReactionContext.class).evaluate(context));
        assertEquals(-1.0, evaluator.compile("charge(ratom(2))", ReactionContext.class).evaluate(context));
        // The zwitterion and neutral glycine have the same formula, so their masses are equal, and
        // the product is neutral.
        assertTrue(evaluator.compile("mass(reactant(0)) == mass(product(0)) && charge(product(0)) == 0",
                ReactionContext.class).evaluate_boolean(context));
        // an atom map that the reaction lacks gives NaN, which fails as a condition
        assertFalse(evaluator.compile("charge(ratom(3)) < 1", ReactionContext.class).evaluate_boolean(context));
    }

    @Test
    void multiStepContextKeepsTheFirstReactants() throws Exception {
        Molecule first = read("CCO");
        // With true, the context keeps the first reactants it receives, and a later setReactants
        // does not replace them.
        ReactionContext context = new ReactionContext(true);
        context.setReactants(new Molecule[] {first});
        context.setReactants(new Molecule[] {read("CC=O")});
        ChemJEP jep = new Evaluator().compile("formula(reactant(0))", ReactionContext.class);
        assertEquals("C2H6O", jep.evaluate(context));
        // Passing null clears the kept reactants, so the next call sets new ones, as the C2H4O
        // result shows.
        context.setReactants(null);
        context.setReactants(new Molecule[] {read("CC=O")});
        assertEquals("C2H4O", jep.evaluate(context));
    }

    @Test
    void molCondition() throws Exception {
        // Phenol has a ring and is light enough to pass; butanol has no ring and fails.
        MolCondition condition = new MolCondition("ringCount() >= 1 && mass() <= 500", new Evaluator());
        assertTrue(condition.check(read("c1ccccc1O")));
        assertFalse(condition.check(read("CCCCO")));
        // a formula is no condition
        MolCondition bad = new MolCondition("formula()", new Evaluator());
        // A non-boolean result makes check throw ConditionException instead of returning false.
        assertThrows(ConditionException.class, () -> bad.check(read("C")));
    }
}
