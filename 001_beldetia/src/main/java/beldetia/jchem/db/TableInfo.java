package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>
 * Represents the structure of a database table that may contain a
 * chemical structure.  Each field is uniquely specified by a table field
 * name and an entity name. Given a table name, a TableInfo object can be
 * created.
 * </p>
 */
public class TableInfo {

    /**
     * Operation code: import.
     */
    public static final int IMPORT = 0;

    /**
     * Operation code: export.
     */
    public static final int EXPORT = 1;

    /**
     * Operation code: delete.
     */
    public static final int DELETE = 2;

    /**
     * Operation code: regenerate.
     */
    public static final int REGENERATE = 3;

    /**
     * Default length for smiles field, used during
     * table creation.
     */
    private static final int DEFAULT_SMILES_LENGTH = 1000;

    /**
     * Used for cd_smiles when dbmsType is 1. Other types use DEFAULT_SMILES_LENGTH, except 3 and
     * 4, which get TEXT and MEMO without a length.
     */
    private static final int DEFAULT_ORACLE_SMILES_LENGTH = 4000;

    /**
     * Empty structure
     */
    public static final String EMPTY_STRUCTURE_AS_STRING =
            "\n  Empty structure\n\n  0  0  0  0  0  0            "
            + "999 V2000\nM  END";
    /**
     * Encoded with the platform default charset.
     */
    public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
            EMPTY_STRUCTURE_AS_STRING.getBytes();
    /**
     * Special fields of the table
     */
    FieldInfo idField = null,
            structureField = null,
            smilesField = null,
            formulaField = null,
            molWeightField = null,
            hashField = null,
            flagsField = null,
            dateField = null;
    /**
     * Incremented once per clearValues call and changed nowhere else in this class.
     */
    int counter = 0;

    /**
     * A Vector of FieldInfos
     */
    Vector vector = new Vector(10);
	/* table name */
    String tableName;

    /* settings (connection, field names) etc... */
    Properties settings;

    /* connection */
    Connection con;

    /**
     * This is a classic Standardizer config you can use with the Standardizer.
     */
    private static final String DEFAULT_STANDARDIZER_CONFIG =
            "aromatize..removeExplicitH:optional";



    /**
     * Creates an instance. Uses the specified connection to query
     * an existing database table.
     *
     * @param tableName table name
     * @param settings database connection parameters
     * @param conh database connection handler
     * @exception SQLException thrown by getConnection, createStatement,
     * executeQuery, getMetaData.
     */
    protected TableInfo(String tableName, Properties settings,
                        ConnectionHandler conh)
            throws SQLException {
		/* assign name */
        this.tableName = tableName;

		/* assign settings */
        this.settings = settings;

		/* make connection */
        con = conh.getConnection();
        Statement stmt = con.createStatement();

		/* execute query */
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName
                                         + " WHERE 1=2");
        // WHERE 1=2 matches no row, so only the column metadata is read.
        ResultSetMetaData rsmd = rs.getMetaData();

