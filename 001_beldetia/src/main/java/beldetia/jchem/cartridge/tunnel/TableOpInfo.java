/*
 * Root of the operation descriptors: it holds the base schema and table, the index schema, name,
 * partition and table, the jcprop table name and the caller's UserInfo. EvalChemTermInfo and
 * IndexingInfo, and through it the index create, update and descriptor classes, call this
 * constructor first. Being Serializable, the whole object including its UserInfo can be written by
 * ObjectOutputStream, as Tunnel.sendMessage does.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * A Serializable base class for table operations.
 */
public class TableOpInfo implements Serializable {
    private String baseSchemaName;
    private String baseTableName;
    private String indexSchemaName;
    private String indexPartition;
    private String indexName;
    private String indexTableName;
    private String jcpropTableName;
    /**
     * Must stay a Serializable type; a field whose class is not Serializable makes writeObject
     * throw NotSerializableException.
     */
    private UserInfo userInfo;

    /**
     * 
     * @param baseSchemaName base schema name 
     * @param baseTableName base table name
     * @param indexSchemaName index schema name
     * @param indexName index name
     * @param indexPartition partition of the index
     * @param indexTableName index table name
     * @param jcpropTableName name of the jcprop table
     * @param userInfo user information
     */
    public TableOpInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTableName, 
            String jcpropTableName, UserInfo userInfo) {
        super();
        this.baseSchemaName = baseSchemaName;
        this.baseTableName = baseTableName;
        this.indexSchemaName = indexSchemaName;
        this.indexName = indexName;
        this.indexPartition = indexPartition;
        this.indexTableName = indexTableName;
        this.jcpropTableName = jcpropTableName;
        // Goes through setUserInfo rather than the field, so a subclass that overrides it would
        // have that override run before its own fields are assigned.
        setUserInfo(userInfo);
    }

    public String getBaseSchemaName() {
        return this.baseSchemaName;
    }

    public void setBaseSchemaName(String baseSchemaName) {
        this.baseSchemaName = baseSchemaName;
    }

    public String getBaseTableName() {
        return this.baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    public String getIndexSchemaName() {
        return this.indexSchemaName;
    }

    public void setIndexSchemaName(String indexSchemaName) {
        this.indexSchemaName = indexSchemaName;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexTableName() {
        return this.indexTableName;
    }

    public void setIndexTableName(String indexTableName) {
        this.indexTableName = indexTableName;
    }

    public String getJcpropTableName() {
        return this.jcpropTableName;
    }

    public void setJcpropTableName(String jcpropTableName) {
        this.jcpropTableName = jcpropTableName;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 
     * @return the index partition
     */
    public synchronized String getIndexPartition() {
        // Unlike the other accessors this one takes the object's lock; indexPartition has no
        // setter, so it keeps the constructor's value.
        return indexPartition;
    }
}
