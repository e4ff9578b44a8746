/*
 * Maps the user-defined column names of one table to their JDBC types, and binds string values
 * into a PreparedStatement with the setter that matches each column's type. getColumnType first
 * compares the table's creationTime property with the last value it saw, and empties the type
 * cache when the two differ. When the cache is empty, it refills it from the metadata of a SELECT
 * * on the table. setValue gets the type from getColumnType, then either binds the parsed value or
 * throws for the types it does not bind.
 */
package beldetia.jchem.cartridge.jctable;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

public class UserDefColumns {
    
    private String  tableName;
    private String  jchemPropTableName;
    /**
     * Last creationTime read for the table. It is null until the first check, so the first lookup
     * always counts as a change.
     */
    private String  creationDate;
    /**
     * Maps each column name, as the result set metadata reports it, to an Integer JDBC type code.
     * It is empty until the first lookup and is emptied again whenever the creation time changes.
     */
    private Map     colTypes;
    
    public UserDefColumns( String tableName, String jchemPropTableName ) {
        colTypes = new HashMap();
        this.tableName = tableName;
        this.jchemPropTableName = jchemPropTableName;
    }
    
    private void checkCacheValidity() throws Exception {
        String  actualCreDate;
        // Read on every lookup, so a table recreated with a different creation time drops its
        // cached types.
        actualCreDate = JcMetaDataFunctions.getJChemPropertyForIndex( jchemPropTableName, tableName, true, "creationTime"  );
        if ( ! actualCreDate.equals( creationDate ) ) {
            colTypes.clear();
            creationDate = actualCreDate;
        }
    }
    
    public int getColumnType( String colName ) throws Exception {
        checkCacheValidity();
        // An empty map means the types were never loaded or were just invalidated. The query runs
        // only to get metadata; its rows are never read.
        if ( colTypes.size() == 0 ) {
            ResultSet       rs = null;
            PreparedStatement ps = JFunctions.jcSession.prepareStatement(
                "SELECT * FROM " + tableName );
            try {
                rs = ps.executeQuery();
                ResultSetMetaData   rsMetaData;
                int                 colCount;  
                rsMetaData = rs.getMetaData();
                colCount = rsMetaData.getColumnCount();
                
                // Metadata column indexes start at 1, hence ix + 1.
                for ( int ix = 0; ix < colCount; ++ix ) {
                    String      name;
                    Integer     type;
                    name = rsMetaData.getColumnName( ix + 1 );
                    type = new Integer( rsMetaData.getColumnType( ix + 1 ) );
                    colTypes.put( name, type );
                }
            } finally {
                // Closing in finally releases the result set and statement even when reading the
                // metadata throws.
                JFunctions.close( rs, ps );
            }
        }
        Integer     colType;
        // The requested name is uppercased before the lookup, so it matches only keys that the
        // metadata reported in upper case. A name with no entry gets an IllegalArgumentException.
        colType = (Integer) colTypes.get( colName.toUpperCase() );
        if ( colType == null )
            throw new IllegalArgumentException( "Column " + colName + " has no type info." );
        return colType.intValue();
    }
    
    public synchronized String getJchemPropTableName() {
        return jchemPropTableName;
    }
    
    /**
     * Binds stringValue at paramIdx with the setter for the column's type; for example, an INTEGER
     * column with "42" gets setInt(paramIdx, 42). The numeric cases throw when the string is null
     * or not a number of that type.
     */
    public void setValue( String colName, String stringValue, PreparedStatement ps, int paramIdx ) throws Exception {
        int     targetType;
        targetType = getColumnType( colName );
        String  oraDataType = null;
        switch ( targetType ) {
            case java.sql.Types.BIGINT:
                ps.setLong( paramIdx, Long.parseLong( stringValue ) );
                break;
            case java.sql.Types.BINARY:
            case java.sql.Types.VARBINARY:
                oraDataType = "RAW";
                break;
            case java.sql.Types.BIT:
                // Only "true", in any case, gives true; null or any other text binds false.
                ps.setBoolean( paramIdx, stringValue != null && stringValue.equalsIgnoreCase( "true" ) );
                break;
            case java.sql.Types.CHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.VARCHAR:
                ps.setString( paramIdx, stringValue );
                break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                oraDataType = "DATE";
                break;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                ps.setBigDecimal( paramIdx, new BigDecimal( stringValue ) );
                break;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
                ps.setDouble( paramIdx, Double.parseDouble( stringValue ) );
                break;
            case java.sql.Types.REAL:
                ps.setFloat( paramIdx, Float.parseFloat( stringValue ) );
                break;
            case java.sql.Types.INTEGER:
                ps.setInt( paramIdx, Integer.parseInt( stringValue ) );
                break;
            case java.sql.Types.SMALLINT:
                ps.setShort( paramIdx, Short.parseShort( stringValue ) );
                break;
            case java.sql.Types.TINYINT:
                ps.setByte( paramIdx, Byte.parseByte( stringValue ) );
                break;
            case java.sql.Types.BLOB:
                oraDataType = "BLOB";
                break;
            case java.sql.Types.CLOB:
                oraDataType = "CLOB";
                break;
            case java.sql.Types.LONGVARBINARY:
                oraDataType = "LONGRAW";
                break;
            default:
                throw new IllegalArgumentException(
                    "Obscure, unsupported JDBC type for user defined column (" + colName + "): " + targetType );
        }
        // Binary, date, LOB and LONG RAW columns reach this point with only a type label set and
        // nothing bound, so they end in this exception naming that label. Types outside the switch
        // have already thrown IllegalArgumentException.
        if ( oraDataType != null )
            throw new Exception( "Unsupported type for user defined column (" + colName + "): " + oraDataType );
    }
}
