/*
 * Drives the command-line structure-table manager end to end against PostgreSQL. Each call of
 * jcman starts a fresh JVM with this test's class path and a temporary user.home, and returns the
 * exit code, standard output and standard error. The single test is skipped when no database URL
 * is set in the environment. Its commands must run in the given order: the first saves the
 * connection settings that every later command reads from the home directory, and later steps
 * assert on the rows that earlier imports left. A finally block drops both tables over a direct
 * JDBC connection, whichever step failed.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure-database manager on the command line, as its user runs it against PostgreSQL:
 * create a table, list and describe it, import an SDfile and a SMILES file (the second SDfile
 * import with duplicate filtering), show a row, export, drop. Each command runs in its own
 * Java process, with the settings file in a temporary home directory.
 */
class CommandTest {

    /**
     * Null when the environment variable is unset, in which case the assumption below skips the
     * test instead of failing it.
     */
    private static final String URL = System.getenv("BELDETIA_TEST_JDBC_URL");

    /**
     * JUnit supplies a fresh empty directory for each test, and passing it as user.home keeps the
     * saved settings file out of the real home directory.
     */
    @TempDir
    Path home;

    /**
     * Result of one child process, with both output streams decoded as UTF-8.
     */
    private static class Run {
        int exit;
        String out;
        String err;
    }

    /**
     * Blocks until the child exits. Output goes to files rather than pipes, so a child that writes
     * a lot cannot stall on a full pipe while waitFor waits. Both files are overwritten by each
     * run, so a Run holds only its own command's output.
     */
    private Run jcman(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Launches the same Java installation that is running the tests.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Duser.home=" + home);
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add("beldetia.jchem.Command");
        cmd.addAll(Arrays.asList(args));
        Path out = home.resolve("stdout.txt");
        Path err = home.resolve("stderr.txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(out.toFile())
                .redirectError(err.toFile()).start();
        Run r = new Run();
        r.exit = p.waitFor();
        r.out = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(err), StandardCharsets.UTF_8);
        return r;
    }

