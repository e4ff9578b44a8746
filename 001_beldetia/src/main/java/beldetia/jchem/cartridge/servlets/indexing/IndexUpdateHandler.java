/*
 * Extends index creation for updates by checking each row for duplicates and recording failed rows
 * through an optional stored procedure. The constructor prepares the procedure call when a report
 * procedure is named. When duplicate checking is on, it also sets up a duplicate search, and if a
 * report procedure exists, statements that map cd_id to rid and flag duplicates. prepareUpdate
 * runs the search first; on a hit it flags the existing row, records the new row as failed, and
 * returns whether the failure was recorded. It passes a null counter, so the UpdateHandler runs in
 * mode 1.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IndexUpdateHandler extends IndexCreationHandler {

    /**
     * Status codes passed as the second argument of the report procedure.
     */
    public static final int FAIL_STATUS_DUPLICATE = 0;
    public static final int FAIL_STATUS_MOLFORMAT = 1;
    public static final int FAIL_STATUS_OTHER = 2;
    
    protected PreparedStatement pstmtRecordFailure;
    
    protected JChemSearch duplicateSearch;
    protected PreparedStatement pstmtCdIdToRowId;
    protected PreparedStatement pstmtMarkDuplicate;
    
    public IndexUpdateHandler(IndexingInfo ii, String idxTblQName) throws Exception {
        super(ii, idxTblQName, null);
        IndexUpdateInfo ui = (IndexUpdateInfo) ii;
        String failReportProcedure = ui.getReportProcedure();
        if (failReportProcedure != null) {
            // The five parameters are filled by recordFailedUpdate: rowid, status, comment, user
            // string and session id.
            String sql = "call "+failReportProcedure+"(?, ?, ?, ?, ?)";
            pstmtRecordFailure = ch.getConnection().prepareStatement(sql);
        }
        if (ui.isCheckDuplicate()) {
            initDuplicateSearch(ch, ui);
            if (failReportProcedure != null) {
                initPstmtCdIdToRowId();
                initPstmtMarkDuplicate();
            }
        }
    }

    /**
     * On a duplicate, the existing row is flagged and the new row is recorded with status 0 and
     * the duplicate's rid as its comment. The return value is false when no report procedure is
     * configured.
     */
    public boolean prepareUpdate(String rowid, byte[] structure) throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo) ii;
        if (ui.isCheckDuplicate()) {
            String dupRowid = getFirstDuplicate(structure);
            if (dupRowid != null) {
                markDuplicate(dupRowid);
                return recordFailedUpdate(rowid, FAIL_STATUS_DUPLICATE, dupRowid);
            }
        }
        return true;
    }
        
    /**
     * Searches the base table's indexed column against the index structure table. It waits for the
     * result and stops after one hit, so run blocks and at most the first duplicate is returned.
     */
    private void initDuplicateSearch(ConnectionHandler conh, IndexUpdateInfo ui) throws Exception {
        String baseTable = ui.getBaseSchemaName()+"."+ui.getBaseTableName();
        String indexedColumn = ui.getIndexedColumnName();
        String structureTable = ui.getIndexSchemaName()+"."+ui.getIndexTableName();

        JChemSearch jcSearch = new JChemSearch(baseTable, indexedColumn);
        jcSearch.setConnectionHandler(conh);
        // search type 5: duplicate search
        jcSearch.setSearchType(5);
        jcSearch.setStructureTable(structureTable);
        jcSearch.setWaitingForResult(true);
        jcSearch.setMaxResultCount(1);
        this.duplicateSearch = jcSearch;
    }
        
    private void initPstmtCdIdToRowId() throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo) ii;
        Connection conn = ch.getConnection();
        String sql = "SELECT rid FROM "+ui.getIndexSchemaName()+"."+ui.getIndexTableName()+" WHERE cd_id = ?";
        this.pstmtCdIdToRowId = conn.prepareStatement(sql);
    }
    
    private void initPstmtMarkDuplicate() throws Exception {
        IndexUpdateInfo ui = (IndexUpdateInfo) ii;
        Connection conn = ch.getConnection();
        String idxUpdSuspLogTblName = Indexing.generateSuspUpdateTableQName(
                ui.getIndexSchemaName(), ui.getIndexName(), ui.getIndexPartition());
        String sql = "UPDATE "+idxUpdSuspLogTblName+" SET is_duplicate = ? WHERE rid = ?";
        this.pstmtMarkDuplicate = conn.prepareStatement(sql);
    }
    

    /**
     * The bytes become query text through the platform default charset. The first hit's cd_id is
     * looked up in the index table to get its rid. If a cd_id has no matching row, an exception is
     * thrown instead of returning null.
     */
    private String getFirstDuplicate(byte[] queryStructure) throws Exception {
        duplicateSearch.setQueryStructure(new String(queryStructure));
        duplicateSearch.run();
        if (duplicateSearch.getResultCount() == 0) {
            return null;
        }
        int dupCdId = duplicateSearch.getResult(0);
        pstmtCdIdToRowId.setInt(1, dupCdId);
        ResultSet rs = pstmtCdIdToRowId.executeQuery();
        if (rs.next()) {
            return rs.getString(1);
        } else {
            throw new Exception("Ooops! Found duplicate cd_id ("+dupCdId+"), but found no rid");
        }
    }

    /**
     * Sets is_duplicate to 1 on the row in the suspicious-update log table whose rid matches.
     */
    private void markDuplicate(String rowid) throws Exception {
        pstmtMarkDuplicate.setInt(1, 1);
        pstmtMarkDuplicate.setString(2, rowid);
        pstmtMarkDuplicate.execute();
    }

    
    public boolean handleMolFormatException(String rowid, byte[] structure, String userString,
            MolFormatException molFormatException) throws Exception {
        return recordFailedUpdate(rowid, FAIL_STATUS_MOLFORMAT, molFormatException.getMessage());
    }

    /**
     * Returns false without doing anything when no report procedure was prepared, which tells
     * callers that the failure was not recorded.
     */
    private boolean recordFailedUpdate(String rowid, int failStatus, String comment) throws Exception {
        if (pstmtRecordFailure == null) return false;
        IndexUpdateInfo ui = (IndexUpdateInfo) ii;
        pstmtRecordFailure.setString(1, rowid);
        pstmtRecordFailure.setInt(2, failStatus);
        pstmtRecordFailure.setString(3, comment);
        pstmtRecordFailure.setString(4, ui.getUserString());
        pstmtRecordFailure.setString(5, ui.getJcSessionId());
        pstmtRecordFailure.execute();
        return true;
    }
        
    /**
     * Each statement is closed in its own try block, and errors are only printed, so one failure
     * does not stop the other closes or super.close from running.
     */
    public void close(boolean commit) throws SQLException {
        try {
            if (pstmtRecordFailure != null) pstmtRecordFailure.close();
        } catch(Throwable tbl) { tbl.printStackTrace(); }
        try {
            if (pstmtCdIdToRowId != null) pstmtCdIdToRowId.close();
        } catch(Throwable tbl) { tbl.printStackTrace(); }
        try {
            if (pstmtMarkDuplicate != null) pstmtMarkDuplicate.close();
        } catch(Throwable tbl) { tbl.printStackTrace(); }
        super.close(commit);
    }
}
