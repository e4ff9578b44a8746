/*
 * Runs FastMap's main with standard output captured, then parses the printed rows of numbers. It
 * checks that re-projected points match their embedded rows and that one embedded distance equals
 * a closed-form value.
 */
package gov.nih.ncgc.chemical.fastmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class FastMapTest {

    private static double[] row(String line) {
        // Splits on single spaces after trimming, so the printed values must be separated by
        // exactly one space.
        String[] f = line.trim().split(" ");
        double[] x = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            x[i] = Double.parseDouble(f[i]);
        }
        return x;
    }

    @Test
    void mainEmbedsAndProjectsTheHelix() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, and the old stream is restored in finally, so later output goes to the
        // console even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            FastMap.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Limit -1 keeps trailing empty strings, so a final newline adds one empty entry to the
        // count.
        String[] lines = buf.toString().split("\n", -1);
        assertTrue(lines.length >= 254);
        // Re-projected points 0..49 (lines 204..253) land on their embedded rows (lines 1..50).
        for (int i = 0; i < 50; i++) {
            double[] embedded = row(lines[i]);
            double[] projected = row(lines[203 + i]);
            assertEquals(3, projected.length);
            for (int k = 0; k < 3; k++) {
                assertEquals(embedded[k], projected[k], 1e-6);
            }
        }
        // The embedding keeps the distances of the helix: points 0 and 99 lie 70.0 apart.
        double[] a = row(lines[0]);
        double[] b = row(lines[99]);
        double d = Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
        assertEquals(Math.sqrt(99 * 99 / 2.0 + 2 - 2 * Math.cos(99 / Math.sqrt(2))), d, 1e-6);
    }
}
