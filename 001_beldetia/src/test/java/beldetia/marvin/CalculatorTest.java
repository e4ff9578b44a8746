/*
 * Runs Calculator.main in the same JVM with stdout and stderr captured, then checks the
 * tab-separated table it prints for polar surface area, with and without a pH option. It also
 * checks that a plugin without a valid licence key refuses to run.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * The command-line calculator: plugins from xjars/calc.properties run on structures given as
 * arguments and print a table.
 */
class CalculatorTest {

    /**
     * Swaps System.out and System.err for UTF-8 buffers. It restores them in finally even if main
     * throws, and returns {stdout, stderr}.
     */
    private static String[] run(String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, "UTF-8"));
        System.setErr(new PrintStream(e, true, "UTF-8"));
        try {
            Calculator.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(StandardCharsets.UTF_8.name()),
            e.toString(StandardCharsets.UTF_8.name())};
    }

    @Test
    void polarSurfaceAreaTable() throws Exception {
        String[] r = run("tpsa", "CC(=O)Nc1ccc(O)cc1", "CC(O)=O");
        String[] lines = r[0].trim().split("\\R");
        assertEquals("id\tPolar surface area", lines[0]);
        assertEquals("1\t49.33", lines[1]);
        assertEquals("2\t37.3", lines[2]);
        // at pH 7.4 the major microspecies is acetate
        assertEquals("1\t40.13", run("tpsa", "-H", "7.4", "CC(O)=O")[0].trim().split("\\R")[1]);
    }

    @Test
    void gatedPluginRefuses() throws Exception {
        // Both streams are searched together, so the test holds whichever one Calculator writes
        // the refusal to.
        String[] r = run("logp", "CCO");
        assertTrue((r[0] + r[1]).contains("No valid license key for beldetia.marvin.calculations.logPPlugin"),
                r[0] + r[1]);
    }
}
