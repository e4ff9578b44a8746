/*
 * Builds, refreshes and extends the database tables behind a chemical-structure index.
 * createInitIndexTable drops any previous index, records master and index properties, and issues a
 * CREATE TABLE with one numeric column per fingerprint word. buildIndex, updateIndex and addMdDesc
 * then compose a SELECT of a row key plus the indexed column and pass it to indexBySql. indexBySql
 * runs that query once and starts several IndexingThread instances that all read the same
 * ResultSet and share one cd_id counter, joins them, and then creates the id sequence. A failure
 * in any thread stops the remaining threads and is rethrown once all of them have been joined.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.servlets.JChemCached;
import beldetia.jchem.cartridge.servlets.JChemCartTunnel;
import beldetia.jchem.cartridge.servlets.JChemServletBase;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The class has no fields, so state passes between methods only through arguments and the
 * database.
 */
public class JChemCartIndex {

    /**
     * Creates an empty index table and stores its initial properties.
     */
    public static String createInitIndexTable(
        String indexSchemaName, String indexName, String indexPartition,
        String baseSchemaName, String baseTableName, String tablespaceName, String stndzerConfig,
        boolean absoluteStereo, int[] fp_props, String structFpConfigStr,
        String storageClose, String jcPropTableName, boolean haltOnBadFormat, SimpleDateFormat sdf, String tableTypeString) throws Exception {


        // generate the necessary names and SQL statements
        String idxTableQName = Indexing.generateIdxTableQName(indexSchemaName, indexName, indexPartition);

        // An existing index table is locked in exclusive mode before indexDrop below, so other
        // sessions cannot write to it while the old index is removed.
        if (JFunctions.tableExists(idxTableQName)) {
            JFunctions.execDDLStatement("lock table " + idxTableQName + " in exclusive mode");
        }

        Indexing.indexDrop(indexSchemaName, indexName, indexPartition, baseSchemaName, baseTableName);
        Indexing.initMetadataMaybe(indexSchemaName);
        
        // The defaults below come from arrays indexed by this int, so the type string must map to
        // a valid index into them.
        int tableType = JChemCartTunnel.tableTypeStringToInt(tableTypeString);
        
        int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
        int pat_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
        int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];

        // When fp_props is given it overrides all three defaults. Element 0 is a bit count turned
        // into 32-bit words by integer division, so 512 gives 16 and 500 gives 15, which is stored
        // below as 480 bits. Elements 1 and 2 become bits per pattern and pattern length.
        if (fp_props != null) {
            fp_size = fp_props[0] / 32;
            fp_bit = fp_props[1];
            pat_length = fp_props[2];
        }

        ArrayList structFpConfigList = createStructFpConfigList(structFpConfigStr);
        // There is one extra column per 32 structural keys, rounded up: 40 keys give 2 columns, 32
        // keys give 1, and an empty list gives 0.
        int structFpColCount = (int) Math.ceil(structFpConfigList.size() / 32.0);
        StrucFPConfig strucFpConfig = new StrucFPConfig();
        strucFpConfig.setMolStrings(structFpConfigList, true);
        String structFpConfigString = strucFpConfig.getConfig();

        // With 16 fingerprint words and 2 structural-key columns, the table gets cd_fp1 through
        // cd_fp18.
        int totalFpColCount = fp_size + structFpColCount;

        String idxQName = JFunctions.getIdxQName(indexSchemaName, indexName, indexPartition);

        // The master properties map the qualified index name to its property table and its index
        // table, and they are written before the index table is created.
        JcMetaDataFunctions.setMasterProperty(indexSchemaName, "" + idxQName + ".JChemProperties", jcPropTableName);
        JcMetaDataFunctions.setMasterProperty(indexSchemaName, "" + idxQName + ".idxTable", idxTableQName);

        // A standardizer configuration is stored only when one was supplied; otherwise no such
        // property is written.
        if (stndzerConfig != null) {
            JcMetaDataFunctions.setJChemPropertyForIndex(
                jcPropTableName,
                idxTableQName,
                false,
                "standardizerConfig",
                stndzerConfig);
        }

