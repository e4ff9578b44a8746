/*
 * Runs the file search tool inside the test JVM through Search.mainWithoutExit, which reports its
 * exit status as a RuntimeException message instead of ending the process. jcsearch puts -o and an
 * output path in front of the given arguments and decodes that status into a number. hits also
 * writes to a fresh temporary file and returns its trimmed, non-blank lines. The tests cover the
 * search types chosen by -t, a filter expression, an inline target given with -s, and stereo
 * flags, and each checks which targets come back and in what order.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.sss.screen.Similarity;
import beldetia.util.MolHandler;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file search tool as its user runs it (<code>jcsearch</code>), embedded through
 * <code>Search.mainWithoutExit</code>, on a shipped SMILES file of seven structures: chlorobenzene,
 * 1,4-dichlorobenzene, benzene, ethanol, phenol, aspirin and naphthalene.
 */
class SearchTest {

    /**
     * Fresh for each test and holds the output files.
     */
    @TempDir
    Path dir;

    /**
     * Resolved to a filesystem path because the tool takes file names; new File(URI) accepts only
     * file: URIs.
     */
    private static String targets() throws URISyntaxException {
        return new File(SearchTest.class.getResource("/beldetia/jchem/search/targets.smi").toURI()).getPath();
    }

    /**
     * Runs the tool with the output in a file and gives the exit code: mainWithoutExit ends by
     * throwing "jcsearch exit:N" instead of leaving the JVM.
     */
    private int jcsearch(Path out, String... args) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // take the inserted -o pair.
        List<String> a = new ArrayList<String>(Arrays.asList(args));
        a.add(0, "-o");
        a.add(1, out.toString());
        try {
            Search.mainWithoutExit(a.toArray(new String[0]));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null", so startsWith cannot throw. Any
            // other runtime exception is rethrown unchanged.
            String m = String.valueOf(e.getMessage());
            if (m.startsWith("jcsearch exit:")) {
                // For example, the message "jcsearch exit:0" gives 0.
                return Integer.parseInt(m.substring("jcsearch exit:".length()));
            }
            throw e;
        }
        throw new AssertionError("Search.mainWithoutExit returned without its exit");
    }

    /** Runs the tool with SMILES output and gives the output lines. */
    private List<String> hits(String... args) throws Exception {
        // A new file for each call, so repeated calls in one test never read each other's output.
        Path out = Files.createTempFile(dir, "hits", ".smi");
        assertEquals(0, jcsearch(out, args));
        List<String> lines = new ArrayList<String>();
        for (String l : new String(Files.readAllBytes(out), StandardCharsets.UTF_8).split("\n")) {
            if (l.trim().length() > 0) {
                lines.add(l.trim());
            }
        }
        return lines;
    }

    @Test
    void substructureSearchWritesTheHitsOfASmilesFileAsSdf() throws Exception {
        Path out = dir.resolve("hits.sdf");
        assertEquals(0, jcsearch(out, "-q", "c1ccccc1Cl", "-f", "sdf", targets()));
        String sdf = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // Splits on the record terminator followed by LF or CRLF. String.split drops the empty
        // piece after the last $$$$, so two hits give two records. Each record starts with the
        // name taken from the SMILES file.
        String[] records = sdf.split("\\$\\$\\$\\$\r?\n");
        assertEquals(2, records.length, sdf);
        assertTrue(records[0].startsWith("chlorobenzene\n"), records[0]);
        assertTrue(records[1].startsWith("dichlorobenzene\n"), records[1]);
        assertTrue(records[1].contains("M  END"), records[1]);
    }

    @Test
    void countModeCountsHitsAndWithAllHitsEveryMatch() throws Exception {
        // benzene ring: every structure but ethanol; naphthalene holds two rings
        assertEquals(Arrays.asList("6"), hits("-q", "c1ccccc1", "-t:c", targets()));
        // With --allHits every ring match counts: 5 single-ring hits plus 2 for naphthalene gives
        // 7, against 6 hit structures without it.
        assertEquals(Arrays.asList("7"), hits("-q", "c1ccccc1", "-t:c", "--allHits", targets()));
    }

    @Test
    void similarityThresholdIsAnInclusiveDissimilarity() throws Exception {
        // The threshold comes from the fingerprints themselves rather than a fixed number: 1 minus
        // the Tanimoto of chlorobenzene and benzene, then tested 0.005 below and above that value.
        byte[] q = new MolHandler("c1ccccc1Cl").generateFingerprintInBytes(16, 2, 6);
        byte[] t = new MolHandler("c1ccccc1").generateFingerprintInBytes(16, 2, 6);
        double d = 1 - Similarity.getTanimoto(q, t);
        // Locale.ENGLISH forces a dot as the decimal separator whatever the default locale is.
        String below = String.format(Locale.ENGLISH, "%.4f", d - 0.005);
        String above = String.format(Locale.ENGLISH, "%.4f", d + 0.005);

        // A threshold of 0 keeps only the query itself. Benzene appears only once the threshold
        // passes its dissimilarity d.
        assertEquals(Arrays.asList("c1ccccc1Cl"), hits("-q", "c1ccccc1Cl", "-t:i:0", targets()));
        assertTrue(!hits("-q", "c1ccccc1Cl", "-t:i:" + below, targets()).contains("c1ccccc1"));
        assertTrue(hits("-q", "c1ccccc1Cl", "-t:i:" + above, targets()).contains("c1ccccc1"));
    }

    @Test
    void exactSearchMatchesTheWholeStructureOnly() throws Exception {
        // The {smiles} suffix names the query's format. The Kekulé query still hits only
        // chlorobenzene, not the dichlorobenzene that contains it.
        assertEquals(Arrays.asList("c1ccccc1Cl"), hits("-t:e", "-q", "ClC1=CC=CC=C1{smiles}", targets()));
    }

    @Test
    void superstructureSearchFindsTheTargetsContainedInTheQuery() throws Exception {
        // The hits are the targets contained in 1,4-dichlorobenzene, namely itself, chlorobenzene
        // and benzene, in file order.
        assertEquals(Arrays.asList("c1ccccc1Cl", "Clc1ccc(Cl)cc1", "c1ccccc1"),
                hits("-q", "Clc1ccc(Cl)cc1", "-t:u", targets()));
    }

    /**
     * Benzene (about 78), phenol (about 94) and chlorobenzene (about 113) contain the ring but
     * fall below the mass limit.
     */
    @Test
    void filterExpressionKeepsOnlyHitsThatPassIt() throws Exception {
        // of the benzene-ring hits only these weigh more than 120
        assertEquals(Arrays.asList("Clc1ccc(Cl)cc1", "CC(=O)Oc1ccccc1C(=O)O", "c1ccc2ccccc2c1"),
                hits("-q", "c1ccccc1", "-e", "mass() > 120", targets()));
    }

    @Test
    void perfectSearchReadsTheQueryAsSmilesWhateverTheOptionOrder() throws Exception {
        // Both option orders must give the same hit, so -t:p must take effect whether it comes
        // before or after -q.
        assertEquals(Arrays.asList("c1ccccc1Cl"), hits("-t:p", "-q", "c1ccccc1Cl", targets()));
        assertEquals(Arrays.asList("c1ccccc1Cl"), hits("-q", "c1ccccc1Cl", "-t:p", targets()));
    }

    @Test
    void smilesArgumentKeepsTheFormatNamedInItsOptions() throws Exception {
        // The target is a single InChI string given with -s and an {inchi} tag. The CO query hits
        // ethanol, and the hit is written as SMILES.
        assertEquals(Arrays.asList("CCO"),
                hits("-q", "CO", "-s", "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3{inchi}"));
    }

    @Test
    void stereoSearchFlagsWithoutAValueAreAccepted() throws Exception {
        // The flags are given bare, with no value, and the result equals a plain substructure
        // search.
        assertEquals(Arrays.asList("c1ccccc1Cl", "Clc1ccc(Cl)cc1"),
                hits("-q", "c1ccccc1Cl", "--stereoSearch", "--exactStereoSearch", targets()));
    }
}
