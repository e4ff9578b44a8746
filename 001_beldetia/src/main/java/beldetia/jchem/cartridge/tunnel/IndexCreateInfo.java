/*
 * Carries the parameters for creating an index. On top of the names, user and indexing options
 * inherited from IndexingInfo it adds a tablespace name, the stndzerConfig and structFpConfig
 * strings, the fpProperties array, an absoluteStereo flag and a storageClose string. The
 * constructor passes the shared arguments up the chain to TableOpInfo and keeps the rest, and
 * setters let a caller change these six values afterwards.
 */
package beldetia.jchem.cartridge.tunnel;

public class IndexCreateInfo extends IndexingInfo {

    private String tablespaceName;
    private String stndzerConfig;
    private int[] fpProperties;
    private boolean absoluteStereo;
    private String storageClose;
    private String structFpConfig;

    /**
     * Argument order matters: tablePartition, haltOnBadFormat and subtype are interleaved with
     * this class's own parameters but are forwarded to IndexingInfo, where subtype becomes the
     * table type.
     */
    public IndexCreateInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTableQName, String jcpropTableName,
            UserInfo userInfo, String indexedColumnName, String tablespaceName,
            String stndzerConfig, int[] fpProperties, String tablePartition,
            String structFpConfig, boolean absoluteStereo, String storageClose, boolean haltOnBadFormat, String subtype) {
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartition, indexTableQName, jcpropTableName,
                userInfo, indexedColumnName, tablePartition, haltOnBadFormat, subtype);
        this.tablespaceName = tablespaceName;
        this.stndzerConfig = stndzerConfig;
        // The array is stored as given, not copied, so later changes to the caller's array show
        // through getFpProperties.
        this.fpProperties = fpProperties;
        this.structFpConfig = structFpConfig;
        this.absoluteStereo = absoluteStereo;
        this.storageClose = storageClose;
    }

    public String getStndzerConfig() {
        return stndzerConfig;
    }

    public void setStndzerConfig(String stndzerConfig) {
        this.stndzerConfig = stndzerConfig;
    }

    public int[] getFpProperties() {
        return fpProperties;
    }

    public void setFpProperties(int[] fpProperties) {
        this.fpProperties = fpProperties;
    }

    public String getTablespaceName() {
        return tablespaceName;
    }

    public void setTablespaceName(String tablespaceName) {
        this.tablespaceName = tablespaceName;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        this.absoluteStereo = absoluteStereo;
    }

    public String getStorageClose() {
        return storageClose;
    }

    public void setStorageClose(String storageClose) {
        this.storageClose = storageClose;
    }

    public String getStructFpConfig() {
        return structFpConfig;
    }

    public void setStructFpConfig(String structFpConfig) {
        this.structFpConfig = structFpConfig;
    }
}
