/*
 * Manages the database objects behind a structure index: per-schema metadata (a master property
 * table, the IDXSEQ sequence and a jc_idx_udop table), per-index helper tables and sequences, and
 * the index lifecycle calls for create, drop, alter, statistics, suspend and resume. Each entry
 * point parses its option string with JcOptions, checks the options against the isJChemTable flag,
 * runs DDL or DML through the inherited session helpers, and passes the main work to
 * Tunnel.sendMessage as an info object. The static suspendedIndexList map is the state the suspend
 * calls share. suspendIndexUpdate fills it, isIdxUpdateSuspended reads it, and resumeIndexUpdate
 * reads and then removes the entry. Metadata must exist, through initMetadataMaybe, before master
 * properties are written. indexDrop removes master entries and calls cleanUpMetadata once the
 * master table is empty.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JcOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleResultSet;

// Creates, drops and alters JChem Cartridge indexes.
public class Indexing extends JFunctions {
	/**
	 * Because this is true, generateIdxTableQName always appends "_jcx" to the index table name.
	 */
	public static final boolean IDXTBL_XTENDS_IDXNAME = true;
	/**
	 * Name of the per-schema sequence that initMetadataMaybe creates and cleanUpMetadata drops.
	 */
	public static final String IDXSEQ = "JCHEMIDX_SEQ";

	/**
	 * Codes written to the dmltype column of the suspend log table by logSuspendedIdxUpdate; that
	 * column is NUMERIC(1,0), so each code must stay a single digit.
	 */
	public static final int DML_TYPE_INSERT = 0;
	public static final int DML_TYPE_UPDATE = 1;
	public static final int DML_TYPE_DELETE = 2;

	/**
	 * Keyed by getIndexName of the upper-cased schema, name and partition, valued by the caller's
	 * userString. Being static, it is shared by every caller of this class in the same class
	 * loader. Only the presence of a key is tested to decide whether an index is suspended.
	 */
	private static Map suspendedIndexList = new HashMap();
	/**
	 * Returns the name of a table that is named after the index that has
	 * the index data.
	 */
	public static String generateIdxTableQName(String idxSchema,
			String idxName, String idxPartition) throws Exception {
		int indexNo = -1;
		// Example: schema "S", name "IDX", partition "P1" gives "S.IDX_P1_jcx", and a null
		// partition gives "S.IDX_jcx"; the inputs keep their case.
		String idxTblQName = idxSchema + "." + idxName;

		if (idxPartition != null)
			idxTblQName += "_" + idxPartition;
		if (IDXTBL_XTENDS_IDXNAME) 
			idxTblQName += "_jcx";


		return idxTblQName;
	}

	/**
	 * Builds the suspend-log table name with the same pattern but the suffix "_jsu", e.g.
	 * "S.IDX_P1_jsu" or "S.IDX_jsu".
	 */
	public static String generateSuspUpdateTableQName(String idxSchema,
			String idxName, String idxPartition) throws Exception {
		String suspUpdateQName = idxSchema + "." + idxName;

		if (idxPartition != null) {
			suspUpdateQName += "_" + idxPartition;
		}
		suspUpdateQName += "_jsu";
		return suspUpdateQName;
	}

	/**
	 * Each of the three objects is created only if it does not yet exist, so the method can be
	 * called again for a schema that is already set up. On later calls the only work done is
	 * checkMasterTableStructure on the existing master table.
	 */
	public static void initMetadataMaybe(String idxSchema) throws Exception {
		{
			String masterTable = JcMetaDataFunctions
					.getMasterIdxTableName(idxSchema);
			if (!tableExists(masterTable)) {
				// prop_name is unique, so each property key can hold at most one row in the master
				// table.
				String stmt = "CREATE TABLE " + masterTable + "(prop_name"
						+ " VARCHAR2(" + 4000 + ") unique"
						+ ", prop_value" + " VARCHAR2(" + 50 + ")"
						+ ", prop_value_ext" + " LONG RAW)";
				execDDLStatement(stmt);
			} 
			else
			JcMetaDataFunctions.checkMasterTableStructure(idxSchema);
			
		}
		{
			// IDXSEQ counts upward from 1 in steps of 1 within the index schema.
			if (!sequenceExists(idxSchema, IDXSEQ)) {
				String stmt = "CREATE SEQUENCE " + idxSchema + "." + IDXSEQ
						+ " INCREMENT BY 1 START WITH 1";
				execDDLStatement(stmt);
			}
		}
		{
			if (!tableExists(idxSchema + ".jc_idx_udop")) {
				String stmt = "CREATE TABLE " + idxSchema + ".jc_idx_udop"
						+ "(op_name VARCHAR2(4000), class_name VARCHAR2(4000), "
						+ "delim VARCHAR2(4000), param_list VARCHAR2(4000))";
				execDDLStatement(stmt);
			}
		}
	}

	/**
	 * Runs from indexDrop only after the master table has no rows left. It drops the master table,
	 * then the sequence, then the jc_idx_udop table.
	 */
	private static void cleanUpMetadata(String idxSchema) throws Exception {
		{
			String stmt = "DROP TABLE "
					+ JcMetaDataFunctions.getMasterIdxTableName(idxSchema);
			try {
				execDDLStatement(stmt);
			} catch (SQLException sqlE) {
				// 942 is Oracle's "table or view does not exist", which is treated as already
				// cleaned up.
				if (sqlE.getErrorCode() == 942)
					return; // table does not exist: OK.
				throw sqlE;
			}
		}
		try {
			String stmt;
			stmt = "DROP SEQUENCE " + idxSchema + "." + IDXSEQ;
			execDDLStatement(stmt);
		} catch (SQLException sqlE) {
			if (sqlE.getErrorCode() == 2289) {
				return; // sequence does not exist: OK.
			}
			throw sqlE;
		}
		try {
			String stmt;
			stmt = "drop table " + idxSchema + ".jc_idx_udop";
			execDDLStatement(stmt);
		} catch (SQLException sqlE) {
			if (sqlE.getErrorCode() == 942) {
				return; // table does not exist: OK.
			}
			throw sqlE;
		}
	}

	/**
	 * An index is being created.
	 * 
	 * @param idxSchema
	 *            the schema of the index
	 * @param idxName
	 *            the name of the index
	 * @param idxPartition
	 *            the partition of the index
	 * @param tblSchema
	 *            the schema of the base table
	 * @param tblName
	 *            the name of the base table
	 * @param tblPartition
	 *            the partition of the base table
	 * @param colName
	 *            the name of the base table column holding information
	 *            structures
	 * @param str_params
	 *            parameters of the index
	 */
	public static int indexCreate(String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName,
			String tblPartition, String colName, String str_params)
			throws Exception {
		// Option names this method reads; they are handed to JcOptions together with the raw
		// parameter string.
		String[] allowedOptions = new String[] { "JCHEMPROPERTIESTABLE",
				"TABLESPACE",
				"STORAGE",
				"DEBUGLEVEL",
				"ABSOLUTESTEREO",
				"FP_SIZE", "FP_BIT",
				"PAT_LENGTH",
				"STD_CONFIG", "REGENERATETABLE",
				"BUILDTYPE",
				"PASSWORD",
				"STRUCTURALFP_CONFIG",
				"HALTONBADFORMAT",
				"TABLETYPE"
		};
		// Names of 23 or more characters are rejected before any database work is done.
		if (idxName.length() > 22)
			throw new Exception(
					"Please, use an index name less than 23 characters long. "
							+ "The maximum length of JChem Cartridge index names is currently 22 characters.");

		// default parameters:
		boolean isJChemTable = false;
		// Defaults to a JChemProperties table in the base table's schema, which the
		// JCHEMPROPERTIESTABLE option can override.
		String jc_name = tblSchema + "." + "JChemProperties";
		// The value -1 marks a fingerprint setting as not given; fp_props is left null below when
		// any of the three is still -1.
		int fp_size = -1;
		int fp_bit = -1;
		int pat_length = -1;
		String buildType = "EXT";
		String password = null;
		String structFpConfig = null;
		int debug = 0;
		boolean haltOnBadFormat = true;

		// The guessed isJChemTable flag decides which options are rejected and whether the method
		// ends with metadata writes or with a Tunnel create message.
		isJChemTable = guessIfJChemTable(tblSchema + "." + tblName);
		String tablespaceName = null;
		String storageClose = null;
		String stdConfig = getStandardizerConfig(null, null, isJChemTable);
		// Boolean parsing yields true only for "true" in any letter case; any other string,
		// including null, yields false.
		String absStereoStr = getAbsStereoFlag(null, null, false, null);
		boolean absoluteStereo = new Boolean(absStereoStr).booleanValue();

		// check and process indexing parameters
		JcOptions jcOptions = new JcOptions(allowedOptions, str_params, ",",
				'=');

		// process different options
		String s;
		String tableTypeString;
		{
			// Every option is fetched by name, and null means the option was not given.
			s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
			if (s != null) {
				jc_name = s;
			}

			s = jcOptions.getStringValue("TABLESPACE");
			if (s != null) {
				// TABLESPACE, STORAGE, ABSOLUTESTEREO, fingerprint sizes, STD_CONFIG and
				// STRUCTURALFP_CONFIG are each refused when isJChemTable is true.
				if (isJChemTable)
					throw new IllegalArgumentException(
							"The TABLESPACE parameter can not be "
									+ " specified with JChem tables");
				tablespaceName = s;
			}

			s = jcOptions.getStringValue("STORAGE");
			if (s != null) {
				if (isJChemTable)
					throw new IllegalArgumentException(
							"The STORAGE parameter can not be "
									+ " specified with JChem tables");
				storageClose = s;
			}

			s = jcOptions.getStringValue("DEBUGLEVEL");
			if (s != null) {
				try {
					// A non-numeric DEBUGLEVEL is rethrown with a message that names the
					// parameter.
					debug = Integer.parseInt(s);
				} catch (NumberFormatException ne) {
					throw new NumberFormatException(
							"The value of the debuglevel parameter has to be a valid number.");
				}
			}

			s = jcOptions.getStringValue("ABSOLUTESTEREO");
			if (s != null) {
				if (isJChemTable)
					throw new IllegalArgumentException(
							"The absoluteStereo parameter can not be "
									+ " specified with JChem tables");
				absoluteStereo = jcOptions.getBoolValue("ABSOLUTESTEREO",
						absoluteStereo);
			}

			String sFpSize = jcOptions.getStringValue("FP_SIZE");
			String sFpBit = jcOptions.getStringValue("FP_BIT");
			String sPatLength = jcOptions.getStringValue("PAT_LENGTH");

			// The three fingerprint options go together. Example: FP_SIZE=16 and FP_BIT=2 without
			// PAT_LENGTH hits the first clause and throws.
			if ((sFpSize != null && (sFpBit == null || sPatLength == null))
					|| (sFpBit != null && (sFpSize == null || sPatLength == null))
					|| (sPatLength != null && (sFpSize == null || sFpBit == null)))
				throw new Exception(
						"If any of the fingerprint properties (FP_SIZE, FP_BIT, PAT_LENGTH) "
								+ "are specified, all them should be specified.");
			if (sFpSize != null) {
				if (isJChemTable)
					throw new Exception(
							"Index is being creating on a JChem structure table. "
									+ "Fingerprint properties cannot be defined in the parameters string.");
				// Integer.parseInt throws NumberFormatException on a non-numeric value. fp_size is
				// later multiplied by 32 when fp_props is built.
				fp_size = Integer.parseInt(sFpSize);
				fp_bit = Integer.parseInt(sFpBit);
				pat_length = Integer.parseInt(sPatLength);
			}

			s = jcOptions.getStringValue("STD_CONFIG");
			if (s != null) {
				if (isJChemTable)
					throw new IllegalArgumentException(
							"The parameter STD_CONFIG cannot be used "
									+ " for tables that have been generated by JChem.");
				stdConfig = s;
			} else
				stdConfig = getStandardizerConfig(null, null, isJChemTable);

			s = jcOptions.getStringValue("REGENERATETABLE");
			// Only the exact word "true", in any letter case, enables regeneration.
			if (s != null && s.equalsIgnoreCase("true")) {
				if (!isJChemTable)
					throw new IllegalArgumentException(
							"The option REGENERATETABLE "
									+ "can be specified only with a JChem generated tabel.");
				// checkTableVersion throws when the table is out of date. If the message contains
				// "regenerate", a JcTableInfo with operation 2 is sent through Tunnel instead of
				// failing, and any other error is rethrown.
				try {
					JFunctions.checkTableVersion(jc_name, tblSchema + "."
							+ tblName);
				} catch (Exception e) {
					if (e.getMessage().indexOf("regenerate") != -1) {
						JcTableInfo jcTableInfo = new JcTableInfo();
						jcTableInfo.tableName = tblSchema + "." + tblName;
						jcTableInfo.jcPropTableName = jc_name;
						jcTableInfo.userInfo = new UserInfo(
								jcSession.getRealUser(), null);
						jcTableInfo.operation = 2;
						Tunnel tunnel = new Tunnel();
						tunnel.sendMessage(jcTableInfo);
					} else
						throw e;
				}
			}

			s = jcOptions.getStringValue("BUILDTYPE");
			if (s != null) {
				// Any BUILDTYPE value is refused, so buildType keeps its default "EXT" and the
				// PASSWORD check below passes whenever a password is given.
				throw new IllegalArgumentException(
						"\"Internal\" access method "
								+ "for index creation is no longer supported");
			}

			s = jcOptions.getStringValue("PASSWORD");
			if (s != null) {
				if (buildType == null || buildType.equalsIgnoreCase("INT"))
					throw new IllegalArgumentException(
							"The option 'password "
									+ "can be specified only in combination with the 'buildType=ext' option");
				password = s;
			}

			s = jcOptions.getStringValue("STRUCTURALFP_CONFIG");
			if (s != null) {
				if (isJChemTable)
					throw new Exception(
							"Index is being creating on a JChem structure table. "
									+ "Configuration for structural keys cannot be defined as an index parameter.");
				structFpConfig = s;
			}

			// Defaults to true when the option is absent.
			haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat",
					haltOnBadFormat);

			// Giving tableType is refused only when isJChemTable was guessed true.
			tableTypeString = jcOptions.getStringValue("tableType");
			// we had guessed isJChemTable from table structure - if the user
			// insisted on specified table type, we throw an exception
			if (tableTypeString != null && isJChemTable && isJChemTable)
				throw new Exception(
						"In the case of JChem structure tables, table type should be specified during table creation.");
			// table version has to be actualized
			if (isJChemTable) {
				checkTableVersion(jc_name, tblSchema + "." + tblName);
			}

		}

		// With isJChemTable no index table is created. The method only records the property table
		// name and the debug level as master properties under the index's qualified name.
		if (isJChemTable) {
			initMetadataMaybe(idxSchema);
			String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
			JcMetaDataFunctions.setMasterProperty(idxSchema, idxQName + "."
					+ "JChemProperties", jc_name);
			JcMetaDataFunctions.setMasterProperty(idxSchema, idxQName + "."
					+ "debuglevel", "" + debug);

			// Reading fingerprint.numberOfBits acts as a check that the base table is registered
			// in jc_name. A failure is logged and turned into a RuntimeException with a readable
			// message.
			try {
				JcMetaDataFunctions.getJChemPropertyForIndex(jc_name, tblSchema
						+ "." + tblName, true, "fingerprint.numberOfBits");
			} catch (Exception ex) {
				ex.printStackTrace();
				String msg = tblName
						+ " is not a valid JChem table, it is not registered in "
						+ jc_name + ". [" + ex.getMessage() + "]";
				System.err.println(msg);
				throw new RuntimeException(msg);
			}
		}

		int[] fp_props = null;
		if (!isJChemTable) {
			// Example: FP_SIZE=16, FP_BIT=2 and PAT_LENGTH=6 give {512, 2, 6}. With none given the
			// array would hold {-32, -1, -1} and is replaced by null.
			fp_props = new int[] { fp_size * 32, fp_bit, pat_length };
			if (fp_size == -1 || fp_bit == -1 || pat_length == -1) {
				fp_props = null;
			}

			// The PASSWORD option value, if any, travels with the real user name in UserInfo.
			UserInfo userInfo = new UserInfo(jcSession.getRealUser(), password);

			IndexCreateInfo info = new IndexCreateInfo(tblSchema, tblName,
					idxSchema, idxName, idxPartition,
					null, jc_name, userInfo, colName, tablespaceName, stdConfig,
					fp_props, tblPartition, structFpConfig, absoluteStereo,
					storageClose, haltOnBadFormat, tableTypeString);

			Tunnel tunnel = new Tunnel();
			// The return value of sendMessage is ignored here; the method returns 0 unless an
			// exception is thrown.
			tunnel.sendMessage(info);
		}
		return 0;
	}

	/**
	 * Creates the update log table for the index table.
	 */
	public static void createUpdateLogTable(String idxTableQName)
			throws Exception {
		// The log table is named "<index table>_UL" and holds a numeric id and a short text of at
		// most 20 characters.
		String sql = "CREATE TABLE " + getUpdateLogTableName(idxTableQName)
				+ " (update_id number(10), update_info varchar2(20))";
		execDDLStatement(sql);
	}

	/**
	 * Drops the update log table of the index table.
	 */
	public static void dropUpdateLogTable(String idxTableQName) throws Exception {
		String sql = "DROP TABLE " + getUpdateLogTableName(idxTableQName);
		try {
			execDDLStatement(sql);
		} catch (SQLException sqle) {
			// A missing table (942) is ignored, so dropping twice is not an error.
			if (sqle.getErrorCode() == 942)
				return;
			throw sqle;
		}
	}

	public static String getUpdateLogTableName(String idxTableQName) {
		// Example: "S.IDX_jcx" gives "S.IDX_jcx_UL".
		return idxTableQName + "_UL";
	}

	/**
	 * Creates the sequence that counts and inserts numbers into the update log
	 * table of the index table.
	 */
	public static void createUpdateLogSequence(String idxTableQName)
			throws Exception {
		// The sequence is named "<index table>_USQ" and counts upward from 1.
		String sql = "CREATE SEQUENCE " + getUpdateLogSeqName(idxTableQName)
				+ " INCREMENT BY 1 START WITH 1";
		execDDLStatement(sql);
	}

	/**
	 * Drops the sequence that counts and inserts numbers into the update log
	 * table of the index table.
	 */
	static void dropUpdateLogSequence(String idxTableQName) throws Exception {
		String sql = "DROP SEQUENCE " + getUpdateLogSeqName(idxTableQName);
		try {
			execDDLStatement(sql);
		} catch (SQLException sqle) {
			if (sqle.getErrorCode() == 2289)
				return; // 2289 = "sequence does not exist"
			throw sqle;
		}
	}

	public static String getUpdateLogSeqName(String idxTableQName) {
		// Example: "S.IDX_jcx" gives "S.IDX_jcx_USQ".
		return idxTableQName + "_USQ";
	}

	public static void completeIndexTable(String idxTblQName) throws Exception {
		// The index name is the table name with "hx" appended directly, e.g. "S.IDX_jcxhx". The
		// index table must already exist and have a cd_hash column.
		String stmt = "CREATE INDEX " + idxTblQName + "hx ON " + idxTblQName
				+ "(cd_hash)";
		execDDLStatement(stmt);
	}

	public static void createIdxUpdateSuspendLogTable(String idxSchema,
			String idxName, String idxPartition) throws Exception {
		String logTableName = generateSuspUpdateTableQName(idxSchema, idxName,
				idxPartition);
		// One row per logged DML: the row id, a DML_TYPE code, a duplicate flag and the session id
		// that resumeIndexUpdate filters on when it deletes rows.
		String stmt = "CREATE TABLE " + logTableName + "("
				+ "rid VARCHAR2(100), dmltype NUMERIC(1,0), "
				+ "is_duplicate NUMERIC(1,0), jcsessionid VARCHAR2(100)" + ")";
		execDDLStatement(stmt);
	}

	public static void dropIdxUpdateSuspendLogTable(String idxSchema,
			String idxName, String idxPartition) throws Exception {
		String logTableName = generateSuspUpdateTableQName(idxSchema, idxName,
				idxPartition);
		String stmt = "DROP TABLE " + logTableName;
		// Both the missing-table (942) and missing-sequence (2289) codes are ignored.
		try {
			execDDLStatement(stmt);
		} catch (SQLException sqle) {
			if (sqle.getErrorCode() == 942)
				return;
			if (sqle.getErrorCode() == 2289)
				return;
			throw sqle;
		}
	}

	public static int exchangePartitions(String localIdxSchema,
			String localIdxName, String localIdxPartition,
			String globalIdxSchema, String globalIdxName) throws Exception {
		// Every call ends in this exception, whatever the arguments.
		throw new UnsupportedOperationException(
				"ALTER TABLE EXCHANGE PARTITION is not supported "
						+ "with the INCLUDING INDEXES CLAUSE");
	}

	/**
	 * Deletes the index data and drops the index table.
	 * 
	 * @param idxSchema
	 *            the schema of the index owner
	 * @param idxName
	 *            the name of the index
	 * @param idxPartition
	 *            the partition of the index
	 * @param tblSchema
	 *            the schema of the indexed table
	 * @param tblName
	 *            the name of the indexed table
	 */
	public static int indexDrop(String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName)
			throws Exception {
		PreparedStatement ps = null;
		OracleResultSet rset = null;

		String masterTable = JcMetaDataFunctions
				.getMasterIdxTableName(idxSchema);
		// With no master table in the index schema there is nothing registered, so the drop ends
		// with 0 and changes nothing.
		if (!tableExists(masterTable))
			return 0; // metadata not existing. ignoring drop.

		// no index table is registered for indexes on JChem tables
		String idxTableQName = getIdxTableQName(idxSchema, idxName,
				idxPartition);
		boolean isJChemTable = false;
		// A null index table name is how an index on a table with isJChemTable is recognized. The
		// base table name is then used in its place for the MolDescInfo message below.
		if (idxTableQName == null) {
			isJChemTable = true;
			idxTableQName = tblSchema + "." + tblName;
		}

		// Only indexes with their own index table have the table, the "_SQ" sequence, the "_TR"
		// trigger, the update log objects and the suspend log table. Each drop ignores the
		// object's "does not exist" code.
		if (!isJChemTable) {
			try {
				execDDLStatement("DROP TABLE " + idxTableQName);
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == 942)
					; // table not existing, but this is ok.
				else
					throw sqle;
			}
			try {
				execDDLStatement("DROP SEQUENCE " + idxTableQName + "_SQ");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == 2289)
					; // sequence not existing, but this is ok.
				else
					throw sqle;
			}
			try {
				execDDLStatement("DROP TRIGGER " + idxTableQName + "_TR");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == 4080)
					; // trigger not existing, but this is ok.
				else
					throw sqle;
			}
			dropUpdateLogTable(idxTableQName);
			dropUpdateLogSequence(idxTableQName);
			dropIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
		}
		// The property table name is read from metadata before the master entries that hold it are
		// deleted below.
		String jc_name = null;
		try {
			jc_name = JcMetaDataFunctions.getPropertyTableName(idxSchema,
					idxName, idxPartition);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// Delete JChem Property table entries belonging to index idxSchema.idxName
		if (jc_name != null) {
			// The last MolDescInfo argument is 2 here, 0 for ADDMDDESC and 1 for DELMDDESC in
			// indexRebuild.
			UserInfo uInfo = new UserInfo(jcSession.getRealUser(), null);
			MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema,
					idxName, idxPartition, idxTableQName, jc_name, uInfo, null,
					null, true, null, 2);
			Tunnel tunnel = new Tunnel();
			tunnel.sendMessage(info);
		}

		if ((jc_name != null) && (!isJChemTable)) {
			String stmt = "DELETE " + jc_name
					+ " WHERE prop_name LIKE ? OR prop_name LIKE ?";
			ps = jcSession.prepareStatement(stmt);
			try {
				// Example: for "S.IDX_jcx" the patterns are "%idxtable.S.IDX_JCX.%" and
				// "update.S.IDX_JCX.%".
				ps.setString(1, "%idxtable."
						+ idxTableQName.toUpperCase() + ".%");
				ps.setString(2, "update."
						+ idxTableQName.toUpperCase() + ".%");

				ps.execute();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				closeStatement(ps);
				ps = null;
			}
		}

		{ // delete this index from the master index list table
			String stmt = "DELETE " + masterTable
					+ " WHERE prop_name LIKE ?";
			// Example: "s" and "idx" give "S.IDX.%". The partition is not part of the pattern, so
			// entries for every partition of the index match.
			String propNameLike = (idxSchema + "." + idxName).toUpperCase()
					+ ".%";
			try {
				ps = jcSession.prepareStatement(stmt);
				ps.setString(1, propNameLike);
				ps.execute();
			} finally {
				closeStatement(ps);
				ps = null;
			}
		}
		// Counting runs after this index's rows are gone, so zero means no index in the schema is
		// left and the shared metadata can be removed.
		String stmt = "SELECT count(*) FROM " + masterTable;
		try {
			ps = jcSession.prepareStatement(stmt);
			// if this is the last index on the schema, clean up metadata
			rset = (OracleResultSet) ps.executeQuery();
			rset.next();
			if (rset.getInt(1) == 0)
				cleanUpMetadata(idxSchema);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Error while dropping index");
			throw ex;
		} finally {
			close(rset, ps);
			ps = null;
		}

		return 0;
	}

	public static int indexAlter(String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName,
			String colName, String tblPartition, String params, int alterOption)
			throws Exception {
		// alterOption selects the ALTER INDEX variant, and only 0 and 2 lead to work.
		switch (alterOption) {
		case 0: // resumes the update of the index
		{
			// The prefix is matched case-insensitively. The rest of params after its 17 characters
			// is passed on as the resume options.
			if (params.toUpperCase().startsWith(
					"resumeIndexUpdate".toUpperCase())) {
				resumeIndexUpdate(idxSchema, idxName, idxPartition, params
						.substring("resumeIndexUpdate".length()));
				return 0;
			}
			throw new IllegalArgumentException(params);
		}
		case 1: // not supported
		{
			// Option 1 reports -1 without raising an error.
			return -1;
		}
		case 2: // rebuilds the index
			return indexRebuild(idxSchema, idxName, idxPartition, tblSchema,
					tblName, colName, params);

		case 5: // AlterIndexUpdBlockRefs - not supported
		{
			throw new IllegalArgumentException("Illegal option for ALTER INDEX: "
					+ "AlterIndexUpdBlockRefs");
		}
		default:
			throw new IllegalArgumentException(
					"Illegal option for ALTER INDEX: " + alterOption);
		}
	}

	private static int indexRebuild(String idxSchema, String idxName,
			String idxPartition, String tblSchema, String tblName,
			String colName, String param) throws Exception {
		String s;
		boolean isJChemTable = false;
		// default parameters:
		String jc_name = tblSchema + "." + "JChemProperties";

		String tmp = isJChemTable(idxSchema, idxName, idxPartition, tblSchema,
				tblName);
		// isJChemTable answers with a string, and only "true" in any letter case sets the flag.
		isJChemTable = (tmp.equalsIgnoreCase("true")) ? true : false;
		String tablespaceName = null;
		String storageClose = null;
		String[] allowedOptions = new String[] { "TABLESPACE", "STORAGE",
				"ABSOLUTESTEREO", "ADDMDDESC", "DELMDDESC" };

		// check and process indexing parameters
		JcOptions jcOptions = new JcOptions(allowedOptions, param, ",", '=');

		// process different options
		{

			s = jcOptions.getStringValue("JCHEMPROPERTIESTABLE");
			if (s != null) {
				jc_name = s;
			}

			// ADDMDDESC and DELMDDESC each send one MolDescInfo and return at once, so other
			// options in the same call are not applied. With isJChemTable the column is forced to
			// "cd_structure".
			s = jcOptions.getStringValue("ADDMDDESC");

			if (s != null) {
				if (isJChemTable) {
					colName = "cd_structure";
				}

				String idxTblQName = getIdxTableQName(idxSchema, idxName,
						idxPartition);
				UserInfo uInfo = new UserInfo(jcSession.getRealUser(), null);
				MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema,
						idxName, idxPartition, idxTblQName, jc_name, uInfo,
						colName, null, true, s, 0);
				Tunnel tunnel = new Tunnel();
				tunnel.sendMessage(info);

				return 0;
			}

			s = jcOptions.getStringValue("DELMDDESC");
			if (s != null) {
				if (isJChemTable) {
					colName = "cd_structure";
				}

				String idxTblQName = getIdxTableQName(idxSchema, idxName,
						idxPartition);
				UserInfo uInfo = new UserInfo(jcSession.getRealUser(), null);
				MolDescInfo info = new MolDescInfo(tblSchema, tblName, idxSchema,
						idxName, idxPartition, idxTblQName, jc_name, uInfo,
						colName, null, true, s, 1);
				Tunnel tunnel = new Tunnel();
				tunnel.sendMessage(info);

				return 0;
			}

			// Past the descriptor options, a rebuild is only allowed for indexes that have their
			// own index table.
			if (isJChemTable) {
				// REBUILD is not supported for indexes on JChem tables
				throw new Exception(
						"ALTER TABLE ... REBUILD cannot be used for JChem tables");
			}
		}
		s = jcOptions.getStringValue("TABLESPACE");
		if (s != null) {
			tablespaceName = s;
		}
		s = jcOptions.getStringValue("STORAGE");
		if (s != null) {
			storageClose = s;
		}

		String idxTblQualifName = getIdxTableQName(idxSchema, idxName, idxPartition);
		int dotPos = idxTblQualifName.indexOf('.');
		// Example: "S.IDX_jcx" gives "IDX_jcx" for the user_indexes lookup below.
		String idxTblName = idxTblQualifName.substring(dotPos + 1);
		{
			String stmt = "alter table " + idxTblQualifName;
			boolean doAlterTable = false;
			// Example: TABLESPACE=T and STORAGE=(...) give "alter table S.IDX_jcx MOVE TABLESPACE
			// T STORAGE (...)". The statement runs only if at least one of them was given.
			if (tablespaceName != null) {
				stmt += " MOVE TABLESPACE " + tablespaceName;
				doAlterTable = true;
			}
			if (storageClose != null) {
				stmt += " STORAGE (" + storageClose + ")";
				doAlterTable = true;
			}
			if (doAlterTable) {
				PreparedStatement ps = null;
				ResultSet rset = null;
				try {
					ps = DbContext.getSession().prepareStatementNoCache(stmt);
					ps.execute();
					// Oracle leaves a moved table's indexes unusable, so every index listed in
					// user_indexes for this table is then rebuilt one by one.
					stmt = "SELECT index_name FROM "
							+ "user_indexes"
							+ " WHERE table_owner = ? AND table_name = ?";
					ps = DbContext.prepareStatement(stmt);
					ps.setString(1, idxSchema.toUpperCase());
					ps.setString(2, idxTblName.toUpperCase());
					rset = ps.executeQuery();
					while (rset.next()) {
						String stmt1 = "ALTER INDEX " + rset.getString(1)
								+ " REBUILD";
						PreparedStatement ps1 = DbContext.getSession()
								.prepareStatementNoCache(stmt1);
						ps1.execute();
					}
				} finally {
					DbContext.close(rset, ps);
					ps = null;
				}
			}
		}

		// ABSOLUTESTEREO changes only the absoluteStereo property stored for the index table in
		// jc_name.
		s = jcOptions.getStringValue("ABSOLUTESTEREO");
		if (s != null) {
			// change absolute stereo in the JChem property table
			boolean absoluteStereo = jcOptions
					.getBoolValue("ABSOLUTESTEREO", false);
			JcMetaDataFunctions.setJChemPropertyForIndex(jc_name,
					idxTblQualifName, false, "absoluteStereo", String
							.valueOf(absoluteStereo));
		}

		// The update counter is bumped after the rebuild steps.
		incrementUpdateCounter(idxTblQualifName, jc_name, false);
		return 0; // 0: OK
	}

	/**
	 * Returns some status info about the specified index.
	 */
	public static String getIndexStatistics(String idxSchema, String idxName,
			String idxPartition) throws Exception {
		boolean jchemTable = false;
		// determine the property table
		String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
				idxName, idxPartition);
		// A missing property table name means the index is not registered.
		if (jcptName == null) {
			throw new IllegalArgumentException("Invalid index name: "
					+ idxSchema + "." + idxName);
		}

		// The lookup is tried with false first; a null result marks an index with no index table,
		// and the second lookup with true supplies the name to use.
		String idxTblQName = getIdxTableQName(idxSchema, idxName,
				idxPartition, false);

		trace("idxTblQName(1)=" + idxTblQName);

		if (idxTblQName == null) {
			jchemTable = true;
			idxTblQName = getIdxTableQName(idxSchema, idxName,
					idxPartition, true);

			trace("idxTblQName(2)=" + idxTblQName);
		}

		int dotPos = idxTblQName.indexOf('.');
		String indexTableName = idxTblQName;
		if (dotPos != -1)
			indexTableName = idxTblQName.substring(dotPos + 1); // trimming the schema name

		UserInfo userInfo = new UserInfo(jcSession.getRealUser(), null);

		FetchIndexStats info = new FetchIndexStats(idxSchema, idxName,
				idxPartition,
				indexTableName, jcptName, userInfo, jchemTable);

		Tunnel tunnel = new Tunnel();
		byte[] response = tunnel.sendMessage(info);
		// The reply bytes become the result text through the platform's default charset.
		return new String(response);
	}

	/**
	 * Suspends the update of an index.
	 * 
	 * @param idxSchema
	 * @param idxName
	 * @param idxPartition
	 * @param userString
	 *            the vendor-specific user information
	 */
	public static String suspendIndexUpdate(String idxSchema, String idxName,
			String idxPartition, String userString) throws Exception {
		if (idxSchema == null)
			throw new NullPointerException(
					"The index owner's schema must not be null!");
		if (idxName == null)
			throw new NullPointerException("The index name must not be null!");

		// Upper-casing makes the map key match the one built by isIdxUpdateSuspended and
		// resumeIndexUpdate for the same index in any letter case.
		idxSchema = idxSchema.toUpperCase();
		idxName = idxName.toUpperCase();
		if (idxPartition != null) {
			idxPartition = idxPartition.toUpperCase();
		}

		// The suspend log table is created once and reused by later suspends of the same index.
		if (!tableExists(generateSuspUpdateTableQName(idxSchema, idxName,
				idxPartition))) {
			createIdxUpdateSuspendLogTable(idxSchema, idxName, idxPartition);
		}

		suspendedIndexList.put(getIndexName(idxSchema, idxName, idxPartition),
				userString);
		// Committing the session connection also commits any other pending work in that session.
		DbContext.getSession().getConnection().commit();

		// The result is always null.
		return null;
	}

	public static String getIndexName(String idxSchema, String idxName,
			String idxPartition) {
		// Example: "S", "IDX", "P1" gives "S.IDX_P1", and a null partition gives "S.IDX". Callers
		// upper-case the inputs first.
		String name = idxSchema + "." + idxName;
		if (idxPartition != null)
			name += "_" + idxPartition;
		return name;
	}

	public static boolean isIdxUpdateSuspended(String idxSchema,
			String idxName, String idxPartition) throws Exception {
		if (idxSchema == null) {
			throw new NullPointerException(
					"The index owner's schema must not be null!");
		}
		if (idxName == null) {
			throw new NullPointerException("The index name must not be null!");
		}
		idxSchema = idxSchema.toUpperCase();
		idxName = idxName.toUpperCase();
		if (idxPartition != null) {
			idxPartition = idxPartition.toUpperCase();
		}
		// Only this JVM's map is consulted; the suspend log table is not read.
		return suspendedIndexList.keySet().contains(
				getIndexName(idxSchema, idxName, idxPartition));
	}

	/**
	 * Logs a DML operation on a row while the update of the index is
	 * suspended.
	 */
	public static void logSuspendedIdxUpdate(String idxSchema, String idxName,
			String idxPartition, String rid, int dmlType)
			throws Exception {
		String logTable = generateSuspUpdateTableQName(idxSchema, idxName,
				idxPartition);
		// Each row is tagged with this session's id, so resumeIndexUpdate deletes only the rows of
		// the session it resumes. is_duplicate is not set here.
		String myId = DbContext.getSession().getJcId();
		String sql = "INSERT INTO " + logTable + " (rid, dmltype, jcsessionid)"
				+ " VALUES(?,?,?)";
		PreparedStatement pstmt = DbContext.prepareStatement(sql);
		try {
			pstmt.setString(1, rid);
			pstmt.setInt(2, dmlType);
			pstmt.setString(3, myId);
			pstmt.execute();
		} finally {
			DbContext.closeStatement(pstmt);
		}
	}

	/**
	 * Resumes the update of a suspended index.
	 */
	public static void resumeIndexUpdate(String idxSchema, String idxName,
			String idxPartition, String options) throws Exception {
		String RESUME_OPT_FORCE = "forceResume";
		String RESUME_OPT_CHECKDUP = "checkDuplicates";
		String RESUME_OPT_REPPROC = "reportProcedure";

		String tblSchema = null;
		String tblName = null;
		String colName = null;
		String tblPartition = null;

		if (idxSchema == null)
			throw new NullPointerException(
					"The index owner's schema must not be null!");
		if (idxName == null)
			throw new NullPointerException("The index name must not be null!");

		idxSchema = idxSchema.toUpperCase();
		idxName = idxName.toUpperCase();
		if (idxPartition != null) {
			idxPartition = idxPartition.toUpperCase();
		}

		String[] allowedOptions = new String[] { RESUME_OPT_FORCE,
				RESUME_OPT_CHECKDUP, RESUME_OPT_REPPROC, };

		// check and process indexing parameters
		JcOptions jcOptions = new JcOptions(allowedOptions, options);

		boolean checkDuplicate = jcOptions.getBoolValue(RESUME_OPT_CHECKDUP,
				false);
		String reportProcedure = jcOptions.getStringValue(RESUME_OPT_REPPROC);

		String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
				idxName, idxPartition);

		String idxTblQName = getIdxTableQName(idxSchema, idxName,
				idxPartition);
		if (idxTblQName == null) {
			throw new IllegalArgumentException("Invalid index name: "
					+ idxSchema + "." + idxName);
		}

		// By default the current session's rows are resumed. If this index is not in the suspended
		// map, a non-empty forceResume value names the session id to resume instead; otherwise the
		// call fails.
		String sessionIdToResume = DbContext.getSession().getJcId();
		if (!isIdxUpdateSuspended(idxSchema, idxName, idxPartition)) {
			String forceResume = jcOptions
					.getStringValue(RESUME_OPT_FORCE);
			if ((forceResume == null) || (forceResume.length() <= 0)) {
				throw new Exception(
						"Update of this index is not suspended in this session");
			} else {
				sessionIdToResume = forceResume;
			}
		}

		String baseTblQName = JcMetaDataFunctions.getBaseTableQName(idxSchema,
				idxName);
		// The base table name is split at its first dot into schema and table.
		int dotPos = baseTblQName.indexOf('.');
		tblSchema = baseTblQName.substring(0, dotPos);
		tblName = baseTblQName.substring(dotPos + 1);

		colName = JcMetaDataFunctions.getIndexedColName(idxSchema, idxName);

		dotPos = idxTblQName.indexOf('.');
		String indexTableName = idxTblQName;
		if (dotPos != -1)
			indexTableName = idxTblQName.substring(dotPos + 1); // trimming the schema name

		DbContext.getSession().getConnection().commit();

		UserInfo userInfo = new UserInfo(jcSession.getRealUser(), null);
		// On the forceResume path there may be no map entry, so userString can be null.
		String userString = (String) suspendedIndexList
				.get(getIndexName(idxSchema, idxName, idxPartition));

		IndexUpdateInfo info = new IndexUpdateInfo(tblSchema, tblName,
				idxSchema, idxName, idxPartition,
				indexTableName, jcptName, userInfo, colName, tblPartition,
				checkDuplicate, reportProcedure, sessionIdToResume,
				userString);
		Tunnel tunnel = new Tunnel();
		// The log rows and the map entry are removed only after sendMessage returns. If it throws,
		// both remain and the resume can be tried again.
		tunnel.sendMessage(info);

		String idxUpdSuspLogTblName = generateSuspUpdateTableQName(idxSchema,
				idxName, idxPartition);
		String sql = "DELETE FROM " + idxUpdSuspLogTblName
				+ " WHERE jcsessionid = ?";
		PreparedStatement pstmt = DbContext.prepareStatement(sql);
		try {
			pstmt.setString(1, sessionIdToResume);
			pstmt.execute();
		} finally {
			DbContext.closeStatement(pstmt);
		}
		// Removing the key makes isIdxUpdateSuspended return false for this index from now on.
		suspendedIndexList.remove(getIndexName(idxSchema, idxName,
				idxPartition));
		DbContext.getSession().getConnection().commit();

	}

}
