/*
 * Scans a structure table and builds a text report of row counts, SMILES lengths, Markush share
 * and chemical fingerprint darkness. getPrintableStats(conh, tableName) stores its arguments, and
 * init() reads the fingerprint column layout and resets every accumulator, so one instance can be
 * reused for several tables but not concurrently. It then picks a scan by DBMS type code: paged by
 * id range for 3, keyset batches for 8, one full query otherwise. Each scan feeds every row to
 * addRow, which updates the shared counters that the no-argument getPrintableStats finally
 * formats.
 */
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;
import beldetia.util.NumberUtil;
import beldetia.util.SmilesCompressor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Collects statistical information about a Structure Table.
 */
public class TableStatistics{
    private ConnectionHandler conh;
    Connection con;
    String tableName;
    DatabaseProperties dbProp;

    /**
     * Number of int columns holding the chemical fingerprint; each carries 32 bits, so 16 columns
     * give a cfpBitLength of 512.
     */
    int cfpColumnCount;
    int cfpBitLength;
    /**
     * Chemical plus structural-key fingerprint columns; all are selected, but only the first
     * cfpColumnCount are counted as bits.
     */
    int fpColumnCount;
    int rdbms;
    SmilesCompressor smilesCompressor;
    
	/**
	 * Per-table accumulators, reset by init() at the start of every report.
	 */
	private long smilesLengthSum;
	private int nullSmilesCount;
	private int rowCount;
	private int markushCount;
	private long compressedSmilesLengthSum;
    /**
     * The minimum starts at Integer.MAX_VALUE in init(), so the first row always becomes the
     * minimum.
     */
    private int cfpBitsMax;
    private int cfpBitsMax_id;
    private int cfpBitsMin;
    private int cfpBitsMin_id;
	private long cfpBitsSum;

	/**
	 * Ten buckets of 10% darkness each, counting rows.
	 */
	private int[] cfpPercentageBuckets;
    
    /**
     * Passed to every FingerprintHandler lookup so the fingerprint layout is read for the matching
     * kind of table.
     */
    private boolean indexTable;
    
    private static final int BUCKET_COUNT = 10;
    
    public TableStatistics(boolean indexTable){
        this.indexTable = indexTable; 
    }

    public TableStatistics(){
        this(false);
    }

	/**
	 * Collects the statistical properties of the table and prints them
	 * to the standard output.
	 *
	 * @param conh ConnectionHandler
	 * @param tableName name of the table
	 *
     * @throws SQLException if an error occurs during the operation.
	 */
	public void collectStatisitcs(ConnectionHandler conh,
        String tableName) throws SQLException{
        System.out.print(getPrintableStats(conh, tableName));
	}

    private void init() throws SQLException{
        con = conh.getConnection();
        dbProp = new DatabaseProperties(conh);

        smilesCompressor = new SmilesCompressor();

        // The schema-qualified name replaces the given one and is used by all later queries and
        // the report header.
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        cfpColumnCount = FingerprintHandler.getNumberOfInts(conh, tableName, indexTable);
        cfpBitLength = cfpColumnCount *32;    
        fpColumnCount = cfpColumnCount +FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, indexTable);
        rdbms = DatabaseOptions.getDBMSType(con);
        
        smilesLengthSum = 0;
        nullSmilesCount = 0;
        rowCount = 0;
        markushCount = 0;
        compressedSmilesLengthSum = 0;
    
        cfpBitsMax = 0;
        cfpBitsMax_id = 0;
        cfpBitsMin = Integer.MAX_VALUE;
        cfpBitsMin_id = 0;
        cfpBitsSum = 0;

