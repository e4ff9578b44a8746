package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

/** This class takes care to handle the property table of
  * the jchem cartridge/extension.
  */
public class DatabaseProperties {

    /** path name of the table where the properties of various indexed tables
     * are stored. */
    public static String DEFAULT_PROPERTY_TABLE = "JChemProperties";

    /** Name of the column in the prop. table where the proerty names
     * are stored. */
    public static final String NAME_COLUMN = "prop_name";
    /** Column where the propery value is stored.
     */
    public static final String VALUE_COLUMN = "prop_value";
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";

   /** Connection to the database.*/
    Connection con;

    /** True, if the UPPER function is available on the server. */
    boolean upperExists = false;

    /** Name of the property table, which iteraction this object controls.*/
    private String propertyTableName = null;

    /** DBMS type of the server where the property table is stored. */
    int dbmsType;

    /** Cached statement for reading property values. */
    private PreparedStatement readerPreparedStatement;

    /** If set true, use PreparedStatement instead of Statement. */
    private boolean usePreparedStatement;

    /** Creates a new instance using the default property table. */
    public DatabaseProperties(Connection con) throws SQLException {
        propertyTableName = DEFAULT_PROPERTY_TABLE;
        this.con = con;
        DatabaseMetaData dbmd = con.getMetaData();
        String functions = dbmd.getStringFunctions();
        dbmsType = DatabaseOptions.getDBMSType(con);
        if (functions != null) {
            upperExists = functions.indexOf("UPPER") > 0 ||
                    functions.indexOf("upper") > 0;
        }
    }

    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        con = conh.getConnection();
        propertyTableName = conh.getPropertyTable();
        DatabaseMetaData dbmd = con.getMetaData();
        String functions = dbmd.getStringFunctions();
        dbmsType = DatabaseOptions.getDBMSType(con);
        if (functions != null) {
            upperExists = functions.indexOf("UPPER") > 0 ||
                    functions.indexOf("upper") > 0;
        }
    }

    void setConnectionHandler(ConnectionHandler ch) {
        con = ch.getConnection();
        propertyTableName = ch.getPropertyTable();
    }

    /** Wraps 's' in UPPER(...) if the UPPER function is available. */
    String addUpper(String s) {
        // When UPPER exists, both sides of a name comparison are upper-cased, which makes lookups
        // case-insensitive. Otherwise matching is exact.
        return (upperExists ? "UPPER(" : "") +
            s +
            (upperExists ? ")" : "");
    }

    /** Doubles single quotes so the text can be placed in an SQL string literal. */
    private static String escapeQuotes(String s) {
        // Doubling the quote keeps the name a single literal, e.g. O'Neil becomes 'O''Neil'.
        return s == null ? null : s.replace("'", "''");
    }

    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (readerPreparedStatement == null) {
            String sql =
                    "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
                    " FROM " + propertyTableName +
                    " WHERE " + addUpper(NAME_COLUMN) + " = " +
                    addUpper("?");
            readerPreparedStatement = con.prepareStatement(sql);
        }
        // The statement is built once and reused, so the table name and the UPPER choice in effect
        // at the first call stay fixed for its lifetime. For this reason getProperty does not
        // close it.
        return readerPreparedStatement;
    }

    private String getReaderSQL(String name) {
            String sql =
                    "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
                    " FROM " + propertyTableName +
                    " WHERE " + addUpper(NAME_COLUMN) + " = " +
                    addUpper("'"+escapeQuotes(name)+"'");
            return sql;
    }
    /** Gets the value of the propery 'name' in the represented propety table.
      * null is returned, if there is no such propery.
      */
    public String getProperty(String name) throws SQLException {
        return getProperty(name, new boolean[1]);
    }

    private boolean propertyExists(String name) throws SQLException {
        boolean[] exists = new boolean[1];
        getProperty(name, exists);
        return exists[0];
    }

    /**
     * exists[0] is filled in so that callers can tell a missing row from a row with a null value.
     */
    private String getProperty(String name, boolean[] exists) throws SQLException {
        String value = null;
        ResultSet rs = null;
        Statement stmt = null;
        if (usePreparedStatement) {
            PreparedStatement pstmt = getReaderPreparedStatement();
            stmt = pstmt;
            pstmt.setString(1,name);
            rs = pstmt.executeQuery();
        }
        else {
            stmt = con.createStatement();
            rs = stmt.executeQuery(getReaderSQL(name));
        }
        try {
            // Only the first matching row is used. With UPPER available, names differing only in
            // case compare equal.
            exists[0] = false;
            if (rs.next()) {
                exists[0] = true;
                value = rs.getString(1);
                if (value == null) {
                    // A null main value is the marker that the text was written to the extended
                    // column. addProperty and updateProperty leave the main column null for values
                    // over 200 characters, so a second query reads it from there. A row whose
                    // columns are both null still counts as existing.
                    value = getExtendedProperty(name);
                }
            }
        }
        finally {
            rs.close();
            if (!usePreparedStatement) {
                stmt.close();
            }
        }
        return value;
    }

    private String getExtendedProperty(String name) throws SQLException {
        String value = null;
        String sql =
            "SELECT "+VALUE_COLUMN_EXT+" FROM " + propertyTableName +
            " WHERE " + addUpper(NAME_COLUMN) + " = " +
            addUpper("'"+escapeQuotes(name)+"'");
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        try {
                if (rs.next()) {
                    byte[] data = DatabaseTools.readBytes(rs, 1);
                    if (data != null) {
                        try {
                            // ASCII is a charset every Java platform must support, so the catch is
                            // not expected to run. Non-ASCII bytes decode to replacement
                            // characters.
                            value = new String(data, "ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
        }
        finally {
            rs.close();
            stmt.close();
        }
        return value;
    }

    /** Gets value of property 'name' as an integer.
      * It is assumed that the stored value is an integer without
      * any other text.
      * @throw NumberFormatException, if the stored value is not
      * an integer without any other charactres.
      */
    public int getIntProperty(String name) throws SQLException {
        String s = getProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                // The new exception replaces the original, so the offending text is not included.
                throw new NumberFormatException(
                            "ERROR: Cannot parse integer property \"" +
                            name + "\" in property table ");
            }
        }
        // Integer.MIN_VALUE is the marker for a missing property, so a stored value equal to it
        // cannot be told apart from absence.
        return Integer.MIN_VALUE;
    }

    /** Adds a new property to the propety table.
      * If 'value' is null, then this property will be deleted from the
      * property table if it exists there.
      */
    public void addProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        // The 200-character limit matches the VARCHAR(200) value column created by
        // createCreateStatement. A value of exactly 200 characters still goes in the main column.
        if (value.length() > 200) {
            extended = true;
        }
        String sql =
            "INSERT INTO " + propertyTableName + " (" +
                 NAME_COLUMN  + ", " + VALUE_COLUMN;
        if (extended) {
            sql += (", " + VALUE_COLUMN_EXT + ") VALUES (?,?,?)");
        }
        else {
            sql += (" ) VALUES (?,?)");
        }
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setString(1, name);
        if (extended) {
            // The main column is set to null so that readers fall through to the extended column.
            pstmt.setNull(2, Types.VARCHAR);
            try {
                // For DBMS type 7 the value is sent as ASCII bytes. Every other type gets a stream
                // of the bytes in the platform default charset.
                if (dbmsType == 7) {
                    pstmt.setBytes(3, value.getBytes("ASCII"));
                }
                else {
                    pstmt.setBinaryStream(3, new ByteArrayInputStream(value.getBytes()), value.length());
                }
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            pstmt.setString(2, value);
        }
	try {
	    // There is no existence check here. The name column is the primary key, so inserting a
	    // name that is already stored fails with an SQLException. Use setProperty to insert or
	    // update.
	    pstmt.execute();
	}
	finally {
	    pstmt.close();
	}
    }

    /** Updates the property 'name'. If 'value' is null, then this property
      * will be deleted if it exists in the property table.
      */
    public void updateProperty(String name, String value)  throws SQLException {
        if (value == null) {
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        if (value.length() > 200) {
            extended = true;
        }

        String sql =
            "UPDATE " + propertyTableName + " " +
                    "SET " + VALUE_COLUMN + "=? ";
        if (extended) {
            sql += ", "+VALUE_COLUMN_EXT + "=?";
        }
        sql +=
             " WHERE " + addUpper(NAME_COLUMN) +
                   "=" + addUpper("'"+escapeQuotes(name)+"'");
        PreparedStatement pstmt = con.prepareStatement(sql);
        if (extended) {
            pstmt.setString(1, null);
            try {
                pstmt.setBytes(2, value.getBytes("ASCII"));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // A short value leaves any older extended data in place. It is never read, because
            // readers use the extended column only when the main column is null.
            pstmt.setString(1, value);
        }
	try {
	    // If no row matches the name, nothing is changed and no error is raised.
	    pstmt.executeUpdate();
	}
	finally {
	    pstmt.close();
	}
    }

    /** Sets the property 'name' to 'value'.
      * If 'value' is null, then the property is removed.
      */
    public void setProperty(String name, String value) throws SQLException {
        if (value == null) {
            deleteProperty(name);
        } else {
            // The check and the write are separate statements, not one atomic step. A concurrent
            // insert of the same name between them makes addProperty fail on the primary key.
            if (!propertyExists(name)) {
                addProperty(name, value);
            } else {
                updateProperty(name, value);
            }
        }
    }

    /** Increments the value of an already existing property and returns
      * the new value.
      * If the property does not exist then it is added with '1' value.
      * @param name name of the previously defined property.
      * @return the new, incremented value of the property.
      *
      */
    public long incrementProperty(String name) throws SQLException {
        long value = 0L;
        String s = getProperty(name);
        if (s == null) {
            addProperty(name, "1");
            value = 1L;
        } else {
            // A stored value that is not a plain long throws NumberFormatException. Long.MAX_VALUE
            // wraps to Long.MIN_VALUE. The read and the write are not atomic.
            value = Long.parseLong(s);
            ++value;
            updateProperty(name, "" + value);
        }
        return value;
    }

    /** Removes the property 'name' from the property table.
      * No exception is thrown if the property does not exist.
      */
    public void deleteProperty(String name) throws SQLException {
        String sql =
            "DELETE FROM " + propertyTableName +
            " WHERE " + addUpper(NAME_COLUMN) + " = " +
                addUpper("'"+escapeQuotes(name)+"'");
        Statement stmt = con.createStatement();
	try {
	    stmt.executeUpdate(sql);
	}
	finally {
	    stmt.close();
	}
    }

    static String createCreateStatement(ConnectionHandler conh, boolean constraintNeeded) throws SQLException {
        TypeConverter tc = new TypeConverter(conh.getConnection());

        String propertyTableName = conh.getPropertyTable();
        constraintNeeded=false;

        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());

        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        // For DBMS type 6 an explicit size of 1M is appended to the binary type.
        if (dbmsType == 6) {
            typeName = typeName + "(1M)";
        }

        String sql =
                "CREATE TABLE " + propertyTableName + "(\n" +
                "\t" + NAME_COLUMN + " " +
                tc.getLocalTypeByCode(Types.VARCHAR) + "(200) NOT NULL " +
            (constraintNeeded ? "CONSTRAINT Constraint_"+propertyTableName+"_PK " : "")+
                "PRIMARY KEY,\n" +
                "\t" + VALUE_COLUMN + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(200), " +
                VALUE_COLUMN_EXT + " " + typeName;
        sql += ")";
        return sql;
    }

    public static boolean propertyTableExists(ConnectionHandler conh) {
        try {
            Connection con = conh.getConnection();
            String proptable = conh.getPropertyTable();
            String sql = "SELECT "+
                "PROP_VALUE"+" FROM "+
                proptable+" WHERE "+
                "PROP_NAME"+
                "='test'";
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);

            // This only checks that the query runs; whether a row exists does not matter. Any
            // SQLException, including a connection failure, is reported as a missing table.
            rs.next();
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    public static void createPropertyTable (ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
        String sql = createCreateStatement(conh, constraintNeeded);
        try {
            stmt.executeUpdate(sql);
        } catch (SQLException e1) {
            System.err.println("Error executing statement:\n"+sql);
            // This replaces the recorded stack trace with the current one before rethrowing.
            e1.fillInStackTrace();
            throw e1;
        } finally {
            stmt.close();
        }
        // The options are saved only after the CREATE succeeded, because a failure rethrows before
        // this line.
        dbOptions.save(conh);
    }

    public Vector getStructureTableNames() throws SQLException {
        return getStructureTableNames(false);
    }

    /** Returns the names of the structure tables (or of the index tables
     *  if 'indexTables' is true) registered in the property table. */
    public Vector getStructureTableNames(boolean indexTables) throws SQLException {
        Vector names = new Vector();
        String start = (indexTables ? "idxtable." : "table.");
        String end = ".fingerprint.numberOfBits";

        String sql =
            "SELECT "+NAME_COLUMN+" FROM "+propertyTableName +
            " WHERE "+
            addUpper(NAME_COLUMN)+
            " LIKE "+
            addUpper("'"+start+"%"+end+"'");
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
                // Padding whitespace is trimmed before slicing. For example,
                // "table.MOLS.fingerprint.numberOfBits" gives "MOLS".
                nameColumn = nameColumn.trim();
		String name =
		    nameColumn.substring(start.length(),
					 nameColumn.length() -
					 end.length());
                names.addElement(name);
            }
        }
        finally {
        rs.close();
        stmt.close();
        }
        return names;
    }

    /** Gets the names of the molecular descriptors, to which configuration exists
     * for the specified table.
     */
    String[] getMolecularDescriptors(String tableName) throws SQLException {
        String propsPrefix = "table." + tableName + ".MD.";
        String postFix = ".Type";

        String sql =
            "SELECT "+NAME_COLUMN+" FROM "+propertyTableName +
            " WHERE "+
            addUpper(NAME_COLUMN)+
            " LIKE "+
            addUpper("'"+escapeQuotes(propsPrefix)+"%"+postFix+"'");
        Statement stmt = con.createStatement();
        Vector mdNames = new Vector();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
		// For example, "table.T.MD.logP.Type" gives "logP".
		String name =
		    nameColumn.substring(propsPrefix.length(),
					 nameColumn.length() -
					 postFix.length());

                mdNames.add(name);
            }
        }
        finally {
        rs.close();
        stmt.close();
        }
        String[] names = new String[mdNames.size()];
        for (int i=0; i<names.length; ++i) {
            names[i] = (String)mdNames.get(i);
        }
        return names;
    }

    /** Gets the names of the molecular descriptor configurations for
     * the specified molecular descriptor of the specified table.
     */
    String[] getMDConfigs(String tableName, String descriptorName) throws SQLException {
        String propsPrefix = "table." + tableName + ".MD.";
        {
            propsPrefix += descriptorName;
            propsPrefix += ".CONF.";
        }

        String sql =
            "SELECT "+NAME_COLUMN+" FROM "+propertyTableName +
            " WHERE "+
            addUpper(NAME_COLUMN)+
            " LIKE "+
            addUpper("'"+escapeQuotes(propsPrefix)+"%'")+
            " ORDER BY "+NAME_COLUMN;
        Statement stmt = con.createStatement();
        Vector mdConfigs = new Vector();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
		// For example, "table.T.MD.logP.CONF.c1" gives "c1". Results come sorted by full property
		// name.
		String name = nameColumn.substring(propsPrefix.length());
                mdConfigs.add(name);
            }
        }
        finally {
            rs.close();
            stmt.close();
        }
        String[] configs = new String[mdConfigs.size()];
        for (int i=0; i<configs.length; ++i) {
            configs[i] = (String)mdConfigs.get(i);
        }
        return configs;
    }

    void deleteMDProperties(String tableName, String descriptorID) throws SQLException {
        // The trailing dot keeps descriptor "A" from also matching the properties of descriptor
        // "AB".
        String prefix = "table."+tableName+
            ".MD." + descriptorID + ".";

        String sql =
            "DELETE  FROM "+propertyTableName+
            " WHERE "+addUpper(NAME_COLUMN)+
		" LIKE "+addUpper("'"+escapeQuotes(prefix)+"%'");
        Statement stmt = con.createStatement();
        stmt.execute(sql);
    }


    /** Gets the names of the synthesis reactions
     */
    String[] getSynthesisNames() throws SQLException {
	String propsPrefix = "synthesis.";
	String postFix = ".Settings";
	
        String sql =
		"SELECT "+NAME_COLUMN+" FROM "+propertyTableName +
		" WHERE "+
		addUpper(NAME_COLUMN)+
		" LIKE "+
		addUpper("'"+propsPrefix+"%"+postFix+"'");
        Statement stmt = con.createStatement();
        ArrayList sNames = new ArrayList();
        ResultSet rs = stmt.executeQuery(sql);
        try {
            while (rs.next()) {
                String nameColumn = rs.getString(1);
		// For example, "synthesis.R1.Settings" gives "R1".
		String name =
		    nameColumn.substring(propsPrefix.length(),
					 nameColumn.length() -
					 postFix.length());

                sNames.add(name);
            }
        }
        finally {
	    rs.close();
	    stmt.close();
        }
        String[] names = new String[sNames.size()];
        for (int i=0; i<names.length; ++i) {
            names[i] = (String)sNames.get(i);
        }
        return names;
    }

    /** Gets the names of the structure tables related to the
     * already defined synthesis reactions.
     */
    public String[] getSynthesisStructureTableNames() throws SQLException {
	String[] names = getSynthesisNames();
	for (int x=0; x<names.length; ++x) {
	    // The synthesis names are replaced in place by their structure table names.
	    names[x] = SynthesisHandler.getStructureTableName(names[x]);
	}
	return names;
    }

    void deleteSynthesisProperties(String synthesisName) throws SQLException {
        // The trailing dot keeps synthesis "R" from also matching "R1".
        String prefix = "synthesis."+synthesisName+
            ".";

        String sql =
            "DELETE  FROM "+propertyTableName+
            " WHERE "+addUpper(NAME_COLUMN)+
		" LIKE "+addUpper("'"+escapeQuotes(prefix)+"%'");
        Statement stmt = con.createStatement();
        stmt.execute(sql);
    }


    public boolean isUsePreparedStatement() {
        return usePreparedStatement;
    }

    public void setUsePreparedStatement(boolean usePreparedStatement) {
        this.usePreparedStatement = usePreparedStatement;
    }

    /** Returns the property name prefix of the chemterm columns defined for
     *  the <code>tableName</code> chemical table. */
    String getChemTermColumnPropNamePfx(String tableName) {
        return "table."+tableName+".chemTermColumn.";
    }

    /** Returns the property name of the chemterm column defined for
     *  the <code>columnName</code> column of <code>tableName</code> chemical
     *  table. */
    String getChemTermColumnPropName(String tableName,String columnName) {
        // The column name is upper-cased, so the same column maps to one property name whatever
        // case the caller uses.
        return getChemTermColumnPropNamePfx(tableName) + columnName.toUpperCase();
    }

    /** Returns an array of column names, which have been processed by the MedChem term
     *  compiler. The names are given by capital letters. */
    public String[] getChemTermColumns(String tableName) throws SQLException {
        String propsPrefix = getChemTermColumnPropNamePfx(tableName);
        String sql =
            "SELECT "+NAME_COLUMN+" FROM "+propertyTableName +
            " WHERE "+
            addUpper(NAME_COLUMN)+
            " LIKE "+
            addUpper("'"+escapeQuotes(propsPrefix)+"%'");
            Statement stmt = con.createStatement();
            Vector ctColNames = new Vector();
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    String propName = rs.getString(1);
                    // The column name is the text after the last dot, e.g.
                    // "table.T.chemTermColumn.LOGP" gives "LOGP".
                    int lastDotPos = propName.lastIndexOf('.');
                    String colName = propName.substring(lastDotPos+1);
                    ctColNames.add(colName.toUpperCase());
                }
            }
            finally {
                rs.close();
                stmt.close();
            }
            return (String[])ctColNames.toArray(new String[ctColNames.size()]);

    }

    /** Sets the MedChem term on <code>tableName</code>'s <code>columnName</code> column. */
    public void setChemTermForColumn(String tableName,String columnName,String expression) throws SQLException {
        String name = getChemTermColumnPropName(tableName,columnName);
        String value = expression;
        // A null expression removes the term, because setProperty deletes on null.
        setProperty(name,value);
    }

    /** Gets the MedChem term of the <code>columnName</code> column in <code>tableName</code>. */
    public String getChemTermForColumn(String tableName,String columnName) throws SQLException {
        return getProperty(getChemTermColumnPropName(tableName,columnName));

    }

    /** Deletes the MedChem term of the <code>columnName</code> column in <code>tableName</code>. */
    public void deleteChemTermForColumn(String tableName,String columnName) throws SQLException {
        deleteProperty(getChemTermColumnPropName(tableName,columnName));
    }

    public int getTableType(String tableName) throws SQLException {
	return getTableType(tableName,false);
    }

    int getTableType(String tableName, boolean idxTable) throws SQLException {
	String prefix = (idxTable ? "idx" : "");
	// An "idx" prefix reads the index-table entry, e.g. "idxtable.T.tableType".
	int mode = getIntProperty(prefix+
		"table."+tableName+".tableType");
	if (mode == Integer.MIN_VALUE) {
	    // A table with no stored type is treated as type 2.
	    mode = 2;
	}
	return mode;
    }
    
    public void close() throws SQLException
    {
        // Only the cached reader statement is closed; the connection stays open.
        if(readerPreparedStatement!=null)
            readerPreparedStatement.close();
    }
}
