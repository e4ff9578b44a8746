/*
 * Checks that a structure table filled in-process through UpdateHandler can be searched by the
 * separate search program. One Properties object is used twice: it configures the in-process
 * ConnectionHandler, and, stored as .beldetia/.jchem under a temporary user.home, it is the
 * settings file the child process reads. The property table is created before the structure table,
 * and the rows are inserted and the handler closed before the child process runs. Nested finally
 * blocks drop the structure table, then the property table, then close the connection, and each
 * step still runs if an earlier one throws.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search tool on a database table (<code>jcsearch -q ... DB:table</code>), as its user runs
 * it against PostgreSQL: a table created and filled through <code>UpdateHandler</code> is
 * searched by a <code>Search</code> process that reads its connection from the settings file.
 */
class DatabaseSearchTest {

    /**
     * Unset means the test is skipped, not failed.
     */
    private static final String URL = System.getenv("BELDETIA_TEST_JDBC_URL");

    @TempDir
    Path home;

    /**
     * Same class-path assembly as in CommandTest: the JVM class path plus the URLs of every
     * URLClassLoader up the parent chain, so the child process can load the classes however the
     * launcher loaded them.
     */
    private static String classPath() throws URISyntaxException {
        StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader cl = DatabaseSearchTest.class.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader)cl).getURLs()) {
                    sb.append(File.pathSeparator).append(new File(url.toURI()).getPath());
                }
            }
        }
        return sb.toString();
    }

    /** Runs the search tool in its own process and gives the SMILES of the hits. */
    private List<String> jcsearch(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Duser.home=" + home);
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add("beldetia.jchem.Search");
        cmd.addAll(Arrays.asList(args));
        Path out = home.resolve("stdout.txt");
        Path err = home.resolve("stderr.txt");
        // Output goes to files, so the child cannot block on a full pipe while waitFor waits.
        Process p = new ProcessBuilder(cmd).redirectOutput(out.toFile())
                .redirectError(err.toFile()).start();
        int exit = p.waitFor();
        String text = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // A nonzero exit fails the test with standard error followed by standard output as the
        // message.
        assertEquals(0, exit, new String(Files.readAllBytes(err), StandardCharsets.UTF_8) + text);
        List<String> lines = new ArrayList<String>();
        // Blank lines are dropped and the others trimmed, so the list holds only the hit SMILES in
        // output order.
        for (String l : text.split("\n")) {
            if (l.trim().length() > 0) {
                lines.add(l.trim());
            }
        }
        return lines;
    }

    @Test
    void substructureSearchOfATableFilledByTheUpdateHandler() throws Exception {
        Assumptions.assumeTrue(URL != null, "BELDETIA_TEST_JDBC_URL is not set");
        // The nanoTime suffix keeps both table names unlikely to collide with other runs on the
        // same database.
        String suffix = Long.toString(System.nanoTime());
        String table = "jc_search_" + suffix;
        Properties settings = new Properties();
        settings.setProperty("connection.jdbcDriver", "org.postgresql.Driver");
        settings.setProperty("connection.jdbcUrl", URL);
        settings.setProperty("connection.login", "postgres");
        settings.setProperty("connection.password", "postgres");
        settings.setProperty("connection.propertyTable", "jc_props_" + suffix);
        ConnectionHandler ch = new ConnectionHandler();
        ch.loadValuesFromProperties(settings);
        ch.connect();
        try {
            DatabaseProperties.createPropertyTable(ch);
            UpdateHandler.createStructureTable(ch, table, 16, 2, 6, null);
            // One INSERT handler is reused: each setStructure and execute pair adds one row, five
            // in all.
            UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
            for (String smiles : new String[] {"c1ccccc1Cl", "CCO", "Clc1ccc(Cl)cc1", "c1ccccc1O",
                    "CC(=O)Oc1ccccc1C(=O)O"}) {
                uh.setStructure(smiles);
                uh.execute();
            }
            // Closed before the child process starts and opens its own connection.
            uh.close();
            File dot = new File(home.toFile(), ".beldetia");
            // Needed because the temporary home directory starts empty.
            dot.mkdirs();
            try (OutputStream os = new FileOutputStream(new File(dot, ".jchem"))) {
                // The stored keys are the same ones the in-process handler just loaded, so the
                // child connects to the same database and property table.
                settings.store(os, null);
            }

            // one search a minute in demo mode: a single run covers the job
            assertEquals(Arrays.asList("c1ccccc1Cl", "Clc1ccc(Cl)cc1"),
                    jcsearch("-q", "c1ccccc1Cl", "-f", "smiles", "DB:" + table));
        } finally {
            try {
                UpdateHandler.dropStructureTable(ch, table);
            } finally {
                // Runs even when dropping the structure table throws, and close follows so the
                // connection is released in either case.
                ch.getConnection().createStatement().execute("DROP TABLE IF EXISTS jc_props_" + suffix);
                ch.close();
            }
        }
    }
}
