package beldetia.alchemist.configbuilder;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Creates file filters that accept directories and files with given extensions.
 */
public class FileFilterFactory {

    /**
     * @param description the description shown in the file dialog
     * @param extensions the accepted extensions without the dot, compared ignoring case
     */
    public static FileFilter createFileFilter(final String description, final String[] extensions) {
        return new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String name = f.getName().toLowerCase();
                for (int i = 0; i < extensions.length; i++) {
                    if (name.endsWith("." + extensions[i].toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            public String getDescription() {
                return description;
            }
        };
    }
}
