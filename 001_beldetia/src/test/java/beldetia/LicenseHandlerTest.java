/*
 * Runs the license command-line tool against a temporary home folder and checks what it prints.
 * Listing with "-l all" must show every group and key marked unset with "---", and "-l set" must
 * print nothing. An attempt to set a key name and value must be refused with an IOException
 * message on stderr, and it must leave no per-user folder behind. The run helper swaps user.home
 * and both standard streams, calls main, and restores all three in a finally block, so later tests
 * in the same JVM see the original values.
 */
package beldetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest {

    @TempDir
    Path home;

    /** Runs LicenseHandler.main with the per-user folder in a temporary home; returns {stdout, stderr}. */
    private String[] run(String... args) throws Exception {
        String oldHome = System.getProperty("user.home");
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setProperty("user.home", home.toString());
        // Auto-flush pushes each println into the byte buffer before toString reads it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            LicenseHandler.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setProperty("user.home", oldHome);
        }
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    void listsEveryGroupUnsetAndRefusesToSetAKey() throws Exception {
        String[] all = run("-l", "all");
        assertEquals("", all[1]);
        // "\\R" splits on any line break, so the per-line check works whatever the platform
        // separator is.
        String[] lines = all[0].split("\\R");
        assertTrue(all[0].contains("---  IUPACNaming"), all[0]);
        // System.lineSeparator is used here because the group line and its first key line must be
        // adjacent.
        assertTrue(all[0].contains("---  beldetia.reaction" + System.lineSeparator()
                + "---\tbeldetia.reaction.Reactor"), all[0]);
        for (String line : lines) {
            assertTrue(line.startsWith("---"), "not unset: " + line);
        }
        assertEquals("", run("-l", "set")[0]);

        String[] set = run("beldetia.reaction.Reactor", "12345678");
        // The refusal reaches stderr as the exception's toString, and trim drops the trailing line
        // end.
        assertEquals("java.io.IOException: Incorrect license key name / value specified.", set[1].trim());
        assertFalse(new File(home.toFile(), ".beldetia").exists(), "nothing may be saved");
        assertTrue(run("-l", "all")[0].contains("---\tbeldetia.reaction.Reactor"));
    }
}
