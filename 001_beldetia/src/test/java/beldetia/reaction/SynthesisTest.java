/*
 * Checks that the molecule generator and one synthesis algorithm step both stop at the licence
 * check. It then runs one reaction step by hand to follow origin codes into stored products. The
 * hand-run step takes a reactant from each reactant set of the edge and marks it with a slot code.
 * It then reacts the two, marks the product, stores it in the product set and records it in the
 * tree. Synthesizer then resolves the product's codes back to a set index for each atom.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.LicenseException;
import beldetia.reaction.synthesis.MolIterator;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.struc.Molecule;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The molecule generator (J3) and the synthesis algorithms (J11): their licence gates, and the
 * engine behind them as a step joins it (reactants drawn from the sets and marked with origin
 * codes, the reaction run, products stored with their codes, codes resolved to sets).
 */
class SynthesisTest {

    private static final String AMIDE = "[C:1](=[O:2])O.[N:3]>>[C:1](=[O:2])[N:3]";

    /**
     * Three in-memory sets and one edge, E1, that feeds A and B through the amide reaction into C;
     * the linear algorithm runs that edge with every combination.
     */
    private static final String SETTINGS = "<Synthesis>"
            + "<Reactions><Reaction ID=\"amide\" Structure=\"" + AMIDE + "\"/></Reactions>"
            + "<Sets><Set ID=\"A\"/><Set ID=\"B\"/><Set ID=\"C\"/></Sets>"
            + "<Graph><Edge ID=\"E1\" Reaction=\"amide\" Reactants=\"A B\" Products=\"C\"/></Graph>"
            + "<Algorithm Class=\"beldetia.reaction.synthesis.LinearAlgorithm\" Storage=\"memory\">"
            + "<Step ID=\"E1\" Type=\"all\"/></Algorithm></Synthesis>";

    @TempDir
    Path dir;

    private static Synthesizer synthesizer() throws Exception {
        Element root = DocumentHelper.parseText(SETTINGS).getRootElement();
        return new Synthesizer(root, null, "t", true);
    }