        // create the index table
        StringBuffer stmt_buf = new StringBuffer();
        // cd_id together with the base row's rowid forms the primary key, and rid is also unique,
        // so each base row can appear in the index table at most once.
        stmt_buf.append(
            "CREATE TABLE "
                + idxTableQName
                + "("
                + "cd_id NUMBER(10,0) NOT NULL,"
                + "rid ROWID NOT NULL UNIQUE,"
                + "cd_smiles VARCHAR2("
                + 1000
                + ") NULL,"
                + "cd_formula VARCHAR2(100) NULL,"
                + "cd_molweight FLOAT NULL,"
                + "cd_hash NUMBER(10,0) NOT NULL, "
                + "cd_flags VARCHAR(20), ");

        // A comma goes before every column except the first, because the text already built ends
        // with ", ".
        for (int i = 0; i < totalFpColCount; ++i) {
            if (i > 0) {
                stmt_buf.append(",");
            }
            stmt_buf.append("" + "cd_fp" + (i + 1) + " NUMBER(10,0) NOT NULL");
        }


        stmt_buf.append(", CONSTRAINT ");
        // The constraint name is the table's base name with a _jcp suffix.
        stmt_buf.append(JFunctions.oracleObjectBaseName(idxTableQName));
        stmt_buf.append("_jcp PRIMARY KEY ( cd_id, rid )");

        stmt_buf.append(")");

        // Tablespace and storage clauses are appended only when given, and storageClose is placed
        // inside STORAGE ( ) unchanged.
        if (tablespaceName != null) {
            stmt_buf.append(" TABLESPACE " + tablespaceName);
        }

        if (storageClose != null) {
            stmt_buf.append(" STORAGE (" + storageClose + ")");
        }

        JFunctions.execDDLStatement(stmt_buf.toString());

        String haltOnBadFormatString = "false";
        if (haltOnBadFormat) {
            haltOnBadFormatString = "true";
        }

        // numberOfBits is recomputed from fp_size, so it is always a multiple of 32 even when
        // fp_props held a different bit count.
        String [][] initProperties = new String[][] { 
                { "creationTime", sdf.format(new Date())}, 
                { "updateCounter", "1"},
                { "version", ""+VersionInfo.JCHEM_TABLE_VERSION },
                { "absoluteStereo", String.valueOf(absoluteStereo) },
                { "fingerprint.numberOfBits", ""+(fp_size * 32) },
                { "fingerprint.numberOfOnes", ""+fp_bit },
                { "fingerprint.numberOfEdges", ""+pat_length },
                { "fingerprint.numberOfStrucFPCols", ""+structFpColCount },
                { "fingerprint.structuralKeys", structFpConfigString },
                { "haltOnBadFormat", haltOnBadFormatString },
                { "tableType", String.valueOf( tableType ) } };

        for (int ix = 0; ix < initProperties.length; ix++) {
            JcMetaDataFunctions.setJChemPropertyForIndex(
                    jcPropTableName,
                    idxTableQName,
                    false,
                    initProperties[ix][0],
                    initProperties[ix][1]);
        }

        // The update log table and its sequence are created from the index table name. After them
        // comes a suspended-update log table; updateIndex selects from a table named by
        // Indexing.generateSuspUpdateTableQName for the same index.
        Indexing.createUpdateLogTable(idxTableQName);
        Indexing.createUpdateLogSequence(idxTableQName);

