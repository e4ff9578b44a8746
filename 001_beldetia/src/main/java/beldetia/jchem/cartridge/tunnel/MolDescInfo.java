package beldetia.jchem.cartridge.tunnel;

/**
 * Describes molecule descriptor clusters stored with a molecule index.
 */
public class MolDescInfo extends IndexingInfo {

    /**
     * Add operation of moleculedescriptor sets.
     */
    public static final int MDDESC_OP_ADD = 0;

    /**
     * Delete operation of moleculedescriptor sets.
     */
    public static final int MDDESC_OP_DEL = 1;

    /**
     * Delete operation of all moleculedescriptor sets.
     */
    public static final int MDDESC_OP_DEL_ALL = 2;

    /**
     * Parameters of the descriptor clusters.
     */
    private String mdDescParams;

    /**
     * One of MDDESC_OP_ADD, MDDESC_OP_DEL or MDDESC_OP_DEL_ALL.
     */
    private int operation;

    /**
     * Create a struct molecule descriptor operation.
     * @param baseSchemaName base schema name
     * @param baseTableName base table name
     * @param indexSchemaName index schema name
     * @param indexName index name
     * @param indexPartition partition of the index
     * @param indexTableName index table name
     * @param jcpropTableName name of the jcprop table
     * @param indexedColumnName index column name
     * @param tablePartition table partition
     * @param haltOnBadFormat whether to stop indexing on invalid molecule format
     * @param mdDescParams parameters of the molecule descriptor clusters
     * @param op one of MDDESC_OP_ADD, MDDESC_OP_DEL or MDDESC_OP_DEL_ALL
     */
    public MolDescInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTableName, 
            String jcpropTableName,
            UserInfo userInfo, String indexedColumnName, String tablePartition,
            boolean haltOnBadFormat, String mdDescParams, int op) {
        // Descriptor operations always pass null as the table subtype, so getTableType returns
        // null for them. userInfo is passed up to TableOpInfo even though the javadoc above does
        // not list it.
        super(baseSchemaName, baseTableName, indexSchemaName, indexName, indexPartition, indexTableName, jcpropTableName, userInfo, indexedColumnName, tablePartition, haltOnBadFormat, null);
        // Stored for every operation, including MDDESC_OP_DEL_ALL.
        this.mdDescParams = mdDescParams;
        // op is stored without being checked against MDDESC_OP_ADD, MDDESC_OP_DEL or
        // MDDESC_OP_DEL_ALL. Any int is accepted and kept unchanged.
        this.operation = op;
    }

    /**
     * Returns the operation of moleculedescriptor sets.
     * @return one of MDDESC_OP_ADD, MDDESC_OP_DEL or MDDESC_OP_DEL_ALL
     */
    public int getOperation() {
        // Compare against the constants (0 add, 1 delete, 2 delete all) rather than literal
        // numbers. A value outside that range is returned as it was stored.
        return operation;
    }

    /**
     * Sets the operation of moleculedescriptor sets.
     * @param operation one of MDDESC_OP_ADD, MDDESC_OP_DEL or MDDESC_OP_DEL_ALL
     */
    public void setOperation(int operation) {
        // Like the constructor, this accepts any int without checking it.
        this.operation = operation;
    }

    /**
     * Returns the parameters of the descriptor clusters.
     * @return the parameters of the descriptor clusters
     */
    public String getMdDescParams() {
        return mdDescParams;
    }

    /**
     * Sets the parameters of the descriptor clusters.
     * @param mdDescParams the parameters of the descriptor clusters
     */
    public void setMdDescParams(String mdDescParams) {
        // The parameter string is opaque here. It is stored and returned exactly as given, null
        // included.
        this.mdDescParams = mdDescParams;
    }

}