        cfpPercentageBuckets = new int[BUCKET_COUNT];
    }
    
    /**
     * Must run before the private getPrintableStats(), because it sets conh and tableName and
     * calls init().
     */
    public String getPrintableStats(ConnectionHandler conh, String tableName) throws SQLException{
        this.conh = conh;
        this.tableName = tableName;        
        init();
        if(rdbms == 3) {
            collectMySQL();
        }else if(rdbms == 8) {
            collectHSQLDB();
        }else{
            collect();
        }
        return getPrintableStats();
    }
    
    private String getPrintableStats() throws SQLException{
        StringWriter sw = new StringWriter();
        PrintWriter pwriter = new PrintWriter(sw);
        pwriter.println("\nStatistics for table: "+tableName);
        pwriter.println("--------------------");
        pwriter.println("Row count: "+rowCount);
		pwriter.println("NULL SMILES count: "+nullSmilesCount);
		// Rows with NULL SMILES are left out, so the averages divide only by rows that have a
		// SMILES string.
		int smilesCount = rowCount - nullSmilesCount;
		pwriter.println("Average SMILES length: " + getAverageString(smilesLengthSum, smilesCount));
		pwriter.println("Average compressed SMILES length: " + getAverageString(compressedSmilesLengthSum, smilesCount));
		pwriter.println("Markush structure count: " + markushCount + " (" + getPercentString(markushCount, rowCount) + "%)");
		int numberOfBits = FingerprintHandler.getNumberOfBits(conh, tableName, indexTable);		
		int numberOfOnes = FingerprintHandler.getNumberOfOnes(conh, tableName, indexTable);
		int numberOfEdges = FingerprintHandler.getNumberOfEdges(conh, tableName, indexTable);
		pwriter.println("\nFingerprint settings:\n");		
		pwriter.println("Length (bits): "+numberOfBits+"\nPattern length: "+numberOfEdges+"\nBits set per pattern: "+numberOfOnes);
        pwriter.println();
		pwriter.println("Min. CFP darkness: "+getPercentString(cfpBitsMin, cfpBitLength)+"%"+"\t  cd_id: "+cfpBitsMin_id);
		pwriter.println("Max. CFP darkness: "+getPercentString(cfpBitsMax, cfpBitLength)+"%"+"\t  cd_id: "+cfpBitsMax_id);
		// Average darkness is all set bits over all fingerprint bits: two rows of 512 bits with
		// 256 set bits in total give 25.0.
		pwriter.println("Avg. CFP darkness: " + getPercentString(cfpBitsSum, cfpBitLength*rowCount)+"%");

		pwriter.println("\nChemical Fingerpint distribution:");
		pwriter.println("--------------------------------");
		// Labels run from "0% - 10%" for x=0 to "90% - 100%" for x=9.
		for(int x=0; x<BUCKET_COUNT; x++){
			int lowLimit = 100*x/BUCKET_COUNT;
			int highLimit = 100*(x+1)/BUCKET_COUNT;
			pwriter.println(lowLimit + "% - " + highLimit + "% : " +
						    getPercentString(cfpPercentageBuckets[x], rowCount) + " %");
		}
        return sw.toString();
    }

	/**
	 * Truncates rather than rounds to two decimals: 12.3456 gives "12.34"; with a count of zero
	 * and a sum of zero, NaN casts to 0 and "0.0" is printed.
	 */
	private String getAverageString(long sum, long count){
		double avg = (double)sum / count;
		avg = (((int)(avg*100))/100.0);
		return ""+avg;
	}    

	/**
	 * Also truncated: 1 of 3 gives 33.333…, printed as "33.33".
	 */
	private String getPercentString(long count, long totalCount){
		double percent = 100.0*count/totalCount;
		percent = ((int)(percent*100))/100.0;
		return ""+percent;
	}

    private void collect() throws SQLException{
		Statement stmt = con.createStatement();
		if(DatabaseOptions.isSetFetchSizeSupported(rdbms)){
			stmt.setFetchSize(2000);
		}
		// Columns come back as cd_id, then the fingerprint ints from index 2, then cd_smiles and
		// cd_flags after the last fingerprint column.
		String qstring = getQueryString(true);
		ResultSet rs = stmt.executeQuery(qstring);
        // One buffer is reused for every row; addRow only reads it and keeps nothing.
        int[] intFP = new int[fpColumnCount];
		while(rs.next()) {
            int cd_id = rs.getInt(1);
            for(int i=0; i<fpColumnCount; i++){
                intFP[i] = rs.getInt(i+2);
            }
            String smiles = rs.getString(fpColumnCount+2);
            String flags = rs.getString(fpColumnCount+3);
            addRow(cd_id, smiles, intFP, flags);
		}
		rs.close();
		stmt.close();
    }
    
    /**
     * Reads the table in half-open cd_id windows of 1000 from MIN to MAX: with ids 1 to 2500 it
     * runs [1,1001), [1001,2001) and [2001,3001).
     */
    private int collectMySQL() throws SQLException{
		int status = 0;
		int blockSize = 1000;
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT MIN(CD_ID) FROM " + tableName);
		if(!rs.next()){
			throw new SQLException("Can't get lowest CD_ID");
		}
		// On an empty table MIN and MAX are NULL, which getInt reads as 0, so one empty window
		// [0,1000) is queried.
		int minid = rs.getInt(1);
		rs.close();
		rs = stmt.executeQuery("SELECT MAX(CD_ID) FROM " + tableName);
		if(!rs.next()){
			throw new SQLException("Can't get highest CD_ID");
		}
		int maxid = rs.getInt(1);
		rs.close();
		stmt.close();
        int current_id = minid;
		String qstring = getQueryString(true);
		qstring += " WHERE CD_ID>=? AND CD_ID<?";
		PreparedStatement pstmt = con.prepareStatement(qstring);
		if(DatabaseOptions.isSetFetchSizeSupported(rdbms)){
			pstmt.setFetchSize(2000);
		}

        int[] intFP = new int[fpColumnCount];
		while(current_id<=maxid){
			pstmt.setInt(1, current_id);
			pstmt.setInt(2, current_id+blockSize);
			rs = pstmt.executeQuery();
			while(rs.next()) {
                int cd_id = rs.getInt(1);
                for(int i=0; i<fpColumnCount; i++){
                    intFP[i] = rs.getInt(i+2);
                }
                String smiles = rs.getString(fpColumnCount+2);
                String flags = rs.getString(fpColumnCount+3);
                addRow(cd_id, smiles, intFP, flags);
			}
			rs.close();
			current_id += blockSize;
		}
		pstmt.close();
		return status;
	}
    

	/**
	 * Keyset paging: each query returns at most 1024 rows whose cd_id exceeds the largest id seen
	 * so far, starting from 0.
	 */
	private synchronized int collectHSQLDB() throws SQLException{
		int status = 0;
		int blockSize = 1024;
		PreparedStatement pstmt = con.prepareStatement(getQueryString(true)+" WHERE cd_id>?");
		if(DatabaseOptions.isSetFetchSizeSupported(rdbms)){
			pstmt.setFetchSize(blockSize);
		}
		// setMaxRows caps each batch, so the loop advances by maxId rather than by reading one
		// large result.
		pstmt.setMaxRows(blockSize);

        int[] intFP = new int[fpColumnCount];
		int maxId = 0; //maximum of cd_ids processed
		while(true){
			int cd_id = 0;
			pstmt.setInt(1, maxId);
			ResultSet rs = pstmt.executeQuery();
			boolean success = false;
			while(rs.next()) {
                success = true;
                cd_id = rs.getInt(1);
                if(cd_id > maxId) {
                    maxId = cd_id;
                }
                for(int i=0; i<fpColumnCount; i++){
                    intFP[i] = rs.getInt(i+2);
                }
                String smiles = rs.getString(fpColumnCount+2);
                String flags = rs.getString(fpColumnCount+3);
                addRow(cd_id, smiles, intFP, flags);
			}
			rs.close();
			// A batch with no rows means nothing above maxId remains, which ends the scan.
			if(!success) {
                break;
            }
		}
		pstmt.close();
		return status;
	}
    
    private void addRow(
        int cd_id, String smiles, int[] intFP, String flags
    ){
        rowCount++;
        try{
            byte[] bytes = null;
            if(smiles != null){
                smilesLengthSum += smiles.length();
                bytes = smiles.getBytes("ASCII");
                // The compressed size is measured on the ASCII bytes of the SMILES.
                bytes = smilesCompressor.compress(bytes);
                compressedSmilesLengthSum += bytes.length;
            }else{
                nullSmilesCount++;
            }
        }catch(  UnsupportedEncodingException e){
            //ASCII
        }
        
        // Counts only the chemical fingerprint columns and skips the trailing structural-key
        // columns.
        int cfpBitCount = getBitCount(intFP, 0, cfpColumnCount);
        cfpBitsSum += cfpBitCount;
        // Bucket by the ceiling of tenths of darkness: 100 of 512 bits gives ceil(1.95)=2, so the
        // 10%-20% bucket; 0 bits gives 0, forced into the first bucket; all 512 give 10, the last
        // one.
        int idx = (int) Math.ceil((10.0*cfpBitCount)/cfpBitLength);
        if (idx == 0) idx = 1;
        cfpPercentageBuckets[idx-1]++;        
        // Strict comparisons keep the first cd_id that reaches a new extreme.
        if(cfpBitCount > cfpBitsMax){
            cfpBitsMax = cfpBitCount;
            cfpBitsMax_id = cd_id;
        }
        if(cfpBitCount < cfpBitsMin){
            cfpBitsMin = cfpBitCount;
            cfpBitsMin_id = cd_id;
        }
        // A row counts as Markush when its flags contain the letter 'm'.
        boolean isMarkush = (flags != null && flags.indexOf('m') != -1);
        if(isMarkush) {
            markushCount++;
        }
    }   
    
    private int getBitCount(int[] intFP, int start, int end){
        int count = 0;
		for(int x=start; x<end; x++){
			count += getBitCount(intFP[x]);
		}
        return count;
    }

	/**
	 * Counts the true entries of the boolean array that NumberUtil builds from the int.
	 */
	private int getBitCount(int i){
        boolean[] bits = NumberUtil.intToBooleanArray(i);
        int count = 0;
        for(int x=0; x<bits.length; x++){
            if(bits[x]) {
                count++;
            }
        }
		return count;
	}
  
  /**
   * @param idNeeded return with the cd_id parameter
   */
	private String getQueryString(boolean idNeeded){		
		// With idNeeded false the cd_id column is left out and every later column index shifts
		// down by one; the string has no WHERE, so callers may append one.
		StringBuffer sb = new StringBuffer("SELECT ");
        if( idNeeded ) {
            sb.append("cd_id");
			sb.append(",");
        }
		for(int i=0; i<fpColumnCount; i++){			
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
}
