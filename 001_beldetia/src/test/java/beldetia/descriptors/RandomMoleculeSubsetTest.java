/*
 * Runs RandomMoleculeSubset.main as from a command line: the input file, the file for the selected
 * molecules, the file for the rest, then options. The size of the selection comes from -n as a
 * count or -p as a percentage, and is half the input when neither is given. The tests check how
 * many molecules go to each output and that the two outputs together hold every input molecule
 * once; they do not check which molecules are picked.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomMoleculeSubsetTest {

    private static final String[] SMILES = {
        "CCO", "c1ccccc1", "CC(=O)O", "CCN", "CCCC", "C1CCCCC1", "O=C=O", "CC#N", "COC", "CCCl"
    };

    @TempDir
    Path dir;

    /**
     * Trimmed, non-blank lines of a text file, which for SMILES output means one molecule per
     * entry.
     */
    private static List<String> lines(Path p) throws Exception {
        List<String> l = new ArrayList<String>();
        for (String s : Files.readAllLines(p))
            if (s.trim().length() > 0)
                l.add(s.trim());
        return l;
    }

    /**
     * Splits an SD file at each $$$$ terminator and takes the first line of every non-blank
     * record, which is the molecule name. Leading whitespace and the newline after the terminator
     * are stripped first, so that newline is never taken as the name.
     */
    private static List<String> names(Path sdf) throws Exception {
        List<String> l = new ArrayList<String>();
        String[] records = new String(Files.readAllBytes(sdf)).split("\\$\\$\\$\\$");
        for (String r : records)
            if (r.trim().length() > 0)
                l.add(r.replaceFirst("^\\s*\\n?", "").split("\\r?\\n")[0].trim());
        return l;
    }

    /**
     * Resolves the three file names in the temporary folder and appends the options after them,
     * giving the argument order main expects.
     */
    private String[] run(String in, String sel, String nsel, String... opts) {
        List<String> a = new ArrayList<String>();
        Collections.addAll(a, dir.resolve(in).toString(), dir.resolve(sel).toString(),
                dir.resolve(nsel).toString());
        Collections.addAll(a, opts);
        return a.toArray(new String[0]);
    }

    @Test
    void smilesFileSplitsIntoTheRequestedCount() throws Exception {
        // The trailing newline makes the last SMILES a complete line.
        Files.write(dir.resolve("in.smi"), String.join("\n", SMILES).concat("\n").getBytes());
        RandomMoleculeSubset.main(run("in.smi", "sel.smi", "rest.smi", "-n", "3"));
        List<String> sel = lines(dir.resolve("sel.smi"));
        List<String> rest = lines(dir.resolve("rest.smi"));
        assertEquals(3, sel.size());
        assertEquals(7, rest.size());
        // every input molecule lands in exactly one of the two files, in input order
        List<String> all = new ArrayList<String>(sel);
        all.addAll(rest);
        List<String> expected = new ArrayList<String>();
        Collections.addAll(expected, SMILES);
        // Both lists are sorted, so the comparison checks content and counts but not order.
        Collections.sort(all);
        Collections.sort(expected);
        assertEquals(expected, all);
    }

    @Test
    void sdfInputGivesSdfOutputAndPercentageRoundsUp() throws Exception {
        PrintStream ps = new PrintStream(dir.resolve("in.sdf").toFile());
        for (int i = 0; i < 7; i++) {
            Molecule m = MolImporter.importMol(SMILES[i]);
            m.setName("mol" + i);
            // Each molecule is written as one SD record with its name set, so names() can identify
            // it in the outputs.
            ps.print(m.toFormat("sdf"));
        }
        ps.close();
        RandomMoleculeSubset.main(run("in.sdf", "sel.sdf", "rest.sdf", "-p", "30"));
        // 30% of 7 is 2.1, rounded up to 3
        List<String> sel = names(dir.resolve("sel.sdf"));
        List<String> rest = names(dir.resolve("rest.sdf"));
        assertEquals(3, sel.size());
        assertEquals(4, rest.size());
        List<String> all = new ArrayList<String>(sel);
        all.addAll(rest);
        Collections.sort(all);
        assertEquals("[mol0, mol1, mol2, mol3, mol4, mol5, mol6]", all.toString());
        assertTrue(new File(dir.toFile(), "sel.sdf").length() > 0);
    }

    @Test
    void defaultIsHalfAndCountIsCappedAtTheInputSize() throws Exception {
        Files.write(dir.resolve("in.smi"), String.join("\n", SMILES).concat("\n").getBytes());
        // With no option, ten molecules split five and five.
        RandomMoleculeSubset.main(run("in.smi", "a.smi", "b.smi"));
        assertEquals(5, lines(dir.resolve("a.smi")).size());
        assertEquals(5, lines(dir.resolve("b.smi")).size());
        RandomMoleculeSubset.main(run("in.smi", "c.smi", "d.smi", "-n", "25"));
        // A count of 25 exceeds the ten inputs, so all ten are selected and the rest file is left
        // empty.
        assertEquals(10, lines(dir.resolve("c.smi")).size());
        assertEquals(0, lines(dir.resolve("d.smi")).size());
    }
}