    /** The class path of this test, also where a launcher loads the tests in a class loader of its own. */
    private static String classPath() throws URISyntaxException {
        // Starts from the JVM class path and appends the URLs of every URLClassLoader up the
        // parent chain, so the child still finds the classes when a launcher loaded them through
        // its own loader. Repeated entries do no harm on a class path.
        StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader cl = CommandTest.class.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader)cl).getURLs()) {
                    sb.append(File.pathSeparator).append(new File(url.toURI()).getPath());
                }
            }
        }
        return sb.toString();
    }

    private static Connection connect() throws Exception {
        Class.forName("org.postgresql.Driver");
        return DriverManager.getConnection(URL, "postgres", "postgres");
    }

    /**
     * Converts a resource next to this class into an absolute file path that the child process can
     * open. getResource returns null for a missing name, which then fails here.
     */
    private static String resource(String name) throws URISyntaxException {
        return new File(CommandTest.class.getResource(name).toURI()).getAbsolutePath();
    }

    /**
     * Counts overlapping occurrences as well, because each search restarts one character after the
     * last hit. For example, count("a$$$$b$$$$", "$$$$") gives 2.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    void createImportExportDrop() throws Exception {
        Assumptions.assumeTrue(URL != null, "BELDETIA_TEST_JDBC_URL is not set");
        // The nanoTime suffix gives table names that are unlikely to clash with other runs on a
        // shared database.
        String suffix = Long.toString(System.nanoTime());
        String table = "jc_mols_" + suffix;
        String propTable = "jc_props_" + suffix;
        try {
            // The connection is given once and saved (-s) to .jchem; later commands read it.
            Run r = jcman("c", table, "--coldefs", ", name varchar(100), stock integer",
                    "--driver", "org.postgresql.Driver", "--dburl", URL,
                    "-l", "postgres", "-p", "postgres", "--proptable", propTable, "-s");
            // The child's standard error becomes the assertion message, so a failing command shows
            // its own diagnostics.
            assertEquals(0, r.exit, r.err);
            assertTrue(new File(home.toFile(), ".beldetia/.jchem").isFile());

            r = jcman("t");
            assertEquals(0, r.exit, r.err);
            assertTrue(r.out.contains(table), r.out);

            r = jcman("t", table);
            assertEquals(0, r.exit, r.err);
            // The description must report the fingerprint length and list both the fingerprint
            // columns and the STOCK column added through --coldefs.
            assertTrue(r.out.contains("Length (bits): 512"), r.out);
            assertTrue(r.out.contains("CD_FP16"), r.out);
            assertTrue(r.out.contains("STOCK"), r.out);

            r = jcman("a", table, resource("small.sdf"));
            assertEquals(0, r.exit, r.err);
            assertTrue(r.err.contains("Successfully imported: 3"), r.err);

            // --connect maps the SMILES file's FIELD_0 to the NAME column, which is where pyridine
            // later shows up in the SDfile export.
            r = jcman("a", table, resource("small.smi"), "--connect", "FIELD_0=NAME");
            assertEquals(0, r.exit, r.err);
            assertTrue(r.err.contains("Successfully imported: 2"), r.err);

            // Importing the same three SDfile records again with --nodup rejects all three, so the
            // table stays at 3 + 2 = 5 rows, the number that the export and the direct query check
            // below.
            r = jcman("a", table, resource("small.sdf"), "--nodup");
            assertEquals(0, r.exit, r.err);
            assertTrue(r.err.contains("Not imported (duplicates): 3"), r.err);
            assertTrue(r.err.contains("Successfully imported: 0"), r.err);

            r = jcman("t", table, "1");
            assertEquals(0, r.exit, r.err);
            assertTrue(r.out.contains("C2H4O2"), r.out);

            File sdf = home.resolve("out.sdf").toFile();
            r = jcman("x", table, sdf.getPath());
            assertEquals(0, r.exit, r.err);
            assertTrue(r.err.contains("5 molecules were exported."), r.err);
            String text = new String(Files.readAllBytes(sdf.toPath()), StandardCharsets.US_ASCII);
            // Each SDfile record ends in $$$$, so five terminators mean all five rows were
            // written, and the fingerprint columns must not appear as data fields.
            assertEquals(5, count(text, "$$$$"));
            assertTrue(text.contains("> <NAME>"), text);
            assertTrue(text.contains("pyridine"), text);
            assertFalse(text.contains("CD_FP1"), text);

            File smi = home.resolve("out.smi").toFile();
            // Exports only the name and stock columns of the rows with cd_id 1 and 2, which gives
            // two lines; the first ends with its name and stock separated by a tab.
            r = jcman("x", table, smi.getPath(), "name:stock", "--where", "cd_id<3");
            assertEquals(0, r.exit, r.err);
            List<String> lines = Files.readAllLines(smi.toPath());
            assertEquals(2, lines.size(), lines.toString());
            assertTrue(lines.get(0).endsWith("ethanol\t1"), lines.get(0));

            // Counts the rows directly in the database, apart from anything the tool reports about
            // itself.
            try (Connection con = connect();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
                rs.next();
                assertEquals(5, rs.getInt(1));
            }

            // The drop command's exit code is checked, but for the final listing only its message
            // is checked.
            r = jcman("d", table);
            assertEquals(0, r.exit, r.err);
            r = jcman("t");
            assertTrue(r.out.contains("There are no structure tables"), r.out);
        } finally {
            // Runs even when an assertion failed partway through. IF EXISTS covers tables that
            // were never created or were already removed by the d command.
            try (Connection con = connect();
                 Statement st = con.createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS " + table);
                st.executeUpdate("DROP TABLE IF EXISTS " + propTable);
            }
        }
    }
}
