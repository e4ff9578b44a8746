package beldetia.jchem.cartridge.tunnel;

/**
 * Describes the evaluation of a chemical term on a table.
 */
public class EvalChemTermInfo extends TableOpInfo {

    /**
     * Only the constructor sets these and no setters exist, so they stay fixed after creation.
     */
    private String chemterm;
    private String opstring;
    private boolean jchemTable;
    private String colName;

    /**
     * 
     * @param baseSchemaName base schema name 
     * @param baseTableName base table name
     * @param indexSchemaName index schema name
     * @param indexName index name
     * @param indexPartition partition of the index
     * @param indexTableName index table name
     * @param jcpropTableName name of the jcprop table
     */
    public EvalChemTermInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTableName, String jcpropTableName, UserInfo userInfo,
            String chemterm, String opstring, boolean jchemTable, String colName) {
        // Table, index and user details are kept by TableOpInfo; this class adds only the chemical
        // term, the operator string, the table kind flag and the column name.
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartition, indexTableName, jcpropTableName, userInfo);
        this.chemterm = chemterm;
        this.opstring = opstring;
        this.jchemTable = jchemTable;
        this.colName = colName;
    }

    public String getChemterm() {
        return chemterm;
    }

    public String getOpstring() {
        return opstring;
    }

    public boolean isJchemTable() {
        return jchemTable;
    }

    public String getColName() {
        return colName;
    }
}