        Indexing.createIdxUpdateSuspendLogTable(indexSchemaName, indexName, indexPartition);
        return idxTableQName;
    }

    /**
     * Commits once after the empty table is set up and again after it has been filled and
     * completed. ch is closed in every case, including failure.
     */
    public static void buildIndex(IndexCreateInfo ii, SimpleDateFormat sdf ) throws Exception {
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(ii);
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            // create the property table if it is missing
            if (!JFunctions.tableExists(ii.getJcpropTableName())) {
                // The property table is created through the cartridge session connection, not
                // through ch's connection.
                ConnectionHandler conh = new ConnectionHandler();
                conh.setConnection(JFunctions.jcSession.getConnection());
                conh.setPropertyTable(ii.getJcpropTableName());
                DatabaseProperties.createPropertyTable(conh);
            }
            
            String idxTblQName = createInitIndexTable(ii.getIndexSchemaName(), ii.getIndexName(), ii.getIndexPartition(),
                    ii.getBaseSchemaName(), ii.getBaseTableName(), ii.getTablespaceName(), ii.getStndzerConfig(),
                    ii.isAbsoluteStereo(), ii.getFpProperties(), ii.getStructFpConfig(),
                    ii.getStorageClose(), ii.getJcpropTableName(), ii.isHaltOnBadFormat(), sdf, ii.getTableType());
            conn.commit();

            // Rows are read with rowid first and structure second. An optional partition clause
            // limits the scan to one partition of the base table.
            String stmt =
                "SELECT rowid, "
                    + ii.getIndexedColumnName()
                    + " FROM "
                    + ii.getBaseSchemaName()
                    + "."
                    + ii.getBaseTableName();
            String tablePartition = ii.getTablePartition();
            if (tablePartition != null) {
                stmt = stmt + " PARTITION (" + tablePartition + ")";
            }
            indexBySql( ch, ii, idxTblQName, stmt );

            Indexing.completeIndexTable(idxTblQName);
            conn.commit();
        } finally {
            ch.close();
        }
    }

    /**
     * structFpConfig is itself an SQL query whose single column holds one key structure per row.
     * Null or empty input returns an empty list without touching the database. Each value becomes
     * a String in the platform default charset, and the statement and result set are closed even
     * when validation throws.
     */
    public static ArrayList createStructFpConfigList(String structFpConfig) throws Exception {
        ArrayList list = new ArrayList();

        if (structFpConfig == null || structFpConfig.length() == 0) {
            return (list);
        }

        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = DbContext.prepareStatement(structFpConfig);
        try {
            rset = ps.executeQuery();
            ResultSetMetaData metaData = rset.getMetaData();
            String errMsg = "Bad structural fingerprint configuration statement: ";
            if (metaData.getColumnCount() != 1) {
                errMsg += " must return exactly one column -- containing a structure";
                throw new IllegalArgumentException(errMsg);
            }

            while (rset.next()) {
                byte[] bytes = JFunctions.readBytes(rset, 1);
                // One null value from readBytes aborts the whole parse with
                // IllegalArgumentException, discarding the rows read so far.
                if (bytes == null) {
                    errMsg += "structure should be of dataype char, varchar,varchar2, lob or long and should not be NULL";
                    throw new IllegalArgumentException(errMsg);
                }
                list.add(new String(bytes));
            }
        } finally {
            DbContext.close(rset, ps);
        }

        return (list);
    }

    /**
     * The TableStatistics flag is the negation of isJchemTable, and the table name is qualified
     * with the index schema.
     */
    public static String getIndexStatistics(FetchIndexStats stats) throws Exception {
        TableStatistics tblStats = new TableStatistics( !stats.isJchemTable() );
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(stats);
        try {
            String tableName = stats.getIndexSchemaName() + "." + stats.getIndexTableName();
            return tblStats.getPrintableStats(ch, tableName);
        } finally {
            ch.close();
        }
    }

    
    /**
     * Reindexes only the base rows whose rowids appear in the suspended-update log for one DML
     * type and session. The two ? placeholders are bound inside indexBySql.
     */
    public static void updateIndex( IndexUpdateInfo indexUpdateInfo ) throws Exception {
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(indexUpdateInfo);
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);

            String idxTblQName = JFunctions.getIdxTableQName(indexUpdateInfo.getIndexSchemaName(), indexUpdateInfo.getIndexName(), null );
            String idxUpdSuspLogTblName = Indexing.generateSuspUpdateTableQName(
                    indexUpdateInfo.getIndexSchemaName(),
                    indexUpdateInfo.getIndexName(),
                    indexUpdateInfo.getIndexPartition());

            // Wrapping the info in IndexUpdateLocalInfo is what makes indexBySql bind dmlType and
            // jcsessionid. An IndexUpdateInfo passed directly would leave both placeholders
            // unbound.
            IndexUpdateLocalInfo idxUpdateLocalInfo = new IndexUpdateLocalInfo( indexUpdateInfo );
            
            String stmt =
                "SELECT rowid, "
                    + indexUpdateInfo.getIndexedColumnName()
                    + " FROM "
                    + indexUpdateInfo.getBaseSchemaName()
                    + "."
                    + indexUpdateInfo.getBaseTableName();
            String tablePartition = indexUpdateInfo.getTablePartition();
            if (tablePartition != null) {
                stmt = stmt + " PARTITION (" + tablePartition + ")";
            }
            stmt += " WHERE rowid IN (SELECT rid FROM " + idxUpdSuspLogTblName + " WHERE dmltype = ? AND jcsessionid = ?)";
            indexBySql( ch, idxUpdateLocalInfo, idxTblQName, stmt );
            
            conn.commit();
        } finally {
            ch.close();
        }
    }

    
    /**
     * Each parameter set parsed from the supplied SQL gets its own descriptor table first. The
     * index table is then read back by cdId and structure through indexBySql.
     */
    public static void addMdDesc(MolDescInfo molDescInfo) throws Exception {
        String idxTableName = molDescInfo.getIndexTableName();
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(molDescInfo); 
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            
            MdParams[] parr = MdParams.instanceArrayFromFullSql(
                    ch.getConnection(), molDescInfo.getMdDescParams());
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            for (int i = 0; i < parr.length; i++) {
                parr[i].createMdTable(mdTableHandler);
            }
            String[] mdNames = new String[parr.length];
            for (int i = 0; i < parr.length; i++) {
                mdNames[i] = parr[i].getMdName();
            }
            
            String sql = "SELECT cdId, " + 
                molDescInfo.getIndexedColumnName() + " FROM " + idxTableName;

            indexBySql( ch, molDescInfo, idxTableName, sql );

        } finally {
            ch.close();
        }
    }

    
    public static void delMdDesc(MolDescInfo molDescInfo) throws Exception {
        String idxTableName = molDescInfo.getIndexTableName();
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            mdTableHandler.deleteMDTable(molDescInfo.getMdDescParams());
        } finally {
            ch.close();
        }
    }

    
    /**
     * A failure while deleting a single table is printed and skipped, so the remaining tables are
     * still tried. An SQLException saying the table is not defined in the property table is
     * swallowed, because it means there are no descriptor tables; any other SQLException is
     * rethrown.
     */
    public static void delAllMdDesc(MolDescInfo molDescInfo) throws Exception {
        String idxTableName = molDescInfo.getIndexTableName();
        ConnectionHandler ch = JChemCartTunnel.getConnectionHandler(molDescInfo);
        try {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            String[] mdTables = mdTableHandler.getMDTables();
            for (int i = 0; i < mdTables.length; i++) {
                String mdTable = mdTables[i];
                try {
                    mdTableHandler.deleteMDTable(mdTable);
                } catch (Throwable tbl) {
                    tbl.printStackTrace();
                }
            }
        } catch (SQLException sqlException) {
            if (sqlException.getMessage().indexOf("is not defined in property table") == -1) {
                throw sqlException;
            } else { 
                // no descriptor tables are defined, so there is nothing to delete
            }
        } finally {
            ch.close();
        }
    }

    /**
     * All threads read rows from the one ResultSet and take cd_id values from one shared counter,
     * so the sequence is created only after every thread has been joined. Parameters are bound
     * only for IndexUpdateLocalInfo, so any other info type must pass a query without
     * placeholders.
     */
    public static void indexBySql( ConnectionHandler ch, IndexingInfo indexingInfo, String idxTblQName, String sql )
    throws Exception {
        
        ArrayList threadList = null;
        ResultSet rs = null;
        // The statement is prepared outside the try, so if preparation fails there is nothing to
        // close.
        PreparedStatement ps = ch.getConnection().prepareStatement(sql);
        
        try {
            if( indexingInfo instanceof IndexUpdateLocalInfo ) {
                IndexUpdateLocalInfo localInfo = (IndexUpdateLocalInfo) indexingInfo;
                ps.setInt( 1, localInfo.getDmlType() );
                ps.setString( 2, localInfo.getJcSessionId() );
            }
            rs = ps.executeQuery();

            IndexCreationHandler.CdIdCounter cdIdCounter = new IndexCreationHandler.CdIdCounter();

            // The thread count comes from the server properties. Each thread gets its own handler
            // but shares rs and cdIdCounter.
            int numIdxThreads = JChemCached.getJChemServerProperties().getIndexingThreadsPerCallEffective();
            threadList = new ArrayList(numIdxThreads);
            try {
                for (int ix = 0; ix < numIdxThreads; ix++) {
                    IndexingThread ith = createIndexingThread(
                            indexingInfo, idxTblQName, rs, cdIdCounter);
                    threadList.add(ith);
                    ith.start();
                }
            } finally {
                // This runs even if creating or starting a thread fails, so threads already
                // started are joined before the exception leaves.
                cleanUpIndexingThreads(threadList);
            }
            // just once:
            recreateSequence( idxTblQName, cdIdCounter.incrementAndGet() );
        } catch( SQLException sqlE ) {
            // On an SQL failure the user name and statement text are traced, and the exception is
            // rethrown unchanged.
            String userName = indexingInfo.getUserInfo().getUserName();
            JChemServletBase.trace( "Failing statement (" + userName + "): " + sql );
            throw sqlE;
        } finally {
            // The result set is closed first, and the statement is closed even if that close
            // throws.
            try {
                if( rs != null ) rs.close();
            } finally {
                ps.close();
            }                
            
        }        
    }

    /**
     * Creates a sequence named after the index table with an _SQ suffix, starting at startValue.
     * indexBySql calls it once, after all of its threads have finished.
     */
    private static void recreateSequence( String idxTableQName, int startValue ) throws Exception {
        JFunctions.execDDLStatement(
            "CREATE SEQUENCE " + idxTableQName
                + "_SQ INCREMENT BY 1 START WITH " + startValue );
    }

    /**
     * IndexCreateInfo gets a creation handler that shares cdIdCounter. IndexUpdateInfo, including
     * IndexUpdateLocalInfo, gets an update handler that does not use the counter. Any other type
     * is rejected with IllegalArgumentException.
     */
    protected static IndexingThread createIndexingThread(
            IndexingInfo indexingInfo, String idxTblQName, ResultSet rs,
            IndexCreationHandler.CdIdCounter cdIdCounter ) throws Exception {
        IndexHandler indexHandler = null;
        if (indexingInfo instanceof IndexCreateInfo) {
            indexHandler = new IndexCreationHandler(
                    indexingInfo, idxTblQName, cdIdCounter );
        } else if (indexingInfo instanceof IndexUpdateInfo) {
            indexHandler = new IndexUpdateHandler(
                    indexingInfo, idxTblQName );
        } else {
            throw new IllegalArgumentException( "Invalid IndexingInfo type: " + indexingInfo.getClass().getName() );
        }
        return( new IndexingThread( indexingInfo, idxTblQName, indexHandler, rs ) );
    }

    /**
     * Joins threads in list order, removing each from the list before its join. When one reports
     * an exception, every thread after it is told to stop and iteration restarts on a fresh
     * iterator; that iterator covers only threads not yet joined, so all are still joined. For
     * example, if A fails among A, B and C, then B and C get setGoOn(false) and are joined in
     * turn. The last exception seen is rethrown wrapped in a RuntimeException.
     */
    private static void cleanUpIndexingThreads( ArrayList threadList ) throws Exception {
        if (threadList == null) {
            // nothing started yet.
            return;
            
        }
        Throwable error = null;
        Iterator iterator = threadList.iterator();
        while( iterator.hasNext() ) {
            IndexingThread ith = (IndexingThread) iterator.next();
            iterator.remove();
            ith.join();
            if( ith.getException() != null ) {                    
                error = ith.getException();
                // stop the other threads
                while( iterator.hasNext() ) {
                    IndexingThread ithToStop = (IndexingThread) iterator.next();
                    ithToStop.setGoOn( false );
                }
                // create a new iterator to go through all the threads
                iterator = threadList.iterator();
            }
        }
        if( error != null ) {
            throw new RuntimeException( error );
        }
    }

    /**
     * A copy of an IndexUpdateInfo that also carries a DML type, starting at 0, with synchronized
     * accessors. indexBySql binds this value as the first query parameter.
     */
    private static class IndexUpdateLocalInfo extends IndexUpdateInfo {

        private int dmlType = 0;
        
        public IndexUpdateLocalInfo( IndexUpdateInfo ui ) {
            super( ui.getBaseSchemaName(), ui.getBaseTableName(),
                    ui.getIndexSchemaName(), ui.getIndexName(), 
                    ui.getIndexPartition(), ui.getIndexTableName(), 
                    ui.getJcpropTableName(), ui.getUserInfo(), 
                    ui.getIndexedColumnName(), ui.getTablePartition(), 
                    ui.isCheckDuplicate(), ui.getReportProcedure(), 
                    ui.getJcSessionId(), ui.getUserString());
        }
        
        public synchronized int getDmlType() {
            return dmlType;
        }
        public synchronized void setDmlType(int dmlType) {
            this.dmlType = dmlType;
        }
    }
}
