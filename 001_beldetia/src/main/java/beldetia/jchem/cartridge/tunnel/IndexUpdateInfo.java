/*
 * Carries the parameters for updating an index: a duplicate-check flag, a report procedure name, a
 * session id and a user string, on top of the inherited names and user. Its own values are set
 * only by the constructor and read through synchronized getters.
 */
package beldetia.jchem.cartridge.tunnel;

public class IndexUpdateInfo extends IndexingInfo {

    private boolean checkDuplicate;
    private String reportProcedure;
    private String jcSessionId;
    private String userString;

    public IndexUpdateInfo(String baseSchemaName, String baseTableName,
            String indexSchemaName, String indexName, String indexPartition,
            String indexTblQName,
            String jcpropTableName, UserInfo userInfo, String indexedColumnName,
            String tablePartition, boolean checkDuplicate, String reportProcedure, String forceResume, String userString) {
        // Fixes haltOnBadFormat to false and the table type to null, as this constructor takes no
        // such arguments.
        super(baseSchemaName, baseTableName, indexSchemaName, indexName,
                indexPartition, indexTblQName, jcpropTableName,
                userInfo, indexedColumnName, tablePartition, false, null);
        this.checkDuplicate = checkDuplicate;
        this.reportProcedure = reportProcedure;
        // The forceResume argument is what getJcSessionId returns.
        this.jcSessionId = forceResume;
        this.userString = userString;
    }

    public synchronized boolean isCheckDuplicate() {
        return checkDuplicate;
    }

    public synchronized String getReportProcedure() {
        return reportProcedure;
    }
    
    public synchronized String getJcSessionId(){
        return this.jcSessionId;
    }

    public synchronized String getUserString() {
        return userString;
    }
}
