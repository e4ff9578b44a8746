/*
 * Extends TableOpInfo with what indexing needs: the indexed column, a table partition, a
 * haltOnBadFormat flag and a table type, all set by the constructor and read-only here.
 * IndexCreateInfo, IndexUpdateInfo and MolDescInfo build on it.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * A {@link java.io.Serializable} class for
 * indexing operations.
 */
public class IndexingInfo extends TableOpInfo {
    private String indexedColumnName;
    private String tablePartition;

    /**
     * False unless the subclass passes true; IndexUpdateInfo always passes false.
     */
    private boolean haltOnBadFormat;
    private String tableType;
    
    /**
     * The subtype argument is stored as tableType; IndexUpdateInfo and MolDescInfo pass null for
     * it, so getTableType can return null.
     */
    public IndexingInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartion,
            String indexTblName, String jcpropTableName,
            UserInfo userInfo, String indexedColumnName, String tablePartition,
            boolean haltOnBadFormat, String subtype) {
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartion, indexTblName, jcpropTableName,
                userInfo);
        this.indexedColumnName = indexedColumnName;
        this.haltOnBadFormat = haltOnBadFormat;
        this.tablePartition = tablePartition;
        this.tableType = subtype;
    }

    /**
     * @return indexedColumnName
     */
    public String getIndexedColumnName() {
        return this.indexedColumnName;
    }
    
    /**
     * @return tablePartition
     */
    public String getTablePartition() {
        return this.tablePartition;
    }

    public boolean isHaltOnBadFormat() {
        return haltOnBadFormat;
    }

    public String getTableType() {
        return tableType;
    }
}
