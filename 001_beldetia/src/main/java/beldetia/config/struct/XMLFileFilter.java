package beldetia.config.struct;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of XML files (<code>*.xml</code>) and directories.
 */
public class XMLFileFilter extends FileFilter {

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    public String getDescription() {
        return "XML files (*.xml)";
    }
}