        try {

            DatabaseProperties dbProps = new DatabaseProperties(conh);
            String[] ctBasedColNames = dbProps.getChemTermColumns(tableName);
            List ctBasedColNameList = Arrays.asList(ctBasedColNames);

            /* for each column in the table*/
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				/* get field info */
                String name = rsmd.getColumnName(i).toUpperCase();
                // Column names are upper-cased before the lookup, matching the upper-case names
                // saveChemTermColNamesAndExprs stores.
                int type = rsmd.getColumnType(i);
                String typeName = rsmd.getColumnTypeName(i);

				/* create a field info */
                FieldInfo fi = new FieldInfo(name, type, typeName);

				/* add to the vector */
                addElement(fi);

				/* set field's Chemical Terms property */
                if(ctBasedColNameList.contains(name)) {
                    // A Chemical Terms column keeps its expression as other name.
                    // connectFieldsForImport skips such columns, so the expression is not
                    // overwritten.
                    fi.setChemTermBased(true);
                    String chemTermExpr =
                            dbProps.getChemTermForColumn(tableName, name);
                    fi.setOtherName(chemTermExpr);
                }
            }
        } finally {
            rs.close();
            stmt.close();
        }

    }
	/**
	 * Inserts the specified FieldInfo as an element in this vector.
	 * @param fieldInfo FieldInfo
	 */
	public void addElement(FieldInfo fieldInfo) {

		/* add it */
		vector.addElement(fieldInfo);

		/* check it */
		checkFixFields(fieldInfo);

	}

	/**
	 * Fits import-oriented fields to tables fields
	 * by using property names
	 *
	 * @param fileFields field names in input (file,table) source
	 * @param settings application settings
	 */
	public void autoConnectFieldsForImport(Vector fileFields,
					       Properties settings) {
		connectFieldsForImport(fileFields, settings, true);
	}

	/**
	 * Fits import-oriented fields to field names in input (file,table)
	 * source. Also sets field's flag for making insert SQL's INSERT part.
	 *
	 * @param fileFields field names in input (file,table) source
	 * @param settings application settings
	 */
	public void connectFieldsForImport(Vector fileFields,
					   Properties settings,
					   boolean makePairsByName) {

		/* go through the table fields */
		Enumeration eTable = elements();
		while (eTable.hasMoreElements()) {

			/* get field info */
			FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();

			// Chemical Terms columns are filled by their expression, never from the input source.
			if(fieldInfo.isChemTermBased()) {
				/* if table field is a Chemical Term column then ignore */
				continue;
			}

			/* get uppercase table field names */
			String capTableField = fieldInfo.getName().toUpperCase();

			/* default - not connected */
			fieldInfo.setOtherName("[Not connected]");

			/* STRUCTURE */
			if (fieldInfo == getStructureField()) {
				fieldInfo.setOtherName("[Structure]");
			}

			/* SMILES */
			else if (fieldInfo == getSmilesField()) {
				fieldInfo.setOtherName("[Smiles]");
			}

			/* FORMULA */
			else if (fieldInfo == getFormulaField()) {
				fieldInfo.setOtherName("[Formula]");
			}

			/* MOLWEIGHT */
			else if (fieldInfo == getMolWeightField()) {
				fieldInfo.setOtherName("[Molweight]");
			}

			/* FINGERPRINT */
			else if (fieldInfo.isFingerprint()) {
				fieldInfo.setOtherName("[Fingerprint]");
			}

			/* HASH */
			else if (fieldInfo.isHash()) {
				fieldInfo.setOtherName("[Hash code]");
			}

			/* FLAGS */
			else if (fieldInfo.isFlags()) {
				fieldInfo.setOtherName("[Flags]");
			}

			/* DATE */
			else if (fieldInfo.isDate()) {
				fieldInfo.setOtherName("[Timestamp]");
			}

			else {

                                // Role fields above never consult saved settings or name pairing.
                                // Only the remaining fields reach this branch.
                                boolean lookForPairs = makePairsByName;

				/* identity */
				if (fieldInfo == getIdField()) {
					fieldInfo.setOtherName("[Auto " +
						"incrementing]");
                                       // The id field is labelled but not paired by name. A saved
                                       // setting naming a field present in fileFields still
                                       // replaces the label below.
                                       lookForPairs = false;
				}

                                /* find it if any in previous connections */
                                String fromSettings =
                                        settings.getProperty("import." +
                                        "ConnectFields.Field." +
                                        fieldInfo.getName());

                                /* got it in settings */
                                if (fromSettings != null &&
                                     fileFields.contains(fromSettings)) {
                                        // A saved pairing wins, as long as the input still has
                                        // that field. Name matching is then skipped.
                                        fieldInfo.setOtherName(fromSettings);
                                   continue;
                                }

                                if(lookForPairs) {
                                     /* find the same name */
                                    Enumeration eFile =
                                           fileFields.elements();

                                    /* for all file fields */
                                    while (eFile.hasMoreElements()) {

                                            /* get entity */
                                            String fileField =
                                                    (String)eFile.nextElement();

                                            /* compare and fill */
                                            String capFileField =
                                                   fileField.toUpperCase();
                                            // Matching ignores case, the first matching file field
                                            // wins, and a field with no match stays "[Not
                                            // connected]". fileFields must hold Strings.
                                            if (capTableField.equals(
                                                    capFileField)) {

                                                   /* fill */
                                                    fieldInfo.setOtherName(
                                                           fileField);

                                                    /* jump out */
                                                    break;
                                           }
                                   }
                           }
			}
		}
	}

	/**
	 * Fits export-oriented fields to tables fields.
	 */
	public void autoConnectFieldsForExport() {

		/* for each table field */
		Enumeration eTable = elements();
		while (eTable.hasMoreElements()) {

			/* get field info */
			FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();

			/* STRUCTURE */
			if ((fieldInfo.isStructure())) {
				// Structure is recognised by the field's own flag here, not by the recorded
				// structureField.
				fieldInfo.setOtherName("[Structure]");
			}

			/* FINGERPRINT */
			else if (fieldInfo.isFingerprint()) {
				fieldInfo.setOtherName("[Fingerprint]");
			}

			/* the rest */
			else {
				fieldInfo.setOtherName(fieldInfo.getName());
			}
		}

	}

	/**
	 * Records the given FieldInfo as the id, structure, smiles, formula,
	 * molweight, hash, flags or date field if it is one of them.
	 * Internal routine.
	 *
	 * @param fieldInfo FieldInfo
	 */
	public void checkFixFields(FieldInfo fieldInfo) {

		/* identity */
		if (fieldInfo.isId()) {
			// Checks run in a fixed order and only the first matching role is recorded. A later
			// field with the same role replaces the earlier one.
			idField = fieldInfo;
		}

		/* structure */
		else if (fieldInfo.isStructure()) {
			structureField = fieldInfo;
		}

		/* smiles */
		else if (fieldInfo.isSmiles()) {
			smilesField = fieldInfo;
		}

		/* formula */
		else if (fieldInfo.isFormula()) {
			formulaField = fieldInfo;
		}

		/* molweight */
		else if (fieldInfo.isMolWeight()) {
			molWeightField = fieldInfo;
		}

		/* hash */
		else if (fieldInfo.isHash()) {
			hashField = fieldInfo;
		}

		/* flags */
		else if (fieldInfo.isFlags()) {
			flagsField = fieldInfo;
		}

		/* date */
		else if (fieldInfo.isDate()) {
			dateField = fieldInfo;
		}

	}

	/**
	 * Clears all the FieldInfo values in the vector.
	 */
	public void clearValues() {

		/* increment counter value */
		counter++;

		/* for each table field */
		Enumeration eTable = elements();
		while (eTable.hasMoreElements()) {

			/* get field info */
			FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();

			/* clear value. only use the objects */
			fieldInfo.setValue(null);
		}

	}

	/**
	 * Returns an enumeration of the components of the vector.
	 * Returns an enumeration of the FieldInfos in the vector.
	 * @return an enumeration of the components of the vector
	 */
	public Enumeration elements() {

		return vector.elements();

	}

	/**
	 * Returns a FieldInfo from the specified index.
	 * @param index FieldInfo index
	 * @return FieldInfo
	 */
	public FieldInfo fieldAt(int index) {

		return (FieldInfo)vector.elementAt(index);

	}

	/**
	 * Returns the fieldInfo by the field entity.
	 * @param name the field entity
	 * @return FieldInfo
	 */
	public FieldInfo getFieldByName(String name) {

		/* go through fields */
		Enumeration e = vector.elements();
		// Lookup ignores case, returns the first match, and returns null when nothing matches.
		while (e.hasMoreElements()) {

			/* entity */
			FieldInfo fieldInfo = (FieldInfo)e.nextElement();

			/* test */
			if (fieldInfo.getName().equalsIgnoreCase(name)) {

				return fieldInfo;

			}
		}

		return null;

	}

	/**
	 * Returns the fieldInfo by it's otherName, the new value.
	 * @param name the field value
	 * @return FieldInfo
	 */
	public FieldInfo getFieldByOtherName(String name) {

		/* go through fields */
		FieldInfo fieldInfo = null;
		Enumeration e = elements();
		// Comparison is exact and case-sensitive.
		while (e.hasMoreElements()) {

			/* the fieldinfo */
			fieldInfo = (FieldInfo)e.nextElement();

			/* test */
			if (fieldInfo.getOtherName().equals(name)) {

				break;

			}
		}

		return fieldInfo;

	}

	/**
	 * Inserts the specified FieldInfo as an element
	 * at the specified index.
	 * @param fieldInfo FieldInfo
	 * @param index FieldInfo index
	 */
	public final synchronized void insertElementAt(FieldInfo fieldInfo,
						       int index) {

		/* insert it */
		vector.insertElementAt(fieldInfo, index);

		/* check it */
		checkFixFields(fieldInfo);

	}

	/**
	 * Saves the table auto import table settings to the specified Properties.
	 * Save cannot be reloaded, just be used as global propeties.
	 *
	 * @param settings application global properties
	 */
	public void save(Properties settings) {

		/* for each table field */
		Enumeration eTable = elements();
		while (eTable.hasMoreElements()) {

			/* get field info */
			FieldInfo fieldInfo = (FieldInfo)eTable.nextElement();

			/* do not save structure or fingerprints */
			if (!fieldInfo.isStructure() &&
					!fieldInfo.isFingerprint()) {
				// The key matches the lookup in connectFieldsForImport, so these pairings are
				// reapplied on the next import. Placeholder labels are stored as well.
				settings.put("import.ConnectFields.Field." +
					fieldInfo.getName(),
					fieldInfo.getOtherName());
			}
		}
	}

	/**
	 * Returns the number of components in the vector.
	 * @return number of components in the vector
	 */
	public int size() {

		return vector.size();

	}

	/**
	 * Only the list is emptied. The recorded role fields keep their references.
	 */
	public void clear() {
		vector.clear();
	}

	/**
	 * Returns id field FieldInfo
	 * @return id FieldInfo
	 */
	public FieldInfo getIdField() {

		return idField;

	}

	/**
	 * Returns structure field FieldInfo
	 * @return structure FieldInfo
	 */
	public FieldInfo getStructureField() {

		return structureField;

	}

	/**
	 * Returns smiles field FieldInfo
	 * @return smiles FieldInfo
	 */
	public FieldInfo getSmilesField() {

		return smilesField;

	}

	/**
	 * Returns formula field FieldInfo
	 * @return formula FieldInfo
	 */
	public FieldInfo getFormulaField() {

		return formulaField;

	}

	/**
	 * Returns molweight field FieldInfo
	 * @return molweight FieldInfo
	 */
	public FieldInfo getMolWeightField() {

		return molWeightField;

	}

	/**
	 * Returns hash code field FieldInfo
	 * @return hash code FieldInfo
	 */
	public FieldInfo getHashField() {

		return hashField;

	}

	/**
	 * Returns flags field FieldInfo
	 * @return flags FieldInfo
	 */
	public FieldInfo getFlagsField() {

		return flagsField;

	}

	/**
	 * Returns date field FieldInfo
	 * @return date FieldInfo
	 */
	public FieldInfo getDateField() {

		return dateField;

	}

	/**
	 * Creates a new TableInfo instance.
	 *
	 * @param conh ConnectionHandler instance
	 * @param settings connection properties
	 * @param table table name
	 * @return new TableInfo instance
	 * @exception SQLException thrown by TableInfo constructor
	 */
	public static TableInfo getTableInfo(ConnectionHandler conh,
					     Properties settings,
					     String table)
		throws SQLException {
		return new TableInfo(table, settings, conh);
	}

	/**
	 * Specifies if the structures in the table use absolute stereo.
	 *
	 * @param conh connection handler
	 * @param table table name
	 * @return true, if the structures use absolute stereo.
	 * @exception SQLException thrown by <CODE>ConnectionHandler</CODE>
	 */
	public static boolean isAbsoluteStereo(ConnectionHandler conh,
					String table)
		throws SQLException {
		return isAbsoluteStereo(conh, table, false);
	}

	/**
	 * Specifies if the structures in the table use absolute stereo.
	 *
	 * @param conh connection handler
	 * @param table table name
	 * @param indexTable true, if <CODE>table</CODE> is an index table
	 * @return true, if the structures use absolute stereo.
	 * @exception SQLException thrown by <CODE>ConnectionHandler</CODE>
	 */
	public static boolean isAbsoluteStereo(ConnectionHandler conh,
					String table,
					boolean indexTable)
		throws SQLException {

		/* database properties */
		DatabaseProperties dbprop = new DatabaseProperties(conh);
		String prefix = indexTable ? "idxtable." : "table.";
		String key = prefix + table + ".absoluteStereo";
		String value = dbprop.getProperty(key);

		/* a missing property means absolute stereo */
		if (value == null || value.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	private static boolean isTableEmpty2(Connection con,
			String tableName, String funcName)
		throws SQLException {
		boolean isEmpty = true;
		Statement stmt = con.createStatement();
		String s = "SELECT " + funcName + "(" + "cd_id" +
			") FROM " + tableName;
		try {
			ResultSet rs = stmt.executeQuery(s);
			try {
				boolean b = rs.next();
				if (b) {
					Object x = rs.getObject(1);
					if (x != null) {
						try {
							// MAX(cd_id) is NULL for a table with no rows, so the table counts as
							// empty. A table whose largest cd_id is 0 or negative also counts as
							// empty. A driver returning a decimal such as "12.0" fails parseInt
							// and is handled by the Float fallback, giving 12.0 > 0, so the table
							// is not empty.
							if (Integer.parseInt(x.toString()) > 0) {
								isEmpty = false;
							}
						} catch (NumberFormatException exx) {
							if (Float.valueOf(x.toString()).floatValue() > 0) {
								isEmpty = false;
							}
						}
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return isEmpty;
	}

	public static boolean isTableEmpty(Connection con, String tableName)
		throws SQLException {
		return isTableEmpty2(con, tableName, "MAX");
	}

	/**
	 * This method returns the <CODE>cd_id</CODE> column definition of JChem table creation statement.
	 * @param dbmsType The value of database type (oracle, sql server, etc).
	 * @param dbOptions The database options.
	 * @param tc A <CODE>TypeConverter</CODE> instance.
	 * @param tableName The table name.
	 * @return The definition of <CODE>cd_id</CODE> for the table creation statement.
	 */
	public static String getAutoIncrementIntDefinition(int dbmsType,
			DatabaseOptions dbOptions,
			TypeConverter tc,
			String tableName)
		throws SQLException {
		StringBuffer sb = new StringBuffer();
		String idType = null;
		// dbmsType 7 uses serial, which generates ids by itself. No auto-increment property name
		// is appended for it. For example, with no constraint needed the result is "serial  NOT
		// NULL PRIMARY KEY".
		if (dbmsType == 7) {
			idType = "serial";
		} else {
			idType = tc.getLocalTypeByCode(Types.INTEGER);
		}
		sb.append(idType + " ");
		if (dbOptions.isAutoIncrementProperty &&
				!dbOptions.isAutoIncrementByTrigger &&
				dbmsType != 7) {
			sb.append(dbOptions.autoIncrementPropertyName + " ");
		}
		boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
		if (constraintNeeded) {
			sb.append("CONSTRAINT Costraint_" + tableName +
				"_PK ");
		}
		sb.append(" NOT NULL ");
		sb.append("PRIMARY KEY");
		return sb.toString();
	}

	/**
	 * This method returns the JChem table creation sql statement.
	 * @param tableName The name of table.
	 * @param dbOptions The database options.
	 * @param numberOfBits The length of fingerprint.
	 * @param conh Connection handler, must have connection.
	 * @return The table creation sql statement.
	 */
	public static String createCreateTableStatement(String tableName,
			DatabaseOptions dbOptions,
			int numberOfBits,
			ConnectionHandler conh,
			int structuralKeyColumnCount)
		throws SQLException {

		Connection con = conh.getConnection();
		TypeConverter tc = new TypeConverter(con);
		int dbmsType = DatabaseOptions.getDBMSType(con);
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE ");
		// Only dbmsType 8 gets the CACHED keyword.
		if (dbmsType == 8) {
			sb.append("CACHED ");
		}
		sb.append("TABLE " + tableName + "(\n");
		/*cd_id*/
		sb.append("\tcd_id ");
		sb.append(getAutoIncrementIntDefinition(dbmsType,
			dbOptions, tc, tableName));
		sb.append(",\n");
		/*cd_structure*/
		String size = "";
		if (dbmsType == 6) {
			// Only dbmsType 6 gets an explicit "(1M)" size for cd_structure.
			size = "(1M)";
		}
		String type = null;
		if (dbmsType == 1) {
			type = tc.getLocalTypeByCode(Types.BLOB);
		} else {
			type = tc.getLocalTypeByCode(Types.VARBINARY);
		}
		sb.append("\tcd_structure " +
			type + size + " NOT NULL,\n");
		/*cd_smiles*/
		if (dbmsType == 3) {
			sb.append("\tcd_smiles "
				+ "TEXT");
		} else if (dbmsType == 4) {
			sb.append("\tcd_smiles "
				+ "MEMO");
		} else {
			sb.append("\tcd_smiles "
				+ tc.getLocalTypeByCode(Types.VARCHAR));
			if (dbmsType == 1) {
				sb.append("(" + DEFAULT_ORACLE_SMILES_LENGTH + ")");
			} else {
				sb.append("(" + DEFAULT_SMILES_LENGTH + ")");
			}
		}
		sb.append(",\n");
		/*cd_formula*/
		sb.append("\tcd_formula "
			+ tc.getLocalTypeByCode(Types.VARCHAR) + "("
			+ 100 + ")");
		sb.append(",\n");
		/*cd_molweight*/
		sb.append("\tcd_molweight "
			+ tc.getLocalTypeByCode(Types.DOUBLE));
		sb.append(",\n");
		/*cd_hash*/
		sb.append("\tcd_hash "
			+ tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL,\n");
		/*cd_flags*/
		sb.append("\tcd_flags "
			+ tc.getLocalTypeByCode(Types.VARCHAR) + "("
			+ 20 + ")");
		sb.append(",\n");
		/*cd_timestamp*/
		sb.append("\tcd_timestamp "
			+ tc.getLocalTypeByCode(Types.TIMESTAMP) + " NOT NULL,\n");
		/*cd_fp*/
		int fpCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
		fpCount += structuralKeyColumnCount;
		// The comma is written before every column after the first, so none trails before ")". For
		// example, if translateBitCountToIntCount yields 16 and structuralKeyColumnCount is 2,
		// columns cd_fp1 through cd_fp18 are created.
		for (int i = 1; i <= fpCount; i++) {
			if (i > 1) {
				sb.append(",\n");
			}
			sb.append("\tcd_fp" + i + " "
				+ tc.getLocalTypeByCode(Types.INTEGER) + " NOT NULL");
		}

		sb.append("\n)\n");
		return sb.toString();
	}

	private static String createCreateLogTableStatement(String tableName,
			DatabaseOptions dbOptions,
			Connection con)
		throws SQLException {
		TypeConverter tc = new TypeConverter(con);
		int dbmsType = DatabaseOptions.getDBMSType(con);
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE ");
		if (dbmsType == 8) {
			sb.append("CACHED ");
		}
		sb.append("TABLE " + tableName + " (update_id ");
		// dbmsType 4 uses its counter type for update_id instead of the common auto-increment
		// definition.
		if (dbmsType == 4) {
			sb.append("counter NOT NULL PRIMARY KEY");
		} else {
			sb.append(getAutoIncrementIntDefinition(dbmsType, dbOptions,
				tc, tableName));
		}
		sb.append(", update_info ");
		sb.append(tc.getLocalTypeByCode(Types.VARCHAR) + "(20) NOT NULL)");
		return sb.toString();
	}

	/**
	 * This method returns the  sql statement that creates an index for hash column
	 * of JChem table.
     * @param con   database connection
	 * @param tableName The name of table.
	 * @return The index creation sql statement.
	 */
	public static String createCreateIndexOnHashStatement(Connection con, String tableName)
		throws SQLException {
        String indexName = tableName;
        // For dbmsType 7 the index name drops the schema part. "public.mols" gives "CREATE INDEX
        // mols_hx ON public.mols (cd_hash)". Other types keep the dotted name, as in
        // "SCH.MOLS_hx".
        if(DatabaseOptions.getDBMSType(con) == 7) {
            /* strip the schema name from the index name */
            int dotPos = tableName.indexOf('.');
            if (dotPos != -1) {
                indexName = tableName.substring(dotPos + 1);
            }

        }
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE INDEX " + indexName + "_hx ON " + tableName
			+ " (" + "cd_hash" + ")");
		return sb.toString();
	}

	/**
	 * This method executes an sql statement.
	 * @param con The connection to the database.
	 * @param sql The sql statement.
	 */
	protected static void executeSql(Connection con, String sql)
		throws SQLException {
		Statement stmt = con.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();
	}

	/**
	 * This method executes a group of sql statements.
	 * The individual sql statements are divided by the ";;" string.
	 * ("{TABLE}" and "{COLUMN}" are replaced by the table and column name,
	 * "{START_VALUE}" by 1.)
	 * @param con           The connection to the database.
	 * @param sqls  The text containing a group of
	 * 	       sql statements divided by the ";;".
	 * @param tableName     The name of table.
     * @param colName   The name of column.
     */
    public static void decipherAndExecute(Connection con, String sqls,
                                          String tableName, String colName)
            throws SQLException {
        decipherAndExecute(con, sqls, tableName, colName, 1);
    }

    /**
     * This method executes a group of sql statements.
     * The individual sql statements are divided by the ";;" string.
     * ("{TABLE}", "{START_VALUE}" and "{COLUMN}" are replaced by the
     * table name, the start value and the column name.)
     *
     * @param con   The connection to the database.
     * @param sqls  The text containing a group of
     * 	       sql statements divided by the ";;".
     * @param tableName     The name of table.
     * @param colName   The name of column.
     * @param startValue    The counter's start value.
     */
    public static void decipherAndExecute(Connection con, String sqls,
                                          String tableName, String colName,
                                          int startValue)
            throws SQLException {
        if (sqls == null || sqls.trim().equals("")) {
            return;
        }
        sqls = StringTools.replaceString(sqls,
                "{TABLE}", tableName);
        sqls = StringTools.replaceString(sqls,
                "{START_VALUE}",
                startValue + "");
        sqls = StringTools.replaceString(sqls,
                "{COLUMN}", colName + "");
        String query = ";;";
        int beginIndex = 0;
        do {
            // Placeholders are replaced before splitting, so a replaced value containing ";;"
            // would also split. "A;;B" runs "A" and then "B". A trailing ";;" adds no extra
            // statement, because the loop stops once beginIndex reaches the end.
            int endIndex = sqls.indexOf(query, beginIndex);
            if (endIndex == -1) {
                endIndex = sqls.length();
            }
            String sql = sqls.substring(beginIndex, endIndex);
            executeSql(con, sql);
            beginIndex = endIndex + query.length();
        } while (beginIndex < sqls.length());
    }

    /**
     * Returns <CODE>tableName</CODE> if <CODE>tableName</CODE>
     * contains a schema name, otherwise returns <CODE>tableName</CODE> with
     * the schema name prepended.
     *
     * @param con database connection
     * @param tableName table name
     * @return <CODE>tableName</CODE> with the schema name prepended.
     */
    public static String getTableNameWithSchema(Connection con,
                                          String tableName) throws SQLException {
       tableName = tableName.trim();
       // A schema prefix is only tried when the name has no dot and the driver allows schemas in
       // DML. The prefixed name is kept only if TableNames.isTable finds it. Otherwise the bare
       // name is used.
       if( (tableName.indexOf('.') == -1) &&
              con.getMetaData().supportsSchemasInDataManipulation() ) {
          String schemaPrefix = null;
          if(DatabaseOptions.getDBMSType(con) == 7) {
             schemaPrefix = TableInfo.getPgSchemaName(con, tableName);
             if (schemaPrefix == null) {
                throw new SQLException("No schema name found. " +
                                      "Please, contact support@vendor.example");
            }
          }
          else {
             // A failure to read the user name is swallowed, and the name then stays unprefixed.
             try {
                schemaPrefix = con.getMetaData().getUserName().trim();
             } catch (Exception e) {
             }
          }
          String fullName = tableName;
          if (schemaPrefix != null) {
                    fullName = schemaPrefix + "." + fullName;
          }
          if (TableNames.isTable(con, fullName)) {
             tableName = fullName;
          }
       }

       String tName;
       DatabaseMetaData dbmd = con.getMetaData();
       // Folds case the way the database stores identifiers. For example, "mols" with user "SCOTT"
       // on an upper-case-storing database gives "SCOTT.MOLS" if that table exists, else "MOLS".
       if (dbmd.storesUpperCaseIdentifiers()) {
           tName = tableName.toUpperCase();
       } else if (dbmd.storesLowerCaseIdentifiers()) {
           tName = tableName.toLowerCase();
       } else {
           tName = tableName;
       }
       return tName;

    }

    public static String getPgSchemaName(Connection con, String tableName)
            throws SQLException {
        String sql = "SELECT nspname " +
                            "FROM pg_class c, pg_namespace n " +
                            "WHERE relnamespace = n.oid AND c.oid = " +
                            "(select ?::regclass::oid)";

        PreparedStatement stmt = con.prepareStatement(sql);
        try {
            stmt.setString(1, tableName);
            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // More than one matching schema row is rejected rather than picking one. Closing stmt
            // in the finally block also closes rs.
            String schemaPrefix = rs.getString(1).trim();
            if (rs.next()) {
                throw new SQLException("Too many schema names returned. " +
                                       "Please, contact support@vendor.example");
            }

            return schemaPrefix;
        }
        finally {
            stmt.close();
        }
    }

	/**
	 * This method saves the creation time, version, standardizer config,
	 * absolute stereo flag, table type, Chemical Terms columns and
	 * fingerprint settings for the table into the property table.
	 * @param conh The database connection handler.
	 * @param tableName The name of table.
	 * @param numberOfBits The length of the fingerprint.
	 */
	private static void saveCreationProperties(ConnectionHandler conh,
			String tableName,
			int numberOfBits,
			int numberOfOnes,
			int numberOfEdges,
			int structuralKeyColumnCount,
			String structuralKeys,
			boolean absoluteStereo,
			String standardizerConfig,
                        Map chemTermColsCfg,
                        int tableMode)
				throws SQLException {
		Connection con = conh.getConnection();
        // Property keys use the schema-qualified, case-folded name, e.g.
        // "table.SCOTT.MOLS.version". Readers such as getTableVersion and getStandardizerConfig
        // build keys from the name they are given, so they find these entries only when passed the
        // same form.
        tableName = getTableNameWithSchema(con, tableName);
		DatabaseProperties prop = new DatabaseProperties(conh);
		prop.setProperty("table." + tableName +
			".creationTime",
			new Timestamp(System.currentTimeMillis()).toString());
		prop.setProperty("table." + tableName +
			".version",
			VersionInfo.JCHEM_TABLE_VERSION + "");
		prop.setProperty("table." + tableName +
			".standardizerConfig",
			standardizerConfig);
		prop.setProperty("table." + tableName +
			".absoluteStereo",
			absoluteStereo + "");
		prop.setProperty("table." + tableName +
			".tableType",
			tableMode + "");

                saveChemTermColNamesAndExprs(conh, prop, tableName, chemTermColsCfg);

                // Clears any update.<table>.* entries, so a table recreated under the same name
                // starts without them. "_" in the table name is a LIKE wildcard, so "MY_T" also
                // matches keys of a table named "MYXT".
                String sql = "DELETE FROM " + conh.getPropertyTable() +
			" WHERE " + "prop_name" +
			" LIKE 'update." + tableName + ".%'";
		Statement stmt = con.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();
		FingerprintHandler.save(conh, tableName,
			numberOfBits,
			numberOfOnes,
			numberOfEdges,
			structuralKeyColumnCount,
			structuralKeys);
	}

    /*
    * Tests the Chemical Terms expressions for the new table's columns.
    * If they pass the test, saves them to the property table.
    */
    public static void saveChemTermColNamesAndExprs(ConnectionHandler conh,
                                                    DatabaseProperties prop,
                                                    String tableName,
                                                    Map chemTermColsCfg)
            throws SQLException {
        String colName = null;
        String expression = null;
        if (chemTermColsCfg != null && chemTermColsCfg.size() != 0) {
            Iterator iter = chemTermColsCfg.keySet().iterator();
            try {

                Evaluator evaluator = new Evaluator();
                MolContext context = new MolContext();
                // Each expression is smoke-tested by evaluating it on the one-atom molecule "C".
                // The column must already exist in the table and must not be a reserved JChem
                // column. The property is saved only after all checks pass for that column. A
                // failure on a later column leaves earlier ones saved.
                context.setMolecule((new MolHandler("C")).getMolecule());

                while (iter.hasNext()) {
                    colName = (String) iter.next();
                    expression = (String) chemTermColsCfg.get(colName);
                    /*
                    * Check for existence of column with this name.
                    */
                    String sql = "SELECT " + colName + " FROM " + tableName;
                    ResultSet rs = null;
                    Statement stmt = conh.getConnection().createStatement();
                    try {
                        rs = stmt.executeQuery(sql);
                    } catch (SQLException sqlE) {
                        throw new IllegalArgumentException("Column '" + colName +
                            "' (to hold values for the Chemical Terms" +
                            " expression " + expression +
                            ") does not seem to exist.");
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                        stmt.close();
                    }

                    if (FieldInfo.isReservedColumnName(colName)) {
                        throw new IllegalArgumentException(colName + " is name of" +
                                " a JChem table column reserved for internal use by JChem");
                    }
                    ChemJEP jep = evaluator.compile(expression, MolContext.class);
                    Object value = jep.evaluate(context);
                    UpdateHandler.checkChemTermColValue(value);

                    // true if we got here w/o exceptions
                    prop.setChemTermForColumn(tableName,
                            colName.toUpperCase(), expression);
                }
            } catch (ParseException pe) {
                // A null colName means the failure came before the first column was reached.
                if (colName == null) {
                    throw new RuntimeException("Error creating Evaluator" +
                            " instance: " + pe.getMessage());
                } else {
                    throw new IllegalArgumentException("Error while testing" +
                        " Chemical Terms '" + expression + "' for column '" +
                        colName + "': " + pe.getMessage()); 
                }
            } catch (MolFormatException mfe) {
                throw new RuntimeException(mfe.getMessage());
            } catch(IllegalArgumentException iae) {
                // Also catches the IllegalArgumentExceptions thrown above for missing or reserved
                // columns, so their messages arrive with this extra prefix. Exceptions thrown from
                // the other catch clauses are not caught here.
                throw new IllegalArgumentException("Error with Chemical Terms" +
                    " evaluation for column " + colName + ": " +iae.getMessage());
            }
        }
    }
  
	/**
	 * This method creates the log table for JChem table.
	 * For database type 5 it also creates the auto-increment trigger
	 * of the log table if needed.
	 * @param con           The connection to the database.
	 * @param dbOptions     The database options.
	 * @param tableName     The name of table.
	 */
	public static void createLogTable(Connection con,
			DatabaseOptions dbOptions,
			String tableName)
		throws SQLException {
		tableName = tableName.trim();
		// The log table name is always tableName + "_UL". deleteTable and hasLogTable rely on this
		// suffix.
		String logTableName = tableName + "_UL";
		String sqlCreateLogTable = createCreateLogTableStatement(logTableName,
			dbOptions, con);
		executeSql(con, sqlCreateLogTable);
		// For dbmsType 5 the log table's update_id gets its own generator, which deleteTable
		// removes again.
		if(DatabaseOptions.getDBMSType(con)==5) {
			createTriggerIfNeeded(con, dbOptions, logTableName, "update_id");
		}
	}

	/**
	 * This method creates a JChem table. It also creates the log table,
	 * the hash index and the needed triggers and sequences. It saves the
	 * creation time, standardizer config and table version.
	 *
	 * @param conh database connection handler
	 * @param dbOptions database options
	 * @param tableName table name
	 * @param numberOfBits length of the fingerprint
	 * @param numberOfOnes number of 1 bits set
	 * @param numberOfEdges number of edges set
	 * @param absoluteStereo is the table absolute stereo
	 * @param sqlCreateTable SQL statement to create table
	 * @param sqlCreateIndexOnHash SQL statement to create index
	 * @param standardizerConfig standardizer configuration
	 * @exception SQLException thrown by <CODE>createLogTable</CODE>,
	 * <CODE>executeSql</CODE> or <CODE>con.setAutoCommit</CODE>
	 */
	public static void createTable(ConnectionHandler conh,
			DatabaseOptions dbOptions,
			String tableName,
			int numberOfBits,
			int numberOfOnes,
			int numberOfEdges,
			int structuralKeyColumnCount,
			String structuralKeys,
			boolean absoluteStereo,
			String sqlCreateTable,
			String sqlCreateIndexOnHash,
			String standardizerConfig)
				throws SQLException {
				// Delegates with table mode 0 and no Chemical Terms columns.
				createTable(conh, dbOptions,
					tableName, numberOfBits,
					numberOfOnes, numberOfEdges,
					structuralKeyColumnCount,
					structuralKeys, absoluteStereo, 0, sqlCreateTable,
					sqlCreateIndexOnHash, standardizerConfig, null);
	}

	/**
	 * This method creates a JChem table. It also creates the log table,
	 * the hash index and the needed triggers and sequences. It saves the
	 * creation time, standardizer config and table version.
	 *
	 * @param conh database connection handler
	 * @param dbOptions database options
	 * @param tableName table name
	 * @param numberOfBits length of the fingerprint
	 * @param numberOfOnes number of 1 bits set
	 * @param numberOfEdges number of edges set
	 * @param absoluteStereo is the table absolute stereo
	 * @param tableMode table mode
	 * @param sqlCreateTable SQL statement to create table
	 * @param sqlCreateIndexOnHash SQL statement to create index
	 * @param standardizerConfig standardizer configuration
	 * @exception SQLException thrown by <CODE>createLogTable</CODE>,
	 * <CODE>executeSql</CODE> or <CODE>con.setAutoCommit</CODE>
	 */
	public static void createTable(ConnectionHandler conh,
			DatabaseOptions dbOptions,
			String tableName,
			int numberOfBits,
			int numberOfOnes,
			int numberOfEdges,
			int structuralKeyColumnCount,
			String structuralKeys,
			boolean absoluteStereo,
			int tableMode,
			String sqlCreateTable,
			String sqlCreateIndexOnHash,
			String standardizerConfig,
			Map chemTermColsCfg)
				throws SQLException {
		Connection con = conh.getConnection();
		boolean isAutoCommit = con.getAutoCommit();
		int dbmsType = DatabaseOptions.getDBMSType(conh);
               tableName = tableName.trim();
		try {
			executeSql(con, sqlCreateTable);
			createLogTable(con, dbOptions, tableName);
		} catch (SQLException e) {
			// A failure while creating the table or its log table is rethrown unchanged. Only for
			// dbmsType 7 with autocommit off is the transaction rolled back first, and deleteTable
			// is not called in this phase.
			if (dbmsType == 7
							&& !isAutoCommit) {
				con.rollback();
			}
			throw e;
		}
		try {
			// From here on, each statement commits on its own. Any Throwable, Errors included,
			// triggers deleteTable to remove whatever was created and is rethrown wrapped in a
			// RuntimeException. Callers therefore see no SQLException from this phase.
			con.setAutoCommit(true);
			executeSql(con, sqlCreateIndexOnHash);
			createTriggerIfNeeded(con, dbOptions, tableName,
				"cd_id");
			if (dbmsType == 1) {
				// This _USQ sequence starts at 2 and is dropped again by deleteTable for the same
				// dbmsType.
				String sql = "CREATE SEQUENCE " + tableName
					+ "_USQ"
					+ " INCREMENT BY 1 START WITH 2";
				Statement stmt = con.createStatement();
				stmt.execute(sql);
				stmt.close();
			}
			saveCreationProperties(conh, tableName, numberOfBits,
				numberOfOnes, numberOfEdges,
				structuralKeyColumnCount,
				structuralKeys, absoluteStereo,
				standardizerConfig, chemTermColsCfg, tableMode);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// deletes table only when it is created
			try {
				deleteTable(conh, tableName);
			} catch (Exception ex2) {
				// not important
			}
			// wrap original exception
			throw new RuntimeException(ex);
		} finally {
			// Autocommit is restored only when the caller had it off, because it was switched on
			// above.
			if (!isAutoCommit) {
				con.setAutoCommit(false);
			}
		}
	}

	/**
	 * This Method creates a trigger for an auto-increment column if needed.
	 * @param con           Connection to the database.
	 * @param dbOptions     Database options.
	 * @param tableName     Name of table.
	 * @param column        Name of column to be auto-incremented.
	 * @exception SQLException thrown by Statement.execute()
	 */
	public static void createTriggerIfNeeded(Connection con,
			DatabaseOptions dbOptions,
			String tableName, String column)
		throws SQLException {
		// Nothing is created unless auto-increment is configured as a trigger-based property.
		if (dbOptions.isAutoIncrementProperty
				&& dbOptions.isAutoIncrementByTrigger) {
			try {
				String sql = null;
				int dbmsType = DatabaseOptions.getDBMSType(con);
				if (dbmsType == 1) {
					// The sequence {TABLE}_SQ starts at START_VALUE, which is 1 through the
					// four-argument decipherAndExecute. On insert, a null id is filled from
					// NEXTVAL. An explicit id above CURRVAL advances the sequence until it reaches
					// that id, so later generated ids do not collide. For example, with CURRVAL 5
					// and an explicit id 9, NEXTVAL is drawn as 6, 7, 8 and 9, and the next
					// generated id is 10. Changing the column in an UPDATE raises error -20000.
					// The template holds exactly one ";;", between the sequence and the trigger.
					// The single ";" inside the trigger body stays in the second statement.
					sql = "CREATE SEQUENCE {TABLE}_SQ\n"
						+ "INCREMENT BY 1 START WITH {START_VALUE};;\n\n"
						+ "CREATE TRIGGER {TABLE}_TR\n"
						+ "   BEFORE INSERT OR UPDATE ON {TABLE}\n"
						+ "   FOR EACH ROW\n"
						+ "   DECLARE\n"
						+ "       ICOUNTER {TABLE}.{COLUMN}%TYPE;\n"
						+ "       ICURRENT {TABLE}.{COLUMN}%TYPE;\n"
						+ "       CANNOT_CHANGE_VALUE EXCEPTION;\n"
						+ "   BEGIN\n"
						+ "       IF INSERTING THEN\n"
						+ "           IF :NEW.{COLUMN} IS NULL THEN\n"
						+ "               SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
						+ "               :NEW.{COLUMN} := ICOUNTER;\n"
						+ "           ELSE\n"
						+ "               BEGIN\n"
						+ "                   SELECT {TABLE}_SQ.CURRVAL INTO ICURRENT FROM DUAL;\n"
						+ "               EXCEPTION\n"
						+ "                   WHEN OTHERS THEN      /* ON FIRST RUN NO CURRVAL AVAILABLE */\n"
						+ "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICURRENT FROM DUAL;\n"
						+ "               END;\n"
						+ "               IF :NEW.{COLUMN} > ICURRENT THEN\n"
						+ "                   LOOP\n"
						+ "                       SELECT {TABLE}_SQ.NEXTVAL INTO ICOUNTER FROM DUAL;\n"
						+ "                       EXIT WHEN :NEW.{COLUMN} <= ICOUNTER;\n"
						+ "                   END LOOP;\n"
						+ "               END IF;\n"
						+ "           END IF;\n"
						+ "       END IF;\n"
						+ "       IF UPDATING THEN\n"
						+ "           IF NOT (:NEW.{COLUMN} = :OLD.{COLUMN}) THEN\n"
						+ "               RAISE CANNOT_CHANGE_VALUE;\n"
						+ "           END IF;\n"
						+ "       END IF;\n"
						+ "   EXCEPTION\n"
						+ "       WHEN CANNOT_CHANGE_VALUE THEN\n"
						+ "           RAISE_APPLICATION_ERROR(-20000, 'CANNOT CHANGE {TABLE}.{COLUMN} VALUE');\n"
						+ "   END;\n";
				} else if (dbmsType == 5) {
					// dbmsType 5 only gets a generator here, with no trigger. Its name must match
					// the one cleanupTrigger deletes.
					sql = "CREATE GENERATOR GEN_{TABLE}_{COLUMN}";
				} else {	// Using custom trigger creation script if given!
					// With a null or blank custom script, decipherAndExecute returns without
					// executing anything.
					sql = dbOptions.autoIncrementTriggerCreation;
				}
				decipherAndExecute(con, sql, tableName, column);
			} catch (SQLException e) {
				System.err.println("Auto-increment trigger creation failed");
				throw e;
			}
		}
	}

	/**
	 * This method deletes a JChem table.
	 * It also deletes its descriptor tables, log table, triggers,
	 * sequences and properties.
	 * @param conh          Connection to the database.
	 * @param tableName     Name of table.
	 * @exception SQLException thrown by Statement.execute(), executeUpdate().
	 */
	public static void deleteTable(ConnectionHandler conh, String tableName)
		throws SQLException {
		Connection con = conh.getConnection();
		String propertyTableName = conh.getPropertyTable();
		boolean isAutoCommit = con.getAutoCommit();
		String errorText = "";
		// Each cleanup step catches its own failure and appends to errorText, so one missing
		// object does not stop the rest. This matters because createTable calls this method on
		// half-created tables. Dropping the main table and deleting the properties are not
		// guarded, and their failures propagate.
		try {
			con.setAutoCommit(true);
			try { // drop all descriptor tables.
				MDTableHandler mdth =
					new MDTableHandler(conh, tableName);
				String[] mdTables = mdth.getMDTables();
				for (int x = 0; x < mdTables.length; x++) {
					DBUtil.dropTable(con, mdTables[x]);
				}
			} catch (SQLException e) {
				errorText = errorText
						+ "Descriptor table cleanup failed"
						+ " for table " + tableName
						+ " .\n";
			}

			try {
				cleanupTrigger(conh, tableName, "cd_id");
			} catch (Exception ex) {
				errorText = errorText + "Trigger cleanup failed for table "
						+ tableName
						+ " .\n";
			}

			try {
				int dbmsType = DatabaseOptions.getDBMSType(conh);
				if (dbmsType == 1) {
					String sql = "DROP SEQUENCE " + tableName
							+ "_USQ";
					Statement stmt = con.createStatement();
					stmt.execute(sql);
					stmt.close();
				}
			} catch (Exception ex) {
				errorText = errorText
						+ "Sequence cleanup failed for table "
						+ tableName + " .\n";
			}

			try {
				String logTableName = tableName
						+ "_UL";
				DBUtil.dropTable(con, logTableName);
				if (DatabaseOptions.getDBMSType(con)
						== 5) {
					cleanupTrigger(conh, logTableName, "update_id");
				}
			} catch (Exception e) {
				errorText = errorText + "Log table cleanup failed for table "
						+ tableName + " .\n";
			}

			DBUtil.dropTable(con, tableName);

			if (errorText != null && errorText.length() > 0) {
				System.err.println(errorText);
			}

			// Only properties stored under exactly this tableName spelling are removed. The same
			// LIKE wildcard behaviour of "_" applies here and in the update.* delete below.
			String sql = "DELETE FROM " + propertyTableName + " WHERE "
					+ "prop_name"
					+ " LIKE 'table." + tableName + ".%'";
			Statement stmt = con.createStatement();
			try {
				stmt.executeUpdate(sql);
			} finally {
				stmt.close();
			}

			sql = "DELETE FROM " + propertyTableName + " WHERE "
					+ "prop_name"
					+ " LIKE 'update." + tableName + ".%'";
			stmt = con.createStatement();
			try {
				stmt.executeUpdate(sql);
			} finally {
				stmt.close();
			}

			// The serial id column of dbmsType 7 owns a sequence named <table>_cd_id_seq. Failure
			// to drop it is ignored.
			if (DatabaseOptions.getDBMSType(con)
					== 7) {
				try {
					Statement s = con.createStatement();
					s.executeUpdate("drop sequence " + tableName
							+ "_cd_id_seq");
					s.close();
				} catch (SQLException e) {
				}
			}
		} finally {
			if (!isAutoCommit) {
				con.setAutoCommit(false);
			}
		}
	}

	/**
	 * Fetches a table's version.
	 *
	 * @param ch database connection handler
	 * @param tableName name of the table
	 * @return table version or -1 if the version could not be fetched
	 * @exception SQLException thrown by database properties object
	 * @see DatabaseProperties
	 */
	public static int getTableVersion(ConnectionHandler ch, String tableName)
		throws SQLException {
		return getTableVersion(ch, tableName, false);
	}

	/**
	 * Fetches table version.
	 *
	 * @param ch database connection handler
	 * @param tableName name of the table
	 * @param indexTable true, if <CODE>tableName</CODE> is an index table
	 * @return table version, or -1 if the version could not be fetched
	 * @exception SQLException thrown by database properties object
	 * @see DatabaseProperties
	 */
	public static int getTableVersion(ConnectionHandler ch,
					  String tableName,
					  boolean indexTable)
		throws SQLException {
		DatabaseProperties dp = new DatabaseProperties(ch);
		String prefix = indexTable ? "idxtable."
						: "table.";

		String versionString =
			dp.getProperty(prefix + tableName + ".version");
		int version = 0;
		// A missing version gives -1. A non-numeric value throws NumberFormatException.
		if (versionString == null) {
			version = -1;
		} else {
			version = Integer.parseInt(versionString);
		}
		return version;
	}

	/**
	 * Fetches the standardizer configuration.
	 *
	 * @param ch database connection handler.
	 * @param tableName name of the table
	 * @return standardizer configuration
	 * @exception SQLException thrown by database properties object.
	 * @see DatabaseProperties
	 */
	public static String getStandardizerConfig(ConnectionHandler ch,
				String tableName)
		throws SQLException {
		return getStandardizerConfig(ch, tableName, false);
	}

	/**
	 * Fetches the standardizer configuration.
	 *
	 * @param ch database connection handler.
	 * @param tableName name of the table
	 * @param indexTable true, if <CODE>tableName</CODE> is an index table
	 * @return standardizer configuration
	 * @exception SQLException thrown by database properties object
	 * @see DatabaseProperties
	 */
	public static String getStandardizerConfig(ConnectionHandler ch,
				String tableName,
				boolean indexTable)
		throws SQLException {

		DatabaseProperties dp = new DatabaseProperties(ch);
		String prefix = indexTable ? "idxtable."
						: "table.";
		String propName = prefix + tableName + ".standardizerConfig";
		return dp.getProperty(propName);
	}

	/**
	 * Creates a new Standardizer instance based on the configuration in the
	 * database.
	 *
	 * @param ch database connection handler
	 * @param tableName name of the table
	 * @return Standardizer instance
	 * @exception SQLException thrown by database properties object
	 * @exception StandardizerException thrown by Standardizer constructor
	 * @see #getStandardizerConfig(ConnectionHandler, String)
	 */
	public static Standardizer getStandardizer(ConnectionHandler ch,
			String tableName)
		throws SQLException, StandardizerException {
		return getStandardizer(ch, tableName, false);
	}

	/**
	 * Creates a new Standardizer instance based on the configuration in the
	 * database.
	 *
	 * @param ch database connection handler
	 * @param tableName name of the table
	 * @param indexTable true, if <CODE>tableName</CODE> is an index table
	 * @return Standardizer instance
	 * @exception SQLException thrown by database properties object
	 * @exception StandardizerException thrown by Standardizer constructor
	 * @see #getStandardizerConfig(ConnectionHandler, String)
	 */
	public static Standardizer getStandardizer(ConnectionHandler ch,
						   String tableName,
						   boolean indexTable)
		throws SQLException, StandardizerException {
		return getStandardizers(ch, tableName, indexTable, 1)[0];
	}

	/**
	 * Creates an array of Standardizers with all the elements according to the
	 * configuration. The number of elements is specified by the parameter
	 * <CODE>count</CODE>.
	 *
	 * All elements will have the same configuration.
	 *
	 * @param ch database connection handler
	 * @param tableName name of the table
	 * @param indexTable true, if <CODE>tableName</CODE> is an index table
	 * @param count number of elements
	 * @return array of Standardizers
	 * @exception SQLException thrown by database properties object
	 * @exception StandardizerException thrown by Standardizer constructor
	 * @see #getStandardizerConfig(ConnectionHandler, String)
	 */
	public static Standardizer[] getStandardizers(ConnectionHandler ch,
			String tableName,
			boolean indexTable,
			int count)
		throws SQLException, StandardizerException {
		Standardizer[] standardizers = new Standardizer[count];
		String standardizerConfig = getStandardizerConfig(ch, tableName,
			indexTable);
		for (int x = 0; x < count; x++) {
			// The configuration is read once and shared by all instances. A table without a stored
			// configuration gets DEFAULT_STANDARDIZER_CONFIG. A count of 0 yields an empty array.
			if (standardizerConfig != null) {
				standardizers[x] = new Standardizer(
					standardizerConfig);
			} else {
				standardizers[x] = new Standardizer(
					DEFAULT_STANDARDIZER_CONFIG);
			}
		}

		return standardizers;
	}

	/**
	 * Standardize a molecule. If <CODE>standardizer</CODE> is not null,
	 * <CODE>standardizer</CODE> is used in 'target' state if
	 * <CODE>optionals</CODE> is true, in 'query' state otherwise.
	 * Otherwise aromatization will be done.
	 *
	 * @param mol molecule to standardize
	 * @param standardizer a configured Standardize instace, or null if no
	 * standardization is required
	 * @param optionals aromatize and remove explicit hydrogens
	 */
	public static void standardize(Molecule mol, Standardizer standardizer,
						boolean optionals) {
		if (standardizer != null) {
			if (!optionals) {
				// The active group is set on the caller's Standardizer and remains set after this
				// call. optionals true selects "target", false selects "query".
				standardizer.setActiveGroup("query");
			} else {
				standardizer.setActiveGroup("target");
			}
			try {
				standardizer.standardize(mol);
			} catch (SearchException e) {
				// A SearchException is printed and not rethrown, so the caller cannot tell that
				// standardization failed.
				e.printStackTrace();
			}
		} else {
			// remove explicit hydrogens that were shielded from optional
			// flagging
			if (optionals) {
				// Without a standardizer, hydrogens are implicitized only for optionals, and
				// aromatization always runs.
				mol.implicitizeHydrogens(0);
			}
			mol.aromatize();
		}
	}

	/**
	 * Standardize a MolHandler. If <CODE>standardizer</CODE> is not null,
	 * <CODE>standardizer</CODE> is used in 'target' state if
	 * <CODE>optionals</CODE> is true, in 'query' state otherwise.
	 * Otherwise aromatization will be done.
	 *
	 * @param mh MolHandler that holds the molecule to standardize
	 * @param standardizer a configured Standardize instace, or null if no
	 * standardization is required
	 * @param optionals aromatize and remove explicit hydrogens
	 */
	public static void standardize(MolHandler mh, Standardizer standardizer,
						boolean optionals) {

		Molecule mol = mh.getMolecule();
		standardize(mol, standardizer, optionals);
	}

	/**
	 * Cleans up trigger for autoincrementation (if any) of given column
	 * (<code>columnName</code>) of given table (<code>tableName</code>).
	 *
	 * @param conh database connection handler
	 * @param tableName name of table
	 * @param columnName name of autoincremented column
	 * @throws SQLException if any kind of database error occurs.
	 */
	private static void cleanupTrigger(ConnectionHandler conh,
					   String tableName,
					   String columnName)
		throws SQLException {
		Connection con = conh.getConnection();
		// Options are read from the database, not passed in, so they must still match the ones
		// used in createTriggerIfNeeded. Otherwise the objects named here differ from those
		// created.
		DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);

		if (dbOptions.isAutoIncrementProperty &&
		    dbOptions.isAutoIncrementByTrigger) {
			String sql = null;
			int dbmsType = DatabaseOptions.getDBMSType(con);
			if (dbmsType == 1) {
				sql = "DROP TRIGGER {TABLE}_TR;;\n"
				        + "DROP SEQUENCE {TABLE}_SQ\n";
			} else if (dbmsType == 5) { //Firebird
				// Removes the generator created by createTriggerIfNeeded for dbmsType 5. The name
				// GEN_{TABLE}_{COLUMN} must match exactly.
				sql = "DELETE FROM RDB$GENERATORS\n WHERE"
				        + " RDB$GENERATOR_NAME = 'GEN_{TABLE}_{COLUMN}'";
			} else {	//other
				sql = dbOptions.autoIncrementTriggerCleanup;
			}

			decipherAndExecute(con, sql, tableName, columnName);
		}
	}

	/**
	 * Determines whether the specified table contains the <CODE>cd_hash</CODE>
	 * column.
	 *
	 * @param conh database connection handler
	 * @param tName table name
	 * @return true if the specified table contains the <CODE>cd_hash</CODE>
	 * column
	 * @throws SQLException if any kind of database error occurs.
	 */
	public static boolean containsHashColumn(ConnectionHandler conh,
						 String tName)
		throws SQLException {
		Connection con = conh.getConnection();
		String sql = "SELECT * from " + tName + " where 1=2";
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		ResultSetMetaData rsmd = rs.getMetaData();

		int count = rsmd.getColumnCount();
		boolean found = false;

		for (int x = 0; x < count; x++) {
			String name = rsmd.getColumnName(x + 1);
			// The match ignores case, and no rows are read.
			if (name.equalsIgnoreCase("cd_hash")) {
				found = true;
				break;
			}
		}
		rs.close();
		stmt.close();

		return found;
	}

	/**
	 * Determines whether the specifed table has a log table.
	 *
	 * @param conh database connection handler
	 * @param tName table name
	 * @return true if the specified table has a log table
	 * @throws SQLException if any kind of database error occurs.
	 */
	public static boolean hasLogTable(ConnectionHandler conh, String tName)
		throws SQLException {
		Connection con = conh.getConnection();
		String logTableName = tName
						+ "_UL";
		String sql = "SELECT * from " + logTableName + " where 1=2";
		Statement stmt = con.createStatement();
		boolean success = true;
		try {
			// Any SQLException counts as a missing log table, not only a missing table.
			stmt.executeQuery(sql);
		} catch (SQLException e) {
			success = false;
		}
		stmt.close();

		return success;
	}
}
