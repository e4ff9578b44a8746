package beldetia.reaction.tester;

import beldetia.formats.MolImporter;
import beldetia.reaction.Reaction;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests reactions of a reaction library on their examples: each example (a reaction stored in
 * the reaction's EXAMPLE property) gives reactants and the expected products; the reaction, with
 * its rules (REACTIVITY, EXCLUDE, SELECTIVITY, TOLERANCE properties), is run on the reactants and
 * its product sets are compared with the expected products.
 */
public class ReactionTester {

    private static final String lineSep = System.getProperty("line.separator");

    /**
     * @param reactions reactions to be tested
     * @return the test report, one line per example
     */
    public static String testReactions(List<RxnMolecule> reactions) {
        StringBuffer sb = new StringBuffer();
        int index = 0;
        for (RxnMolecule rxn : reactions) {
            ++index;
            String name = rxn.getProperty("NAME");
            if (name == null || name.length() == 0) {
                name = "Reaction " + index;
            }
            sb.append(name).append(":").append(lineSep);
            try {
                Reactor reactor = new Reactor();
                reactor.setReaction(rxn, Reaction.getReactivity(rxn.getProperty("REACTIVITY"),
                        rxn.getProperty("EXCLUDE")), rxn.getProperty("SELECTIVITY"), rxn.getProperty("TOLERANCE"));
                RxnMolecule[] examples = getExamples(rxn);
                if (examples.length == 0) {
                    sb.append("  no examples").append(lineSep);
                }
                for (int i = 0; i < examples.length; i++) {
                    String result;
                    try {
                        result = testExample(reactor, examples[i]);
                    } catch (Throwable e) {
                        result = "ERROR: " + (e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                    sb.append("  example ").append(i + 1).append(": ").append(result).append(lineSep);
                }
            } catch (Throwable e) {
                sb.append("  ERROR: ").append(e.getMessage() != null ? e.getMessage() : e.toString())
                        .append(lineSep);
            }
        }
        return sb.toString();
    }

    private static RxnMolecule[] getExamples(RxnMolecule rxn) throws Exception {
        String text = rxn.getProperty("EXAMPLE");
        ArrayList<RxnMolecule> list = new ArrayList<RxnMolecule>();
        if (text != null && text.trim().length() > 0) {
            MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes("UTF-8")));
            try {
                for (Molecule mol = importer.read(); mol != null; mol = importer.read()) {
                    RxnMolecule ex = RxnMolecule.getReaction(mol);
                    if (ex != null) {
                        list.add(ex);
                    }
                }
            } finally {
                importer.close();
            }
        }
        return list.toArray(new RxnMolecule[list.size()]);
    }

    /**
     * Runs the reaction on the example's reactants and looks for the expected product set among
     * the product sets.
     */
    private static String testExample(Reactor reactor, RxnMolecule example) throws Exception {
        Molecule[] reactants = new Molecule[example.getReactantCount()];
        for (int i = 0; i < reactants.length; i++) {
            reactants[i] = example.getReactant(i).cloneMolecule();
        }
        String expected = key(productsOf(example));
        reactor.restart();
        reactor.setReactants(reactants);
        ArrayList<String> found = new ArrayList<String>();
        for (Molecule[] products = reactor.react(); products != null; products = reactor.react()) {
            String k = key(products);
            if (k.equals(expected)) {
                return "passed";
            }
            found.add(k);
        }
        return found.isEmpty() ? "FAILED: no products (expected " + expected + ")"
                : "FAILED: expected " + expected + ", got " + found;
    }

    private static Molecule[] productsOf(RxnMolecule rxn) {
        Molecule[] products = new Molecule[rxn.getProductCount()];
        for (int i = 0; i < products.length; i++) {
            products[i] = rxn.getProduct(i);
        }
        return products;
    }

    /**
     * Order-independent text of a product set: the sorted unique SMILES of its molecules.
     */
    private static String key(Molecule[] mols) {
        String[] smiles = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            Molecule m = mols[i].cloneMolecule();
            m.aromatize();
            smiles[i] = m.toFormat("smiles:u");
        }
        Arrays.sort(smiles);
        return String.join(".", smiles);
    }
}
