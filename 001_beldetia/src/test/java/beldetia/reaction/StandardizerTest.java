/*
 * Runs the standardizer's command line against a two-molecule SMILES file with standard error
 * captured, then drives the transform engine directly. An action string joins action names with
 * '..', or -c may name an XML file instead; results go to the file given with -o. transformOf
 * reads one reaction action into a StandardizerConfiguration and returns its ReactionPerformer. As
 * the assertions on mol show, that performer changes the reactant molecule in place instead of
 * returning a new one.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standardizer job (J2): the command line with the licence-free actions, the licence gate
 * on the other tasks, and the transform engine behind the gate as the configuration joins it.
 */
class StandardizerTest {

    @TempDir
    Path dir;

    /**
     * Returns everything main wrote to standard error; the stream is restored even when main
     * throws.
     */
    private String runMain(String... args) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            Standardizer.main(args);
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    private String input() throws Exception {
        Path in = dir.resolve("in.smi");
        // Kekulé phenol and sodium benzoate, one per line, so a run writes two records.
        Files.write(in, "OC1=CC=CC=C1\nOC(=O)C1=CC=CC=C1.[Na+]\n".getBytes());
        return in.toString();
    }

    @Test
    void actionStringThroughMain() throws Exception {
        Path out = dir.resolve("out.smi");
        String err = runMain(input(), "-c", "aromatize..removeexplicitH", "-f", "smiles",
                "-o", out.toString());
        // Empty standard error shows that these two actions pass without any licence message.
        assertEquals("", err);
        // Splitting the output on whitespace must give exactly two tokens, one SMILES per input
        // molecule.
        String[] lines = new String(Files.readAllBytes(out)).trim().split("\\s+");
        assertEquals(2, lines.length);
        assertEquals("Oc1ccccc1", MolImporter.importMol(lines[0]).toFormat("smiles"));
        // The sodium counterion stays as a separate component while the ring is aromatized.
        assertTrue(lines[1].contains("c1ccccc1") && lines[1].contains("[Na+]"), lines[1]);
    }

    @Test
    void xmlConfigurationThroughMain() throws Exception {
        Path config = dir.resolve("std.xml");
        // An action can be written as a generic Action with Act or as its own element such as
        // RemoveExplicitH.
        Files.write(config, ("<Standardizer><Actions>"
                + "<Action ID=\"arom\" Act=\"aromatize\"/><RemoveExplicitH ID=\"h\"/>"
                + "</Actions></Standardizer>").getBytes());
        Path out = dir.resolve("out.smi");
        runMain(input(), "-c", config.toString(), "-o", out.toString());
        assertTrue(new String(Files.readAllBytes(out)).startsWith("Oc1ccccc1"));
    }

    @Test
    void gatedTaskStopsTheRunWithTheLicenceMessage() throws Exception {
        Path out = dir.resolve("out.smi");
        // keepone is a gated task, so the whole run stops with the licence message and the output
        // file stays empty.
        String err = runMain(input(), "-c", "keepone..aromatize", "-o", out.toString());
        assertTrue(err.contains("LicenseException"), err);
        assertTrue(err.contains("do not require a license key"), err);
        assertEquals("", new String(Files.readAllBytes(out)).trim());
    }

    private static ReactionPerformer transformOf(String action) throws Exception {
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read(action);
        StandardizerData[] data = config.getData();
        assertEquals(1, data.length);
        // A string with >> is read as a single reaction-type action, so its performer is present.
        assertEquals(StandardizerData.REACTION, data[0].type);
        return data[0].performer;
    }

    @Test
    void unmappedTransformChangesEveryCentre() throws Exception {
        // Unmapped transform from charge-separated nitro to the neutral form; one react call
        // changes both nitro groups of the dinitrobenzene.
        ReactionPerformer performer = transformOf("[O-][N+]=O>>O=N=O");
        HashSet changed = new HashSet();
        performer.setChangedAtomSet(changed);
        Molecule mol = MolImporter.importMol("[O-][N+](=O)c1ccc(cc1)[N+]([O-])=O");
        performer.setReactant(mol);
        assertNotNull(performer.react());
        assertEquals(MolImporter.importMol("O=N(=O)c1ccc(cc1)N(=O)=O").toFormat("smiles"),
                mol.toFormat("smiles"));
        // 4 changed atoms across the two nitro groups, two per group.
        assertEquals(4, changed.size());
        assertNull(performer.react());

        performer.setReactant(mol);
        // The molecule, already transformed, has no charged nitro left, so a fresh run finds no
        // site.
        assertNull(performer.react());
    }

    @Test
    void mappedTransformRemovesUnmappedAtoms() throws Exception {
        ReactionPerformer performer =
                transformOf("[C:1](=[O:2])[O-:3].[Na+]>>[C:1](=[O:2])[O:3]");
        Molecule mol = MolImporter.importMol("CC(=O)[O-].[Na+]");
        performer.setReactant(mol);
        performer.react();
        assertEquals("CC(=O)O", mol.toFormat("smiles"));
    }

    @Test
    void transformChangesAndBreaksBonds() throws Exception {
        ReactionPerformer performer = transformOf("[C:1]=[C:2]>>[C:1][C:2]");
        // Both double bonds of butadiene match and become single, giving butane.
        Molecule mol = MolImporter.importMol("C=CC=C");
        performer.setReactant(mol);
        performer.react();
        assertEquals("CCCC", mol.toFormat("smiles"));

        // Breaking the ether bond splits diethyl ether into two pieces inside the same molecule
        // object: 2 fragments, 5 heavy atoms.
        performer = transformOf("[C:1][O:2][C:3]>>[C:1][O:2].[C:3]");
        mol = MolImporter.importMol("CCOCC");
        performer.setReactant(mol);
        performer.react();
        assertEquals(2, mol.getFragCount());
        assertEquals(5, mol.getAtomCount());
    }

    @Test
    void fullFinalClean() throws Exception {
        Molecule mol = MolImporter.importMol("CCCO");
        // clean(2, null) gives 2D coordinates, which are then overwritten by a straight line with
        // 5.0 between neighbouring atoms.
        mol.clean(2, null);
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).setXY(5.0 * i, 0);
        }
        Standardizer standardizer = new Standardizer("aromatize");
        standardizer.setFinalClean(-1, false);
        standardizer.standardize(mol);
        assertEquals(2, mol.getDim());
        // The first bond is no longer 5.0 long, so the final clean recomputed the layout while
        // keeping it 2D.
        assertNotEquals(5.0, mol.getAtom(1).getX() - mol.getAtom(0).getX(), 1e-6);
    }

    @Test
    void unknownActionIsRejected() {
        // An unknown name in the action string fails in the constructor, before any molecule is
        // processed.
        assertThrows(StandardizerException.class, () -> new Standardizer("aromatize..nosuchaction"));
    }
}
