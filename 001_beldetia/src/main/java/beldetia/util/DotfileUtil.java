package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The per-user settings directory and the files in it. The directory is ".beldetia" in the user's
 * home where the file separator is "/", and "beldetia" elsewhere.
 */
public class DotfileUtil {

    private DotfileUtil() {
    }

    /**
     * Returns the per-user settings directory. It is not created here.
     */
    public static File getDotDir() {
        String home = System.getProperty("user.home");
        String name = File.separator.equals("/") ? ".beldetia" : "beldetia";
        return new File(home, name);
    }

    /**
     * Returns the file of the given name (which may hold a relative path) in the settings directory.
     */
    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }

    /**
     * Opens a settings file for reading.
     *
     * @throws IOException if the file does not exist or cannot be read
     */
    public static InputStream open(String name) throws IOException {
        return new FileInputStream(getDotFile(name));
    }

    /**
     * Creates (or truncates) a settings file for writing, creating the directories it needs.
     */
    public static OutputStream create(String name) throws IOException {
        File f = getDotFile(name);
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir.getAbsolutePath());
        }
        return new FileOutputStream(f);
    }

    /**
     * Returns the modification time of a settings file, 0 if it does not exist.
     */
    public static long lastModified(String name) {
        return getDotFile(name).lastModified();
    }
}
