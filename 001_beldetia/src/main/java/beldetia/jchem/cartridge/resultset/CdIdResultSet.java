/*
 * Serves rowids for a list of cd_id values in batches. The constructor decodes the byte data into
 * an int array through the base class. Each getRowids call builds a SELECT whose cd_id IN lists
 * cover the next batch, and opens it as a ref cursor. idArrayIdx marks the first id of the next
 * batch. When a batch reaches the end, the array is dropped; after that, or once termTime has
 * passed, getNrRemainingRowids reports zero.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

public class CdIdResultSet extends ResultSetBase {

    /**
     * Filled by the base constructor through createIdArray. It has no initializer, because an
     * initializer would run after super() returns and overwrite the array.
     */
    private int[]       cdIdArray;
    private int         cdIdArrayLength;
    /**
     * A deadline compared with System.currentTimeMillis(), so it is an absolute time in
     * milliseconds since the epoch.
     */
    private long        termTime;

    Statement   previousStatement;
    
    
    /**
     * Data contains cd_ids clustered by 4 bytes for each cd_id
     */
    public CdIdResultSet( String idxTblQName, boolean isJChemTable, byte[] data, long termTime ) throws Exception {
        super( idxTblQName, isJChemTable, data );
        this.termTime = termTime;
    }
    
    
    // parses comma terminated decimal cd_ids
    protected void createIdArray_( byte[] data ) {
        int     value;
        int     resultCount;
        int     counter;
        
        cdIdArrayLength = 0;
        if ( cdIdArray == null ) {
            cdIdArray = new int[ 0x100000 ];
        }

        counter = 0;
        for ( int i = 0; i < data.length; ++i ) {
            if ( data[ i ] == ',' )
                counter++;
        }
        resultCount = counter;

        if ( cdIdArray == null || cdIdArray.length < resultCount ) {
            JFunctions.trace( getClass().getName() + ": Allocate new buffer of " + cdIdArray.length + " bytes" );
            cdIdArray = new int[ resultCount ];
            System.gc();
        }
        cdIdArrayLength = resultCount;

        value = 0; counter = 0;
        for ( int i = 0; i < data.length; ++i ) {
            if ( data[ i ] == ',' ) {
                cdIdArray[ counter++ ] = value;
                value = 0;
            } else {
                value = value * 10 + ( data[ i ] - '0' );
            }
        }
    }

    
    /**
     * Takes four bytes per id, so 12 bytes give 3 ids and any trailing one to three bytes are
     * ignored. Empty data gives an empty array.
     */
    protected void createIdArray( byte[] data ) {
        int     position;
        
        cdIdArray = new int[ data.length / 4 ];
        cdIdArrayLength = cdIdArray.length;
        for ( position = 0; position < cdIdArrayLength; ++position ) {
            cdIdArray[ position ] = JFunctions.getFingerprintInInt( data, position );
        }
    }
    
    
    public ResultSet prepareExec( int nextCount ) throws Exception {
        ResultSet   rs;
        
        OracleConnection oconn = (OracleConnection) JFunctions.jcSession.getConnection();
        // Statements created while this flag is on come back as ref cursors. The flag is switched
        // off right after the query so that later statements on the shared connection are ordinary
        // ones.
        oconn.setCreateStatementAsRefCursor( true );
        rs = null;

        rs = resultSetFromStatement( oconn, nextCount );

        oconn.setCreateStatementAsRefCursor( false );

        // idArrayIdx still points at the start of this batch, since getRowids advances it only
        // afterwards. This test is therefore true when the batch ends at the last id, and freeing
        // the array makes later calls report zero remaining.
        if ( idArrayIdx + nextCount == cdIdArrayLength ) {
            cdIdArray = null;
            System.gc();
        }
        return rs;
    }
    
    
    protected ResultSet resultSetFromStatement( Connection conn, int nextCount ) throws SQLException {
        ResultSet   rs;
        String  sql;
        Statement   statement;
        
        sql = createStatementString( nextCount );
        statement = conn.createStatement();
        rs = statement.executeQuery( sql );
        
        return rs;
    }
    
    
    public String createStatementString( int count ) {
        StringBuffer    sb;
        
        String  idxTblBaseName;
        String  ridColName;
        String  hint;

        idxTblBaseName = JFunctions.oracleObjectBaseName( idxTblQName );
        // Non-JChem index tables are read through their rid column, with a hint for the index
        // named after the table's base name plus _jcp. JChem tables return their own rowid with no
        // hint.
        ridColName = "rid";
        hint = "/*+INDEX (" + idxTblQName + " " + idxTblBaseName + "_jcp) */";
        if ( isJChemTable ) {
            ridColName = "rowid";
            hint = "";
        }
        
        // The first id is written unconditionally, so count must be at least 1 and idArrayIdx +
        // count must stay within the array. For example, with ids 5, 7 and 9 and count 3, the list
        // reads "cd_id in (5, 7, 9)".
        sb = new StringBuffer( "select " + hint + ridColName + " from " + idxTblQName + " where cd_id in (" +
                String.valueOf(
                        cdIdArray[ idArrayIdx + 0 ] ) );

        // an IN list holds at most 1000 elements
        for ( int ix = 0; ix < count - 1; ++ix ) {
            // A new OR-joined IN list starts every 1000 ids. With count 2500, the ids at offsets
            // 0-999, 1000-1999 and 2000-2499 go into three lists.
            if ( ( ix + 1 ) % 1000 == 0 )
                sb.append( ") OR cd_id in (" +
                        String.valueOf( cdIdArray[ idArrayIdx + ix + 1] ) );
            else
                sb.append( ", " +
                        String.valueOf( cdIdArray[ idArrayIdx + ix + 1] ) );
        }
        sb.append( ")" );
        return sb.toString();
    }
    
    
    public int getNrRemainingRowids() {
        boolean     termTimePassed;
        int         nr = 0;
        
        // Once the deadline has passed or the array has been freed, the count is zero and any
        // previousStatement is closed. A failure to close is rethrown as an unchecked exception.
        termTimePassed = System.currentTimeMillis() > termTime;
        if ( cdIdArray == null || termTimePassed ) {
            try {
                if ( previousStatement != null ) {
                    previousStatement.close();
                    previousStatement = null;
                }
            } catch ( SQLException e ) {
                e.printStackTrace();
                throw new RuntimeException( e.getMessage() );
            }
        } else {
            nr = cdIdArrayLength - idArrayIdx;
        }
        return nr;
    }

}
