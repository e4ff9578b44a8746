/*
 * Builds chemical fingerprints from an XML configuration that sets the length, bond count and bits
 * per pattern, plus named metrics with thresholds. The tests check how that configuration is
 * parsed, that a fingerprint survives its tab-separated string form, and what dissimilarity each
 * metric gives. generate is only called after an Aromata object has aromatized the molecule and
 * been stored on it as the "aromata" property. The last test feeds configuration strings to
 * MolecularDescriptor.main and captures what it prints.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.Aromata;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChemicalFingerprintTest {

    /**
     * Two named metrics: index 0 is Tanimoto with threshold 0.35 and index 1 is Euclidean. The
     * rejection test edits the length, version and root element of this text.
     */
    private static final String CFP_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ChemicalFingerprintConfiguration Version=\"0.3\">\n"
            + "<Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"3\"/>\n"
            + "<ScreeningConfiguration><ParametrizedMetrics>\n"
            + "<ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" Threshold=\"0.35\"/>\n"
            + "<ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" Metric=\"Euclidean\" Threshold=\"10\"/>\n"
            + "</ParametrizedMetrics></ScreeningConfiguration>\n"
            + "</ChemicalFingerprintConfiguration>\n";

    @TempDir
    Path dir;

    /**
     * Every fingerprint made here shares the parameters object p, and setScreeningConfiguration on
     * a fingerprint changes p itself, as the second test shows.
     */
    private ChemicalFingerprint generate(CFParameters p, String smiles) throws Exception {
        ChemicalFingerprint cfp = new ChemicalFingerprint(p);
        Molecule m = MolImporter.importMol(smiles);
        Aromata ar = new Aromata();
        ar.setMol(m);
        ar.aromatize(true, true, 0, 0, 2, false);
        m.setPropertyObject("aromata", ar);
        cfp.generate(m);
        return cfp;
    }

    /** The steps of ChemicalFingerprint.main with cfp.xml in a folder of its own. */
    @Test
    void demoFingerprintRoundTripsThroughItsDecimalString() throws Exception {
        // Loads the parameters from a file in the temporary folder rather than from the string, as
        // main does.
        File f = dir.resolve("cfp.xml").toFile();
        Files.write(f.toPath(), CFP_XML.getBytes("UTF-8"));
        ChemicalFingerprint cfp = generate(new CFParameters(f), "C[N+](C)(C)C(=O)C1=CC=CC=C1");
        String s = cfp.toString();
        assertEquals(32, s.split("\t").length); // 1024 bits in 32 cells
        assertTrue(cfp.getBrightness() > 0);
        // The clone is cleared and refilled from the string, so identical output and a
        // dissimilarity of 0 show that the string keeps every bit.
        ChemicalFingerprint cp = (ChemicalFingerprint) cfp.clone();
        cp.clear();
        cp.fromString(s);
        assertEquals(s, cp.toString());
        assertEquals(0F, cfp.getDissimilarity(cp), 0F);
    }

    @Test
    void metricsAndLengthComeFromTheConfiguration() throws Exception {
        CFParameters p = new CFParameters(CFP_XML);
        assertEquals(1024, p.getLength());
        assertEquals(7, p.getBondCount());
        assertEquals(2, p.getNumberOfMetrics());
        assertEquals(0.35F, p.getThreshold(0), 0F);
        assertEquals(1, p.getMetricIndex("Euclidean"));
        // a screening configuration replaces the metrics and keeps the length
        ChemicalFingerprint cfp = new ChemicalFingerprint(p);
        // Only the metrics section is given: the stored length stays 1024 and the single metric E
        // replaces both earlier ones.
        cfp.setScreeningConfiguration("<ChemicalFingerprintConfiguration><ScreeningConfiguration>"
                + "<ParametrizedMetrics><ParametrizedMetric Name=\"E\" Metric=\"Euclidean\" Threshold=\"3\"/>"
                + "</ParametrizedMetrics></ScreeningConfiguration></ChemicalFingerprintConfiguration>");
        assertEquals(1, p.getNumberOfMetrics());
        assertEquals(3F, p.getThreshold(0), 0F);
        p.setCurrentParametrizedMetric(0);
        // Named metric 0 is now E, and its internal metric index is 1.
        assertEquals(1, p.getInternalMetricIndex());
        assertEquals(1024, p.getLength());
    }

    @Test
    void dissimilarityFollowsTheSelectedMetric() throws Exception {
        CFParameters p = new CFParameters(CFP_XML);
        ChemicalFingerprint a = generate(p, "c1ccccc1CCO");
        ChemicalFingerprint b = generate(p, "c1ccccc1CCN");
        int common = a.getCommonBitCount(b);
        // Tanimoto dissimilarity from bit counts, 1 - c/(a+b-c): for example, 10 and 12 set bits
        // with 8 shared give 1 - 8/14, about 0.43.
        float tanimoto = 1F - (float) common / (a.getBrightness() + b.getBrightness() - common);
        assertEquals(tanimoto, a.getDissimilarity(b, 0), 1e-6F);
        // Bits set in exactly one of the two fingerprints number a+b-2c, and the Euclidean value
        // is its square root: 10+12-16 = 6 gives about 2.45.
        int differing = a.getBrightness() + b.getBrightness() - 2 * common;
        assertEquals((float) Math.sqrt(differing), a.getDissimilarity(b, 1), 1e-5F);
    }

    @Test
    void invalidConfigurationsAreRejected() {
        assertThrows(MDParametersException.class, () -> new CFParameters(
                CFP_XML.replace("Length=\"1024\"", "Length=\"1000\"")));
        assertThrows(MDParametersException.class, () -> new CFParameters(
                CFP_XML.replace("Version=\"0.3\"", "Version=\"99.0\"")));
        assertThrows(MDParametersException.class, () -> new CFParameters(
                CFP_XML.replace("ChemicalFingerprintConfiguration", "BCUTConfiguration")));
        // A missing file is also reported as MDParametersException.
        assertThrows(MDParametersException.class, () -> new CFParameters(new File(dir.toFile(), "none.xml")));
    }

    @Test
    void descriptorTypeProbePrintsTheName() {
        // System.out is swapped for a buffer and restored in finally, so later tests keep the real
        // stream even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            MolecularDescriptor.main(new String[] {CFP_XML});
            MolecularDescriptor.main(new String[] {
                "<PharmacophoreFingerprintConfiguration><Parameters MaxDistance=\"5\"/>"
                + "</PharmacophoreFingerprintConfiguration>"});
        } finally {
            System.setOut(old);
        }
        // Carriage returns are removed so that Windows line endings compare equal.
        assertEquals("md.name =Chemical fingerprint\nmd.name =Pharmacophore fingerprint\n",
                buf.toString().replace("\r", ""));
    }
}
