/*
 * Keeps an in-memory copy of one structure table's fingerprint columns and structure strings,
 * packed into fixed-size int blocks, and screens query fingerprints against it. loadIfNeeded is
 * the entry point: it compares the highest id in the table's update log with the counter saved at
 * the last load. load(ConnectionHandler) then either rereads every row or applies the logged
 * inserts, updates and deletes. Rows live in three parallel arrays (cd_id, posAndLength,
 * noRingInfoInFP) that qsort keeps in step and sorts by id, so find can binary search. Deleted or
 * updated rows are marked with id -1 until the next full reload; the getScreened methods walk the
 * rows, or only those named by a filter, and add matching ids to a result vector, while memory is
 * limited through a shared cache pool.
 */
package beldetia.jchem.db;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.SmilesCompressor;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public final class StructureCache {

    /**
     * Objects registered through addSearcher and removeSearcher; both methods lock this cache
     * while changing the list.
     */
    volatile ArrayList searchers = new ArrayList();
    /**
     * Each storage block holds 65536 ints, which is 2^16, so a packed position splits into a block
     * index with >>> 16 and an offset with & 0xFFFF.
     */
    private static final int BLOCK_SIZE = 256 * 256;
    int initialCapacity;
    /**
     * Storage blocks shared by all rows: each row's fingerprint ints, followed by its compressed
     * structure string packed four bytes to an int, are written here in load order by addData.
     */
    private int[][] data = null;
    /**
     * Row ids, kept ascending by qsort after each load so find can binary search; a value of -1
     * marks a row invalidated by a delete or update, which stays in place until the next full
     * reload.
     */
    private int[] cd_id;
    private boolean[] noRingInfoInFP;
    /**
     * Per row, the low 45 bits hold the start of the row's fingerprint counted in ints across all
     * blocks (block * 65536 + offset), and the high 19 bits hold the byte length of the compressed
     * structure string.
     */
    private long[] posAndLength;
    /**
     * Length stored for a row whose structure string was null; 2^19 - 1 = 524287 is the largest
     * value the 19 high bits can hold, so getStructureStringInBytes treats it as the null marker.
     */
    private static final int NULL_LENGTH = (1<<19)-1;
    /**
     * Mask for the low 45 position bits of a posAndLength entry.
     */
    private static final long POS_MASK = (1L<<45)-1;
    private static final long POS_MASK_IDX = (1L<<16)-1;
    /**
     * Number of used entries in the parallel arrays, including rows whose id was set to -1.
     */
    private int rowCount = 0;
    /**
     * Highest update log id already applied; -1 until the first successful load, and compared with
     * the log's current maximum by isValid.
     */
    long updateCounter;
    /**
     * Number of int columns read per row: taken from columnsToCache, or, when that is 0, from the
     * table's fingerprint bit count plus its structural fingerprint columns.
     */
    int fpColumnCount;
    /**
     * Leading int columns that hold the chemical hashed fingerprint; reaction screening passes
     * them through ReactionFingerprint and keeps the remaining columns as they are.
     */
    int cfpColumnCount;
    String tableName = null;
    String logTableName = null;
    ConnectionHandler conh = null;
    Connection con = null;
    private boolean compressSmiles = true;
    private SmilesCompressor smilesCompressor = null;
    private long currentUpdateCounter = 0;
    private boolean loaded = false;
    private DatabaseProperties dbProp = null;
    /**
     * Rows invalidated since the last full reload; once they exceed a tenth of rowCount, an
     * incremental load turns into a full reload.
     */
    private int invalidRows = 0;
    private int rdbms;
    private int updatesToKeep = DEFAULT_UPDATE_COUNT_TO_KEEP;
    public static final int DEFAULT_UPDATE_COUNT_TO_KEEP = 1000;
    private CachePool cachePool;

    /**
     * Status bits returned by the load methods and combined with |; the out-of-memory bit is only
     * set together with the unsuccessful bit.
     */
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_UPDATED = 1 << 1;
    public static final int STATUS_UNSUCCESFUL = 1 << 2;
    public static final int STATUS_OUT_OF_MEMORY = 1 << 3; //if UNSUCCESFUL

    /**
     * Time of the latest loadIfNeeded call in milliseconds, starting at Long.MAX_VALUE before any
     * call.
     */
    long lastSearch = Long.MAX_VALUE;
    String timeStamp = null;

    /**
     * Set from the table type in the constructor; when true, the getScreened methods hand the work
     * to getScreenedReaction.
     */
    boolean reactionTable = false;
    // used in addStructure()
    int pos, block;

    private static final boolean ASCENDING = true;
    
    /**
     * Builds an empty cache: no rows are read here and loaded stays false, so the first
     * loadIfNeeded finds it invalid and performs the full load.
     */
    StructureCache(ConnectionHandler conh, String tableName, int columnsToCache,int initialCapacity, 
            boolean indexTable, CachePool cachePool, String timeStamp) throws SQLException, DatabaseSearchException {
        this.initialCapacity = initialCapacity;
        this.cachePool = cachePool;
        this.timeStamp = timeStamp;
        // dbProp must exist before setConnection, which passes the handler on to it; rdbms below
        // likewise reads con, which setConnection fills in.
        dbProp = new DatabaseProperties(conh);
        setConnection(conh);
        if (compressSmiles) {
            smilesCompressor = new SmilesCompressor();
        }
        updateCounter = -1;
        fpColumnCount = columnsToCache;
        // A columnsToCache of 0 means the column count comes from the table's fingerprint
        // settings.
        if (fpColumnCount == 0) {
            int numberOfBits = 0;
            numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);
            // Integer.MIN_VALUE is the result checked for a table without fingerprint settings; no
            // column count can be derived then, so construction fails.
            if (numberOfBits == Integer.MIN_VALUE)
                throw new DatabaseSearchException("No fingerprint information for " 
                    + tableName + "\n Run \"jcman -t\" or check the JChemProperties table for structure tables");

            cfpColumnCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
            fpColumnCount = cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        }
        
        this.tableName = tableName;
        // Update log table read by isValid and load, and trimmed by deleteOldUpdateLogs.
        logTableName = tableName + "_UL";
        rdbms = DatabaseOptions.getDBMSType(con);
        updatesToKeep = DatabaseOptions.getUpdatesToKeep(dbProp);
        // Table type 1 marks a reaction table, which switches screening to getScreenedReaction.
        reactionTable = (dbProp.getTableType(tableName,indexTable) == 1);
    }
    
    public synchronized void addSearcher(Object searcher) {
        searchers.add(searcher);
    }

    public synchronized void removeSearcher(Object searcher) {
        searchers.remove(searcher);
    }
    
    /**
     * Takes over another cache's row data. The arrays are assigned, not cloned, so both objects
     * then read and write the same storage. Fields not listed here, such as pos, block, loaded and
     * invalidRows, keep this object's values.
     */
    synchronized void copy(StructureCache other) {
        initialCapacity = other.initialCapacity;
        data = other.data;
        cd_id = other.cd_id;
        noRingInfoInFP = other.noRingInfoInFP;
        posAndLength = other.posAndLength;
        rowCount = other.rowCount;
        updateCounter = other.updateCounter;
        fpColumnCount = other.fpColumnCount;
        tableName = other.tableName;
        dbProp = other.dbProp;
    }

    /**
     * Builds the SELECT used by every load path; with idNeeded and two fingerprint columns on
     * table T it yields SELECT cd_id,cd_fp1,cd_fp2,cd_smiles,cd_flags FROM T. Callers read columns
     * by these positions: the id first when present, then the fingerprint ints, then the structure
     * string and the flags.
     */
    private String getQueryString(boolean idNeeded) {
        StringBuffer sb = new StringBuffer("SELECT ");

        if (idNeeded) {
            sb.append("cd_id");
            sb.append(",");
        }
        for (int i = 0 ; i < fpColumnCount ; i++) {
            sb.append("cd_fp");
            sb.append(i+1);
            sb.append(",");
        }

        sb.append("cd_smiles");
        sb.append(",");
        sb.append("cd_flags");
        sb.append(" FROM ");
	sb.append(tableName);

        return sb.toString();
    }

    /**
     * @param conh
     * @return Returns a bitwise sum of the following items:
     * STATUS_LOADED, STATUS_UPDATED, STATUS_UNSUCCESFUL, STATUS_OUT_OF_MEMORY
     * @throws SQLException
     */
    private synchronized int load(ConnectionHandler conh) throws SQLException {
    	// Combined status of every load step below.
    	int status = 0;
    	
        setConnection(conh);
        
        // Saved in the field so that exactly this value is later written into updateCounter,
        // making the next isValid compare against what was applied.
        currentUpdateCounter = getCurrentUpdateCounter(logTableName,conh);
        // The first call reads the whole table; later calls apply the log entries written since
        // updateCounter.
        if (!loaded) {
            status |= STATUS_LOADED;
            status |= load((IntVector)null);
        } else {
            status |= STATUS_UPDATED;
            boolean loadAll = false;
            IntVector updates = new IntVector();
            IntVector inserts = new IntVector();
            boolean rowNumChanged = false;

            if (updateCounter < currentUpdateCounter) {
                // Reads the log entries after the last applied id, exclusive, up to the current
                // maximum, inclusive.
                String sql = "SELECT update_info FROM "+logTableName+" WHERE update_id>"+updateCounter + " AND update_id<=" + currentUpdateCounter;
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                while(rs.next()) {
                    String change = rs.getString(1);
                    // A null entry or a bare Updates entry cannot be applied row by row, so the
                    // whole table is reloaded and the remaining entries are not read.
                    if (change == null || change.equals("Updates")) {
                        loadAll = true;
                        break;
                    } else if (change.startsWith("Update:")) {
                        // Update: and Insert: are both seven characters long, so substring(7)
                        // leaves the id; a non-numeric remainder makes the Integer constructor
                        // throw NumberFormatException.
                        String num = change.substring(7);
                        updates.addElement(new Integer(num));
                    } else if (change.startsWith("Insert:")) {
                        String num = change.substring(7);
                        inserts.addElement(new Integer(num));
                    } else if (change.equals("Inserts") || change.equals("Deletes") || change.equals("Updates")) {
                        rowNumChanged = true;
                    }
                }
                rs.close();
                stmt.close();
            }
            /****************************************
             * loading based on changes
             */
            if (loadAll) {
                status |= load((IntVector)null);
                status |= STATUS_LOADED;
            } else {
                if (rowNumChanged) {
                    // Loads every table id not yet cached, except the updated ids that
                    // load(updates) reads below, and marks as invalid each cached row missing from
                    // the table.
                    IntVector idList = getMissingIDsAndMarkDeleted(updates);
                    status |= load(idList);
                } else {
                    // With no bulk changes, only the logged inserted ids are read.
                    status |= load(inserts);
                }
                // A failed load returns before updateCounter and loaded are set, so the cache is
                // still reported out of date.
                if ((status & STATUS_UNSUCCESFUL) > 0) {
                	return status;
                }
                //mark all updated as invalid and add updated ids
                for (int x = 0 ; x < updates.size() ; x++) {
                    // Updated rows are invalidated here and read again as new rows by
                    // load(updates), so an update acts as a delete plus an append. find relies on
                    // the ascending order left by the previous qsort.
                    int idx = find(updates.elementAt(x));
                    if (idx != -1) {
                        cd_id[idx] = -1;
                        invalidRows++;
                    }
                }
                // Worked case: with rowCount 1000, 101 invalid rows give 0.101 and force a full
                // reload that drops them; 100 invalid rows give exactly 0.1, so the updates are
                // appended instead.
                if ((double)invalidRows / (double)rowCount > 0.1) {
                	status |= load((IntVector)null);
                	status |= STATUS_LOADED;
                } else {
                	load(updates);
                }
            }
        }
        if ((status & STATUS_UNSUCCESFUL) > 0) {
        	return status;
        }
        
        // Rows appended by the incremental steps land at the end of the arrays, so sorting
        // restores the ascending id order that find and the filtered screening depend on.
        qsort();
        updateCounter = currentUpdateCounter;
        loaded = true;
        // Old log entries are removed only after the new counter is saved; the newest
        // updatesToKeep ids below the current one stay in the log.
        deleteOldUpdateLogs(logTableName, currentUpdateCounter,updatesToKeep,conh);
        return status;
    }

    /**
     * Deletes log entries at or below currentUpdateCounter - limit; a counter of 5000 and a limit
     * of 1000 removes ids up to 4000. A counter below the limit gives a negative margin, so only
     * entries at or below that negative value go.
     */
    static void deleteOldUpdateLogs(String logTableName, long currentUpdateCounter, int limit, ConnectionHandler conh) throws SQLException {
        //delete some of the update logs
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        long margin = currentUpdateCounter - limit;
        String sql = "DELETE FROM "+logTableName+" WHERE update_id<="+margin;
        stmt.execute(sql);
        stmt.close();
    }
    
    /**
     * Each load and isValid call switches the cache to the caller's handler, so con and dbProp use
     * the handler passed in last.
     */
    private void setConnection(ConnectionHandler conh) {
        this.conh = conh;
        this.con = this.conh.getConnection();
        dbProp.setConnectionHandler(conh);
    }

    /**
     * Scans all ids in the table. An id absent from the cache and not in exclude goes into the
     * returned list to be loaded, while each cached row whose id is not seen in the table is set
     * to -1 and counted in invalidRows.
     */
    private IntVector getMissingIDsAndMarkDeleted(IntVector exclude) throws SQLException {
        IntVector newList = new IntVector();
        // One flag per cached row, set when the table still contains that row's id.
        boolean[] found = new boolean[cd_id.length];
        Statement stmt = con.createStatement();
        if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
            stmt.setFetchSize(2000);
        }
        // Sorted so that indexOfWithBinarySearch can look ids up.
        exclude.sort();
        String sql = "SELECT cd_id FROM " + tableName;
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            int id = rs.getInt(1);
            int idx = find(id);
            if (idx == -1) {
                if (exclude.indexOfWithBinarySearch(id) == -1)
                    newList.addElement(id);
            } else {
                found[idx] = true;
            }
        }
        rs.close();
        stmt.close();
        //mark deleted rows as invalid
        for (int x = 0 ; x < rowCount ; x++) {
            if (!found[x]) {
                cd_id[x] = -1;
                invalidRows++;
            }
        }
        return newList;
    }

    /**
     * @param idList if null, the actual structures will be deleted!
     * @return status flags
     * @throws SQLException
     */
    private synchronized int load(IntVector idList) throws SQLException {
    	int status = 0;

        // A null list means a full reload, so the arrays and blocks are reset first; an empty list
        // means there is nothing to read.
        if (idList == null) {
            resetCache();
        } else if (idList.size() == 0) {
        	return status;
        }

        // Database type codes from DatabaseOptions choose a loader: type 8 has its own paging for
        // both full and list loads, and type 3 has a range loader used only for full loads; every
        // other case uses the generic query below.
        if (DatabaseOptions.getDBMSType(con) == 8) {
            if (idList == null) {
            	return loadHSQLDB();
            } else {
            	return loadHSQLDBList(idList);
            }
        } else if (DatabaseOptions.getDBMSType(con) == 3 && idList == null) {
            String qstring = getQueryString(true);
            return loadMySQL(qstring);
        }

        boolean prevAutoCommit = false;
        // For type 7, auto-commit is turned off while loading and turned back on at the end if it
        // was on before.
        if (rdbms == 7) {            
            // auto-commit is switched off while loading for this database type
            prevAutoCommit = con.getAutoCommit();
            if (prevAutoCommit)
                con.setAutoCommit(false);                
        }
        
        // bpos is the index in idList where the next IN clause starts, and each clause takes at
        // most 1000 ids. With 2500 ids the clauses cover 0-999, 1000-1999 and 2000-2499, and
        // moreBatchToRead ends the loop after the third; a full load with a null list runs a
        // single query.
        int bpos = 0;
        boolean moreBatchToRead = false;
        do {
            String qstring = getQueryString(true);
        
            if (idList != null) {
                StringBuffer sb = new StringBuffer(" WHERE cd_id IN (");
                int endPos = bpos + 1000;
                if (endPos > idList.size() - 1) {
                    endPos = idList.size();
                    moreBatchToRead = false;
                } else {
                    moreBatchToRead = true;
                }
                for (int x = bpos ; x < endPos ; x++) {
                    int cd_id = idList.elementAt(x);
                    if (x != bpos) sb.append(",");
                    sb.append(cd_id);
                }
                sb.append(")");
                qstring += sb;
                bpos = endPos;
            }

            Statement stmt = con.createStatement();
            if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
                stmt.setFetchSize(2000);
            }
            ResultSet rs = stmt.executeQuery(qstring);
            // One buffer is reused for every row; addStructure copies its values into the blocks
            // before the next row overwrites it.
            int[] intFP = new int[fpColumnCount];
            while (rs.next()) {
                int cd_id = rs.getInt(1);
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 2);
                }
                // Column 1 is cd_id, so the fingerprint occupies columns 2 to fpColumnCount + 1,
                // followed by the structure string and the flags.
                String smiles = rs.getString(fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                // addStructure returns false when the cache pool cannot free memory; the load then
                // stops at once, and the rows added so far stay in the arrays.
                if (!addStructure(cd_id, smiles, intFP, noRingInFP)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    rs.close();
                    stmt.close();
                    return status;
                }
            }
            rs.close();
            stmt.close();
        } while(moreBatchToRead);
        
        if (rdbms == 7 && prevAutoCommit) {
            con.setAutoCommit(true);
        }
        
        return status;
    }
    
    /**
     * Full load that pages by id: each query asks for at most 1024 rows with cd_id above the
     * largest id seen so far. The loop ends when a page returns no rows or a row cannot be stored.
     * Ids of 0 or below are never selected, because maxId starts at 0.
     */
    private synchronized int loadHSQLDB() throws SQLException {
    	int status = 0;
        int blockSize = 1024;

        PreparedStatement pstmt = con.prepareStatement(getQueryString(true)+" WHERE cd_id>?");
        if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
            pstmt.setFetchSize(blockSize);
        }
        // setMaxRows caps each page, while the fetch size only tunes how the rows are transferred.
        pstmt.setMaxRows(blockSize);
        int[] intFP = new int[fpColumnCount];
        int maxId = 0;
        boolean success;
        
        do {
            int cd_id = 0;
            pstmt.setInt(1,maxId);
            ResultSet rs = pstmt.executeQuery();
            success = false;
            while (rs.next()) {
                success = true;
                cd_id = rs.getInt(1);
                if (cd_id > maxId) {
                    maxId = cd_id;
                }
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 2);
                }
                String smiles = rs.getString(fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    success = false;
                    break;
                }
            }
            rs.close();
        } while (success);
        pstmt.close();
        
        return status;
    }
    
    private synchronized int loadHSQLDBList(IntVector idList) throws SQLException {
        int status = 0;

        // Loads the listed ids with one query each. The id column is left out of this SELECT, so
        // the fingerprint starts at column 1 and the id comes from the list; ids no longer in the
        // table return no row and are skipped.
        PreparedStatement pstmt = con.prepareStatement(getQueryString(false)+" WHERE cd_id=?");
        int[] intFP = new int[fpColumnCount];
        for (int x = 0 ; x < idList.size() ; x++) {
            int cd_id = 0;
            cd_id = idList.elementAt(x);

            pstmt.setInt(1,cd_id);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 1);
                }
                String smiles = rs.getString(fpColumnCount + 1);
                String flags = rs.getString(fpColumnCount + 2);
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                rs.close();
                if (!addStructure(cd_id, smiles, intFP, noRingInFP)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    break;
                }
            }
        }
        pstmt.close();
        
        return status;
    }
    
    /**
     * Appends one row: records its id and flag, writes its fingerprint ints and then its
     * compressed structure string into the blocks, and packs the fingerprint start and the string
     * length into posAndLength. The write position lives in the pos and block fields across calls,
     * and resetCache sets both to 0.
     */
    private boolean addStructure(int id,String smiles, int[] intFP, boolean noRingsInFP) {
        // Returns false, without changing anything, when the pool reports that memory is
        // exhausted.
        if (!checkMemorySizeAndFreeIfNecessary()) {
            return false;
        }

        ensureCapacity(rowCount + 1);
        cd_id[rowCount] = id;
        noRingInfoInFP[rowCount] = noRingsInFP;

        // a fingerprint must not span two blocks
        if (pos+fpColumnCount>=BLOCK_SIZE) pos = BLOCK_SIZE;

        // A fingerprint must lie within one block, because the screening loops step through
        // data[block] without moving on to the next block. When it would not fit, pos has just
        // been set to BLOCK_SIZE, so addData opens a new block before the first int, and start
        // already names that block's offset 0: block 3, pos 65530 and 10 columns give start 4 *
        // 65536.
        long start = block*BLOCK_SIZE + pos;
        addData(intFP);

        // Stays NULL_LENGTH when the structure string is null, and then nothing is written after
        // the fingerprint.
        long pl = NULL_LENGTH;
        try {
            byte[] bytes = null;
            if (smiles != null) {
                // The string is stored as ASCII bytes, compressed by SmilesCompressor when
                // compressSmiles is set; the stored length is the compressed length, which
                // getStructureStringInBytes reads back before decompressing.
                bytes = smiles.getBytes("ASCII");
                if (compressSmiles) {
                    bytes = smilesCompressor.compress(bytes);
                }
                addData(bytes);
                pl = bytes.length;
            }
        } catch (UnsupportedEncodingException e) {
        }
        // The length goes in bits 45 to 63 and the start in bits 0 to 44: a 30-byte string at
        // start 70000 gives (30 << 45) + 70000, and getStructureStringInBytes recovers 30 with >>>
        // 45.
        posAndLength[rowCount] = (pl << 45) + start;
        rowCount++;
        return true;
    }
    
    /**
     * Packs the bytes four to an int, first byte in the high-order position, padding the last int
     * with zero bytes; the int count comes from FingerprintHandler for length * 8 bits.
     */
    private void addData(byte[] bytes) {
        int size = FingerprintHandler.translateBitCountToIntCount(bytes.length * 8);
        int[] ints = new int[size];
        for (int x = 0 ; x < size ; x++) {
            ints[x] = getBytesInInt(bytes,x);
        }
        addData(ints);
    }
    
    /**
     * Builds the int at the given position from bytes 4 * position to 4 * position + 3, the lowest
     * index becoming the most significant byte; bytes past the end count as 0. For bytes 0x01,
     * 0x02, 0x03, 0x04 at position 0 the result is 0x01020304.
     */
    private static int getBytesInInt(byte[] bytes, int position) {
        int part = 0;
        int m = 1;
        int size = bytes.length;

        for (int j = 3; j >= 0; j--) {
            int p = 4 * position + j;
            byte b = 0;
            if (p < size) {
                b = bytes[p];
            }
            // Bytes in the three low positions are made unsigned so they do not borrow from higher
            // bytes; the top byte may stay signed, since multiplying it by 2^24 gives the same
            // 32-bit pattern either way.
            int i = (b < 0 && j > 0) ? b + 256 : b;
            part += i * m;
            m *= 256;
        }
        return part;
    }

    /**
     * Clears all rows, starts over with one empty block and arrays of initialCapacity, and resets
     * the write position, so the old blocks are no longer referenced by this cache.
     */
    private void resetCache() {
        rowCount = 0;
        invalidRows = 0;
        data = new int[1][];
        data[0] = new int[BLOCK_SIZE];
        cd_id = new int[initialCapacity];
        noRingInfoInFP = new boolean[initialCapacity];
        posAndLength = new long[initialCapacity];
        pos = 0;
        block = 0;
    }
     
    /**
     * Writes ints at the current write position, moving to a fresh block whenever pos reaches
     * BLOCK_SIZE. The outer block array grows by half plus one when it is full, for example from 2
     * slots to 4.
     */
    private void addData(int[] ints) {
        
        int size = ints.length;
        for (int x = 0 ; x < size ; x++) {
            if (pos >= BLOCK_SIZE) {
                pos = 0; 
                block ++;
                
                if (block >= data.length) {
                    int[][] newData = new int[(data.length*3/2)+1][];
                    System.arraycopy(data,0,newData,0,data.length);
                    data = newData;
                }
                data[block] = new int[BLOCK_SIZE];
            }
            data[block][pos++] = ints[x];
        }
    }
    
    /**
     * Full load in id ranges of 1000: reads the MIN and MAX of cd_id, then queries [id, id + 1000)
     * until it passes the maximum. With ids 5 to 2100 the ranges are [5,1005), [1005,2005) and
     * [2005,3005).
     */
    private synchronized int loadMySQL(String statement) throws SQLException {
        int status = 0;
        int blockSize = 1000;
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM "+tableName);
        if (!rs.next())
            throw new SQLException("Can't get lowest CD_ID");
        int minid = rs.getInt(1);
        rs.close();
        rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM "+tableName);
        if (!rs.next())
            throw new SQLException("Can't get highest CD_ID");
        int maxid = rs.getInt(1);
        rs.close();
        stmt.close();
        
        int current_id = minid;

        // The caller's query already ends with FROM table, so the range condition becomes its
        // WHERE clause.
        statement = statement + " WHERE CD_ID>=? AND CD_ID<?";
        PreparedStatement pstmt = con.prepareStatement(statement);
        if (DatabaseOptions.isSetFetchSizeSupported(rdbms)) {
            pstmt.setFetchSize(2000);
        }
        int[] intFP = new int[fpColumnCount];
        while (current_id <= maxid) {
            pstmt.setInt(1,current_id);
            pstmt.setInt(2,current_id + blockSize);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int cd_id = rs.getInt(1);
                for (int i = 0; i < fpColumnCount; i++) {
                    intFP[i] = rs.getInt(i + 2);
                }
                String smiles = rs.getString(fpColumnCount + 2);
                String flags = rs.getString(fpColumnCount + 3);
                boolean noRingInFP = flagsIndicateNoRingInfoInFP(flags);
                if (!addStructure(cd_id, smiles, intFP, noRingInFP)) {
                    status |= STATUS_OUT_OF_MEMORY;
                    status |= STATUS_UNSUCCESFUL;
                    rs.close();
                    pstmt.close();
                    return status;
                }
            }
            rs.close();
            current_id += blockSize;
        }
        pstmt.close();
        
        return status;
    }
    
    /**
     * return false if there is not enough free memory.
     */
    private boolean checkMemorySizeAndFreeIfNecessary() {
        // The pool is consulted only when rowCount is a multiple of 1000, including 0, so the
        // total size is computed once per 1000 rows rather than for every row.
        if (rowCount % 1000 != 0) return true;
        
        if (cachePool == null) return true;
        
        long totalSize = cachePool.getTotalCacheSize();
        // When the pool is over its limit, it is asked to drop one table cache; if it cannot, the
        // caller stops loading and reports out of memory.
        if (totalSize > cachePool.maxCacheMemory) {
            if (!cachePool.dropOneTableCache(tableName)) 
                return false;
        }
        return true;
    }

    /**
     * Grows the three parallel arrays together to (old * 5) / 4 + 11 entries, so 100 becomes 136
     * and 0 becomes 11; one step is enough, because addStructure asks for only one more row at a
     * time.
     */
    private void ensureCapacity(int i) {
        if (cd_id.length < i) {
            int oldSize = cd_id.length;
            int newSize = (oldSize * 5) / 4 + 11;
                
            int[] old = cd_id;
            cd_id = new int[newSize];
            System.arraycopy(old,0,cd_id,0,oldSize);

            long[] old2 = posAndLength;
            posAndLength = new long[newSize];
            System.arraycopy(old2,0,posAndLength,0,oldSize);

            boolean[] old3 = noRingInfoInFP;
            noRingInfoInFP = new boolean[newSize];
            System.arraycopy(old3,0,noRingInfoInFP,0,oldSize);
        }
    }

    /**
     * Entry point for searches: records the call time, lets the pool purge expired tables, and
     * loads or updates the cache only when isValid reports it out of date. On failure, including a
     * pool limit of 0, the table is removed from the pool's cache map.
     */
    public synchronized int loadIfNeeded(ConnectionHandler conh) throws SQLException {
    	int status = 0;
        lastSearch = System.currentTimeMillis();
        cachePool.purgeExpiredTables(tableName);
        
        if (!isValid(conh)) {
            Object o = cachePool;
            if (o == null) {
                o = new Object();
            }
            // Loading holds the pool's lock as well as this cache's, so loads of different tables
            // in the same pool run one at a time.
            synchronized(o) {
                if (cachePool.maxCacheMemory == 0) {
                    status |= STATUS_UNSUCCESFUL;
                    status |= STATUS_OUT_OF_MEMORY;
                } else {
                    status |= load(conh);
                }
                
                if ((status & STATUS_UNSUCCESFUL) > 0) {
                    cachePool.cacheHash.remove(tableName);
                }
            }
        }
        return status;
    }

    long getUpdateCounter() {
        return updateCounter;
    }

    public int getColumnCount() {
        return fpColumnCount;
    }

    /**
     * index is a row position, not an id; find turns an id into a row position.
     */
    public final int getId(int index) {
        return cd_id[index];
    }

    /**
     * Returns a new array of fpColumnCount + 1 ints, with the row id at index 0 and the
     * fingerprint after it.
     */
    public final int[] getFingerprint(int index) {
        int size = fpColumnCount;
        int[] fp = new int[size+1];
        long pl = posAndLength[index];
        long pos = pl & POS_MASK;
        // Example: a start of 131172 splits into block 131172 >>> 16 = 2 and offset 131172 &
        // 0xFFFF = 100.
        int block = (int)(pos >>> 16);
        int p = (int)(pos & 0xFFFF);
        for (int x=0; x<size; x++) {
            fp[x+1] = data[block][p];
            if (++p >= BLOCK_SIZE) {
                p = 0;
                block++;
            }
        }
        fp[0] = cd_id[index];
        return fp;
    }

    /**
     * Screens every valid row against the query and adds the passing ids to vec. Rows flagged as
     * lacking ring information are compared with fp_noRing instead of fp, so both arrays need
     * fpColumnCount entries. When hitsForZeroMatchCount is given, every valid row goes into vec,
     * and the failing ones are also listed there.
     */
    final void getScreened(int[] fp, int[] fp_noRing, IntVector vec, boolean forSuperstructure, boolean forExactSearch, IntVector hitsForZeroMatchCount) {
         
        if (reactionTable) {
            getScreenedReaction(fp, fp_noRing, vec, forSuperstructure, forExactSearch, hitsForZeroMatchCount);
            return;
        }
        
        for (int index = 0; index < rowCount; index++) {
            int id = cd_id[index];
            if (id != -1) {
                boolean noRingInfo = noRingInfoInFP[index];
                long pos = posAndLength[index] & POS_MASK;
                int block = (int)(pos >>> 16);
                int p = (int)(pos & 0xFFFF);
                int d[] = data[block];
                boolean match = true;
                for (int x=0; x<fpColumnCount; x++) {
                    int query = noRingInfo ? fp_noRing[x] : fp[x];
                    
                    // Exact search compares whole ints only for rows that carry ring information;
                    // other rows fall through to the subset tests.
                    if (forExactSearch && !noRingInfo) {
                        match = query == d[p];
                    } else if (forSuperstructure) {
                        // Superstructure: every bit set in the row must also be set in the query.
                        // With query 0101 and row 0111 this fails, since 0111 & 0101 is 0101.
                        match = (d[p] & query) == d[p];
                    } else {
                        // Substructure: every query bit must be set in the row; the same query
                        // 0101 and row 0111 pass, since 0111 & 0101 equals the query.
                        match = (d[p] & query) == query;
                    }
                    
                    if (!match) {
                        if (hitsForZeroMatchCount != null) {
                            hitsForZeroMatchCount.addElement(id);
                            vec.addElement(id);
                        }
                        break;
                    }
                    p++;
                }
                if (match) {
                    vec.addElement(id);
                }
            }
        }
    }

    /**
     * Works like the method above, but only the ids in filter are examined, in filter order, and
     * ids not cached or marked -1 are skipped. With a null fp, each filtered valid row is accepted
     * without comparison.
     */
    final void getScreened(int[] fp, int[] mfp, IntVector vec, IntVector filter, 
                boolean forSuperstructure, boolean forExactSearch, IntVector hitsForZeroMatchCount) {
        
        if (reactionTable) {
            getScreenedReaction(fp, mfp, vec, filter, forSuperstructure, forExactSearch, hitsForZeroMatchCount);
            return;
        }
        
        if (filter == null) {
            getScreened(fp, mfp, vec, forSuperstructure, forExactSearch, hitsForZeroMatchCount);
        } else {
            int size = filter.size();
            
            filterLoop:
            for (int i = 0; i < size; i++) {
                // find needs cd_id sorted, which load establishes before marking the cache loaded.
                int index = find(filter.elementAt(i));
                if (index != -1) {
                    int id = cd_id[index];
                    if (id != -1) {
                        boolean noRingInFp = noRingInfoInFP[index];
                        if (fp != null) {
                            long pos = posAndLength[index] & POS_MASK;
                            int block = (int) (pos >>> 16);
                            int p = (int) (pos & 0xFFFF);
                            int d[] = data[block];
                            boolean match;
                            for (int x = 0; x < fpColumnCount; x++) {
                                int query =  noRingInFp ? mfp[x]: fp[x];

                                if (forExactSearch && !noRingInFp) {
                                    match = query == d[p];
                                } else if (forSuperstructure) {
                                    match = (d[p] & query) == d[p];
                                } else {
                                    match = (d[p] & query) == query;
                                }

                                if (!match) {
                                    if (hitsForZeroMatchCount != null) {
                                        hitsForZeroMatchCount.addElement(id);
                                        vec.addElement(id);
                                    }
                                    continue filterLoop;
                                }
                                p++;
                            }
                        }
                        vec.addElement(id);
                    }
                }
            }
        }
    }

    /**
     * Reaction-table screening: each row's stored ints are copied, the first cfpColumnCount of
     * them are replaced by ReactionFingerprint's hashed form, and the rest are appended unchanged.
     * The comparison runs over this rebuilt length, so fp and fp_noRing must be laid out the same
     * way.
     */
    final void getScreenedReaction(int[] fp, int[] fp_noRing, IntVector vec,
            boolean forSuperstructure, boolean forExactSearch, IntVector hitsForZeroMatchCount) {

        for (int index = 0; index < rowCount; index++) {
            int id = cd_id[index];
            if (id != -1) {
                boolean noRingInfo = noRingInfoInFP[index];
                long pos = posAndLength[index] & POS_MASK;
                int block = (int) (pos >>> 16);
                int d[] = data[block];
                // A fresh copy is made for each row, because the rebuilt fingerprint can differ in
                // length from the stored one.
                int[] t_fp = new int[fpColumnCount];
                int p = (int) (pos & 0xFFFF);
                System.arraycopy(d, p, t_fp, 0, fpColumnCount);
                boolean match = true;
                int x;
                int totalCols = fpColumnCount;

                if (reactionTable) {
                    int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
                    int structuralKeyColumns = fpColumnCount - cfpColumnCount;
                    totalCols = r_fp.length + structuralKeyColumns;
                    int[] fp_new = new int[totalCols];
                    System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
                    System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
                    t_fp = fp_new;
                }

                for (x = 0; x < totalCols; x++) {

                    int query = noRingInfo ? fp_noRing[x] : fp[x];
                    int target = t_fp[x];

                    if (forExactSearch && !noRingInfo) {
                        match = query == target;
                    } else if (forSuperstructure) {
                        match = (target & query) == target;
                    } else {
                        match = (target & query) == query;
                    }

                    if (!match) {
                        if (hitsForZeroMatchCount != null) {
                            hitsForZeroMatchCount.addElement(id);
                            vec.addElement(id);
                        }
                        break;
                    }
                }
                if (match) {
                    vec.addElement(id);
                }
            }
        }
    }
    
    /**
     * Filtered form of getScreenedReaction with the same matching rules; a null filter screens all
     * rows, and a null fp accepts each filtered valid row.
     */
    final void getScreenedReaction(int[] fp, int[] fp_noRing, IntVector vec, IntVector filter,
            boolean forSuperstructure, boolean forExactSearch, IntVector hitsForZeroMatchCount) {

         if (filter == null) {
            getScreenedReaction(fp, fp_noRing, vec, forSuperstructure, forExactSearch, hitsForZeroMatchCount);
        } else {
            int size = filter.size();

            filterLoop:
            for (int i = 0; i < size; i++) {

                int index = find(filter.elementAt(i));
                if (index != -1) {
                    int id = cd_id[index];
                    if (id != -1) {
                        boolean noRingInfo = noRingInfoInFP[index];
                        if (fp != null) {
                            long pos = posAndLength[index] & POS_MASK;
                            int block = (int) (pos >>> 16);
                            int d[] = data[block];
                            int[] t_fp = new int[fpColumnCount];
                            int p = (int) (pos & 0xFFFF);
                            System.arraycopy(d, p, t_fp, 0, fpColumnCount);
                            boolean match;
                            int x;
                            int totalCols = fpColumnCount;

                            if (reactionTable) {
                                int[] r_fp = ReactionFingerprint.getChemicalHashedFingerprint(t_fp, cfpColumnCount);
                                int structuralKeyColumns = fpColumnCount - cfpColumnCount;
                                totalCols = r_fp.length + structuralKeyColumns;
                                int[] fp_new = new int[totalCols];
                                System.arraycopy(r_fp, 0, fp_new, 0, r_fp.length);
                                System.arraycopy(t_fp, cfpColumnCount, fp_new, r_fp.length, structuralKeyColumns);
                                t_fp = fp_new;
                            }


                            for (x = 0; x < totalCols; x++) {

                                int query = noRingInfo ? fp_noRing[x] : fp[x];
                                int target = t_fp[x];

                                if (forExactSearch && !noRingInfo) {
                                    match = query == target;
                                } else if (forSuperstructure) {
                                    match = (target & query) == target;
                                } else {
                                    match = (target & query) == query;
                                }

                                if (!match) {
                                    if (hitsForZeroMatchCount != null) {
                                        hitsForZeroMatchCount.addElement(id);
                                        vec.addElement(id);
                                    }
                                    continue filterLoop;
                                }

                            }
                        }
                        vec.addElement(id);
                    }
                }
            }
        }
    }

    /**
     * Writes the row's fingerprint into fp as big-endian bytes, four per int, so fp needs at least
     * 4 * fpColumnCount bytes; the id is not included.
     */
    final void getFingerprintInBytes(int index, byte[] fp) {
        int size = fpColumnCount;

        long pl = posAndLength[index];
        long pos = pl & POS_MASK;
        int block = (int)(pos >>> 16);
        int p = (int)(pos & 0xFFFF);
        int[] d = data[block];
        int i, j=0;

        for (int x=0; x<size; x++) {
            i = d[p];

            fp[j++] = (byte)((i>>>24) & 0xFF);
            fp[j++] = (byte)((i>>>16) & 0xFF);
            fp[j++] = (byte)((i>>>8) & 0xFF);
            fp[j++] = (byte)(i & 0xFF);

            if (++p >= BLOCK_SIZE) {
                p = 0;
                block++;
                d = data[block];
            }
        }
    }

    /**
     * Returns the row's structure string bytes, decompressed when compression is on, or null when
     * the string was stored as null. The string starts right after the fingerprint, fpColumnCount
     * ints past the row's start, and can run on into the next block.
     */
    public final byte[] getStructureStringInBytes(int index) {
        long pl = posAndLength[index];
        int length = (int)(pl >>> 45);
        if (length == NULL_LENGTH) {
            return null;
        }
        
        long pos = pl & POS_MASK;
        pos += fpColumnCount;

        byte[] result = new byte[length];
        // Division and remainder by BLOCK_SIZE split the position the same way as >>> 16 and &
        // 0xFFFF do elsewhere.
        int block = (int)(pos/BLOCK_SIZE);
        int p = (int)(pos%BLOCK_SIZE);
        int i;
        for (int x=0; x<length; x++) {
            i = data[block][p];
            int idx = x%4;
            // Byte x sits in int x / 4 at byte index 3 - x % 4, matching the high-byte-first
            // packing of getBytesInInt; the int position advances after every fourth byte.
            result[x] = getByte(i,3-idx);
            if (idx == 3 && ++p >= BLOCK_SIZE) {
                p = 0;
                block++;
            }
        }

        if (compressSmiles) {
            result = smilesCompressor.decompress(result);
        }

        return result;
    }

    /**
     * Parses the row's stored structure string with MolHandler.
     */
    public final Molecule getMolecule(int index) throws MolFormatException {
        byte[] bytes = getStructureStringInBytes(index);
        return new MolHandler(bytes).getMolecule();
    }

    private byte getByte(int i, int index) {
        return (byte)((i>>>(index*8)) & 0xFF);
    }

    public int getMoleculeCount() {
        return rowCount;
    }

    /**
     * A cache is valid once it has been loaded and while the log's highest update id equals the
     * one applied, so any new log entry makes it stale. The call also switches the cache to the
     * given connection handler.
     */
    public boolean isValid(ConnectionHandler conh) throws SQLException {
        setConnection(conh);
        if (!loaded) {
            return false;
        }

        currentUpdateCounter = getCurrentUpdateCounter(logTableName,conh);
        return currentUpdateCounter == updateCounter;
    }

    /**
     * Returns the ids of all valid rows in row order, which is ascending after a load.
     */
    public IntVector getAllIDs() {
        IntVector result = new IntVector(rowCount);
        for (int x = 0 ; x < rowCount ; x++) {
            int id = cd_id[x];
            if (id == -1) {
                continue;
            }

            result.addElement(id);
        }
        return result;
    }

    /**
     * Returns the highest update_id in the log table. An empty table yields 0, since MAX then
     * gives SQL NULL and ResultSet.getInt returns 0 for NULL.
     */
    private static long getCurrentUpdateCounter(String logTableName, ConnectionHandler conh) throws SQLException {
        long currentUpdateCounter = 0;
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        String sql = "SELECT MAX(update_id) FROM "+logTableName;
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            currentUpdateCounter = rs.getInt(1);
        }
        rs.close();
        stmt.close();
        return currentUpdateCounter;
    }

    /**
     * Sorts all rows by id, moving the three parallel arrays together through swap.
     */
    private void qsort() {
        sort1(0,rowCount);
    }

    /**
     * True when the row at i1 must come after the row at i2; ASCENDING is fixed, so ids end up in
     * increasing order.
     */
    private boolean compare(int i1, int i2) {
        return (ASCENDING
        ?  cd_id[i1]> cd_id[i2]
        :  cd_id[i2]> cd_id[i1]);
    }

    /**
     * Swaps whole rows; the blocks are left untouched, because each row's posAndLength entry moves
     * with its id.
     */
    private void swap(int i1, int i2) {
        int tmp = cd_id[i1]; cd_id[i1] = cd_id[i2]; cd_id[i2] = tmp;
        long tmp2 = posAndLength[i1]; posAndLength[i1] = posAndLength[i2]; posAndLength[i2] = tmp2;
        boolean tmp3 = noRingInfoInFP[i1]; noRingInfoInFP[i1] = noRingInfoInFP[i2]; noRingInfoInFP[i2] = tmp3;
    }

    /**
     * Returns the row position of key, or -1 when no row from 0 to rowCount - 1 holds it; the ids
     * must be in ascending order.
     */
    public int find(int key) {
        return bsearch(key,0,rowCount-1);
    }
    
    /**
     * Recursive binary search over the inclusive range; an empty range, where beg_i > end_i,
     * returns -1.
     */
    private int bsearch(int key, int beg_i, int end_i) {
        if (beg_i>end_i) return -1;
        int cur_i = beg_i+(end_i-beg_i)/2;
        int curId = cd_id[cur_i];
        
        if (curId == key) return cur_i;
        if (beg_i>end_i) return -1;
        
        if (curId<key) return bsearch(key,cur_i+1,end_i);
        return bsearch(key,beg_i,cur_i-1);
    }

    /**
     * Quicksort of len rows starting at off. Ranges under 7 rows use insertion sort; otherwise the
     * pivot is the middle row's id, the median of three for more than 7 rows, or a median of three
     * medians for more than 40. Rows equal to the pivot are moved to both ends during partitioning
     * and then swapped into the middle, so only the strictly smaller and strictly larger parts are
     * sorted again.
     */
    private void sort1(int off, int len) {
        if (len < 7) {
            for (int i=off; i<len+off; i++)
            for (int j=i; j>off && compare(j-1,j); j--) {
                swap(j,j-1);
            }
            return;
        }
        
        int m = off + (len >> 1);       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
            int s = len/8;
            l = med3(l, l+s, l+2*s);
            m = med3(m-s,     m,     m+s);
            n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }
        
        float v = cd_id[m];
        // Invariant while partitioning: [off, a) and (d, end] equal the pivot, [a, b) are smaller,
        // (c, d] are larger, and b to c is still unexamined.
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && cd_id[b] <= v) {
                if ( cd_id[b] == v)
                    swap(a++, b);
                b++;
            }
            while (c >= b && cd_id[c] >= v) {
                if ( cd_id[c] == v)
                    swap(c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(b++, c--);
        }
        
        // Moves the equal runs from both ends into the middle by swapping the shorter of each pair
        // of adjacent runs.
        int n = off + len;
        int s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);
        
        if ((s = b-a) > 1){
            sort1(off, s);
        }
        if ((s = d-c) > 1) {
            sort1(n-s, s);
        }
    }
    
    /**
     * Returns the index whose id is the median of the three; for ids 5, 9 and 7 at a, b and c it
     * returns c.
     */
    private int med3(int a, int b, int c) {
        int av = cd_id[a];
        int bv = cd_id[b];
        int cv = cd_id[c];
        return (av < bv ? (bv < cv ? b : av < cv ? c : a)
        : (bv > cv ? b : av > cv ? c : a));
    }
    
    /**
     * Swaps the n consecutive rows starting at a with those starting at b.
     */
    private void vecswap(int a, int b, int n) {
        for (int i=0; i<n; i++, a++, b++)
            swap(a,b);
    }

    /**
     * Rough byte count: 4 bytes per int in block full blocks, plus 16 bytes of overhead per array,
     * 4 bytes per slot of the block, id and reference arrays, 8 per position entry and 1 per flag.
     * With block 2 the block term is 4 * 2 * 65536 = 524288.
     */
    long getEstimatedMemorySize() {
        
        long result = 4 * block * BLOCK_SIZE + 16; //size of 2D array
        if (data != null)
            result += data.length * 4 + 16;
        if (cd_id != null)
            result += cd_id.length * 4 + 16;
        if (noRingInfoInFP != null)
            result += noRingInfoInFP.length + 16;
        if (posAndLength != null)
            result += posAndLength.length * 8 + 16;
            
        return result;
    }
    
    /**
     * A row's fingerprint counts as lacking ring information when its flags contain r or m; null
     * flags count as having it.
     */
    private boolean flagsIndicateNoRingInfoInFP(String flags) {
        return (flags != null) && ((flags.indexOf('r') != -1) || (flags.indexOf('m') != -1));
    }
}
