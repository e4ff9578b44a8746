package beldetia.jchem.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the given extensions
 * (compared without case).
 */
public class StructureFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;

    /**
     * Creates a filter for one extension.
     * @param extension the extension without the dot
     * @param description the text shown in the chooser
     */
    public StructureFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    /**
     * Creates a filter for several extensions.
     * @param extensions the extensions without the dot
     * @param description the text shown in the chooser
     */
    public StructureFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    /**
     * Accepts a directory or a file whose extension is one of the filter's. A null file is not
     * accepted.
     */
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1);
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer(description);
        sb.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i == 0 ? "*." : ", *.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }
}
