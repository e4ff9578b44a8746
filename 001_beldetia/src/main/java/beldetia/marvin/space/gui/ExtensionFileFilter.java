package beldetia.marvin.space.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The filter of a file chooser
 * to only show files with the given extension.
 */


class ExtensionFileFilter extends FileFilter {

    /** 
     * The extension of the files the filter accepts.
     */
    private final String extension;

    /** 
     * The description of the file extension.
     */
    private final String description;

    private final JMSpaceMenuBar menuBar;

    /** 
     * Creates the filter.
     * 
     * @param menuBar The menu bar.
     * @param extension The extension of the files the filter accepts.
     * @param description The description of the file extension.
     */
    ExtensionFileFilter( final JMSpaceMenuBar menuBar, final String extension, final String description ) {
        this.menuBar = menuBar;
        this.extension = extension;
        this.description = description;
    }

    /**
     * Checks the extension of the file.
     *
     * @param f file to check
     */
    public boolean accept(File f) {
        // A null file is rejected.
        if (f != null) {
            // directories are always accepted so that they appear in the file list
            if (f.isDirectory()) {
                return true;
            }
            // Only the file name is lowercased, so the extension must be given in lower case:
            // ".pdb" then matches "A.PDB", but ".PDB" matches nothing.
            String fileName = f.getName().toLowerCase();
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the description
     * provided in the constructor.
     *
     * @return the description.
     */
    public String getDescription() {
        // Shown in the file chooser's filter list.
        return description;
    }

}
