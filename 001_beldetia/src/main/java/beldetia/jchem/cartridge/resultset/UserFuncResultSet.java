/*
 * Serves rowids from a comma-separated list of rowid strings in batches, selecting each batch from
 * the table by rowid as a ref cursor. The base class decodes the data into rowidArray. prepareExec
 * builds the query, runs it, and drops the array once the last batch has been issued.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

public class UserFuncResultSet extends ResultSetBase {

    /**
     * Set by createIdArray during the base constructor. It has no initializer, because an
     * initializer would overwrite it after super() returns.
     */
    private String[]    rowidArray;


    public UserFuncResultSet( String tblQName, byte[] data ) throws Exception {
        super( tblQName, false, data );
    }
    
    
    protected void createIdArray( byte[] data ) {
        int     counter;
        int     resultCount;
        int     pos;
        StringTokenizer st;
        
        counter = 0;
        // The array is sized by the comma count and filled from the tokens, so each rowid is
        // expected to end with a comma. For example, "AAA,BBB," gives two entries.
        for ( int i = 0; i < data.length; ++i ) {
            if ( data[ i ] == ',' )
                counter++;
        }
        
        resultCount = counter;
        rowidArray = new String[ resultCount ];
        
        pos = 0;
        counter = 0;
        st = new StringTokenizer( new String( data ), "," );
        while ( st.hasMoreTokens() ) {
            rowidArray[ counter++ ] = st.nextToken();
        }
    }
    
    
    public int getNrRemainingRowids() {
        // Null after the last batch has been issued, so nothing remains.
        if ( rowidArray == null )
            return 0;
        return rowidArray.length - idArrayIdx;
    }
    
    
    public ResultSet prepareExec( int nextCount ) throws Exception {
        ResultSet   rs;
        String      stmt;
        Statement statement;

        stmt = prepareStatement( nextCount );
        OracleConnection oconn = (OracleConnection) JFunctions.jcSession.getConnection();
        oconn.setCreateStatementAsRefCursor( true );
        statement = oconn.createStatement();
        rs = statement.executeQuery( stmt );
        
        oconn.setCreateStatementAsRefCursor( false );
        // getRowids advances idArrayIdx only after this method returns, so this test detects the
        // batch that ends at the last rowid.
        if ( idArrayIdx + nextCount == rowidArray.length ) {
            rowidArray = null;
            System.gc();
        }
        return rs;
    }
    
    
    public String prepareStatement( int count ) throws Exception {
        StringBuffer    sb;
        // Each rowid is placed in quotes. count must be at least 1, since the first rowid is
        // written unconditionally.
        sb = new StringBuffer( "select rowid from " + idxTblQName +
                " where rowid in ('" +
                String.valueOf( rowidArray[ idArrayIdx + 0 ] ) );

        // an IN list holds at most 1000 elements
        for ( int ix = 0; ix < count - 1; ++ix ) {
            // A new OR-joined IN list starts every 1000 rowids, closing the quote and list before
            // it and opening new ones after it.
            if ( ( ix + 1 ) % 1000 == 0 )
                sb.append( "') OR rowid IN ('" +
                        String.valueOf( rowidArray[ idArrayIdx + ix + 1] ) );
            else
                sb.append( "', '" +
                        String.valueOf( rowidArray[ idArrayIdx + ix + 1] ) );
        }
        sb.append( "')" );
        return sb.toString();
    }

}
