package beldetia.alchemist.configbuilder.standardizer;

import java.beans.ConstructorProperties;

/**
 * A transform template of the standardizer configuration builder: a named transformation given
 * as SMARTS or as a file. Templates are stored with <code>XMLEncoder</code>, sorted and told
 * apart by name, ignoring case.
 */
public class TransformInformation implements Comparable {
    private final String name;
    private final String smarts;
    private final String file;
    private final int option;
    private final boolean exact;

    /**
     * @param name the template name
     * @param smarts the transformation as reaction SMARTS
     * @param file the transformation file
     * @param option 0 = the SMARTS is used, 1 = the file
     * @param exact exact (not substructure) matching of the transformation
     */
    @ConstructorProperties({"name", "smarts", "file", "option", "exact"})
    public TransformInformation(String name, String smarts, String file, int option, boolean exact) {
        this.name = name;
        this.smarts = smarts;
        this.file = file;
        this.option = option;
        this.exact = exact;
    }

    public String getName() {
        return name;
    }

    public String getSmarts() {
        return smarts;
    }

    public String getFile() {
        return file;
    }

    public int getOption() {
        return option;
    }

    public boolean isExact() {
        return exact;
    }

    public String toString() {
        return name;
    }

    public int compareTo(Object o) {
        return name.compareToIgnoreCase(((TransformInformation) o).name);
    }

    public boolean equals(Object o) {
        return o instanceof TransformInformation && name.equalsIgnoreCase(((TransformInformation) o).name);
    }

    public int hashCode() {
        return name.toLowerCase().hashCode();
    }
}