    @Test
    void moleculeGeneratorStopsAtLicence() throws Exception {
        Path config = dir.resolve("MolGen.xml");
        // Params Reactions="RX" names the output property that receives each input's ID.
        Files.write(config, ("<MolGen><MoleculeGenerator><Params Reactions=\"RX\"/><Algorithms>"
                + "<Serial ID=\"serial\" Class=\"beldetia.reaction.SerialMoleculeGenerator\"/>"
                + "</Algorithms></MoleculeGenerator><Reactions>"
                + "<Reaction ID=\"oh\" Structure=\"[C:1][Cl:2]&gt;&gt;[C:1][O:2]\"/>"
                + "</Reactions></MolGen>").getBytes("UTF-8"));
        Path in = dir.resolve("in.smi");
        Files.write(in, "ClCCCl\nClC1CCCC1\n".getBytes());
        Path out = dir.resolve("out.smi");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            MoleculeGenerator.main(new String[] {"-c", config.toString(), "-f", "sdf", "-o", out.toString(),
                    in.toString()});
        } finally {
            System.setErr(err);
        }
        String msg = buf.toString();
        assertTrue(msg.startsWith("beldetia.marvin.modules.LicenseException"), msg);
        // The first and last positions of LicenseException are equal, so the message is printed
        // once, not once per molecule.
        assertEquals(msg.indexOf("LicenseException"), msg.lastIndexOf("LicenseException"));
        // the input molecules, tagged with their IDs, are written unchanged
        MolImporter mi = new MolImporter(out.toString());
        Molecule m1 = mi.read();
        Molecule m2 = mi.read();
        assertNull(mi.read());
        assertEquals("1", m1.getProperty("RX"));
        assertEquals("2", m2.getProperty("RX"));
        assertEquals(MolImporter.importMol("ClCCCl").toFormat("smiles:u"), m1.toFormat("smiles:u"));
    }

    @Test
    void algorithmStepStopsAtLicence() throws Exception {
        Synthesizer s = synthesizer();
        SynthesisAlgorithm alg = s.getAlgorithm();
        alg.getGraph().getSet("A").add(MolImporter.importMol("CC(=O)O"));
        alg.getGraph().getSet("B").add(MolImporter.importMol("CN"));
        // Set IDs come back in their declared order.
        assertArrayEquals(new String[] {"A", "B", "C"}, alg.getSetIds());
        // step wraps the LicenseException as the cause of a ReactionException, and nothing reaches
        // set C.
        ReactionException e = assertThrows(ReactionException.class, alg::step);
        assertTrue(e.getCause() instanceof LicenseException, String.valueOf(e.getCause()));
        assertEquals(0, alg.getGraph().getSet("C").iterator().size());
    }

    @Test
    void productsKeepTheSetsOfTheirAtoms() throws Exception {
        Synthesizer s = synthesizer();
        SynthesisAlgorithm alg = s.getAlgorithm();
        SynthesisGraph graph = alg.getGraph();
        graph.getSet("A").add(MolImporter.importMol("CC(=O)O"));
        graph.getSet("B").add(MolImporter.importMol("CN"));
        SynthesisGraph.Edge edge = graph.getEdge("E1");
        // as LinearAlgorithm.step: reactant slots get codes 1 and 2, the product slot 3
        Molecule[] reactants = new Molecule[2];
        for (int i = 0; i < 2; i++) {
            MolIterator it = edge.rnode.sets[i].iterator();
            reactants[i] = it.next();
            // The codes the iterator holds for the stored molecule are passed along with the slot
            // number, so the reactant's atoms carry both.
            alg.setOriginCodes(reactants[i], it.getOriginCodes(), i + 1);
        }
        // A fresh ReactorConfiguration read from the same settings root supplies the amide
        // Reaction for the manual run.
        ReactionPerformer p = new ReactionPerformer(
                new ReactorConfiguration(DocumentHelper.parseText(SETTINGS).getRootElement()).getReaction("amide"));
        p.setReactants(reactants);
        Molecule[] products = p.react();
        alg.setOriginCodes(products[0], 3);
        int[] pids = new int[1];
        // store puts the product into the edge's product set, returns true and writes its new ID
        // into pids.
        assertTrue(graph.store(products, edge.pnode.sets, 2, pids));
        // The tree records the step with zero reactant IDs and the stored product's ID.
        alg.getTree().store(1, "amide", new int[2], pids);

        MoleculeSet c = graph.getSet("C");
        MolIterator it = c.iterator();
        Molecule amide = it.next();
        assertEquals(MolImporter.importMol("CNC(C)=O").toFormat("smiles:u"), amide.toFormat("smiles:u"));
        // getAtomSetIndexes turns the stored product's origin codes into a set index for each of
        // its atoms.
        int[] sets = s.getAtomSetIndexes("C", it.getOriginCodes());
        int fromA = 0;
        int fromB = 0;
        for (int i = 0; i < sets.length; i++) {
            int atno = amide.getAtom(i).getAtno();
            // the nitrogen and its methyl come from set B (index 2), the acyl part from set A (1)
            if (atno == 7) {
                assertEquals(2, sets[i]);
            }
            if (atno == 8) {
                assertEquals(1, sets[i]);
            }
            fromA += sets[i] == 1 ? 1 : 0;
            fromB += sets[i] == 2 ? 1 : 0;
        }
        // For CNC(C)=O, the methyl carbon, carbonyl carbon and oxygen count 3 atoms from A, and
        // the nitrogen and its methyl count 2 from B.
        assertEquals(3, fromA);
        assertEquals(2, fromB);
        // The colour table has 4 entries for the three declared sets, so set indexes 1 and 2 used
        // above fall inside it.
        assertEquals(4, s.getAtomSetColors().length);
    }
}
