/*
 * Backs the cartridge's insert, update and delete procedures for chemical data tables and for the
 * index tables that mirror user tables. Molecule properties are computed remotely: a delimited
 * text message goes to the server through JFunctions, and the reply is parsed into a positional
 * String array. That array holds compressed structure, smiles, formula, molweight, hash, flags,
 * fingerprint words, then user-defined name/value pairs, and its positions drive parameter binding
 * in the generated SQL. Static Hashtables keyed by qualified table name cache cd_structure column
 * types and UserDefColumns; mdFpTable carries descriptor fingerprints from the latest server reply
 * to insertMds. Each successful change ends with a row in the table's update log via storeUpdate
 * and trackUpdate.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.batch.BatchEntryFactory;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.batch.BatchInsertProcessor;
import beldetia.jchem.cartridge.batch.DupCheckEntryFactory;
import beldetia.jchem.cartridge.batch.JCInsertEntryFactory;
import beldetia.jchem.cartridge.batch.MultiMolInsertProcessor;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;
import beldetia.jchem.cartridge.jctable.UserDefColumns;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.cartridge.util.OptUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.SQLName;

import sqlj.runtime.RuntimeContext;

/**
 * Defines some internal procedures used by the JChem DML procedures.
 */
public class JCartDml implements Debug {

    /**
     * Private so no instance is ever made; every member is static and shared by all callers in the
     * session.
     */
    private JCartDml() {
    }

    /**
     * Caches the column type of the cd_structure column, keyed by the
     * qualified name of the chemical data table.
     */
    private static Hashtable cdStructColTypeCache = new Hashtable();
    /**
     * Maps a qualified table name to its UserDefColumns; insertMol and updateMol fill it when a
     * userDefColMap option is given, and insertMolIntoJCTable reads it to bind user-defined column
     * values.
     */
    private static Hashtable userDefColCacheMap = new Hashtable();

    /**
     * Returns the type of the cd_structure column in the given table.
     * @param tableName the name of the table, qualified with the schema.
     */
    private static int getCdStructColType(String tableName) throws Exception {
        // A cache hit returns at once; on a miss, the column type is read from the metadata of a
        // select on cd_structure, without fetching any row.
        Integer t = (Integer)cdStructColTypeCache.get(tableName);
        if (t == null) {
            ResultSet rset = null;
            // The table name is concatenated into the SQL, so callers pass the schema-qualified
            // name that is also the cache key.
            PreparedStatement pstmt = DbContext.prepareStatement("select cd_structure from " + tableName); 
            try {
                rset = pstmt.executeQuery();
                // The value is a java.sql.Types code; callers compare it with CHAR, VARCHAR, CLOB
                // and BLOB to choose how the structure is bound.
                t = new Integer(rset.getMetaData().getColumnType(1));
                // Stored only after the query succeeds, so a failed lookup leaves no entry and the
                // next call queries again.
                cdStructColTypeCache.put(tableName, t);
            } finally {
                DbContext.close(rset, pstmt);
            }
        }
        // On a cache hit no statement is prepared at all.
        return t.intValue();
    }

    /**
     * Empties cdStructColTypeCache. To be used in a testing environment, where
     * the columntype of the cd_structure column can change during the life of
     * the cartridge instance.
     */
    public static void clearCdStructColTypeCache() {
        // After clearing, the next getCdStructColType call for each table goes back to the
        // database.
        cdStructColTypeCache.clear();
    }
    
    /**
     * Removes a record from the cdStructColTypeCache. To be used in a testing 
     * environment, where the columntype of the cd_structure column can change 
     * during the life of the cartridge instance.
     */
    public static void delCdStructColTypeCacheEntry(String tableName) {
        // Only the given key is dropped; entries for other tables keep their cached type.
        cdStructColTypeCache.remove(tableName);
    }

    /**
     * Loaded lazily by perfectSearchInBatch on its first call and reused afterwards.
     */
    static Class blockingClientClass;
    
    /**
     * Builds a blocking perfect search request and passes it to
     * <code>JChemServerClient</code>.
     */
    private static byte[] perfectSearchInBatch(String queryStructure,
        String querySmiles, String absStereo, String stdrConfig, 
        PreparedStatement ps, String tblSchema, 
        String tblName, String colName, String jpName) throws Exception {

        // An empty query returns the bytes of "null", the same answer insertSingleMol reads as no
        // duplicate found, so no server call is made.
        if ( queryStructure == null || queryStructure.length() == 0 || queryStructure.equalsIgnoreCase("null") )
            return "null".getBytes("US-ASCII");
        
        // The request is built in a fixed order: "perfect;", the absolute stereo flag, "true;",
        // the optional standardizer XML between markers, the query after {QUERY_START}, null
        // compare options and the parameter terminator.
        StringBuffer inputData = new StringBuffer();
        inputData.append("perfect;");
        inputData.append(absStereo).append(";");
        inputData.append("true;");
        // With no standardizer configuration, the marked XML section is left out entirely rather
        // than sent empty.
        if ( stdrConfig != null )
            inputData.append("{STRDXML_START}").append(stdrConfig).append("{STRDXML_STOP}");
        inputData.append("{QUERY_START}").append(queryStructure);
        inputData.append("{COMPARE_OPTS_BEGIN}null{COMPARE_OPTS_END}");
        inputData.append("{end_JChem_SOAP_params}__");
        // The entry factory turns rows of ps, the stored structures sharing the query's hash, into
        // batch entries compared against querySmiles.
        BatchEntryFactory entryFactory = new DupCheckEntryFactory( tblSchema + "." + tblName, tblSchema, tblName, colName, true, querySmiles ); 
        // No processor is given, and both size limits are 10000000.
        BatchInfo batchInfo = new BatchInfo( ps, entryFactory, null, 
            10000000, 
            10000000 );
        // The assignment inside the conditional stores the class in the static field, so
        // Class.forName runs only once per session.
        JChemServerClient client =
            JcsClientImplRepos.getClient(blockingClientClass == null ?
            blockingClientClass = classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient") :
            blockingClientClass );
        // On a normal return, the server's reply bytes are handed back unchanged to
        // insertSingleMol.
        try {
            return client.call( "search", inputData.toString().getBytes("US-ASCII"), batchInfo );
        }
        catch( DuplicateEntryException duplicateEntryException ) {
            // A duplicate reported by exception is turned into the matching cd_id as text; for
            // example cd_id 42 becomes the bytes of "42", which the caller treats as not "null".
            return String.valueOf(duplicateEntryException.getCdId()).getBytes("US-ASCII");
        }
    }
    
    /**
     * PERSISTENCE FUNCTION Inserts a molecule into a user index table.
     * 
     * @param molStr the molecule string to be indexed
     * @param rid rowid of the indexed row in string form
     */
    public static void insertMolIntoIndexTable( String molStr, String idxSchema, String idxName, String idxPartition, 
        String tblSchema, String tblName, String rid ) throws Exception {
        
        // Profile points are taken only while JFunctions.profiling is on; they mark the start of
        // each stage.
        if (JFunctions.profiling) {
            JFunctions.newProfilePoint();
        }
        // A null name means there is no index table for this index or partition, and the call
        // returns without writing anything.
        String idxTblQName = JFunctions.getIdxTableQName( idxSchema, idxName, idxPartition );
        if ( idxTblQName == null )
            return;
        
        // Index tables are not JChem tables; false makes the metadata lookups below read
        // index-table settings.
        boolean isJChemTable = false;
        String jpName = JcMetaDataFunctions.getPropertyTableName( idxSchema, idxName, idxPartition );
        // While updates are suspended, the row id is logged with code 0 (updateMolIndexTable logs
        // 1) instead of being indexed.
        if ( Indexing.isIdxUpdateSuspended( idxSchema, idxName, idxPartition ) ) {
            Indexing.logSuspendedIdxUpdate( idxSchema, idxName, idxPartition, rid, 0 );
            return;
        }

        // fp_props[0] is the fingerprint bit count, which createEmptyMolProps uses to size its
        // array; the first three entries are also sent to the server.
        int[] fp_props = JFunctions.getFpPropsFromJP(jpName, idxTblQName, isJChemTable);
        String stdrConfig = JFunctions.getStandardizerConfig(jpName, idxTblQName, isJChemTable);
        int nrStructFPCols = JFunctions.getNumStructFpCols(jpName, idxTblQName, isJChemTable);
        String structFPConfig = JFunctions.getStructFpConfig(jpName, idxTblQName, isJChemTable);

        if (JFunctions.profiling) {
            JFunctions.newProfilePoint();
        }
        String[] molprops = null;
        // Empty molecules get placeholder properties and skip the server round trip.
        if (isEmptyMol(molStr)) {
            molprops = createEmptyMolProps(fp_props, nrStructFPCols);
        }
        else {
            ArrayList mdNames = JcMetaDataFunctions.
                getMolDescNames(idxTblQName, false, jpName);
            // Index tables are never compressed and carry no user flags or user-defined columns,
            // so false and nulls are passed.
            molprops = getMolPropsFromServlet(molStr, false, stdrConfig, 
                fp_props, nrStructFPCols, structFPConfig, null, null, 
                idxTblQName, jpName, false, mdNames);
        }

        if (JFunctions.profiling) {
            JFunctions.newProfilePoint();
        }
        // Get the next cd_id
        int cdId = -1;
        // The new cd_id comes from the sequence named after the index table with an _SQ suffix.
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(idxTblQName).append("_SQ.nextval FROM dual");
        String sql = buffer.toString();

        PreparedStatement ps = null;
        ResultSet rset = null;
        
        ps = JFunctions.jcSession.prepareStatement(sql);
        try {
            rset = ps.executeQuery();
            // The result of next() is not checked; the sequence query returns exactly one row.
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            JFunctions.close(rset, ps);
        }

        // Insert the molecule into the  table
        StringBuffer stmt_buf = new StringBuffer();

        // Values go in by position: cd_id, rid, then molprops[1] onward; molprops[0], the
        // structure, is not stored in the index table.
        stmt_buf.append("INSERT INTO ").append(idxTblQName).append(" VALUES(?, ?, ");
        // Adds one marker per molprops entry after index 0; for a 24-entry array that gives 23
        // markers plus the two for cd_id and rid.
        for (int i = 0; i < molprops.length - 1; i++) {
            if (i > 0)
                stmt_buf.append(",");
            stmt_buf.append(" ?");
        }
        stmt_buf.append(")");
        
        ps = JFunctions.jcSession.prepareStatement(stmt_buf.toString());

        try {
            // molpropIdx starts at 1 to skip the structure, while paramIdx starts at 1 for cd_id.
            int molpropIdx = 1, paramIdx = 1;
            ps.setInt(paramIdx++, cdId); // cd_id
            ps.setString(paramIdx++, rid); // rid
            // A smiles longer than the column's display size is stored as null rather than making
            // the insert fail.
            if (molprops[molpropIdx] != null && 
                molprops[molpropIdx].length() > getSmilesColLength( idxTblQName ))
               molprops[molpropIdx] = null;
            ps.setString(paramIdx++, molprops[molpropIdx++]); // cd_smiles
            ps.setString(paramIdx++, molprops[molpropIdx++]); // cd_formula
            // A missing molweight is written as SQL NULL of type FLOAT.
            if (molprops[molpropIdx] == null)
               ps.setNull( paramIdx, Types.FLOAT );
            else
               ps.setFloat(paramIdx, Float.parseFloat(molprops[molpropIdx]));  // cd_molweight
            // Both indexes advance after the if/else so either branch keeps them in step.
            molpropIdx++; paramIdx++;
            // The hash must parse as an int; empty-molecule props hold "0" here.
            ps.setInt(paramIdx++, Integer.parseInt(molprops[molpropIdx++])); // cd_hash
            // With null user flags, the result is the server's flags, or null when they are empty.
            String flags = combineFlags(molprops[molpropIdx++], null);
            ps.setString(paramIdx++, flags); // cd_flags
            // The remaining entries are fingerprint words, each bound as an int to the next cd_fp
            // column.
            for (; molpropIdx < molprops.length;)
                ps.setInt(paramIdx++, Integer.parseInt(molprops[molpropIdx++])); // cd_fps ...
            
            if (JFunctions.profiling) {
                JFunctions.newProfilePoint();
            }
            ps.executeUpdate();
        } finally {
            // The statement is closed whether or not the insert succeeded.
            JFunctions.closeStatement(ps);
            ps = null;
        }

        // Writes the descriptor fingerprints now held in mdFpTable for the new cd_id.
        insertMds(idxTblQName, cdId);
        
        if (JFunctions.profiling) {
            JFunctions.newProfilePoint();
        }

        // Mode 2 records "Insert:" followed by the cd_id in the index table's update log.
        storeUpdate(idxTblQName, 2, cdId, jpName, false);
        
        if (JFunctions.profiling) {
            JFunctions.newProfilePoint();
        }
    }

