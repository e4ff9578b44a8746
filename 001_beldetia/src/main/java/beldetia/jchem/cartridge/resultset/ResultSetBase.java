/*
 * Shared batching logic for rowid result sets. The constructor hands the raw data to the
 * subclass's createIdArray. getRowids then sizes each batch, asks the subclass to run it through
 * prepareExec, and advances idArrayIdx.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ResultSetBase implements JCCartResultSet, Debug {

    /**
     * Upper bound on the number of ids per batch, applied in getRowids.
     */
    public static final int NR_MAX_FETCH = 300;
    
    public static String oracleVersion;
    
    protected int   idArrayIdx;
    protected boolean isJChemTable;
    protected String idxTblQName;

    public ResultSetBase( String idxTblQName, boolean isJChemTable, byte[] data ) throws Exception {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        idArrayIdx = 0;
        prepareIdArray( data );
    }
    
    
    private void prepareIdArray( byte[] data ) throws Exception {

        // When profiling is on, profile points bracket the decoding of the data.
        if ( JFunctions.profiling )
            JFunctions.newProfilePoint();
        // When JFunctions.isNullString reports the data as null, it is replaced by an empty array,
        // so the subclass produces zero ids.
        if ( JFunctions.isNullString( data ) )
            data = new byte[ 0 ];

        createIdArray( data );

        if ( JFunctions.profiling )
            JFunctions.newProfilePoint();
    }
    
    
    public ResultSet getRowids( int nrows ) throws Exception {
        int nextCount;
        int maxNextCount;
        int rest;
        ResultSet   rs;
        
        // The batch size is the smallest of nrows, the remaining count and NR_MAX_FETCH. For
        // example, with nrows 1000 and 450 ids left, the batches are 300 and then 150.
        rest = getNrRemainingRowids();
        maxNextCount = Math.min( nrows, rest );
        nextCount = Math.min( NR_MAX_FETCH, maxNextCount );

        rs = prepareExec( nextCount );
        
        // Advanced only after prepareExec, which reads the batch starting at the old index.
        idArrayIdx += nextCount;
        
        return rs;
    }

    protected static String getOracleVersion() throws SQLException {
        // Fetched once from the database metadata and kept in a static field for all later calls.
        if ( oracleVersion == null ) {
            Connection conn = JFunctions.jcSession.getConnection();
            DatabaseMetaData md = conn.getMetaData();
            oracleVersion = md.getDatabaseProductVersion(); 
            JFunctions.trace("Oracle major version is: " + oracleVersion);
        }
        return oracleVersion;
    }

    protected abstract void createIdArray( byte[] data );
    
    public abstract int getNrRemainingRowids();
    
    public abstract ResultSet prepareExec( int nextCount ) throws Exception;
}
