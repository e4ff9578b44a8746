package beldetia.jchem;

/**
 * Version of the database and search tools, and of the data layout of the structure tables they
 * create.
 */
public class VersionInfo {

    /** Version of the tools, shown in their help texts and checked against the services. */
    public static final String JCHEM_VERSION = "3.2.12";

    /**
     * Version of the structure table data (fingerprints, hash codes and the like). A table made
     * by an older version must be regenerated; a newer one cannot be used.
     */
    public static final int JCHEM_TABLE_VERSION = 30212;

    private VersionInfo() {
    }
}