    /**
     * Creates the property array of a molecule, which will be inserted to
     * represent the given record, if the structure (molStr) is empty. It is
     * called by insertMolIntoIndexTable() and insertMol().
     *
     * @param fpProps the fingerprintprops array. Its elements will be used at
     *   calculating the size of the fingerprint inserted into the table.
     * @param nrStructFPCols number of fingerprints to be created from the base
     *   fingerprint.
     * @return the ready for inserting array of molecule properties
     */
    private static String[] createEmptyMolProps(int[] fpProps, int nrStructFPCols) {
        // numBits is the fingerprint length in bits, taken from fp_props[0].
        int numBits = fpProps[0];
        // translateBitCountToIntCount gives how many int slots hold numBits bits.
        int intCount = JFunctions.translateBitCountToIntCount(numBits);

        // Six fixed slots (structure, smiles, formula, molweight, hash, flags) come first, then
        // the fingerprint words and the structural fingerprint columns.
        String[] molprops = new String[6 + intCount + nrStructFPCols];
        // A fixed placeholder structure text goes in slot 0 and is stored as the structure of the
        // empty record.
        molprops[0] = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
        // A single space stands in for the smiles.
        molprops[1] = " ";
        // Every later slot, flags included, is "0", so the numeric parsing during binding succeeds
        // and the fingerprint bits are all clear.
        for (int ix = 2; ix < molprops.length; ix++)
            molprops[ix] = String.valueOf(0);
        return molprops;
    }

    /**
     * Inserts a molecule into a standard table.
     * <p>
     * The first parameter may be a single molecule string, or a select statement,
     * whose result is a rowset of molecule strings. In the latter case, with
     * duplicate checking, the molecules in the result set are inserted one by one.
     * The cd_id values are collected in an ArrayList internally.
     * @param molStr  
     *      String representation of the molecule (mol/sdf/smiles)
     *      or select statement
     * @param tblName 
     *      name of the chemical data table
     * @param jcptName
     *      name of the jchemproperties table
     * @param dupChk 
     *      'TRUE' if duplicate structures should be refused
     *      'FALSE' otherwise 
     * @param hod 
     *      'TRUE' if cartridge should raise exception upon duplicate structure
     *         insertion
     *      'FALSE' otherwise
     * @param options
     *      Currently supported options: flags, haltOnBadFormat, userDefColMap 
     */
    public static ARRAY insertMol(String molStr, String tblName, String jcptName,
        String dupChk, String hod, String options ) throws Exception {
        // Filled by one of the three insert paths below and returned to SQL as an ARRAY.
        int[] cdIdArray = null;

        // The owner schema qualifies the CD_ID_ARRAY type used for the returned array.
        String installSchema = DbContext.getCartOwnerSchema();
        // A null or empty property table name defaults to JChemProperties.
        if (jcptName == null || jcptName.equals(""))
            jcptName = "JChemProperties";
        // Rejected before any database work; a null or empty name can't be split or qualified.
        if (tblName == null || tblName.length() == 0) {
            throw new IllegalArgumentException("Invalid table name: '" + tblName
                    + "'");
        }
        
        // SQLName is used to get the current schema
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        // Built with an empty name only to read the session's current schema.
        SQLName sqlName = new SQLName("", (OracleConnection) conn);

        String tblSchema = null;
        String qualifTblName = tblName;
        // "SCOTT.MOLS" splits into tblSchema "SCOTT" and tblName "MOLS", with qualifTblName left
        // as given; a bare "MOLS" is prefixed with the current schema.
        int dotPos = tblName.indexOf('.');
        if (dotPos == -1) {
            tblSchema = sqlName.getSchema();
            qualifTblName = sqlName.getSchema() + "." + tblName; 
        } else {
            tblSchema = tblName.substring(0, dotPos);
            tblName = tblName.substring(dotPos + 1);
        }
        // The existence check runs before any property-table lookup that depends on the table.
        if (!JFunctions.tableExists(qualifTblName))
            throw new IllegalArgumentException("Table '" + qualifTblName
                + "' does not exists");

        // checkTableVersion runs against the property table before any settings are read from it.
        JFunctions.checkTableVersion(jcptName, qualifTblName);
        
        // Stores the Oracle API descriptor object for an array of integers (used
        // for the
        // the return value)
        ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(installSchema
            + ".CD_ID_ARRAY", conn);

        // The table's fingerprint, standardizer and stereo settings are read in JChem-table mode
        // (true).
        int[] fp_props = JFunctions.getFpPropsFromJP(jcptName, qualifTblName, true);
        int nrStructFPCols = JFunctions.getNumStructFpCols(jcptName, qualifTblName, 
            true);
        String structFPConfig = JFunctions.getStructFpConfig(jcptName, qualifTblName, 
            true);
        String stdrConfig = null;
        stdrConfig = JFunctions.getStandardizerConfig(jcptName, qualifTblName, true);
        String absoluteStereo = JFunctions.getAbsStereoFlag(jcptName, qualifTblName, true, null);
        
        // Compression stays on unless option.structureCompressionDisabled is "true".
        boolean compressTarget = getCompressTarget(jcptName);
        // The registration code is only passed on to insertMolMulti.
        String regCode = getRegCode(jcptName);

        // Parse options
        String[] allowedOptions = { 
            "flags", "haltOnBadFormat", "userDefColMap"
        };
        // Only the three listed option names are allowed.
        JcOptions jcOptions = new JcOptions( allowedOptions, options );
        
        String flags = jcOptions.getStringValue("flags");

        // Defaults to true, so bad structures abort the insert unless the caller turns this off.
        boolean haltOnBadFormat = jcOptions.getBoolValue( "haltOnBadFormat", true );

        String userDefColMapString = jcOptions.getStringValue( "userDefColMap" );
        // When user-defined columns are mapped, a UserDefColumns entry is made ready for this
        // table before any row is inserted.
        if (userDefColMapString != null) {
            UserDefColumns userDefColCache = (UserDefColumns)userDefColCacheMap.
                get( qualifTblName );
            if ( userDefColCache == null ) {
                userDefColCache = new UserDefColumns( qualifTblName, jcptName );
                userDefColCacheMap.put( qualifTblName, userDefColCache );
            } else {
                String cachedJcpTabName = userDefColCache.getJchemPropTableName();
                // A cached entry built for a different property table is replaced, so values are
                // bound with the current table's column info.
                if (!cachedJcpTabName.equals(jcptName)){
                    userDefColCache = new UserDefColumns( qualifTblName, jcptName );
                    userDefColCacheMap.put( qualifTblName, userDefColCache );
                }
            }
        }
        
        // The descriptor names decide which descriptor configurations go into the server message.
        ArrayList mdNames = JcMetaDataFunctions.
            getMolDescNames(qualifTblName, true, jcptName);
        
        // A molStr starting with SELECT in any case is run as a query yielding structures;
        // anything else is taken as molecule text.
        if (molStr != null && molStr.toUpperCase().startsWith("SELECT")) {

            // cd_ids are gathered in 4096-int chunks kept in a list, and the chunks are merged
            // once the rows run out.
            final int ARRAY_SIZE = 4096;
            ArrayList arrayList = null;
            int[] intArray = null;
            int arrayIx = 0;
            PreparedStatement ps = null;
            ResultSet rset = null;

            try {
                // The caller's select is prepared as given and must return the structure column.
                ps = JFunctions.jcSession.prepareStatement(molStr);
                
                // Inserts the molecules one by one, checking duplicates
                if (dupChk != null && dupChk.equalsIgnoreCase("TRUE")) {
                    // With duplicate checking, each row goes through its own duplicate search and
                    // insert instead of the server batch.
                    rset = ps.executeQuery();
                    try {
                       ResultSetMetaData rsmd = rset.getMetaData(); 
                       // A second column is refused, because only column 1 is read as the
                       // structure.
                       if ( rsmd.getColumnCount() > 1) {
                           throw new RuntimeException("The select statement defined at the " +
                           "first parameter of the insert_mol procedure should contain only " +
                           "the structure column.");
                       }
                       arrayList = new ArrayList();
                       intArray = new int[ARRAY_SIZE];
                       arrayIx = 0;
                       while (rset.next()) {
                    
                           // A null column gives a null structure, which isEmptyMol treats as
                           // empty.
                           byte[] bytes = JFunctions.readBytes(rset, 1);
                           String structure = null;
                           if ( bytes != null )
                           	structure = new String( bytes, "ASCII" );  
                           
                           // Tested once and reused, since the flag affects both property creation
                           // and whether the duplicate check runs.
                           boolean isEmptyMol = isEmptyMol(structure);
                    
                           String[] molProps = null;
                           try {
                               if (isEmptyMol) {
                                   molProps = createEmptyMolProps(fp_props, nrStructFPCols);
                               } else {
                                   molProps = getMolPropsFromServlet(
                                      structure, compressTarget, stdrConfig, fp_props, nrStructFPCols, structFPConfig, flags, userDefColMapString,  tblSchema + "." + tblName, jcptName, true, mdNames);
                               }
                           } catch (Exception e) {
                               // Errors whose message contains "Bad structure:" skip the row when
                               // haltOnBadFormat is false; every other error is rethrown.
                               if (e.getMessage().indexOf("Bad structure:") > -1) {
                                   if (haltOnBadFormat)
                                       throw e;
                                   // skip badly formatted structures
                                   continue;
                               } else {
                                   throw e;
                               }
                           }
        
                           // For example 512 fingerprint bits give 512/32 = 16 words, plus 2
                           // structural columns, so 18 cd_fp columns.
                           int fpCount = fp_props[0] / 32 + nrStructFPCols;
        
                           String l_dupCheck; 
                           // Empty molecules never get a duplicate check, so repeated empty rows
                           // are all inserted.
                           if ( isEmptyMol ) {
                               l_dupCheck = "false";
                           } else {
                               l_dupCheck = dupChk;
                           }
                               
                           // Returns -1 when a duplicate was skipped, and such ids are not
                           // collected.
                           int cdId = insertSingleMol(molProps, tblSchema, tblName,
                               jcptName, absoluteStereo, stdrConfig, fpCount, l_dupCheck, 
                               hod, flags, haltOnBadFormat);

                           if (cdId != -1) {
                               // When the current chunk is full it is stored and a new one
                               // started; 5000 ids leave one full chunk and 904 in intArray.
                               if (arrayIx == ARRAY_SIZE) {
                                   arrayList.add(intArray);
                                   intArray = new int[ARRAY_SIZE];
                                   arrayIx = 0;
                               }
                               intArray[arrayIx++] = cdId;
                           }
                       } // while (rset.next())
                    } finally {
                       // Closed here and nulled so the outer finally does not close them a second
                       // time.
                       JFunctions.close(rset, ps);
                       rset = null;
                       ps = null;
                    }
                    
                    // For 5000 ids the result has 1*4096 + 904 slots; the full chunk fills 0..4095
                    // and the partial chunk starts at 4096.
                    int fullArrayCount = arrayList.size();
                    cdIdArray = new int[fullArrayCount * ARRAY_SIZE + arrayIx];
        
                    for (int ix = 0; ix < fullArrayCount; ix++) {
                       int[] source = (int[])arrayList.get(ix);
                       System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE, ARRAY_SIZE);
                    }
                    System.arraycopy(intArray, 0, cdIdArray, fullArrayCount * ARRAY_SIZE, arrayIx);
                
                } else {
                // If duplicate check is not enabled, then insert in batch
                   cdIdArray = insertMolPropsBatchFromServlet(tblSchema, 
                       tblName, ps, compressTarget, stdrConfig, fp_props, flags, 
                       nrStructFPCols, structFPConfig, haltOnBadFormat, userDefColMapString, 
                       jcptName, mdNames);
                }
            } finally {
               // Closes the statement used by the batch path; in the duplicate-check path both are
               // already null.
               JFunctions.close(rset, ps);
            }
        }
        else { // molecule string
            // Single-string inserts don't support skipping bad structures, so haltOnBadFormat
            // false is refused before any server call.
            if (!haltOnBadFormat)
                throw new IllegalArgumentException(
        "Will always abort on badly formatted structures when inserted one-by-one.");
            // The molecule text may hold several molecules, and insertMolMulti returns one cd_id
            // per inserted record.
            cdIdArray = insertMolMulti(molStr, tblSchema, 
                tblName, jcptName, compressTarget, absoluteStereo, stdrConfig, fp_props,
                nrStructFPCols, structFPConfig, regCode, dupChk, hod, flags, haltOnBadFormat, userDefColMapString,
                mdNames);
        }

