/*
 * Tests IUPAC naming from SMILES at two levels. IUPACNamer.generateName and main refuse without a
 * licence. NamingCentral.getName, reached directly through name(), is checked for the names it
 * produces: lowest locants, enclosing marks, multiple bonds and retained names. Fused polycyclic
 * input must throw IUPACNamer.Error rather than get a name.
 */
package beldetia.marvin.modules.nameexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modules.LicenseException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/**
 * IUPAC names from SMILES. No licence key validates, so IUPACNamer refuses; the naming engine
 * that its check guards is called directly, as IUPACNamer calls it once the check passes.
 */
class IUPACNamerTest {

    /**
     * Builds the molecule with Util.moleculeFromSmiles and names it without any licence check.
     */
    private static String name(String smiles) throws IUPACNamer.Error {
        return new NamingCentral().getName(Util.moleculeFromSmiles(smiles));
    }

    @Test
    void generateNameRefusesWithoutLicence() {
        assertThrows(LicenseException.class, () -> IUPACNamer.generateName(Util.moleculeFromSmiles("CCO")));
    }

    @Test
    void mainReportsTheRefusalAndInvalidSmiles() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Two input lines: CCO, which fails on the licence, and C1CC(, left with an open ring
            // and branch, which fails as invalid SMILES. Both messages appear, so main reports
            // each line and goes on to the next.
            System.setIn(new ByteArrayInputStream("CCO\nC1CC(\n".getBytes()));
            System.setOut(new PrintStream(buffer, true));
            IUPACNamer.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.startsWith("Could not generate name:"), printed);
        assertTrue(printed.contains("LicenseException"), printed);
        assertTrue(printed.contains("Invalid SMILES string"), printed);
    }

    @Test
    void namesSimpleStructures() throws Exception {
        assertEquals("ethanol", name("CCO"));
        assertEquals("propan-2-ol", name("CC(O)C"));
        assertEquals("butanoic acid", name("CCCC(=O)O"));
        assertEquals("2-methylpropane", name("CC(C)C"));
        assertEquals("methylbenzene", name("Cc1ccccc1"));
    }

    @Test
    void lowestLocantsGoToTheSuffixThenToPrefixes() throws Exception {
        // Chain C1-C2(OH)-C3-C4(CH3)-C5: the OH suffix gets locant 2 counting from the left, and
        // the methyl then gets 4. Numbering from the right would give the OH 4 and the methyl 2.
        assertEquals("4-methylpentan-2-ol", name("CC(O)CC(C)C"));
        assertEquals("butan-2-one", name("CCC(=O)C"));
        assertEquals("1,4-dichlorobenzene", name("Clc1ccc(Cl)cc1"));
        // The OH carbon is ring position 1, and numbering runs the way that gives the methyl 3
        // rather than 5.
        assertEquals("3-methylcyclohexan-1-ol", name("OC1CCCC(C)C1"));
    }

    @Test
    void substitutedSubstituentsAreEnclosed() throws Exception {
        assertEquals("(propan-2-yl)benzene", name("CC(C)c1ccccc1"));
        // Of the four CH2OH groups, two form the chain ends of propane-1,3-diol. The other two
        // become hydroxymethyl, counted with bis and enclosed.
        assertEquals("2,2-bis(hydroxymethyl)propane-1,3-diol", name("OCC(CO)(CO)CO"));
        assertEquals("4-tert-butylphenol", name("CC(C)(C)c1ccc(O)cc1"));
    }

    @Test
    void multipleBondsAndRetainedNames() throws Exception {
        assertEquals("buta-1,3-diene", name("C=CC=C"));
        assertEquals("but-2-ene", name("CC=CC"));
        assertEquals("acetic acid", name("CC(=O)O"));
        assertEquals("benzoic acid", name("OC(=O)c1ccccc1"));
        assertEquals("phenol", name("Oc1ccccc1"));
        assertEquals("pyridine", name("c1ccncc1"));
    }

    @Test
    void polycyclicSystemsAreRefusedNotMisnamed() {
        // Naphthalene, a fused bicyclic, must make getName throw rather than return a name.
        assertThrows(IUPACNamer.Error.class, () -> name("c1ccc2ccccc2c1"));
    }
}
