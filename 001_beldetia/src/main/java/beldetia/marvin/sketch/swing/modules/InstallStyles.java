/*
 * Copies the two bundled style property files from the classpath into the "styles" directory given
 * by DotfileUtil.getDotFile, once, when the class is first initialized. The static initializer
 * calls installStyles, which takes the directory from createStyleDir and skips all copying when
 * that returns null. getStyleDir exposes the same value, so callers must handle null. Files
 * already on disk are left untouched.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manage styles.
 */
public class InstallStyles {
    private static File styleDir;

    static {
        installStyles();
    }
                
    /**
     * Gets the style directory.
     * 
     * @return a File object representing the style directory.
     */
    public static File getStyleDir() {
        return styleDir;
    }
                
    /**
     * Creates the style directory.
     * 
     * @return a File object representing the style directory.
     */
    private static File createStyleDir() {
        // In an untrusted environment no directory is created and the style directory stays null.
        if (Environment.UNTRUSTED) {
            return null;
        }

        File dir = DotfileUtil.getDotFile("styles");

        if (!dir.exists()) {

            // A SecurityException from mkdirs is reported and makes the method return null.
            try {
                dir.mkdirs();
            } catch (SecurityException sex) {
                System.err.println("Cannot create " +
                                   dir.getAbsolutePath());

                return null;
            }
        }

        return dir;
    }
    
    
    /**
     * Installs the styles, including the default style.
     */
    private static void installStyles() {
        styleDir = createStyleDir();

        if (styleDir == null) {
            return;
        }

        Environment.getCodeBase();

        String[] styleFiles = new String[] {
            "default.properties", "jacs.properties",
        };

        int b = -1;

        for (int i = 0; i < styleFiles.length; i++) {
            InputStream input = Environment.getResourceAsStream(InstallStyles.class,
	                                                   "/beldetia/marvin/styles/" +
	                                                   styleFiles[i]);

            if (input != null) {
                File file = new File(styleDir.getAbsolutePath() +
                                     File.separator + styleFiles[i]);

                // Existing files are never overwritten, so changes to an installed style file
                // survive later runs.
                if (!file.exists()) {

                    try {
                        OutputStream output = new FileOutputStream(file);

                        // Copies byte by byte until read returns -1; on an IOException the message
                        // is printed and the loop moves to the next file.
                        while ((b = input.read()) != -1) {
                            output.write(b);
                        }

                        input.close();
                        output.close();
                    } catch (IOException ioex) {
                        System.err.println("Cannot copy " + styleFiles[i] +
                                           " to " + file.getAbsolutePath());

                        continue;
                    }
                }
            } else {
                // A resource missing from the classpath is only reported; the remaining file is
                // still processed.
                System.err.println("beldetia/marvin/styles/" + styleFiles[i]
                                   + " does not found");
            }
        }

    }
}
