package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.reaction.synthesis.DbSetContent;
import beldetia.reaction.synthesis.MolIterator;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import java.sql.SQLException;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Database mode of the synthesis (J11, RandomAlgorithm mode 0): molecule sets stored in the
 * synthesis tables through DbSetContent, read back with their origin codes, drawn at random with
 * a screening structure, and shown with the set colours of their atoms.
 */
class SynthesisDatabaseTest {

    private static final String URL = System.getenv("BELDETIA_TEST_JDBC_URL");

    private static final String SETTINGS = "<Synthesis>"
            + "<Reactions><Reaction ID=\"amide\" Structure=\"[C:1](=[O:2])O.[N:3]&gt;&gt;[C:1](=[O:2])[N:3]\"/>"
            + "</Reactions><Sets><Set ID=\"A\"/><Set ID=\"B\"/><Set ID=\"C\"/></Sets>"
            + "<Graph><Edge ID=\"E1\" Reaction=\"amide\" Reactants=\"A B\" Products=\"C\"/></Graph>"
            + "<Algorithm Class=\"beldetia.reaction.synthesis.RandomAlgorithm\"><Step ID=\"E1\"/></Algorithm>"
            + "</Synthesis>";

    @Test
    void setsAreStoredInTheSynthesisTables() throws Exception {
        Assumptions.assumeTrue(URL != null, "BELDETIA_TEST_JDBC_URL is not set");
        ConnectionHandler conh = new ConnectionHandler();
        conh.setDriver("org.postgresql.Driver");
        conh.setUrl(URL);
        conh.setLoginName("postgres");
        conh.setPassword("postgres");
        conh.connect();
        try {
            try {
                DatabaseProperties.createPropertyTable(conh);
            } catch (SQLException e) {
                // already there
            }
            String name = "st" + (System.currentTimeMillis() % 100000000);
            SynthesisHandler sh = new SynthesisHandler(conh);
            sh.createSynthesis(name, SETTINGS, "test");
            try {
                DbSetContent a = new DbSetContent(conh, name, "A");
                DbSetContent c = new DbSetContent(conh, name, "C");
                int id1 = a.add(MolImporter.importMol("CC(=O)O"));
                int id2 = a.add(MolImporter.importMol("OC(=O)c1ccccc1"));
                assertTrue(id1 > 0 && id2 > id1);
                // the same structure again: skipped on request, stored otherwise
                assertEquals(-1, a.add(MolImporter.importMol("CC(=O)O"), new int[4], 0, true));
                Molecule amide = MolImporter.importMol("CNC(C)=O");
                int[] codes = {2, 2, 1, 1, 1};
                int id3 = c.add(amide, codes, 3, true);

                MolIterator it = a.iterator();
                assertEquals(2, it.size());
                assertEquals(MolImporter.importMol("CC(=O)O").toFormat("smiles:u"), it.next().toFormat("smiles:u"));
                assertEquals(id1, it.getID());
                assertArrayEquals(new int[4], it.getOriginCodes());
                it.next();
                assertNull(it.next());

                // random draws keep to the molecules holding the screening structure
                DbSetContent.DbMolIterator all = (DbSetContent.DbMolIterator) new DbSetContent(conh, name, null)
                        .iterator(new Molecule[] {MolImporter.importMol("c1ccccc1"), MolImporter.importMol("CN")});
                assertEquals(3, all.size());
                for (int i = 0; i < 5; i++) {
                    Molecule acid = all.getRandom(0);
                    assertEquals(id2, all.getID(), acid.toFormat("smiles"));
                    all.getRandom(1);
                    assertEquals(id3, all.getID());
                    assertArrayEquals(codes, all.getOriginCodes());
                }

                // the browser's view: the atoms of the stored product coloured by their sets
                Synthesizer s = new Synthesizer(conh, name, true);
                Molecule shown = sh.getStructure(id3, name, s);
                int[] seq = new int[shown.getAtomCount()];
                for (int i = 0; i < seq.length; i++) {
                    seq[i] = shown.getAtom(i).getSetSeq();
                }
                assertArrayEquals(new int[] {2, 2, 1, 1, 1}, seq);

                // a random step draws its reactants from the tables; the reactor's licence check
                // stops the reaction, which database mode logs, and nothing is stored
                int idB = new DbSetContent(conh, name, "B").add(MolImporter.importMol("CN"));
                assertTrue(s.getAlgorithm().step());
                assertEquals(1, c.iterator().size());

                // a reaction record of the tree, as a stored step writes it, is exported
                s.getAlgorithm().getTree().store(1, "amide", new int[] {id1, idB}, new int[] {id3});
                java.nio.file.Path out = java.nio.file.Files.createTempFile("synth", ".smiles");
                assertEquals(1, new SynthesisReactionExporter(conh, name, out.toString(), "smiles").export());
                String rxn = new String(java.nio.file.Files.readAllBytes(out)).trim();
                java.nio.file.Files.delete(out);
                assertEquals(2, rxn.indexOf(">>") > 0 ? rxn.split(">>")[0].split("\\.").length : 0, rxn);
            } finally {
                sh.deleteSynthesis(name);
            }
        } finally {
            conh.close();
        }
    }
}
