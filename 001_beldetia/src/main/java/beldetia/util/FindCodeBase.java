package beldetia.util;

import java.io.File;
import java.net.URL;

/**
 * Finds the directory the program's classes were loaded from.
 */
public class FindCodeBase {

    private FindCodeBase() {
    }

    /**
     * Returns the directory that holds the program's jar file, or the class directory when the
     * classes are not in a jar. Falls back to the working directory when the location is
     * unknown.
     */
    public static String getCodeBaseDir() {
        try {
            URL url = FindCodeBase.class.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(url.toURI());
            if (f.isFile()) {
                f = f.getParentFile();
            }
            if (f != null) {
                return f.getAbsolutePath();
            }
        } catch (Exception e) {
            // no code source (or not a file): use the working directory
        }
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }
}