        // Exactly one id is logged as "Insert:" with its cd_id; any other count, zero included, is
        // logged as "Inserts".
        if (cdIdArray.length == 1)
            storeUpdate(qualifTblName, 2, cdIdArray[0], jcptName, true);
        else 
            storeUpdate(qualifTblName, 1, 0, jcptName, true);

        // The int array becomes an SQL array of the cartridge's CD_ID_ARRAY type on the same
        // connection.
        ARRAY result = new ARRAY(arraydesc, conn, cdIdArray);

        return result;
    }

    /**
     * Tests whether the molecule string defines an "empty" molecule
     * (null, empty string or "null"). Empty molecules are not sent to the
     * server for processing.
     */
    public static boolean isEmptyMol(String molStr) {
        // The "null" match is case-sensitive here, unlike the equalsIgnoreCase test in
        // perfectSearchInBatch.
        return molStr == null || molStr.length() == 0 || molStr.equals("null");
    }

    /**
     * Inserts the molecules of a molecule string into the table. The
     * properties are calculated by the server and the result is processed
     * by a <code>MultiMolInsertProcessor</code>.
     * @param molStr  
     *      the molecule string
     * @param tblSchema
     *      schema of the chemical data table
     * @param tblName 
     *      name of the chemical data table
     * @param compressTarget
     *      true, if the structure should be stored compressed in the table
     * @param dupChk 
     *      'TRUE' if duplicate structures should be refused
     *      'FALSE' otherwise 
     * @param hod 
     *      'TRUE' if cartridge should raise exception upon duplicate structure
     *         insertion
     *      'FALSE' otherwise
     */
    public static int[] insertMolMulti( String molStr, String tblSchema,
        String tblName, String jcptName, boolean compressTarget, String absoluteStereo, 
        String stdrConfig, int[] fp_props, int nrStructFPCols, String structFPConfig, 
        String regCode, String dupChk, String hod, 
        String flags, boolean haltOnBadFormat, String userDefColMap, ArrayList mdNames) throws Exception
    {
        // One column per 32 fingerprint bits plus the structural fingerprint columns.
        int fpCount = fp_props[0] / 32 + nrStructFPCols;
        String qualifTableName = tblSchema + "." + tblName;

        // An empty input inserts one placeholder record straight away, with no server call and no
        // duplicate check.
        if ( isEmptyMol( molStr ) ) {
            String[] molProps = createEmptyMolProps(fp_props, nrStructFPCols);
            int cdId = JCartDml.insertMolIntoJCTable(qualifTableName, molProps, fpCount, flags);
            if (cdId != -1)
                return new int[] { cdId };
            else
                return new int[0];
        }
        
        StringBuffer message = new StringBuffer(); // Message for the server
        
        // The server reads compression as the three-letter token "tru" or "fls".
        String compress = "fls";
        if (compressTarget)
            compress = "tru";
        // Layout: request name, standardizer XML, {STRDXML_STOP}, "tru", compression token, the
        // molecule text and {STRUCTURE_END}; the order must match what the server parses.
        message.append("getMolProps").append(stdrConfig).append("{STRDXML_STOP}tru")
               .append(compress)
               .append(molStr).append("{STRUCTURE_END}");
        
        // The three fingerprint properties, separated by semicolons, are followed by the
        // structural column count.
        message.append(fp_props[0]).append(";").append(fp_props[1]).append(";")
           .append(fp_props[2]);
        message.append(";").append(nrStructFPCols).append(";");
        // A null flags value is written as the text "null" by StringBuffer.append.
        message.append("true;").append(flags); 
        message.append("{STRFPCONFIG_START}").append(structFPConfig);
        // As with flags, a null map is sent as the text "null" between the markers.
        message.append("{USERDEFCOLMAP_START}").append(userDefColMap);
        message.append("{USERDEFCOLMAP_STOP}");
              
        // The table type is sent between its own markers.
        int tableType = JcMetaDataFunctions.getTableType(jcptName, 
            qualifTableName, true);
        message.append("{TABLE_TYPE_START}").append(tableType);
        message.append("{TABLE_TYPE_STOP}");        

        // Cleared before the round trip so descriptor fingerprints from an earlier molecule are
        // not carried over.
        mdFpTable.clear();
        
        // For each descriptor, its name and configuration follow {MOLDESC_NAME} and
        // {MOLDESC_CONFIG}.
        message.append("{MOLDESC_INFO_START}");
        Iterator iter = mdNames.iterator();
        while ( iter.hasNext() ) {
            String mdName = (String) iter.next();
            String mdConfig = JcMetaDataFunctions.
                getMolDescsConf(qualifTableName, false, jcptName, mdName);
            message.append("{MOLDESC_NAME}").append(mdName);
            message.append("{MOLDESC_CONFIG}").append(mdConfig);
        }
        message.append("{MOLDESC_INFO_STOP}");
      
        // The record terminator follows the descriptor section.
        message.append("{JCARTMIS~CRECORD_STOP}" // db
                    + "__");
                                
        // The reply comes back as raw bytes and is handed whole to the processor.
        byte[] result = JFunctions.sendAndRecBytes("misc", message.toString().getBytes("US-ASCII"), null);
        // The processor does the inserts and applies the duplicate and bad-format rules given
        // here.
        MultiMolInsertProcessor insertProcessor = 
            new MultiMolInsertProcessor( tblSchema, tblName, fpCount, 
                flags, jcptName, absoluteStereo, stdrConfig, dupChk, hod, haltOnBadFormat ); 
        insertProcessor.process( result );
        // Returns the ids the processor collected.
        return insertProcessor.getCdIdArray();
    }
	
    /**
     * Inserts a single molecule into the table, checking for duplicates
     * first if requested.
     * 
     * @param dupChk 
     *      'TRUE' if duplicate structures should be refused
     *      'FALSE' otherwise 
     * @param hod 
     *      'TRUE' if cartridge should raise exception upon duplicate structure
     *         insertion
     *      'FALSE' otherwise
     * @return the cd_id of the new row, or -1 if a duplicate was skipped
     */
    public static int insertSingleMol(String[] molProps, String tblSchema,
        String tblName, String jcptName, String absoluteStereo, String stdrConfig, int fpCount,
        String dupChk, String hod, String flags, 
        boolean haltOnBadFormat ) throws Exception {

        // Stays null unless the duplicate check runs.
        PreparedStatement ps = null;

        // check structure duplicates if flag is TRUE
        if (dupChk != null && dupChk.equalsIgnoreCase("TRUE")) {
            // check whether the structure is already in the table or not
            int hashCodeValue = Integer.parseInt( molProps[4] );
            StringBuffer stmt = new StringBuffer("");
            stmt.append("select cd_id, cd_smiles from ");
            stmt.append(tblSchema + "." + tblName);
            stmt.append(" where cd_hash = ?");
            ps = JFunctions.jcSession.prepareStatement(stmt.toString());
            ps.setInt(1, hashCodeValue);
            try {
                // A chiral flag in the user's flags forces absolute stereo for this search only.
                if (OptUtil.isChiralFlagSet( flags ))
                    absoluteStereo = "true";
                // The structure in molProps[0] is the query, with its smiles in molProps[1].
                byte[] duplicated = perfectSearchInBatch(molProps[0], 
                    molProps[1], absoluteStereo, stdrConfig, ps, tblSchema, tblName, "cd_structure", 
                    jcptName);
                // The reply is decoded with the platform's default charset.
                String dup = new String(duplicated);
                // Any reply other than "null" means at least one stored row matched.
                if (!dup.equals("null")) {
                    String message = " structure exists! cd_id(s): "
                            + dup.substring(0, dup.length() - 1) + ", structure: "
                            + molProps[0];
                    // With hod TRUE the duplicate aborts the call with an exception; otherwise it
                    // is traced and -1 returned so the caller skips it.
                    if (hod != null && hod.compareToIgnoreCase("TRUE") == 0) {
                        throw new Exception(message);
                    } else {
                        JFunctions.trace(message);
                        return -1;
                    }
                }
            } finally {
               // Released in finally, so the statement is handed back even when the search or the
               // duplicate exception fails.
               JFunctions.jcSession.releaseStatement(ps);
            }
        }
        // Reached when checking is off or no duplicate was found.
        return insertMolIntoJCTable(tblSchema + "." + tblName, molProps, fpCount, flags);
    }
    
    /**
     * This is a helper function of insertSingleMol. the task of the function is
     * basically inserting data into a table.
     */
    public static int insertMolIntoJCTable( 
        String qualifTblName, String[] molProps, int fpCount,
        String flags ) throws Exception 
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Holds -1 until the sequence query succeeds.
        int cdId = -1;
        String structure = molProps[0];
        byte[] cdStructureBytes = null;
        // A null or literal "null" structure leaves the bytes null, and the empty-structure bytes
        // are bound instead.
        if ( structure != null && ! structure.equals("null") ) {
            cdStructureBytes = structure.getBytes( "ASCII" );
        }

        // get next id value
        String stmt = 
            "SELECT " + qualifTblName + "_SQ.nextval FROM dual";               
        // Takes the next value of the table's _SQ sequence as the new cd_id.
        ps = JFunctions.jcSession.prepareStatement(stmt);
        try {
            rs = ps.executeQuery();
            rs.next();
            cdId = rs.getInt(1);
        } finally {
            JFunctions.close(rs, ps);
        }

        // prepare insert statement and insert data
        StringBuffer colList = new StringBuffer();
        // Column order must match the VALUES list built below: eight fixed columns, the cd_fp
        // columns, then the user-defined columns.
        colList.
            append("cd_id, cd_structure, cd_smiles, ").
            append("cd_formula, cd_molweight, cd_hash, ").
            append("cd_flags, cd_timestamp");
        for (int i = 0; i < fpCount; i++)
            colList.append( ", cd_fp" + (i + 1) );
        
        // User-defined entries start after the six fixed slots and fpCount words; with fpCount 18
        // and 28 entries, pairs start at 24 and tagCount is 2.
        int userDefColStartIdx = 6 + fpCount;   
        int tagCount = (molProps.length-userDefColStartIdx)/2;
        // Each pair's name slot becomes the column name in the list.
        for (int ix = 0; ix < tagCount; ix++) 
            colList.append( ", " + molProps[userDefColStartIdx + ix*2] ); 

        // The cached column type decides both the VALUES form and how the structure is bound.
        int cdStructColType = getCdStructColType( qualifTblName );
        StringBuffer sbuf = 
            new StringBuffer("INSERT INTO ");
        sbuf.append(qualifTblName).append(" (").append(colList.toString()).append(") ");
        // For LOB columns with content, an empty locator is inserted, and the structure is written
        // after the row exists.
        if (cdStructColType == Types.CLOB && cdStructureBytes != null) {
            sbuf.append(" VALUES(?, empty_clob(), ?, ?, ?, ?, ?, SYSDATE");
        }
        else if (cdStructColType == Types.BLOB && cdStructureBytes != null) {
            sbuf.append(" VALUES(?, empty_blob(), ?, ?, ?, ?, ?, SYSDATE");
        }
        else {
            // Otherwise the structure is the second bound parameter, and cd_timestamp always gets
            // SYSDATE.
            sbuf.append(" VALUES(?, ?, ?, ?, ?, ?, ?, SYSDATE");
        }
        
        // append fingerprint and user defined columns
        for (int i = 0; i < fpCount; i++)
            sbuf.append(", ?");
        // One extra marker per user-defined column, after the fingerprint markers.
        for (int i = 0; i < tagCount; i++) 
            sbuf.append(", ?");
        
        sbuf.append(")");
        ps = JFunctions.jcSession.prepareStatement(sbuf.toString());
        try {
            // molpropsIdx starts at 1 because slot 0, the structure, is bound separately.
            int molpropsIdx = 1, paramIdx = 1;        // index in molProps
                        
            ps.setInt( paramIdx++, cdId );  // 1 - cd_id
            // With no structure bytes, a fixed empty-structure value is bound whatever the column
            // type.
            if ( cdStructureBytes == null ) {
               ps.setBytes( paramIdx++, JFunctions.EMPTY_STRUCTURE_AS_BYTES );  // 2 - structure
            } else {
               // Character columns get the text; LOB columns bind nothing here, so paramIdx is not
               // advanced and the next markers stay aligned.
               switch (cdStructColType) {
                  case Types.CHAR:
                  case Types.VARCHAR: {
                     ps.setString( paramIdx++, structure );
                     break;
                  }
                  default:
                     if (cdStructColType == Types.CLOB ||
                         cdStructColType == Types.BLOB) break;
                     // Structures over 2000 bytes are bound as a stream, shorter ones directly as
                     // bytes.
                     if ( cdStructureBytes.length > 2000 ) {
                        ByteArrayInputStream bais = new ByteArrayInputStream( cdStructureBytes );
                        ps.setBinaryStream( paramIdx++, bais, cdStructureBytes.length );
                     } else {
                        ps.setBytes( paramIdx++, cdStructureBytes );
                     }
               }
            }
            
            // A null smiles becomes a single space; one longer than the column becomes null.
            if (molProps[molpropsIdx] == null) 
               molProps[molpropsIdx] = " ";
            else if ( molProps[molpropsIdx].length() > getSmilesColLength( qualifTblName ))
               molProps[molpropsIdx] = null;      
            // molProps[1] is the same slot as molpropsIdx at this point.
            ps.setString(paramIdx, molProps[1]);    // 3 - smiles
            paramIdx++; molpropsIdx++;
            String cdFormula = null;
            // A null, "null" or blank formula is stored as SQL NULL.
            if ( molProps[molpropsIdx] != null && ! molProps[molpropsIdx].equals("null") && molProps[molpropsIdx].trim().length() > 0 )
               cdFormula = molProps[molpropsIdx];
            ps.setString(paramIdx, cdFormula);     // 4 - formula
            paramIdx++; molpropsIdx++;
            if (molProps[molpropsIdx] == null)
               ps.setNull( paramIdx, Types.FLOAT );
            else
               ps.setFloat(paramIdx, Float.parseFloat(molProps[molpropsIdx]));      // 5 - mw
            paramIdx++; molpropsIdx++;
            // The hash must parse as an int, or the insert fails.
            ps.setInt(paramIdx, Integer.parseInt(molProps[molpropsIdx])); // 6 - hashcode
            paramIdx++; molpropsIdx++;
            
            // The server's flags come first, with the user's flags appended.
            flags = combineFlags(molProps[molpropsIdx], flags);
            if ( flags == null ) {
                ps.setNull( paramIdx, Types.VARCHAR );
            } else {
                ps.setString(paramIdx, flags);            // 7 - flags
            }
            molpropsIdx++;  paramIdx++;  
            
            // Fingerprint words run up to the start of the user-defined pairs.
            for (; molpropsIdx < userDefColStartIdx;)
                ps.setInt( paramIdx++, Integer.parseInt(molProps[molpropsIdx++]) ); // n - cd_fps...
            
            // Each value is bound through the cached UserDefColumns, which knows the column's SQL
            // type.
            for (int ix = 0; ix < tagCount; ix++) {
                String colName = molProps[userDefColStartIdx + ix*2];
                String stringValue = molProps[userDefColStartIdx + ix*2 + 1];
                UserDefColumns userDefCols = (UserDefColumns)userDefColCacheMap.
                    get( qualifTblName );
                // No cache entry for the table means the values can't be bound, so the insert is
                // refused.
                if (userDefCols == null){
                    throw new IllegalArgumentException(
                        "No info on user defined columns for table '" + qualifTblName + "'" );
                }
                userDefCols.setValue( colName, stringValue, ps, paramIdx++ );
            }
            ps.executeUpdate();
            
            // LOB content is written after the row exists, located by cdId.
            if (cdStructureBytes != null) {
                switch (cdStructColType) {
                   case Types.BLOB: {
                      JCFunctionsBlob.insert( qualifTblName, cdStructureBytes, cdId );
                      break;
                   }
                   case Types.CLOB: {
                      JCFunctionsClob.insert( qualifTblName, structure, cdId );
                      break;
                   }
                }
            }
            
            // Descriptor rows are written only after the main row succeeds.
            insertMds(qualifTblName, cdId);
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            if (tbl instanceof SQLException) {
                JFunctions.jcSession.invalidate(sbuf.toString());
            }
            throw new SQLException( "Statement '" + sbuf.toString() 
                + "' failed for structure '" + structure + "': " + tbl );
        } finally {
            // Release errors are only printed so they don't hide the result or the first error.
            try {
              JFunctions.jcSession.releaseStatement(ps);
            }
            catch (Throwable tbl) {
              tbl.printStackTrace();
            }
        }
        
        return cdId;
    }
    
    private static void insertMds(String qualifTblName, int cdId) 
        throws Exception {
        // Each mdFpTable entry becomes one row in that descriptor's table; an empty map writes
        // nothing.
        Iterator iterator = mdFpTable.keySet().iterator();
        
        while (iterator.hasNext()) {
            String mdName = (String) iterator.next();
            byte[] mdData = (byte[]) mdFpTable.get(mdName);
            
            String mdTable = JcMetaDataFunctions.
                getMDTableName(qualifTblName, mdName );
            // Each row holds the cd_id and the fingerprint data.
            String sql = "INSERT INTO " + mdTable + " ( CD_ID, MD_DATA )" +
                " VALUES ( ?, ? )";
            
            PreparedStatement ps1 = DbContext.prepareStatement(sql);
            try {
                ps1.setInt(1, cdId);
                // The fingerprint is bound as a byte array by setObject.
                ps1.setObject(2, mdData);
                ps1.executeUpdate();
            }
            finally {
                DbContext.closeStatement(ps1);
            }            
        }
    }
    
    
    /**
     * Some operations (insert, update) supplies a flags parameter
     * which could be null. The final value of the flags is equal
     * to the flags generated by the calculate flags processor
     * appended with the flags supplied by the user, if any.
     * @param calcFlags
     * @param flags
     * @return combined flags
     */
    private static String combineFlags(String calcFlags, String flags) {
        // Calculated "A" with user "B" gives "AB"; "" with null gives null; null with "B" gives
        // "B".
        String newFlags = null;
        
        if (calcFlags != null && calcFlags.length() > 0) {
            newFlags = calcFlags;
        }
        
        // User flags are appended even when empty, so "" with no calculated flags gives "".
        if (flags != null && flags.length() >= 0) {
           if (newFlags != null) {
             newFlags = newFlags + flags;  // appending flags supplied by the user
           } else {
              newFlags = flags;
           }
        }
        
        return newFlags;
    }
    
    /**
     * Gets the properties of a molecule from the server,
     * using method "getMolPropsSingle" of call "misc".
     * @param molStr
     *     molecule string
     * @param compressTarget
     *     tells whether the molecule string is stored compressed or not
     * @param stdrConfig
     *     Standardizer configuration XML
     * @param fp_props
     *     fingerprint properties
     * @param nrStructFPCols
     *     the number of structural fingerprint columns
     * @param structFPConfig
     *     fingerprint config xml
     * @param flags
     *     flags supplied by the user, may be null
     * @param idxTblQName
     *     qualified name of the table
     * @param jcptName 
     *     name of the jchemproperties table
     * @param isJChemTable 
     *     describes whether the table is a JChem table or an index table
     * @param mdNames 
     *     list of MoleculeDescriptor names associated with the table
     * @return the molecule properties as parsed by parseMolProps()
     */
    private static String[] getMolPropsFromServlet(String molStr, 
       boolean compressTarget, String stdrConfig, int[] fp_props, int nrStructFPCols, String structFPConfig,
       String flags, String userDefColMapString, String idxTblQName, String jcptName, 
       boolean isJChemTable, ArrayList mdNames) throws Exception {

        // The same message layout as insertMolMulti, but for a single molecule, read back as text.
        StringBuffer message = new StringBuffer(); // Message for the server
        // A missing standardizer configuration is sent as an empty string rather than "null".
        if (stdrConfig == null) stdrConfig = "";

        String compress = "fls";
        if (compressTarget)
            compress = "tru";
        
        message.append("getMolPropsSingle").append(stdrConfig).append("{STRDXML_STOP}tru")
           .append(compress)
           .append(molStr).append("{STRUCTURE_END}");
           
        message.append(fp_props[0]).append(";").append(fp_props[1]).append(";")
           .append(fp_props[2]);
        message.append(";").append(nrStructFPCols).append(";");
        // Null flags are appended as the text "null".
        message.append("true;").append(flags); 
        message.append("{STRFPCONFIG_START}").append(structFPConfig);
        message.append("{USERDEFCOLMAP_START}").append(userDefColMapString);
        message.append("{USERDEFCOLMAP_STOP}");
              
        int tableType = JcMetaDataFunctions.getTableType(jcptName, 
            idxTblQName, isJChemTable); 
        message.append("{TABLE_TYPE_START}").append(tableType);
        message.append("{TABLE_TYPE_STOP}");        

        // Cleared so that after parseMolProps the table holds only this molecule's descriptor
        // fingerprints, which insertMds then writes.
        mdFpTable.clear();
        
        message.append("{MOLDESC_INFO_START}");
        Iterator iter = mdNames.iterator();
        while ( iter.hasNext() ) {
            String mdName = (String) iter.next();
            String mdConfig = JcMetaDataFunctions.
                getMolDescsConf(idxTblQName, false, jcptName, mdName);
            message.append("{MOLDESC_NAME}").append(mdName);
            message.append("{MOLDESC_CONFIG}").append(mdConfig);
        }
        message.append("{MOLDESC_INFO_STOP}");
      
        message.append("{JCARTMIS~CRECORD_STOP}" // db
                     + "__");

        String mprops = null;
        // The reply is read as text and parsed below.
        mprops = JFunctions.sendAndRec("misc", message.toString(), null);
      
        return parseMolProps(mprops);
    }
    
    /**
     * Parses the server's answer into an array of: compressed structure,
     * smiles, formula, molweight, hash code, flags, fingerprint words, then
     * user defined column name/value pairs. Molecule descriptor fingerprints
     * are stored in mdFpTable.
     */
    public static String[] parseMolProps(String mprops) {
        // Expected reply: optional compressed structure and {COMPR_STRUCTURE_END}, smiles and
        // {STRUCTURE_END}, formula and {FORMULA_END}, molweight and {MOLWEIGHT_END}, then
        // "hash;flags;fp words", optional user values, optional descriptor records.
        ArrayList propList = new ArrayList();
        String prop = null; 
        int idxStructureStart = 0;
        // Without the compressed-structure marker, the smiles segment starts at index 0.
        int idxComprStructEnd = mprops.indexOf("{COMPR_STRUCTURE_END}");
        if (idxComprStructEnd != -1) {
            idxStructureStart = 
                idxComprStructEnd + "{COMPR_STRUCTURE_END}".length();
        }
        int idxStructureEnd = mprops.indexOf("{STRUCTURE_END}");
        // The JFunctions length constants skip past each end marker to where the next field
        // starts.
        int idxFormulaStart = idxStructureEnd + JFunctions.CTRL_STRUCTURE_END_LENGTH;
        int idxFormulaEnd = mprops.indexOf("{FORMULA_END}");
        int idxMolweightStart = idxFormulaEnd + JFunctions.CTRL_FORMULA_END_LENGTH;
        int idxMolweightEnd = mprops.indexOf("{MOLWEIGHT_END}");
        int idxHashCodeStart = 
            idxMolweightEnd + JFunctions.CTRL_MOLWEIGHT_END_LENGTH;
        // The hash and fingerprint segment runs to the end of the reply unless user-defined values
        // follow it.
        int idxHashCodeEnd = mprops.length();
        int userDefValuesStart = mprops.indexOf("{USERDEFVALUES_START}");
        if (userDefValuesStart != -1) {
            idxHashCodeEnd = userDefValuesStart;
            userDefValuesStart += "{USERDEFVALUES_START}".length();
        }
        int userDefValuesEnd = mprops.length();
        int fromIndex = idxHashCodeEnd;
        // Descriptor records are searched for only after the hash segment, and where found they
        // also end the user-value section.
        int mdFpRecordsStart = mprops.indexOf("{MOLDESC_NAME}", fromIndex);
        if ( mdFpRecordsStart != -1 ) {
            userDefValuesEnd = mdFpRecordsStart;
            mdFpRecordsStart += "{MOLDESC_NAME}".length();
        }
        
        int mdFpRecordsEnd = mprops.length();
        
        // collect the strings
        if (idxComprStructEnd != -1) {
            // Slot 0 is the text before the compressed-structure marker, or null when there is
            // none or it reads "null".
            prop = mprops.substring(0, idxComprStructEnd);
            if (prop == null || prop.equalsIgnoreCase("null"))
               prop = null;
        }
        
        propList.add(prop);
        // Slot 1 is the smiles; a "null" in any case becomes Java null, as for formula and
        // molweight.
        prop = mprops.substring(idxStructureStart, idxStructureEnd);
        if (prop == null || prop.equalsIgnoreCase("null"))
               prop = null;
        propList.add(prop);
        prop = mprops.substring(idxFormulaStart, idxFormulaEnd);
        if (prop == null || prop.equalsIgnoreCase("null"))
               prop = null;
        propList.add(prop);
        prop = mprops.substring(idxMolweightStart, idxMolweightEnd);
        if (prop == null || prop.equalsIgnoreCase("null"))
               prop = null;
        propList.add(prop);
        String hashCodePlusFPs = mprops.substring(idxHashCodeStart, idxHashCodeEnd);
        // StringTokenizer skips empty tokens, so "hash;flags;fp..." needs a real token in each
        // field.
        StringTokenizer st = new StringTokenizer(hashCodePlusFPs, ";");
        prop = st.nextToken(); // hash code
        propList.add(prop);
        prop = st.nextToken();
        // The server sends "-" for no flags, which becomes null in slot 5.
        if (prop.equals("-"))    // flags, replace it with null
           propList.add(null);
        else
           propList.add(prop);
        prop = st.nextToken(); // first word of the fingerprint
        propList.add(prop);
        
        // The remaining tokens are further fingerprint words.
        while (st.hasMoreTokens()) {
            prop = st.nextToken();
            if (prop == null || prop.equalsIgnoreCase("null"))
               prop = null;
            propList.add(prop);
        }

        // add property names and values to the propList
        if (userDefValuesStart != -1) {
           String userDefValues = mprops.substring(userDefValuesStart, userDefValuesEnd);
           int currIdx = 0;
           
           // step by step we're parsing propname/propvalue pairs
           while (currIdx < userDefValues.length()) {
              // Pairs are "name=len;value": "C1=3;abcC2=;" gives C1 = "abc" and C2 = null, since
              // an empty length just skips the ';'.
              int colNameEnd = userDefValues.indexOf( (int)'=', currIdx );
              String colName = userDefValues.substring( currIdx, colNameEnd );
              currIdx = colNameEnd + 1;

              int valueLengthEnd = userDefValues.indexOf( (int)';', currIdx );
              String colValue = null;
              if (valueLengthEnd > currIdx) {
                  // length of the next property value string is stored here
                  String valueLengthString = userDefValues.substring(currIdx, valueLengthEnd);
                  // The length tells how many characters to take, so a value may itself contain
                  // '=' or ';'.
                  int valueLength = (Integer.valueOf(valueLengthString)).intValue();
                  currIdx = valueLengthEnd + 1;
                  colValue = userDefValues.substring(currIdx, currIdx + valueLength);
                  currIdx += valueLength;
              } else {
                 currIdx += 1;
              }
              
              // Name and value go into consecutive slots, which is the layout insertMolIntoJCTable
              // reads.
              propList.add(colName);
              propList.add(colValue);
           }
        }
        
        if (mdFpRecordsStart != -1) {
            String mdFpRecords = mprops.substring(mdFpRecordsStart, mdFpRecordsEnd);
            StringTokenizer mdFpRecordTokenizer = 
                new StringTokenizer( mdFpRecords, "{MOLDESC_NAME}" );
            
            while (mdFpRecordTokenizer.hasMoreTokens()) {
                String mdFpRecord = mdFpRecordTokenizer.nextToken();
                
                // Each record is "name{MOLDESC_FP}data"; the name becomes the key and the
                // converted data the value.
                int pos = mdFpRecord.indexOf("{MOLDESC_FP}");
                int nEnd = pos;
                int fpStart = pos + "{MOLDESC_FP}".length();
                String mdName = mdFpRecord.substring(0, nEnd);
                String mdFpString = mdFpRecord.substring(fpStart);
                
                mdFpTable.put(mdName, 
                    JCartUtil.mdDataStringToBytes( mdFpString ) );
            }
        }
        
        // Hash, flags and fingerprint words stay Strings; callers parse them while binding.
        return (String[]) propList.toArray(new String[propList.size()]);
    }

    /** mdFpTable stores fingerprints created for molecule descriptors.
     *  Key is the molecule descriptor name and value is the fingerprint data.
     */    
    private static Hashtable mdFpTable = new Hashtable();
    
    /**
     * Gets properties from the server and inserts the molecules. Used in batch calls
     */
    private static int[] insertMolPropsBatchFromServlet(String tblSchema,
            String tblName, PreparedStatement pstmt, boolean compressTarget, String stdrConfig,
            int[] fp_props, String flags, int nrStructFPCols, 
            String structFPConfig, boolean haltOnBadFormat, String userDefColMapString, 
            String jcptName, ArrayList mdNames) throws Exception {

        // A missing standardizer configuration is sent as an empty string.
        if (stdrConfig == null) stdrConfig = "";
        
        String comprTarget = "fls";
        if (compressTarget) 
            comprTarget = "tru";
        
        StringBuffer message = new StringBuffer();
        message.append(stdrConfig);
        // The batch settings end with haltOnBadFormat, so the server decides whether bad rows are
        // skipped.
        message.append("{STRDXML_STOP}tru").append(comprTarget)
                .append(fp_props[0]).append(";").append(fp_props[1]).append(";")
                .append(fp_props[2]).append(";").append(nrStructFPCols).append(";").append(flags)
                .append(";").append(haltOnBadFormat);
        message.append("{STRFPCONFIG_START}").append(structFPConfig);
        message.append("{USERDEFCOLMAP_START}").append(userDefColMapString);
        message.append("{USERDEFCOLMAP_STOP}");

        int tableType = JcMetaDataFunctions.getTableType(jcptName, 
            tblSchema + "." + tblName, true); 
        message.append("{TABLE_TYPE_START}").append(tableType);
        message.append("{TABLE_TYPE_STOP}");
        
        // Cleared before the round trip, as in the other server calls.
        mdFpTable.clear();
        
        message.append("{MOLDESC_INFO_START}");
        Iterator iter = mdNames.iterator();
        while ( iter.hasNext() ) {
            String mdName = (String) iter.next();
            String mdConfig = JcMetaDataFunctions.
                getMolDescsConf(tblSchema + "." + tblName, false, jcptName, mdName);
            message.append("{MOLDESC_NAME}").append(mdName);
            message.append("{MOLDESC_CONFIG}").append(mdConfig);
        }
        message.append("{MOLDESC_INFO_STOP}");

        // The request name, record terminator and separator come first, then the settings and the
        // parameter terminator.
        String initServlet = 
            "getMolPropsBatch" + // call to init servlet
             "{JCARTMIS~CRECORD_STOP}" + // db
             "__" +
             message.toString() + "{end_JChem_SOAP_params}" +
             "__";

        // For example 1024 bits give 32 words, plus 2 structural columns, so 34.
        int fpCount = fp_props[0] / 32 + nrStructFPCols;
                        
        // The processor inserts each result the server returns and collects the cd_ids.
        BatchInsertProcessor batchProcessor = new BatchInsertProcessor( 
            tblSchema, tblName, fpCount, flags ); 
        
        // Rows of the caller's select are read through JCInsertEntryFactory, with both limits at
        // 100000.
        BatchInfo batchInfo = new BatchInfo( pstmt, new JCInsertEntryFactory(), 
            batchProcessor, 100000, 100000 );
        // The text reply is not used; the ids come from the processor.
        JFunctions.sendAndRec( "misc", initServlet, batchInfo );
        
        return batchProcessor.getCdIdArray();
    }

    /**
     * Returns the length of the smiles column, defined in the chemical data
     * table. 
     */
    private static int getSmilesColLength( String qualifTblName ) throws SQLException {
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        PreparedStatement pstmt = null;

        StringBuffer buffer = new StringBuffer("SELECT cd_smiles"); 
        // "WHERE 1 = 2" returns no rows, so only the column metadata is read.
        buffer.append(" FROM ").append(qualifTblName).append(" WHERE 1 = 2");
        String sql = buffer.toString();

        pstmt = JFunctions.jcSession.prepareStatement( sql );
        try {
            rs = pstmt.executeQuery();
            rsmd = rs.getMetaData();
            // The display size is used as the longest smiles that can be stored.
            return rsmd.getColumnDisplaySize( 1 );
        }
        catch (SQLException sqlE) {
            // Any SQLException yields 1000, so a failed lookup does not stop the insert or update.
            if (sqlE.getErrorCode() == 904) {
                return 1000;
            }
            return 1000;
        } finally {
            JFunctions.close(rs, pstmt);
        }
    }

    /**
     * Gets the registration code from the "registration.code" global
     * JChem property.
     */
    private static String getRegCode(String jc_name) throws Exception {
        // Returns whatever the global property holds, null included.
        return JcMetaDataFunctions.getGlobalJchemProperty(jc_name, "registration.code");
    }

    /**
     * Determines whether parameter option.structureCompressionDisabled in the
     * jchemproperties is set to true (results false) or not (results true).
     * @param jc_name jcptName, the table name is derived from this.
     */
    private static boolean getCompressTarget(String jc_name) throws Exception {
        String noCompress = JcMetaDataFunctions.getGlobalJchemProperty(jc_name,
                "option.structureCompressionDisabled");
        // A missing property keeps compression on; only "true" in any case turns it off.
        if (noCompress == null)
            return true;
        return !noCompress.equalsIgnoreCase("true");
    }
    
    /**
     * PERSISTENCE FUNCTION Updates a molecule in a user index table.
     * 
     * @param molStr molfile of the updated chemical structure
     * @param idxSchema schema of the index
     * @param idxName name of the index without schema
     * @param idxPartition partition of the index to be updated
     *         (can be null)
     * @param tblSchema
     * @param tblName name of the user table WITHOUT schema
     * @param rid rowid in string form
     */   
    public static void updateMolIndexTable(String molStr, String idxSchema,
        String idxName, String idxPartition, String tblSchema, String tblName, 
        String rid) 
        throws Exception
    {
        // Follows the same steps as insertMolIntoIndexTable, but rewrites the existing row located
        // by rid.
        String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
        if (idxTblQName == null)
            return;
            
        boolean isJChemTable = false;
        String jpName = JcMetaDataFunctions.getPropertyTableName( idxSchema, idxName, idxPartition );
        // Suspended updates are logged with code 1 and not applied.
        if (Indexing.isIdxUpdateSuspended(idxSchema, idxName, idxPartition)) {
            Indexing.logSuspendedIdxUpdate( idxSchema, idxName, idxPartition, rid, 
                1 );
           return;
        }
        
        int[] fp_props = JFunctions.getFpPropsFromJP(jpName, idxTblQName, isJChemTable);
        String stdrConfig = JFunctions.getStandardizerConfig(jpName, idxTblQName, isJChemTable);
        // The literal false matches isJChemTable, since this is always an index table.
        int nrStructFPCols = JFunctions.getNumStructFpCols(jpName, idxTblQName, false);
        String structFPConfig = JFunctions.getStructFpConfig(jpName, idxTblQName, false);

        String[] molprops = null;
        // An empty molecule gets placeholder properties and skips the server.
        if (isEmptyMol(molStr)) {
            molprops = createEmptyMolProps(fp_props, nrStructFPCols);
        }
        else {
            ArrayList mdNames = JcMetaDataFunctions.
                getMolDescNames(idxTblQName, false, jpName);
            molprops = getMolPropsFromServlet(molStr, false, stdrConfig, fp_props, nrStructFPCols, structFPConfig, null, null, idxTblQName, jpName, false, mdNames);
        }

        StringBuffer stmt_buf = new StringBuffer();
        // Fingerprint columns are counted from the array: 24 entries give cd_fp1 to cd_fp18.
        stmt_buf.append("UPDATE ").append(idxTblQName)
                .append(" SET cd_smiles = ?, cd_formula = ?, cd_molweight = ?, ");
        
        stmt_buf.append("cd_hash = ?, cd_flags = ?");
        for (int i = 0; i < molprops.length - 6; i++)
            stmt_buf.append(", cd_fp" + (i + 1) + " = ?");
        stmt_buf.append(" WHERE rid = ?");
        
        PreparedStatement ps = null;
        
        ps = JFunctions.jcSession.prepareStatement(stmt_buf.toString());
        try {
            int molpropsIdx = 1, paramIdx = 1;
            
            // A smiles longer than the column is stored as null.
            if (molprops[molpropsIdx] != null && 
               molprops[molpropsIdx].length() > getSmilesColLength(idxTblQName))
               molprops[molpropsIdx] = null;

            // Both branches bind the slot's value, null or not.
            if (molprops[molpropsIdx] == null)
               ps.setString(paramIdx, null);  //    cd_smiles
            else
               ps.setString(paramIdx, molprops[molpropsIdx]);  //    cd_smiles
            molpropsIdx++; paramIdx++;
            ps.setString(paramIdx, molprops[molpropsIdx]);  //    cd_formula
            molpropsIdx++; paramIdx++;
            if (molprops[molpropsIdx] == null)
               ps.setNull( paramIdx, Types.FLOAT ); //    cd_molweight
            else   
               ps.setFloat(paramIdx, Float.parseFloat(molprops[molpropsIdx]));  //    cd_molweight
            molpropsIdx++; paramIdx++; 
            ps.setInt(paramIdx, Integer.parseInt(molprops[molpropsIdx])); // cd_hash
            molpropsIdx++; paramIdx++;
            // Only the server's flags are stored; index tables take no user flags.
            String flags = combineFlags(molprops[molpropsIdx], null);
            ps.setString(paramIdx, flags );   // cd_flags
            molpropsIdx++; paramIdx++;
            // Binds each fingerprint word as an int, in column order.
            for (; molpropsIdx < molprops.length;)
               ps.setInt(paramIdx++, Integer.parseInt(molprops[molpropsIdx++])); // for cd_fps
            // The rid is the last parameter, for the WHERE clause.
            ps.setString(paramIdx++, rid); // for where
            

         
            ps.execute();
        } catch (Exception exc) {
            // The statement text is traced before the error is rethrown.
            JFunctions.trace("Statement " + stmt_buf + " failed.");
            throw exc;
        } finally {
            // Release errors are ignored so they don't replace an earlier exception.
            try { JFunctions.jcSession.releaseStatement(ps); } catch (Exception e) { }
        }

        int cdId = -1;
        ResultSet rset = null;

        // Get the cd_id of the updated row
        ps = JFunctions.jcSession.prepareStatementNoCache(
           "SELECT cd_id FROM " + idxTblQName + " WHERE rid = ?");
        // The cd_id is read back because the update log names rows by cd_id, not rid.
        try {
            ps.setString(1, rid);
            rset = ps.executeQuery();
            // next() is not checked; the row updated above is expected to exist.
            rset.next();
            cdId = rset.getInt(1);
        } finally {
            JFunctions.close(rset, ps);
        }

        // Mode 0 logs "Update:" followed by the cd_id.
        storeUpdate( idxTblQName, 0, cdId, jpName, false );
    }

    /**
     * PERSISTENCE FUNCTION Updates a molecule in a standard table.
     * 
     * @param newStr molfile string of the updated chemical structure
     * @param tblName name of the chemical data table
     * @param cd_id value of ChemData ID column
     * @param JCPName jchemproperty table name to be used
     * @param options currently supported option: flags
     * @return 0 if function call was successful, 1 otherwise
     */
    public static int updateMol(String newStr, String tblName, int cd_id,
        String JCPName, String options) throws Exception {
        
        // Defaults to JChemProperties, as insertMol does.
        if (JCPName == null || JCPName.equals(""))
            JCPName = "JChemProperties";
        // SQLName is used to get the current schema
        Connection conn = JFunctions.jcSession.getConnection();
        SQLName sqlName = new SQLName("", (OracleConnection) conn);

        String tblSchema = null;
        String qualifTblName = tblName;
        // Splits a qualified name the same way as insertMol.
        int dotPos = tblName.indexOf('.');
        if (dotPos == -1) {
            tblSchema = sqlName.getSchema();
            qualifTblName = tblSchema + "." + tblName; 
        } else {
            tblSchema = tblName.substring(0, dotPos);
            tblName = tblName.substring(dotPos + 1);
        }
        // The version check receives the qualified name in upper case.
        JFunctions.checkTableVersion(JCPName, qualifTblName.toUpperCase());
        
        int[] fp_props = JFunctions.getFpPropsFromJP(JCPName, qualifTblName, true);
        final int nrStructFPCols = JFunctions.getNumStructFpCols(JCPName, qualifTblName, 
           true);
        String structFPConfig = JFunctions.getStructFpConfig(JCPName, qualifTblName, 
           true);
        
        String stdrConfig = null;
        stdrConfig = JFunctions.getStandardizerConfig(JCPName, qualifTblName, true);

        boolean compressTarget = getCompressTarget(JCPName);

        // Parse options
        String[] allowedOptions = {"flags"};
        // Only "flags" is listed as an allowed option.
        JcOptions jcOptions = new JcOptions( allowedOptions, options );
        // Null when the option is absent.
        String flags = jcOptions.getStringValue("flags");

        // When a map is given, the UserDefColumns cache is prepared the same way as in insertMol.
        String userDefColMapString = jcOptions.getStringValue( "userDefColMap" );
        if (userDefColMapString != null) {
            UserDefColumns userDefColCache = (UserDefColumns)userDefColCacheMap.
                get( qualifTblName );
            if ( userDefColCache == null ) {
                userDefColCache = new UserDefColumns( qualifTblName, JCPName );
                userDefColCacheMap.put( qualifTblName, userDefColCache );
            } else {
                String cachedJcpTabName = userDefColCache.getJchemPropTableName();
                if (!cachedJcpTabName.equals(JCPName)) {
                    userDefColCache = new UserDefColumns( qualifTblName, JCPName );
                    userDefColCacheMap.put( qualifTblName, userDefColCache );
                }
            }
        }
        ArrayList mdNames = JcMetaDataFunctions.
            getMolDescNames(qualifTblName, true, JCPName);
        // The new structure always goes to the server; there is no empty-molecule shortcut here.
        String[] molProps = getMolPropsFromServlet(newStr, compressTarget, stdrConfig, fp_props, nrStructFPCols, structFPConfig, flags, userDefColMapString, tblSchema + "." + tblName, JCPName, true, mdNames);

        //update the chemical structure
        StringBuffer sbuf = new StringBuffer("UPDATE ");
        sbuf.append(qualifTblName).
           append(" SET cd_timestamp = SYSDATE, ");
        sbuf.append("cd_smiles = ?, ");

        // LOB columns get an empty locator now, and their content is written after the update.
        final int cdStructColType = getCdStructColType( qualifTblName );
        if (cdStructColType == Types.CLOB) {
            sbuf.append(" cd_structure = empty_clob(), ");
        }
        else if (cdStructColType == Types.BLOB) {
            sbuf.append(" cd_structure = empty_blob(), ");
        }
        else {
            sbuf.append(" cd_structure = ?, ");
        }
        sbuf.append("cd_formula = ?, cd_molweight = ?, ").
           append("cd_hash = ?, ").
           append("cd_flags = ?");
        // Must equal the number of fingerprint words the server returned, or parameter binding
        // goes out of step.
        int fpCount = fp_props[0] / 32 + nrStructFPCols;
        for (int i = 0; i < fpCount; i++)
          sbuf.append(", cd_fp" + (i + 1) + " = ?");
        sbuf.append(" WHERE cd_id = ?");

        PreparedStatement ps = null;
        ps = JFunctions.jcSession.prepareStatement(sbuf.toString());
        try {
            try {
                int paramIdx = 1, molpropsIdx = 1;
                
                // An overlong smiles is stored as null.
                if (molProps[molpropsIdx] != null && 
                    molProps[molpropsIdx].length() > getSmilesColLength( qualifTblName ))
                    molProps[molpropsIdx] = null;
                 ps.setString(paramIdx, molProps[molpropsIdx]);  // cd_smiles
                 paramIdx++; molpropsIdx++;
                 // When the server returns a compressed structure, that text replaces newStr and
                 // is what gets stored.
                 String comprStructure = molProps[0];
                 if (comprStructure != null) // COMPR_STRUCTURE
                    newStr = comprStructure;
                 byte[] newStructBytes = newStr.getBytes("ASCII");
                 // Binding follows insertMolIntoJCTable: text for character columns, nothing for
                 // LOBs, a stream above 2000 bytes and plain bytes otherwise.
                 switch (cdStructColType) {
                    case Types.CHAR:
                    case Types.VARCHAR: {
                       ps.setString( paramIdx++, newStr );
                       break;
                    }
                    default:
                      if (cdStructColType == Types.CLOB ||
                          cdStructColType == Types.BLOB) break;
                      if ( newStructBytes.length > 2000 ) {
                         ByteArrayInputStream bais = new ByteArrayInputStream( newStructBytes );
                         ps.setBinaryStream( paramIdx++, bais, newStructBytes.length );
                      } else {
                         ps.setBytes( paramIdx++, newStructBytes );
                      }
                  }

                 ps.setString(paramIdx, molProps[molpropsIdx]);  // cd_formula
                 paramIdx++; molpropsIdx++;
                 if (molProps[molpropsIdx] == null)
                    ps.setNull( paramIdx, Types.FLOAT ); //    cd_molweight
                 else   
                    ps.setFloat(paramIdx, Float.parseFloat(molProps[molpropsIdx]));  //    cd_molweight
                 paramIdx++; molpropsIdx++; 
                 ps.setInt(paramIdx, Integer.parseInt(molProps[molpropsIdx])); // cd_hash
                 paramIdx++; molpropsIdx++;
                // The server's flags come first, with the user's flags appended.
                flags = combineFlags(molProps[molpropsIdx], flags);
                if ( flags == null ) {
                    ps.setNull( paramIdx, Types.VARCHAR );
                } else {
                    ps.setString(paramIdx, flags );  // cd_flag
                }
                molpropsIdx++; paramIdx++;
                // Binds each fingerprint word as an int, in column order.
                for (; molpropsIdx < molProps.length;)
                   ps.setInt( paramIdx++, Integer.parseInt(molProps[molpropsIdx++]) ); // for cd_fps
                // cd_id is the last parameter, for the WHERE clause.
                ps.setInt(paramIdx++, cd_id); // for where
                ps.executeUpdate();

                // LOB content is written after the row update; a false result returns 1 before the
                // update log is written.
                switch (cdStructColType) {
                    case Types.BLOB: {
                       if (!JCFunctionsBlob.update( qualifTblName, newStructBytes, cd_id )) return 1;
                       break;
                    }
                    case Types.CLOB: {
                       if (!JCFunctionsClob.update( qualifTblName, newStr, cd_id ))
                           return 1;
                    }
                }
            }
            catch (Exception e) {
                // The failing statement and the call's arguments are traced; an SQLException also
                // drops the cached statement.
                JFunctions.trace("Statement " + sbuf + " failed: newStr=" + newStr
                        + ", tblName=" + tblName + ", id=" + cd_id + ", JCPName=" + JCPName);
                if (e instanceof SQLException)
                    JFunctions.jcSession.invalidate( sbuf.toString() );
                throw e;
            }
        }
        finally {
            // The statement is released on every path.
            JFunctions.jcSession.releaseStatement(ps);
        }
        // Mode 0 logs "Update:" followed by the cd_id; 0 is returned only after this.
        storeUpdate( qualifTblName, 0, cd_id, JCPName, true );
        return 0;
    } 
    
    /**
     * Removes the index row for a deleted user-table row and logs "Delete:" with its cd_id; a
     * missing index table or row is a silent no-op.
     */
    public static void deleteMolFromIndexTable(String idxSchema, String idxName,
        String idxPartition, String tblSchema, String tblName, String rid) 
        throws Exception
    {
        // A null name means there is no index table, so nothing is done.
        String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
        if (idxTblQName == null)
            return;
           
        String jcptName = JcMetaDataFunctions.getPropertyTableName( idxSchema, idxName, idxPartition );
        int cdId = -1;
        PreparedStatement ps = null;
        ResultSet rset = null;
        
        // get the cd_id value based on the rid
        ps = JFunctions.jcSession.prepareStatementNoCache(
           "SELECT cd_id FROM " + idxTblQName + " WHERE rid = ?");
        try {
           ps.setString(1, rid);
           rset = ps.executeQuery();
           // With no row for this rid, the method returns before deleting or logging.
           if (!rset.next())
              return;
           cdId = rset.getInt(1);
        } finally {
           JFunctions.close(rset, ps);
        }
        
        // delete the record
        ps = JFunctions.jcSession.prepareStatementNoCache(
           "DELETE FROM " + idxTblQName + " WHERE rid = ?");

        try {
            ps.setString(1, rid);
            // The row is removed by rid, the same key used to find its cd_id.
            ps.execute();
        } finally {
            try { JFunctions.jcSession.releaseStatement(ps); } catch (Exception e) { }
        }
        // Logs "Delete:" with the cd_id read before deletion.
        trackUpdate( idxTblQName, "Delete:" + cdId, jcptName, false );
    }
    
    /**
     * Deletes rows of a chemical data table matching caller-given SQL text and logs "Deletes";
     * returns 0 when no exception is thrown.
     */
    public static int deleteMol(String tblName, String condition, String JCPName) 
        throws Exception 
    {
        if (JCPName == null || JCPName.equals(""))
            JCPName = "JChemProperties";
        // SQLName is used to get the current schema
        Connection conn = JFunctions.jcSession.getConnection();
        SQLName sqlName = new SQLName("", (OracleConnection) conn);

        String tblSchema = null;
        String qualifTblName = tblName;
        // Splits a qualified name the same way as insertMol.
        int dotPos = tblName.indexOf('.');
        if (dotPos == -1) {
            tblSchema = sqlName.getSchema();
            qualifTblName = tblSchema + "." + tblName; 
        } else {
            tblSchema = tblName.substring(0, dotPos);
            tblName = tblName.substring(dotPos + 1);
        }
        JFunctions.checkTableVersion(JCPName, qualifTblName.toUpperCase());
          
        StringBuffer sbuf = new StringBuffer("DELETE ");
        // The condition is appended as given: "WHERE cd_id = 5" gives "DELETE SCOTT.MOLS WHERE
        // cd_id = 5".
        sbuf.append(qualifTblName).append(" ").append(condition);

        PreparedStatement ps = null;
        ps = JFunctions.jcSession.prepareStatement(sbuf.toString());
        try {
          ps.execute();
        }
        catch (SQLException sqlE) {
          // A failing statement is dropped from the session cache before the error is rethrown.
          JFunctions.jcSession.invalidate( sbuf.toString() );
          throw sqlE;
        }
        finally {
            JFunctions.jcSession.releaseStatement(ps);
        }
        // One "Deletes" entry is logged however many rows were removed.
        trackUpdate( qualifTblName, "Deletes", JCPName, true );
        return 0;
    }
    
    /**
     * @param idxTblQName
     * @param mode   0 for update, 1 for batch insert, 2 for single insert
     */
    static void storeUpdate( String idxTblQName, int mode, int cdId, String jcptName,
       boolean isJChemTable) throws Exception {

       // Mode 2 with cdId 7 gives "Insert:7"; mode 1 gives "Inserts"; mode 0 gives "Update:7"; any
       // other mode logs an empty text.
       StringBuffer updateText = new StringBuffer();
       if (mode == 1)
          updateText.append("Inserts");
       else if (mode == 2)
          updateText.append("Insert:").append(cdId);
       else if (mode == 0)
          updateText.append("Update:").append(cdId);
       trackUpdate( idxTblQName, updateText.toString(), jcptName, isJChemTable );
    }

    /**
     * Inserts a row into the update log of an index table, containing information on
     * what kind of update has just happened.
     */
    private static void trackUpdate( String idxTblQName, String updateText, String jcptName, boolean isJChemTable ) throws Exception {
      
      // Each log row gets the next value of the table's update-log sequence as its id.
      long updateID = -1;
      StringBuffer buffer = new StringBuffer("SELECT "); 
      buffer.append(Indexing.getUpdateLogSeqName(idxTblQName)).append(".NEXTVAL FROM DUAL");
      String sql = buffer.toString();
      
      ResultSet rs = null;
      PreparedStatement ps = JFunctions.jcSession.prepareStatement(sql);
      try {
          rs = ps.executeQuery();
          rs.next();
          updateID = rs.getLong(1);
      } catch (SQLException sqlE) {
          // The cached statement is dropped on failure so the next call prepares it again.
          JFunctions.jcSession.invalidate(sql);
          throw sqlE;
      } finally {
          JFunctions.close(rs, ps);
      }
      
      ps = null;
      // The log row is the pair (id, text), inserted into the table's update-log table.
      sql = "INSERT INTO " + Indexing.getUpdateLogTableName( idxTblQName ) + " VALUES(?, ?)";
      ps = JFunctions.jcSession.prepareStatement(sql);
      try {
        ps.setLong(1, updateID);
        ps.setString(2, updateText);
        ps.execute();
      } catch (SQLException sqlE) {
        // The insert statement is likewise dropped from the cache on failure before rethrowing.
        JFunctions.jcSession.invalidate(sql);
        throw sqlE;
      } finally {
        JFunctions.closeStatement(ps);
      }
   }
   
    /**
     * Tokenizes a fixed string and prints each token between arrows.
     */
    public static void main(String[] args) {
       String s = "asdf;-;qwer";
       // With ";" as delimiter, "asdf;-;qwer" yields "asdf", "-" and "qwer", matching how
       // parseMolProps reads "-" as a token.
       StringTokenizer t = new StringTokenizer( s, ";" );
       while (t.hasMoreTokens())
          System.out.println("-->" + t.nextToken() + "<--");
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside an expression, as in perfectSearchInBatch.
     */
    static Class classForName( String className ) {
        try {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
