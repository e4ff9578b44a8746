/*
 * Static entry points that the database calls for structure search, chemical-term evaluation,
 * reactions, format conversion, property calculation, standardization and profiling. Most of them
 * build a delimited text request and send it to a cached blocking server client through
 * sendAndRec, sendAndRecBytes or sendQueryForCached, encoding it as US-ASCII. Before building a
 * request, a method usually decides whether the indexed table holds its own data (no idxTable
 * master property for the index) or has a separate index table keyed by rid. It then reads
 * cd_smiles, cd_structure, flags or property values through the shared jcSession. Scan operators
 * store their result sets in scanResultMap under a scan number; getRowids and nrRemainingRowids
 * read that entry, and closeScanResultSet removes it. The profiling flag, profileList, the cached
 * struct descriptors and the cached client class are static, so every call in the JVM shares them.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.cartridge.batch.BatchEntryFactory;
import beldetia.jchem.cartridge.batch.BatchInfo;
import beldetia.jchem.cartridge.batch.DefaultBatchEntryFactory;
import beldetia.jchem.cartridge.batch.UserFuncBatchEntryFactory;
import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.dbsession.JCSession;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.resultset.UserFuncResultSet;
import beldetia.jchem.cartridge.tunnel.DbCallbackConfig;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.cartridge.util.OptUtil;
import beldetia.jchem.interop.core.InteropOptions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import sqlj.runtime.RuntimeContext;

/**
 * Holds only static members; none of the methods shown reads or writes instance state.
 */
public class JFunctions implements Debug {

	/**
	 * Set by startProfiling and cleared by stopProfiling. While it is false, newProfilePointSet,
	 * newProfilePoint and addProfileChunk return at once and leave profileList untouched.
	 */
	public static boolean profiling = false;

	public static final String EMPTY_STRUCTURE_AS_STRING = "\n  Empty structure\n\n  0  0  0  0  0  0            999 V2000\nM  END";
	/**
	 * getBytes() without a charset encodes with the platform default encoding once, when the class
	 * loads.
	 */
	public static final byte[] EMPTY_STRUCTURE_AS_BYTES = (EMPTY_STRUCTURE_AS_STRING).getBytes();

	public static final int VARCHAR_PROPNAME_LENGTH = 4000;

	public static final int VARCHAR_PROPVAL_LENGTH = 50;

	/**
	 * Holds one StringBuffer per profile point set, each with semicolon-separated chunks.
	 * newProfilePointSet appends a buffer, addProfileChunk writes only to the last buffer, and
	 * stopProfiling sends every buffer and then clears the list. The 4000 only sizes the initial
	 * backing array.
	 */
	public static List profileList = new ArrayList(4000);

	/**
	 * sendAndRec returns a Java null when the reply text equals this marker exactly, so callers
	 * never receive the marker itself as a string.
	 */
	public static final String NULL_VALUE = "{JCHEMCARTRIDGE_NULL}";
	public static final String EMPTY_STRING = "";

	public static final String CTRL_STRUCTURE_END = "{STRUCTURE_END}";
	/**
	 * The length is kept next to its marker, so code that skips past the marker in parsed text
	 * does not need to recompute it.
	 */
	public static final int CTRL_STRUCTURE_END_LENGTH = CTRL_STRUCTURE_END.length();
	public static final String CTRL_FORMULA_END = "{FORMULA_END}";
	public static final int CTRL_FORMULA_END_LENGTH = CTRL_FORMULA_END.length();
	public static final String CTRL_MOLWEIGHT_END = "{MOLWEIGHT_END}";
	public static final int CTRL_MOLWEIGHT_END_LENGTH = CTRL_MOLWEIGHT_END.length();
	public static final String UPDATETXT_MULTI_INSERT = "Inserts";
	public static final String UPDATETXT_SINGLE_INSERT = "Insert:";
	public static final String UPDATETXT_SINGLE_UPDATE = "Update:";

	public static final String HALT_ON_BADFORM_KEY = "haltOnBadFormat";

	/**
	 * When a request carries the {CUSTOM_OUTMOL_SEP} flag, evaluateObjArr and reactObjArr split
	 * the reply on this text. A piece after the last separator is never turned into an element.
	 */
	public static final String CUSTOM_OUTMOL_SEP = "{OUTMOL_STOP}";

	/**
	 * Terminates requests sent to the misc operator class, as in getParam, standardize and
	 * calcMolProp; molconvertToBytes writes the same text as a literal.
	 */
	public static final String MISC_RECORD_STOP = "{JCARTMIS~CRECORD_STOP}__";

	public static final int OUTBUFFSIZE_INDEX_JC = 100000;
	public static final int INBUFFSIZE_INDEX_JC = 100000;

	public static final int OUTBUFFSIZE_INDEX_NONJC = 100000;
	public static final int INBUFFSIZE_INDEX_NONJC = 5000000;

	/**
	 * sendBatch and sendUserFuncBatch pass this pair to BatchInfo, each 10,000,000.
	 */
	public static final int OUTBUFFSIZE_DEFAULT = 10000000;
	public static final int INBUFFSIZE_DEFAULT = 10000000;

	/**
	 * DEFAULT_SMILES_COL_LENGTH is the default length of the smiles column.
	 */
	public static final int DEFAULT_SMILES_COL_LENGTH = 1000;

	/**
	 * Timestamp pattern that trace puts at the start of each log line.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static final int NON_FP_MOLPROPS = 6;

	static String registrationCode = "0";

	/**
	 * Shared by most methods to prepare and release statements. It also supplies the real user
	 * name and the connection used to create STRUCT, ARRAY and temporary BLOB objects.
	 */
	public static DBSession jcSession = new JCSession(200);

	/*
	 * Scan results by scan number. Entries are removed by closeScanResultSet.
	 */
	private static Hashtable scanResultMap = new Hashtable();

	/**
	 * Name of the property key holding the absolute stereo flag.
	 */
	public static String BASEKEY_ABSOLUTE_STEREO = "absoluteStereo";

	/* cached class of the blocking server client */
	static Class blockingClientClass;

	public static void memstat (String dir, String name) throws Exception {
	}

	/**
	 * Packs host, port and database name into a DbCallbackConfig and sends it through a new
	 * Tunnel; the reply bytes from sendMessage are discarded.
	 */
	public static void setDbCallback(String host, int port, String dbname) throws Exception {
		DbCallbackConfig dbCallbackConfig = new DbCallbackConfig();
		dbCallbackConfig.setHost(host);
		dbCallbackConfig.setPort(port);
		dbCallbackConfig.setDbname(dbname);
		Tunnel tunnel = new Tunnel();
		tunnel.sendMessage(dbCallbackConfig);
	}

	public static String getJChemVersion () {
		return VersionInfo.JCHEM_VERSION;
	}

	public static int getTableVersion () {
		return VersionInfo.JCHEM_TABLE_VERSION;
	}

	/**
	 * Checks if the data of a JChem table is of the current version.
	 *
	 * @param jpName name of the JCPROPERTIES table
	 * @param idxTblQName name of the index table
	 */
	static void checkTableVersion(String jpName, String idxTblQName) throws Exception {
		// Delegates with isJChemTable set to true, so an obsolete-version error also suggests
		// recreating the index with regenerateTable=true.
		checkTableVersion(jpName, idxTblQName, true);
	}

	/**
	 * Checks if the set table is with current version
	 *
	 * @param jpName name of the JCPROPERTIES table
	 * @param idxTblQName name of the table to check
	 * @param isJChemTable that adds (or not) a suggestion how to regenerate the table in case of RuntimeException
	 */
	private static void checkTableVersion(String jpName, String idxTblQName, boolean isJChemTable) throws Exception {
		// getTableVersion returns -1 when no version property is stored, so a missing version
		// takes the obsolete-data branch whenever the current version is zero or more.
		int version = getTableVersion(jpName, idxTblQName, isJChemTable);
		int currentVersion = VersionInfo.JCHEM_TABLE_VERSION;
		// Only equal versions pass without an exception. Example: stored 12 and current 14 raise
		// the obsolete-data error, while stored 15 and current 14 raise the newer-data error.
		if (version < currentVersion) {
			String msg = "The index on table '" + idxTblQName + "' contains " +
				"obsolete data. " +
				"(Current index version: " + currentVersion +
				", index version for '" + idxTblQName + "': " + version + ".) ";
			// Only the base-table case gets the regenerateTable hint; with a separate index table
			// the message ends after the two version numbers.
			if (isJChemTable) {
				msg += "Please recreate the index with the " +
					"'regenerateTable=true' option.";
			}
			throw new RuntimeException(msg);

		} else if (version > currentVersion) {
			throw new RuntimeException("The structure table contains newer data version that this program version can handle. Please use a later version of JChem. (Current table version: " + currentVersion + ", table version for '" + idxTblQName + "': " + version + ".)");
		}
	}

	/**
	 * Checks if the data of the index on the given table is of the current version.
	 *
	 * @param idxSchema
	 * 		schema name for index
	 * @param idxName
	 * 		index name
	 * @param idxPartition
	 * 		index partition name
	 * @param tblSchema
	 * 		schema for indexed table
	 * @param tblName
	 * 		indexed table name
	 */
	public static void checkTableVersion(String idxSchema, String idxName,
		String idxPartition, String tblSchema, String tblName) throws Exception {

		// A null index name means no domain index exists, so the property table and the index
		// table cannot be resolved.
		if (idxName == null) {
			throw new RuntimeException("Please, create domain index on table '" + tblSchema + "." + tblName + "'");
		}

		String jpName = null;

		// The property table is resolved from the index components alone, whichever table holds
		// the data.
		jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);

		boolean isJChemTable = false;

		/* set table name to the index table if defined */
		String idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);

		/* if there is no index table defined then the indexed table itself is a JChem table */
		if (idxTblQName == null) {
			// With no idxTable master property the base table is its own index table, and its
			// qualified name is used for the version lookup.
			isJChemTable = true;
			idxTblQName = tblSchema + "." + tblName;
		}

		checkTableVersion(jpName, idxTblQName, isJChemTable);
	}

	public static void setPassword(String password) throws Exception {
		setCheckPassword(password, true);
	}

	public static int setPasswordCheck(String password) throws Exception {
		return setCheckPassword(password, false);
	}

	/**
	 * Sends the session's real user and the password in a UserInfo over a new Tunnel. The reply
	 * bytes are decoded with the default charset and parsed as a decimal int, so a non-numeric
	 * reply throws NumberFormatException. throwExcIfInvalid is only passed along inside the
	 * UserInfo; nothing here inspects the returned code.
	 */
	private static int setCheckPassword(String password, boolean throwExcIfInvalid) throws Exception {
		String userName = jcSession.getRealUser();
		UserInfo userInfo = new UserInfo(userName, password, throwExcIfInvalid);
		Tunnel tunnel = new Tunnel();
		return Integer.parseInt(new String(tunnel.sendMessage(userInfo)));
	}

	/**
	 * Check if the table contains enough JChem specific columns, so it should
	 * be treated like a JChem table or not.
	 *
	 * @param qualifTblName
	 *		qualified name of a non yet known table
	 *
	 * @return
	 *      <code>true</code> if the table has more than 5 columns including
	 * 		the cd_id, cd_structure, cd_smiles, cd_formula, cd_molweight names.
	 * 		<code>false</code> in other cases, also if the query fails.
	 *
	 * @throws
	 * 		Exception if the statement cannot be prepared
	 */
	public static boolean guessIfJChemTable (String qualifTblName) throws Exception {

		PreparedStatement ps = null;
		ResultSet rset = null;
		boolean isJChemTable = false;
		// WHERE 1=2 matches no row, so the query returns the column metadata without fetching
		// data.
		String stmt = "SELECT * FROM " + qualifTblName + " WHERE 1=2";
		ps = jcSession.prepareStatement(stmt);
		try {
		rset = (OracleResultSet)ps.executeQuery();
		ResultSetMetaData rsmd = rset.getMetaData();
		int cn = rsmd.getColumnCount();
		// More than five columns are required, so a table with exactly the five listed columns and
		// nothing else is not accepted.
		if (cn > 5) {
			String [] labels = new String [] {
				"CD_ID", "CD_STRUCTURE", "CD_SMILES", "CD_FORMULA", "CD_MOLWEIGHT"};
			String [] columnLabels = new String[cn];
			for (int i = 0; i < cn; i++) {
				columnLabels[i] = rsmd.getColumnLabel(i+1);
			}
			// Each required label must match some column label after upper-casing. The first label
			// with no match returns false at once, and the finally block still closes the
			// statement.
			for (int i = 0; i < labels.length; i++) {
				// Reset for every label, so a match on an earlier label cannot carry over to a
				// later one.
				isJChemTable = false;
				for (int j = 0; j < cn; j++) {
					if (columnLabels[j].toUpperCase().equals(labels[i])) {
						isJChemTable = true;
						break;
					}
				}
				if (!isJChemTable) {
					return isJChemTable;
				}
			}
		}
		}
		catch (SQLException sqlE) {
			// The SQLException is logged and swallowed. Every SQL call comes before the matching
			// loop, so the method returns the initial false; only prepareStatement, which sits
			// outside the try, can throw out of it.
			trace("Failing statement: " + stmt);
		}
		finally {
			close(rset, ps);
			ps = null;
		}
		return isJChemTable;
	}

	public static int[] getFpProps(String jcpName, String idxTblQName,
		boolean isJChemTable) throws Exception {
		// Without an index table the fingerprint shape comes from the master defaults, otherwise
		// from the index's property table. The array holds numberOfBits, numberOfOnes and
		// numberOfEdges in that order.
		if (idxTblQName == null) {
			return getDefaultFpProps();
		} else {
			return getFpPropsFromJP(jcpName, idxTblQName, isJChemTable);
		}
	}

	public static int[] getSystemDefaultFpProps() {
		// Built-in fallback in the same order as the other getters: 512 bits, 2 ones, 6 edges.
		return new int[]{512, 2, 6};
	}

	public static int[] getDefaultFpProps() throws Exception {
		String tmpStr = null;
		int[] r = new int[3];

		tmpStr = JcMetaDataFunctions.getMasterProperty(null,
			"fingerprint.numberOfBits");
		// Only a missing numberOfBits selects the built-in defaults. Once it is present, the ones
		// and edges properties are parsed too, and parseInt(null) throws NumberFormatException if
		// either is missing.
		if (tmpStr == null) {
			return getSystemDefaultFpProps();
		}
		r[0] = Integer.parseInt(tmpStr);
		tmpStr = JcMetaDataFunctions.getMasterProperty(null,
			"fingerprint.numberOfOnes");
		r[1] = Integer.parseInt(tmpStr);
		tmpStr = JcMetaDataFunctions.getMasterProperty(null,
			"fingerprint.numberOfEdges");
		r[2] = Integer.parseInt(tmpStr);
		return r;
	}

	/**
	 * Reads numberOfBits, numberOfOnes and numberOfEdges for the given index table from the
	 * property table into r[0], r[1] and r[2]. Each value must be decimal integer text.
	 */
	static int[] getFpPropsFromJP(String jpName, String idxTblQName,
		boolean isJChemTable) throws Exception {
		String tmpStr = null;
		int[] r = new int[3];
		tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName, isJChemTable, "fingerprint.numberOfBits");
		if (tmpStr == null) {
			System.err.println("No property 'fingerprint.numberOfBits" +
				"' in table " + jpName + " for index table " + idxTblQName);

		}
		r[0] = Integer.parseInt(tmpStr);
		tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName,
			isJChemTable, "fingerprint.numberOfOnes");
		r[1] = Integer.parseInt(tmpStr);
		tmpStr = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, idxTblQName,
			isJChemTable, "fingerprint.numberOfEdges");
		r[2] = Integer.parseInt(tmpStr);
		return r;
	}

	public static String doSearch(String query, String target, String options,
		String filter, String rid, String method, String idxSchema, String idxName,
		String idxPartition, String tblSchema, String tblName) throws Exception {

		// Delegates with blob set to false, so for a table without a separate index table a target
		// of a single space counts as an empty row and yields null.
		return doSearch(query, target, options, filter, rid, method, idxSchema,
			idxName, idxPartition, tblSchema, tblName, false);
	}

	public static String doSearch(String query, String target, String optionsString,
		String filter, String rid, String method, String idxSchema, String idxName,
		String idxPartition, String tblSchema, String tblName,
		boolean blob) throws Exception {

		JcOptions jcOptions = null;
		// Options are not parsed for the eval method, so jcOptions stays null. The similarity and
		// t:r checks are then skipped, and getAbsStereoFlag gets no options.
		if (!method.equals("eval")) {
			jcOptions = getParseDoSearchOptions(optionsString);
		}

		if (jcOptions != null) {
				// The t option picks the search type. T, RS or MD in any case hand the whole call
				// to JcSimilarity, and no search request is built. R is accepted only when a table
				// name is given.
				String searchTypeValue = jcOptions.getStringValue("t");
				if (searchTypeValue != null) {
					searchTypeValue = searchTypeValue.toUpperCase();
					if (	searchTypeValue.equals("T") ||
						searchTypeValue.equals("RS") ||
						searchTypeValue.equals("MD")) {
						return JcSimilarity.getSimilarityValue(query, target, rid,
							idxSchema, idxName, idxPartition, tblSchema, tblName,
							jcOptions);
					} else if (searchTypeValue.equals("R")) {
						if (tblName == null) {
							throw new Exception("The 't:r' option for superstructure " +
							"search can be used only for search in indexed tables." +
							" Use substructure search with inverted query and target arguments instead.");
						}
					}
				}
		}

		boolean isJChemTable = false;
		String jcptName = null;
		String idxTblQName = null;

		// jcptName and idxTblQName are still null here, so both the standardizer config and the
		// absolute stereo flag come from the system-level master properties, not from the index.
		String strdConfig = getStandardizerConfig(jcptName, idxTblQName, isJChemTable);
		String absoluteStereo = getAbsStereoFlag(jcptName, idxTblQName, isJChemTable, jcOptions);
		// Without a table the target is a literal structure from the caller and gets the
		// {jc_strd!} prefix.
		if (tblName == null) {
			target = "{jc_strd!}" + target;
		} else {
			idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
			if (idxTblQName == null) {
				isJChemTable = true;
				idxTblQName = tblSchema+"."+tblName;
			}
			// Shortcut for a table without a separate index table: a target of a single space is
			// an empty row and is answered with null without contacting the server. Blob calls
			// skip this and go on to read cd_smiles by row id.
			if (isJChemTable && !blob && target.equals(" ")) {
				return null;
			}
			jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
				idxName, idxPartition);
			// With a row id, cd_smiles is read either from a separate index table, keyed by rid,
			// or for a blob call from the table itself, keyed by rowid. A null value keeps the
			// caller's target with the prefix, and a stored single space again means an empty row.
			if (rid != null) {
				if ( !isJChemTable || blob) {
					String rowidColName = "rid";
					if (isJChemTable) {
						rowidColName = "rowid";
					}
					String stmt = "SELECT cd_smiles FROM " + idxTblQName +
						" WHERE " + rowidColName + " = ?";
					String struc = null;
					PreparedStatement ps = null;
					ResultSet rset = null;
					ps = jcSession.prepareStatement(stmt);
					try {
					ps.setString(1, rid);
					rset = ps.executeQuery();
					rset.next();
					struc = rset.getString(1);
					if (struc == null) {
						target = "{jc_strd!}" + target;
					} else {
						target = struc;
						if (target.equals(" ")) {
							return null;
						}
					}
					} finally {
						close(rset, ps);
						ps = null;
					}
				}
			}
		}
		// A null or empty config adds nothing to the request; otherwise the XML is wrapped in
		// start and stop markers.
		if (strdConfig != null && strdConfig.length() > 0) {
			strdConfig = "{STRDXML_START}" + strdConfig + "{STRDXML_STOP}";
		} else {
			strdConfig = EMPTY_STRING;
		}
		// Request layout: method;absoluteStereo;true; then the optional standardizer block, the
		// query after {QUERY_START}, the raw options between the compare markers, the parameter
		// terminator, and last the target followed by __. Example: method m with stereo false
		// begins as m;false;true;{QUERY_START}.
		StringBuffer srvInputData = new StringBuffer();
		srvInputData.append(method).append(";").append(absoluteStereo).append(";");
		srvInputData.append("true;");
		srvInputData.append(strdConfig);
		srvInputData.append("{QUERY_START}").append(query).append("{COMPARE_OPTS_BEGIN}").append(optionsString).append("{COMPARE_OPTS_END}").append("{end_JChem_SOAP_params}__");
		srvInputData.append(target).append("__");
		return sendAndRec("search", srvInputData.toString(), null);
	}

	/**
	 * Parses the options from the <code>doSearch</code> methods. Throws IllegalArgumentException
	 * if someone tries to use "ctfilter" or "queryFilter" keys.
	 */
	static JcOptions getParseDoSearchOptions(String options) {

		JcOptions jcOptions = null;
		// A null options string returns null, and callers treat null as no options given.
		if (options != null) {
			jcOptions = new JcOptions(InteropOptions.allowedSearchOptions, options);

			// These keys are refused because doSearch runs outside scan access, as the messages
			// say; chemical-term filtering is redirected to jc_evaluate.
			if (jcOptions.getStringValue("CTFILTER") != null) {
				throw new IllegalArgumentException("To use chemical terms filter in non-scan access mode, use jc_evaluate");
			}
			if (jcOptions.getStringValue("QUERYFILTER:") != null) {
				throw new IllegalArgumentException("query filter cannot be used in non-scan access mode");
			}
		}
		return jcOptions;
	}

	/**
	 * Gets the absolute stereo flag to use. It is taken from the options if given there,
	 * otherwise from the index properties or, without an index, from the master properties.
	 *
	 * @return the flag to use in search, chem term evaluation and similarity calculation
	 */
	static String getAbsStereoFlag(String jcpName, String idxTblQName, boolean isJChemTable, JcOptions options) throws Exception {
		String ABSSTEREO_OPTION = "absolutestereo";
		String absStereo = "false";

		// An explicit option takes precedence, and only its first character counts. Example: 'abs'
		// and 'A' give true, 'chiral' gives false, and 't...' reads the index's absoluteStereo
		// property.
		if (options != null && options.getStringValue(ABSSTEREO_OPTION) != null) {
			char opt = options.getValue(ABSSTEREO_OPTION)[0];
			switch (opt) {
				case 'A':
				case 'a':
					absStereo = "true";
					break;
				case 'C':
				case 'c':
					absStereo = "false";
					break;
				case 'T':
				case 't':
					// The table choice needs an index, because the flag is read from that index's
					// property table.
					if (idxTblQName == null) {
						throw new IllegalArgumentException("No index is available");
					}
					/* get flag from the properties of the table */
					boolean b = JcMetaDataFunctions.getJChemPropertyAsBoolean(jcpName, idxTblQName, isJChemTable, "absoluteStereo", false);
					if (b) {
						absStereo = "true";
					}
					break;
				default:
					char[] carr = new char[]{opt};
					// Any other first character is rejected, and the message names that character.
					throw new IllegalArgumentException("Invalid option value for "+ABSSTEREO_OPTION+": " +new String(carr));
			}
			return absStereo;
		}

		//without an index look for a default at the system level
		if (idxTblQName == null) {
			String v = JcMetaDataFunctions.getMasterProperty(null, BASEKEY_ABSOLUTE_STEREO);
			if (v != null) {
				absStereo = v;
			}
			return absStereo;
		}

		/* get flag from the properties of the table */
		boolean b = JcMetaDataFunctions.getJChemPropertyAsBoolean(jcpName, idxTblQName, isJChemTable, "absoluteStereo", false);
		if (b) {
			absStereo = "true";
		}
		return absStereo;
	}

	public static String doSearchFromRowid(String query, String options,
		String filter, String rid, String method, String idxSchema, String idxName,
		String idxPartition, String tblSchema, String tblName) throws Exception {

		// Unlike doSearch, options are always parsed here, so the CTFILTER and QUERYFILTER checks
		// apply to every non-null options string.
		JcOptions jcOptions = getParseDoSearchOptions(options);

		if (jcOptions != null) {
			//check if this is a similarity search
				String searchTypeValue = jcOptions.getStringValue("t");
				if (searchTypeValue != null) {
					searchTypeValue = searchTypeValue.toUpperCase();
					if (searchTypeValue.equals("T") ||
						searchTypeValue.equals("RS") ||
						searchTypeValue.equals("MD")) {
						return JcSimilarity.getSimilarityValue(query, null,
							rid, idxSchema, idxName, idxPartition, tblSchema,
							tblName, jcOptions);
					} else if (searchTypeValue.equals("R")) {
						if (tblName == null) {
							throw new Exception("The 't:r' option for superstructure " +
							"search can be used only for search in indexed tables." +
							" Use substructure search with inverted query and target arguments instead.");
						}
					}
				}
		}

		// Only tables without a separate index table can be searched by row id; any other table
		// returns null without building a request.
		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
		String absStereo = "true";
		String stdrConfig = null;
		if (!isJChemTable) {
			return null;
		}
		String idxTblQName = tblSchema + "." + tblName;
		String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
			idxName, idxPartition);
		absStereo = getAbsStereoFlag(jcptName, idxTblQName, isJChemTable, jcOptions);

		// A chiral flag in the row's flags column forces absolute stereo on, whatever the options
		// or properties said.
		String flags = getFlags(tblSchema, tblName, rid, isJChemTable);
		if (OptUtil.isChiralFlagSet(flags)) {
			absStereo = "true";
		}
		// The config is read from the index properties with isJChemTable set to true. Only a null
		// config is left out here, so an empty string is still wrapped in markers.
		stdrConfig = getStandardizerConfig(jcptName, idxTblQName, true);
		if (stdrConfig != null) {
			stdrConfig = "{STRDXML_START}" + stdrConfig + "{STRDXML_STOP}";
		} else {
			stdrConfig = EMPTY_STRING;
		}
		// The target is always the stored cd_structure of the row with the standardize prefix,
		// never a structure from the caller.
		String target = "{jc_strd!}" + getStructure(tblSchema, tblName, rid, isJChemTable);
		StringBuffer srvInputData = new StringBuffer();
		srvInputData.append(method).append(";").append(absStereo).append(";");
		srvInputData.append("true;");
		srvInputData.append(stdrConfig);
		// Unlike doSearch, the stereo flag is repeated after {COMPARE_OPTS_END}, just before the
		// parameter terminator.
		srvInputData.append("{QUERY_START}").append(query).append("{COMPARE_OPTS_BEGIN}").append(options).append("{COMPARE_OPTS_END}").append(absStereo).append("{end_JChem_SOAP_params}__");
		srvInputData.append(target).append("__");
		return sendAndRec("search", srvInputData.toString(), null);
	}

	public static String evaluate(String target, String options, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName) throws Exception {
		return evaluate(target, options, rid, idxSchema, idxName, idxPartition,
			tblSchema, tblName, Types.VARCHAR);
	}

	public static Object[] evaluateObjArr(String target, String options, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName, int structColType) throws Exception {

		// Passes customOutMolSep=true so the reply separates output molecules with
		// CUSTOM_OUTMOL_SEP.
		String result = evaluate(target, options, rid, idxSchema, idxName,
			idxPartition, tblSchema, tblName, true, structColType);
		//a list so we can a have a resizable array
		List list = new ArrayList();
		Object elem = null;
		int nextSep = 0;
		int startIx = 0;
		// Walks the reply from separator to separator, and each piece before a separator becomes
		// one element. Example: 'A{OUTMOL_STOP}B{OUTMOL_STOP}' yields A and B, while
		// 'A{OUTMOL_STOP}B' yields only A.
		for (startIx = 0; startIx < result.length(); startIx = nextSep + CUSTOM_OUTMOL_SEP.length()) {
			nextSep = result.indexOf(CUSTOM_OUTMOL_SEP, startIx);
			if (nextSep == -1) {
				break;
			}

			// Each piece stays a String or is copied into a temporary BLOB or CLOB that matches
			// the structure column type; an unknown type throws before any element is added.
			switch (structColType) {
				case Types.VARCHAR:
					elem = result.substring(startIx, nextSep);
					break;
				case Types.BLOB:
					elem = JCFunctionsBlob.stringToTmpBlob(result.substring(startIx, nextSep), null);
					break;
				case Types.CLOB:
					elem = JCFunctionsClob.stringToTmpClob(result.substring(startIx, nextSep), null);
					break;
				default:
					throw new IllegalArgumentException("Uknown structColType: " + structColType);
			}
			list.add(elem);
		}

		Object[] objArr = null;
		// The list is copied into a typed array so the element class matches the column type:
		// String[], BLOB[] or CLOB[].
		switch (structColType) {
			case Types.VARCHAR:
					objArr = list.toArray(new String[list.size()]);
					break;
			case Types.BLOB:
					objArr = list.toArray(new BLOB[list.size()]);
					break;
			case Types.CLOB:
					objArr = list.toArray(new CLOB[list.size()]);
					break;
			default:
				throw new IllegalArgumentException("Uknown structColType: " + structColType);
		}

		return objArr;
	}

	public static oracle.sql.ARRAY evaluateArr(String target, String options, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName) throws Exception {
		Object[] objArray = evaluateObjArr(target, options, rid, idxSchema, idxName,
			idxPartition, tblSchema, tblName, Types.VARCHAR);
		// The CHAR_ARRAY collection type is looked up in the cartridge owner's schema, whatever
		// the caller's schema is.
		String installSchema = DbContext.getCartOwnerSchema();

		return convertToARRAY(objArray, installSchema+".CHAR_ARRAY");
	}

	public static String evaluate(String target, String options, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName, int structColType) throws Exception {
		return evaluate(target, options, rid, idxSchema, idxName, idxPartition,
			tblSchema, tblName, false, structColType);
	}

	public static String evaluate(String target, String options, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName, boolean customOutMolSep, int structColType) throws Exception {

		boolean needStdrConfig = false;
		String idxTblQName = null;
		boolean isJChemTable = false;
		String jcptName = null;
		// Without a table the caller's target is sent along with a standardizer config. With a
		// table, the index decides where the structure comes from.
		if (tblName == null) {
			needStdrConfig = true;
		} else {
			idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
			if (idxTblQName == null) {
				isJChemTable = true;
				idxTblQName = tblSchema+ "."+ tblName;
			}
			jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
				idxName, idxPartition);
			// A null target can be filled only from a table without a separate index table, with a
			// row id and a non-LOB structure column, by reading cd_structure. Every other
			// null-target case, and a null stored structure, returns null without contacting the
			// server.
			if (target == null) {
				if (rid != null && isJChemTable && !isLobCol(structColType)) {
					String stmt = "SELECT cd_structure FROM " + idxTblQName + " WHERE rowid = ?";
					String struc = null;
					PreparedStatement ps = null;
					ResultSet rset = null;
					ps = jcSession.prepareStatement(stmt);
					try {
					ps.setString(1, rid);
					rset = ps.executeQuery();
					rset.next();
					struc = rset.getString(1);
					if (struc == null) {
						return null;
					} else {
						needStdrConfig = true;
						target = struc;
					}
					} finally {
						close(rset, ps);
						ps = null;
					}
				} else {
					return null;
				}
			} else {
				// With a target and a row id, cd_smiles is read from a separate index table or,
				// for a LOB column, from the table itself. A non-null value replaces the target
				// and no standardizer config is sent; a null value keeps the caller's target and
				// asks for the config.
				if (rid != null) {
					if ( !isJChemTable || isLobCol(structColType)) {
						String rowidColName = "rid";
						if (isJChemTable) {
							rowidColName = "rowid";
						}
						String stmt = "SELECT cd_smiles FROM " + idxTblQName +
							" WHERE " + rowidColName + " = ?";
						String struc = null;
						PreparedStatement ps = null;
						ResultSet rset = null;
						ps = jcSession.prepareStatement(stmt);
						try {
							ps.setString(1, rid);
							rset = ps.executeQuery();
							rset.next();
							struc = rset.getString(1);
							if (struc != null) {
								target = struc;
							} else {
								needStdrConfig = true;
							}
						}
						catch (SQLException sqlE) {
							// The statement text is traced before the SQLException is rethrown, so
							// the log shows which table and key column failed.
							trace("Failing statement: " + stmt);
							throw sqlE;
						}
						finally {
							close(rset, ps);
							ps = null;
						}
					}
				}
			}
		}
		String strdConfig = EMPTY_STRING;
		// The standardizer block is added only when the target is a raw structure that has not yet
		// been standardized on the table side.
		if (needStdrConfig) {
			strdConfig = getStandardizerConfig(jcptName, idxTblQName, isJChemTable);
			strdConfig = "{STRDXML_START}" + strdConfig + "{STRDXML_STOP}";
		}

		// Layout: target between {TARGET_START} and {TARGET_END}, the optional standardizer block,
		// the optional {CUSTOM_OUTMOL_SEP} flag, then the evaluation options between their markers
		// and the parameter terminator.
		StringBuffer srvInputData = new StringBuffer("{TARGET_START}").append(target).append("{TARGET_END}").append(strdConfig);
		if (customOutMolSep) {
			srvInputData.append("{CUSTOM_OUTMOL_SEP}");
		}
		srvInputData.append("{EVAL_OPTS_START}").append(options).append("{EVAL_OPTS_END}").append("{end_JChem_SOAP_params}__");
		return sendAndRec("eval", srvInputData.toString(), null);
	}

	public static boolean isLobCol(int structColType) {
		// Only CLOB and BLOB count as LOB columns; VARCHAR and every other type code return false.
		if (structColType == Types.CLOB ||
			structColType == Types.BLOB) {
			return true;
		} else {
			return false;
		}
	}

	public static String calcValue(String query, String rid, String params,
		String method, String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName) throws Exception {

		// The index is consulted only when both index schema and name are given. A separate index
		// table then supplies cd_smiles by rid, and a null value keeps the caller's query with the
		// standardize prefix.
		if ((idxSchema != null) && (idxName != null)) {
			boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
			if (!isJChemTable) {
				String idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
				String stmt = "SELECT cd_smiles FROM " + idxTblQName + " where rid= ?";
				String struc = null;
				PreparedStatement ps = null;
				ResultSet rset = null;
				ps = jcSession.prepareStatement(stmt);
				try {
					ps.setString(1, rid);
					rset = ps.executeQuery();
					rset.next();
					struc = rset.getString(1);
					if (struc != null) {
						query = struc;
					} else {
						query = "{jc_strd!}" + query;
					}
				} finally {
					close(rset, ps);
					ps = null;
				}
			}
		}
		// Example: query Q with params P gives Q{params}P;{end_JChem_SOAP_params}__, while null
		// params go straight to the semicolon.
		String srvInputData = query + (params == null ? "" : "{params}" + params);
		srvInputData += ";{end_JChem_SOAP_params}__";
		return sendAndRec("calc", srvInputData, null);
	}

	public static String react(String reaction, String reactant1, String reactant2,
		String reactant3, String reactant4, String options, String oldJcReact) throws Exception {
		return react(reaction, reactant1, reactant2,
		reactant3, reactant4, options, oldJcReact, false);
	}

	public static String react(String reaction, String reactant1, String reactant2,
		String reactant3, String reactant4, String options, String oldJcReact,
		boolean separateOutMols)
		throws Exception {

		// Null options become empty, so the options block is always present in the request.
		if (options == null) {
			options = "";
		}

		/* all null parameters must be at the end */
		StringBuffer data = new StringBuffer();
		data.append(reaction).append("{sep}");
		// The nested checks stop at the first null reactant. Example: with reactant2 null,
		// reactant3 and reactant4 are not sent even if they are given.
		data.append(reactant1).append("{sep}");
		if (reactant2 != null) {
			data.append(reactant2).append("{sep}");
			if (reactant3 != null) {
				data.append(reactant3).append("{sep}");
				if (reactant4 != null) {
					data.append(reactant4).append("{sep}");
				}
			}
		}
		data.append("{JCREACT_OPTS}").append(options).append("{JCREACT_OPTS_STOP}");
		// The session's real user is embedded between the user id markers.
		data.append("{USERID_START}").append(jcSession.getRealUser()).append("{USERID_STOP}");

		if (separateOutMols) {
			data.append("{CUSTOM_OUTMOL_SEP}");
		}
		// Any oldJcReact value that starts with t or T, such as true, adds the {OLDJCREACT} flag;
		// null or any other value leaves it out.
		if (oldJcReact != null && oldJcReact.toLowerCase().startsWith("t")) {
			data.append("{OLDJCREACT}");
		}
		data.append("__");
		String products = sendAndRec("react", data.toString(), null);

		// A reply of the literal text null is mapped to a Java null here. sendAndRec itself maps
		// only NULL_VALUE, so both forms end as null.
		if (products.equals("null")) {
			return null;
		} else {
			return products;
		}
	}

	public static Object[] reactObjArr(String reaction, String reactant1,
		String reactant2, String reactant3, String reactant4, String options,
		String oldJcReact, boolean blob) throws Exception {
		String result = react(reaction, reactant1, reactant2,
		reactant3, reactant4, options, oldJcReact, true);
		STRUCT record = null;
		List list = new ArrayList();
		int nextSep = 0;
		int startIx = 0;
		// Each separated record is a molecule, optionally followed by {molprop} and a synthCode.
		// Without {molprop} the synthCode stays null. Example: 'M{molprop}S{OUTMOL_STOP}' yields
		// one record holding M and S.
		for (startIx = 0; startIx < result.length(); startIx = nextSep + CUSTOM_OUTMOL_SEP.length()) {
			nextSep = result.indexOf(CUSTOM_OUTMOL_SEP, startIx);
			if (nextSep == -1) {
				break;
			}
			String recordString = result.substring(startIx, nextSep);
			int molStringStop = recordString.indexOf("{molprop}");
			String molString = null;
			String synthCode = null;
			if (molStringStop != -1) {
				molString = recordString.substring(0, molStringStop);
				int synthCodeStart = molStringStop + "{molprop}".length();
				synthCode = recordString.substring(synthCodeStart);
			} else {
				molString = recordString;
			}
			// The blob flag selects a BLOB_PRODUCT_RECORD holding a temporary BLOB; otherwise a
			// CHAR_PRODUCT_RECORD holds the string.
			if (blob) {
				BLOB molStringObj = JCFunctionsBlob.stringToTmpBlob(molString, null);
				record = createBlobProductRecord(molStringObj, synthCode);
			} else {
				String molStringObj = molString;
				record = createCharProductRecord(molStringObj, synthCode);
			}

			list.add(record);
		}
		return list.toArray(new STRUCT[list.size()]);
	}

	/**
	 * Created on first use from the cartridge owner's schema and the session connection, then
	 * reused by every later call in this JVM.
	 */
	private static StructDescriptor charProductRecordDescriptor = null;
	public static StructDescriptor getCharProductRecordDescriptor()
		throws Exception {
		if (charProductRecordDescriptor == null) {
			String installSchema = DbContext.getCartOwnerSchema();
			charProductRecordDescriptor =
				StructDescriptor.createDescriptor(
					installSchema+".CHAR_PRODUCT_RECORD", jcSession.getConnection());
		}
		return charProductRecordDescriptor;
	}

	/**
	 * The attribute array is ordered molecule first, then synthCode; the order must follow the
	 * record type's attribute order.
	 */
	public static STRUCT createCharProductRecord(String molStringObj, String synthCode) throws Exception {
		return new STRUCT(
			getCharProductRecordDescriptor(), jcSession.getConnection(),
			new Object[] {molStringObj, synthCode});
	}

	private static StructDescriptor blobProductRecordDescriptor = null;
	public static StructDescriptor getBlobProductRecordDescriptor() throws Exception {
		if (blobProductRecordDescriptor == null) {
			String installSchema = DbContext.getCartOwnerSchema();
			blobProductRecordDescriptor =
				StructDescriptor.createDescriptor(
					installSchema+".BLOB_PRODUCT_RECORD", jcSession.getConnection());
		}
		return blobProductRecordDescriptor;
	}

	public static STRUCT createBlobProductRecord(BLOB molStringObj,
		String synthCode) throws Exception {
		return new STRUCT(
			getBlobProductRecordDescriptor(), jcSession.getConnection(),
			new Object[] {molStringObj, synthCode});
	}

	/**
	 * Always builds character product records, never BLOBs, and wraps them in the owner schema's
	 * CHAR_PRODUCT_ARRAY type.
	 */
	public static oracle.sql.ARRAY reactArr(String reaction, String reactant1,
		String reactant2, String reactant3, String reactant4, String options,
		String oldJcReact) throws Exception {
		Object[] objArray = reactObjArr(reaction, reactant1, reactant2,
                       reactant3, reactant4, options, oldJcReact, false);
		trace("JFunctions.reactArr: objArray is here");
		String installSchema = DbContext.getCartOwnerSchema();
		ARRAY arr = convertToARRAY(objArray, installSchema+".CHAR_PRODUCT_ARRAY");
		trace("JFunctions.reactArr: objArray is converted to ARRAY");
		return arr;
	}

	/**
	 * The element objects must already fit the element type of the named collection; a new
	 * descriptor is created on each call.
	 */
	public static oracle.sql.ARRAY convertToARRAY(Object[] objArray, String type)
		throws Exception {
		Connection conn = jcSession.getConnection();
		ArrayDescriptor arraydesc =
			ArrayDescriptor.createDescriptor(type, conn);
		return new ARRAY(arraydesc, conn, objArray);
	}

	/**
	 * Calculates a value for the structure stored in the given row of a JChem table.
	 *
	 * @return the calculated value, or null if the table is not a JChem table
	 */
	public static String calcValueFromRowid(String rid, String params,
		String method, String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName) throws Exception
	{
		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);
		if (!isJChemTable) {
			return null;
		}
		// The stored cd_structure of the row is read as ASCII text and sent as the structure to
		// calculate on.
		String structure = getStructure(tblSchema, tblName, rid, isJChemTable);
		if (params == null) {
			params = "";
		}
		// Example: params P gives S||P;{end_JChem_SOAP_params}__, and empty or null params give
		// S;{end_JChem_SOAP_params}__. The separator is || here but {params} in calcValue.
		return sendAndRec("calc", structure + (params.equals("") ? "" : "||" + params) + ";{end_JChem_SOAP_params}__", null);
	}

	public static String getParam(String params, String method) throws Exception
	{
		// Sends params with the misc record terminator and returns the reply text, or null for the
		// null marker.
		return sendAndRec("misc", params + MISC_RECORD_STOP, null);
	}

	/**
	 * Runs a batch operator over a whole table and returns the raw reply bytes. The method name
	 * picks the path: search_* goes through the cached query service, eval_* through a Tunnel
	 * message, and any other name is split into a command and an operator class and streamed row
	 * by row from cd_id and cd_smiles.
	 */
	private static byte[] sendBatch(Connection conn, String method, String query,
		String idxSchema, String idxName, String idxPartition,
		String jpName, String tblSchema, String tblName, String colName,
		String params) throws Exception {

		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);

		PreparedStatement ps = null;
		// When an index is given, its property table overrides the jpName argument.
		if (idxName != null) {
			jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema,
				idxName, idxPartition);
		}
		String baseTable = tblSchema+"."+tblName;

		// A table without a separate index table is read directly; otherwise its index table
		// supplies the rows.
		String idxTblQName = baseTable;
		if (!isJChemTable) {
			idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
		}

		if (method.startsWith("search")) {
			String options = null;
			if (params == null) {
				params = "";
			}
			if (method.startsWith("search_generic")) {
				//cut out options from end of params
				int optsIdx = params.indexOf("{COMPARE_OPTS}");
				// search_generic params end with {COMPARE_OPTS} followed by the compare options,
				// which are cut off so the rest stays as search params. Example:
				// 'p{COMPARE_OPTS}o' gives options o and params p. The marker must be present for
				// the cut to work.
				int compareOptsStart = optsIdx + "{COMPARE_OPTS}".length();
				options = params.substring(compareOptsStart);
				//done cutting out new options from end of params
				params = params.substring(0, optsIdx);
			}
			// The search type is everything after the first underscore. Example: search_generic
			// gives generic.
			int idx = method.indexOf("_");
			String searchType = method.substring(idx+1);
			String searchParams = params;
			params = searchType + "{STRUCTURE_TABLE_START}" + baseTable;
			// With a separate index table, the column name and the index table name follow the
			// base table, separated by semicolons.
			if (!isJChemTable) {
				params += ";" + colName + ";" + idxTblQName;
			}
			params += "{QUERY_START}" + query + "{COMPARE_OPTS_BEGIN}" + options + "{COMPARE_OPTS_END}" + searchParams;
			return sendQueryForCached(jpName, params);
		} else if (method.startsWith("eval_")) {
			// eval_ params are 'options;chemterm', split at the first semicolon. The chemical term
			// may contain semicolons but the options may not, and a missing semicolon makes
			// substring throw.
			int idxSemiColon = params.indexOf(';');
			String opstring = params.substring(0, idxSemiColon);
			String chemterm = params.substring(idxSemiColon + 1);

			UserInfo userInfo = new UserInfo(jcSession.getRealUser(), null);
			EvalChemTermInfo info =
				new EvalChemTermInfo(tblSchema, tblName,
				idxSchema, idxName, idxPartition,
				idxTblQName, jpName, userInfo, chemterm, opstring,
				isJChemTable, colName);
			Tunnel tunnel = new Tunnel();
			return tunnel.sendMessage(info);
		} else {
			/* method is <command>_<operator class> */
			int uscorePos = method.indexOf("_");
			// Example: a method named x_y gives command x and operator class y; only the first
			// underscore splits.
			String operatorClass = method.substring(uscorePos+1);
			String command = method.substring(0, uscorePos);
			// The command is directly followed by params and a semicolon when params exist, then
			// the query and the terminator.
			String srvInputData = command + (params == null ? "" : params+";") + (query == null ? "" : query) + "{end_JChem_SOAP_params}__";

			// The batch client streams cd_id and cd_smiles of every row through the entry factory.
			// The statement is closed here only after the call returns.
			String stmt = "select cd_id, cd_smiles from " + idxTblQName;
			ps = conn.prepareStatement(stmt);
			try {
				DefaultBatchEntryFactory entryFactory = new DefaultBatchEntryFactory(idxTblQName, tblSchema, tblName, colName, isJChemTable);
				BatchInfo batchInfo = new BatchInfo(ps, entryFactory, null, JFunctions.OUTBUFFSIZE_DEFAULT, JFunctions.INBUFFSIZE_DEFAULT);
				// The client class is loaded by name on first use and cached in
				// blockingClientClass. A concurrent first call only repeats the same lookup.
				JChemServerClient client = JcsClientImplRepos.getClient(blockingClientClass == null ? (blockingClientClass = classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient")) : blockingClientClass);
				byte[] result = client.call(operatorClass, srvInputData.getBytes("US-ASCII"), batchInfo);
				return result;
			} finally {
				closeStatement(ps);
				ps = null;
			}
		}
	}

	public static void sendBatch(String method, String query,
		String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName, String colName,
		String params, long scannum) throws Exception {

		// The deadline is taken before the batch runs, so the time spent in the batch counts
		// against the max time limit.
		long termTime = getTermTime(params);

		// Uses the runtime default connection, not jcSession's, for the batch statement.
		Connection conn = RuntimeContext.getRuntime().getDefaultConnection();

		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);

		byte[] data = sendBatch(conn, method, query, idxSchema, idxName,
				idxPartition, null, tblSchema, tblName, colName, params);

		// The result set gets the same table the batch read, either the base table or the separate
		// index table.
		String idxTblQName = tblSchema+"."+tblName;
		if (!isJChemTable) {
			idxTblQName = getIdxTableQName(idxSchema, idxName, idxPartition);
		}
		// Stored under scannum until closeScanResultSet removes it. A repeated scan number
		// replaces the earlier entry.
		addScanResult(scannum, new CdIdResultSet(idxTblQName, isJChemTable, data, termTime));
	}

	public static ARRAY prepareCdIdArray(Connection conn, int[] data,
		String idxTblQName, boolean isJChemTable) throws Exception {
		throw new UnsupportedOperationException();
	}

	public static boolean isNullString(byte[] data) throws Exception {
		// True only for exactly the four ASCII bytes n, u, l, l; any other length returns false
		// without decoding.
		if (data.length == 4) {
			String s = new String(data,"US-ASCII");
			if (s.equals("null")) {
				return true;
			}
		}
		return false;
	}

	static String sendAndRec(String operatorClass, String srvInputData, BatchInfo batchInfo) throws Exception {
		// Request and reply are both US-ASCII text. A reply other than the null marker is returned
		// unchanged, even when it is empty.
		JChemServerClient client = JcsClientImplRepos.getClient(blockingClientClass == null ? (blockingClientClass = classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient")) : blockingClientClass);
		byte[] result = client.call(operatorClass, srvInputData.getBytes("US-ASCII"), batchInfo);
		String stringResult = new String(result, "US-ASCII");
		if (stringResult.equals(NULL_VALUE)) {
			// the server's null marker stands for a null result
			return null;
		}
		return stringResult;
	}

	static byte[] sendAndRecBytes(String operatorClass, byte[] srvInputData, BatchInfo batchInfo) throws Exception {
		// Byte variant of sendAndRec: the reply is returned raw and is not checked for the null
		// marker.
		JChemServerClient client = JcsClientImplRepos.getClient(blockingClientClass == null ? (blockingClientClass = classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient")) : blockingClientClass);
		return client.call(operatorClass, srvInputData, batchInfo);
	}

	static byte[] sendQueryForCached(String propTableName, String params) throws Exception {
		// Prefixes the request with the property table and then the real user. Example: user U,
		// table T and params P give U{CURRENT_USER}T{JCPROPTABNAME_END}P, sent to the cached
		// operator class.
		params = propTableName + "{JCPROPTABNAME_END}" + params;
		params = jcSession.getRealUser() + "{CURRENT_USER}" + params;
		JChemServerClient client = JcsClientImplRepos.getClient(blockingClientClass == null ? (blockingClientClass = classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient")) : blockingClientClass);
		byte[] result = client.call("cached", params.getBytes("US-ASCII"), null);
		return result;
	}

	static long getTermTime(String op_str) {
		long startTime = System.currentTimeMillis (); // calculate termTime
		long timeLimit = OptUtil.extractMaxTime(op_str);
		// A max time of 0 means no limit and maps to Long.MAX_VALUE; otherwise the limit is added
		// to the current time. Example: now 1,000,000 and limit 5,000 give 1,005,000.
		if (timeLimit == 0) {
			return Long.MAX_VALUE;
		} else {
			return startTime + timeLimit;
		}
	}

	/**
	 * @param structure the structure to standardize
	 */
	public static String standardize(String structure, String paramString) throws Exception {
		String strdConfig = null;
		String cleaningTemplate = null;
		String outFormat = null;

		final String PARAM_CONFIG = "config";
		final String PARAM_SQL = "sql";
		final String PARAM_CLEANING = "cleaningTemplate";
		final String PARAM_OUTFORMAT = "outFormat";

		String[] allowedOptions = new String [] {PARAM_CONFIG, PARAM_SQL, PARAM_CLEANING, PARAM_OUTFORMAT};

		JcOptions jcOptions = new JcOptions(allowedOptions, paramString);

		// An inline config takes precedence. The sql option runs only when config is absent, and
		// the first column of its first row becomes the config.
		strdConfig = jcOptions.getStringValue(PARAM_CONFIG);

		if (strdConfig == null) {
			String sql = jcOptions.getStringValue(PARAM_SQL);
			if (sql == null) {
				throw new IllegalArgumentException("Either the '"+PARAM_CONFIG+"' or the '"+PARAM_SQL+"' option must be specified");
			}
			strdConfig = getFirstStringResult(sql);
		}

		// The cleaning template is optional. When it is absent it stays null, as does an absent
		// outFormat, and string concatenation writes the text null into the request.
		String sql = jcOptions.getStringValue(PARAM_CLEANING);
		if (sql != null) {
			cleaningTemplate = getFirstStringResult(sql);
		}

		outFormat = jcOptions.getStringValue(PARAM_OUTFORMAT);

		// Layout: config, {STRDXML_STOP}, a fixed literal, cleaning template,
		// {CLEANING_TEMPLATE_STOP}, output format, {OUTFORMAT_STOP}, structure, and the misc
		// record stop.
		return sendAndRec("misc", strdConfig + "{STRDXML_STOP}" + "fls" +
		 cleaningTemplate + "{CLEANING_TEMPLATE_STOP}" + outFormat + "{OUTFORMAT_STOP}" +
		 structure + MISC_RECORD_STOP, null);
	}

	/**
	 * @throws IllegalArgumentException if no result is returned from this SQL
	 * statement.
	 */
	public static String getFirstStringResult(String sql) throws Exception {

		// Only the first column of the first row is read, through readBytes, so string, CLOB and
		// BLOB columns all work; the bytes are decoded with the default charset.
		PreparedStatement ps = jcSession.prepareStatement(sql);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("Nothing was returned from '"+sql+"'");
			}

			return new String(readBytes(rs, 1));

		} finally {
			close(rs, ps);
		}
	}

	/**
	 * Gets if the table is JChem table to handle as JChem table or 'user table'.
	 *
	 * @return true if the existing table is JChem table, otherwise false
	 */
	public static boolean isJChemTable(String jcptName, String qualifTblName) throws SQLException {
		// A table counts as having no separate index table when fingerprint.numberOfBits exists
		// under the key table.<NAME>. Otherwise the table must at least exist, or an SQLException
		// is raised, and false is returned.
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			String stmt = "SELECT prop_value FROM " + jcptName +
				" WHERE prop_name = ?" + " ";
			ps = jcSession.prepareStatement(stmt);

			ps.setString(1, "table." + qualifTblName.toUpperCase() + ".fingerprint.numberOfBits");

			rset = (OracleResultSet)ps.executeQuery() ;

			if (rset.next()) {
				return true;
			} else {
				// The statement is released before tableExists runs its own query; close in the
				// finally block still runs afterwards.
				jcSession.releaseStatement(ps);
				if (!tableExists(qualifTblName.toUpperCase())) {
					throw new SQLException("Table or view '"+qualifTblName+"' does not exists.");
				}
				return false;
			}
		} finally {
			close(rset, ps);
			ps = null;
		}
	}

	public static String isJChemTable(String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName) throws Exception {
		// Returns the text true or false, without the double check for an index.
		return (isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false) ? "true" : "false");
	}

	/**
	 * Gets if the table is JChem table to handle as JChem table or 'user table'.
	 * A table whose index has a separate index table is not a JChem table.
	 *
	 * @param doubleCheck if true, also checks that an index is defined on the table
	 *
	 * @return true if the existing table is JChem table, otherwise false
	 */
	static boolean isJChemTable(String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName, boolean doubleCheck)
		throws Exception {

		// An idxTable master property alone decides false; doubleCheck matters only when there is
		// none.
		String idxTableQName = getIdxTableQName(idxSchema, idxName, idxPartition);
		if (idxTableQName != null) {
			/* an index table is defined, so this is not a JChem table */
			return false;
		} else if (doubleCheck) {
			/* check the master properties for the index */
			PreparedStatement ps = null;
			ResultSet rset = null;
			// The double check confirms an index exists by finding its upper-cased qualified name
			// plus .JChemProperties in the master index table of the index schema; otherwise it
			// throws.
			String stmt = "SELECT prop_value FROM " + JcMetaDataFunctions.getMasterIdxTableName(idxSchema) +
			" WHERE prop_name = ?";
			try {
				String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
				ps = jcSession.prepareStatement(stmt);
				ps.setString(1, idxQName.toUpperCase() + ".JChemProperties");
				rset = (OracleResultSet)ps.executeQuery();
				if (rset.next()) {/* there is an index */
					return true;
				} else {
					throw new Exception("There is no index defined on "+tblSchema+"."+tblName);
				}
			} finally {
				close(rset, ps);
			}
		} else {
			// Without doubleCheck, a missing idxTable property is read as the table holding its
			// own data, even if no index exists.
			return true;
		}
	}

	private static String getStructure(String schema, String tbl, String rid, boolean isJChemTable) throws Exception {
		String stmt = null;

		PreparedStatement ps = null;
		OracleResultSet rset = null;
		// Reads cd_structure by ROWID from the table itself and decodes it as ASCII.
		stmt = "SELECT cd_structure FROM " + schema+"."+tbl + " WHERE ROWID = ?";

		ps = jcSession.prepareStatement(stmt);
		try {
			ps.setString(1, rid);
			rset = (OracleResultSet)ps.executeQuery();
			rset.next();
			return new String(readBytes(rset, 1), "ASCII");
		} finally {
			close(rset, ps);
			ps = null;
		}
	}

	private static String getFlags(String schema, String tbl, String rid, boolean isJChemTable) throws Exception {
		String stmt = null;

		PreparedStatement ps = null;
		OracleResultSet rset = null;
		// Same lookup as getStructure, but for the flags column; OptUtil.isChiralFlagSet reads the
		// returned text.
		stmt = "SELECT flags FROM " + schema+"."+tbl + " WHERE ROWID = ?";

		ps = jcSession.prepareStatement(stmt);
		try {
			ps.setString(1, rid);
			rset = (OracleResultSet)ps.executeQuery();
			rset.next();
			return new String(readBytes(rset, 1), "ASCII");
		} finally {
			close(rset, ps);
			ps = null;
		}
	}

	public static String getMolsByField(String type, String idxSchema, String idxName,
		String idxPartition, String tblSchema, String tblName, String param,
		int operatorType) throws Exception {
		// Builds, but does not run, a query for row ids whose formula or molecular weight matches
		// param. Any type other than formula means molecular weight.
		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);

		String field = type.equals("formula") ? "cd_formula" : "cd_molweight";
		String tmp;
		if (field.equals("cd_molweight")) {
			// For weight, param is start/stop/op, where null as start or stop leaves that side
			// open. Example: 'null/300/8' gives ' <= 300.0', '100/null/4' gives ' >= 100.0', and
			// '100/300/12' gives ' <= 300.0 AND cd_molweight >= 100.0'.
			StringTokenizer st_p = new StringTokenizer(param, "/");
			tmp = st_p.nextToken();
			double strt = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
			tmp = st_p.nextToken();
			double stop = tmp.equals("null") ? Double.NaN : new Double(tmp).doubleValue();
			tmp = st_p.nextToken();
			int op = Integer.parseInt(tmp);
			if (new Double(strt).isNaN()) {
				tmp = op == 8 ? (" <= " + stop) : (" < " + stop);
			} else {
				if (new Double(stop).isNaN()) {
					tmp = op == 4 ? (" >= " + strt) : (" > " + strt);
				} else {
					// With both bounds, op 13 compares equality with start, 12 is inclusive on
					// both sides, 8 only at the top, 4 only at the bottom, and any other op is
					// strict on both.
					tmp = (op == 13) ? ( " = " + strt) : ((op == 12) ? (" <= " + stop + " AND " + field + " >= " + strt) : ((op == 8) ? (" <= " + stop + " AND " + field + " > " + strt) : ((op == 4) ? (" < " + stop + " AND " + field + " >= " + strt) : (" < " + stop + " AND " + field + " > " + strt))));
				}
			}
		} else {
			/* quotes are doubled so the value stays inside the SQL string literal */
			String quotedParam = param == null ? null : param.replace("'", "''");
			// operatorType 0 selects inequality; any other value selects equality.
			if (operatorType == 0) {
				tmp = " != '" + quotedParam + "'";
			} else {
				tmp = " = '" + quotedParam + "'";
			}
		}
		// A table without a separate index table returns its own ROWIDs; otherwise rid values come
		// from the index table.
		if (isJChemTable) {
			return "Select ROWID from " + tblSchema + "." + tblName + " where " + field + tmp;
		} else {
			return "Select rid from " + getIdxTableQName(idxSchema, idxName, idxPartition) + " where " + field + tmp;
		}
	}

	public static String calcMolProp(String query, String type, String rid,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName) throws Exception {

		// With a row id the stored cd_formula or cd_molweight is read, from the index table by rid
		// for tables with a separate index table. Type molformula selects formula and any other
		// type selects weight.
		if (rid != null) {
			boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
				tblSchema, tblName, false);

			String molProp = "cd_molweight";
			String fromTable = tblSchema+"."+tblName;
			String keyName = "ROWID";

			if (type.equals("molformula")) {
				molProp = "cd_formula";
			}

			if (!isJChemTable) {
				fromTable = getIdxTableQName(idxSchema, idxName, idxPartition);
				keyName = "rid";
			}

			StringBuffer stmt = new StringBuffer("SELECT ");
			stmt.append(molProp).append(" FROM ").append(fromTable);
			stmt.append(" WHERE ").append(keyName).append(" = ?");

			PreparedStatement ps = null;
			ResultSet rset = null;

			ps = jcSession.prepareStatement(stmt.toString());
			try {
				ps.setString(1, rid);
				rset = ps.executeQuery();
				rset.next();
				return rset.getString(1);
			} finally {
				close(rset, ps);
				ps = null;
			}
		} else {
			// Without a row id the property is computed by the server. Example: type molweight
			// with query Q sends getmolweight, the system-level standardizer config,
			// {STDRCONFIG_END}, Q and the misc record stop.
			String action = new StringBuffer().append("get").append(type).toString();
			String stdrConfig = JFunctions.getStandardizerConfig(null, null, false);

			String initServlet = new StringBuffer().append(action).append(stdrConfig).append("{STDRCONFIG_END}").append(query).append(JFunctions.MISC_RECORD_STOP).toString();
			String s = JFunctions.sendAndRec("misc", initServlet, null);
			return s;
		}
	}

	public static String calcMolPropFromRowid(String rid, String type,
		String idxSchema, String idxName, String idxPartition, String tblSchema,
		String tblName) throws Exception {

		// Only a table without a separate index table is read; any other table returns null.
		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);
		if (!isJChemTable) {
			return null;
		}
		String prop = type.equals("molformula") ? "cd_formula" : "cd_molweight";
		String stmt = "SELECT " + prop + " FROM " + tblSchema + "." + tblName +
			" WHERE ROWID = ?";
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = jcSession.prepareStatement(stmt);
		try {
			ps.setString(1, rid);
			rset = ps.executeQuery();
			rset.next();
			return rset.getString(1);
		} finally {
			close(rset, ps);
		}
	}

	public static String molconvertFromRowid(String rid, String format,
		String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName) throws Exception {

		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);
		if (!isJChemTable) {
			return null;
		}
		String stmt = "SELECT cd_structure FROM " + tblSchema + "." + tblName +
			" WHERE ROWID = ?";
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = jcSession.prepareStatement(stmt);
		try {
			ps.setString(1, rid);
			rset = ps.executeQuery();
			rset.next();
			// The column is read by name through readBytes, so string and LOB columns both work.
			// The converted bytes are decoded with the default charset.
			byte[] ba = readBytes(rset, "cd_structure");
			return new String(molconvertToBytes(ba, format));
		} finally {
			close(rset, ps);
		}
	}

	public static String molconvert(String query, String format, String rid,
		String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName) throws Exception {
		// The caller's structure text is encoded with the platform default charset before the
		// request is built.
		return new String(molconvertToBytes(query.getBytes(), format));
	}

	public static BLOB molconvertBFromRowid(String rid, String format,
		String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName, BLOB tmp) throws Exception {

		// Uses the runtime default connection instead of jcSession. The result goes into tmp when
		// it is given, otherwise into a new temporary BLOB.
		Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
		boolean isJChemTable = isJChemTable(idxSchema, idxName, idxPartition,
			tblSchema, tblName, false);
		if (!isJChemTable) {
			return null;
		}
		String stmt = "SELECT cd_structure FROM " + tblSchema + "." + tblName +
			" WHERE ROWID = ?";
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = conn.prepareStatement(stmt);
		try {
			ps.setString(1, rid);
			rset = ps.executeQuery();
			rset.next();
			byte[] ba = readBytes(rset, "cd_structure");
			return molconvertb(new String(ba), format, null,
				null, null, null, null, null, tmp);
		} finally {
			close(rset, ps);
		}
	}

	public static BLOB molconvertb(String query, String format, String rid,
		String idxSchema, String idxName, String idxPartition,
		String tblSchema, String tblName, BLOB blob) throws Exception {

		// A null blob is replaced by a new temporary BLOB, so the method always returns a BLOB
		// when it succeeds.
		if (blob == null) {
			blob = createTemporaryBlob();
		}
		// The stream writes from the start of the LOB and is closed in finally on failure too.
		OutputStream os = blob.getBinaryOutputStream();
		try {
			os.write(molconvertToBytes(query.getBytes(), format));
			return blob;
		} finally {
			os.close();
		}
	}

	public static BLOB createTemporaryBlob() throws Exception {
		Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
		// Creates a temporary BLOB on the default runtime connection with caching turned off.
		return oracle.sql.BLOB.createTemporary(conn, false, 1);
	}

	static byte[] molconvertToBytes(byte[] query, String format) throws Exception {
		// Request: molconvert, the structure, {format}, the format name, then the same text as
		// MISC_RECORD_STOP, sent as US-ASCII to the misc class.
		StringBuffer message = new StringBuffer();
		message.append(new String(query));
		message.append("{format}");
		message.append(format);
		message.append("{JCARTMIS~CRECORD_STOP}__");
		return sendAndRecBytes(
			"misc", (new StringBuffer().append("molconvert").append(message.toString()).toString()).getBytes("US-ASCII"), null);
	}

	public static String sendUserFunc(String name, String delim, String params) throws Exception {
		// Single-call request: {SINGLE}, name, the delimiter between its markers, params, and the
		// end markers.
		return sendAndRec("user", "{SINGLE}" + name+"{START_OF_DELIM}" + delim+"{END_OF_DELIM}"+params + "{END_OF_PARAMS}" + "{END_OF_INITSERVLET}__,", null);
	}

	public static void sendUserFuncBatch(String opName, String fieldName,
		String params, String idxSchema, String idxName, String tableSchema,
		String tableName, long scannum) throws Exception {
		/* get user func param from jc_idx_udop */
		String stmt = "SELECT * FROM " + idxSchema + ".jc_idx_udop WHERE " +
			"op_name = ?";
		String className = null;
		String delim = null;
		String plist = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = jcSession.prepareStatement(stmt);
		try {
			// The operator's row in jc_idx_udop gives, by position, the class name in column 2,
			// the delimiter in 3 and the parameter list in 4. An unknown operator name throws.
			ps.setString(1, opName);
			rset = (OracleResultSet)ps.executeQuery();
			if (rset.next()) {
			   className = rset.getString(2);
			   delim = rset.getString(3);
			   plist = rset.getString(4);
			} else {
				throw new Exception("Unsupported operator: "+opName);
			}
		} finally {
			JFunctions.close(rset, ps);
		}
		// Every row of the table is streamed as ROWID plus the named field, which is spliced into
		// the SQL text as given.
		stmt = "SELECT ROWID, " + fieldName + " FROM " + tableSchema +
			"." + tableName;
		// Layout: class name, {BEGIN_PARAMS}, delimiter, {END_OF_DELIM}, parameter list,
		// {END_OF_PLIST}, caller params, and the terminator.
		params = className + "{BEGIN_PARAMS}" + delim + "{END_OF_DELIM}" + plist + "{END_OF_PLIST}" + params + "{END_OF_INITSERVLET}__";
		ps = jcSession.prepareStatement(stmt);
		// The index table name is resolved with a null partition, whatever partition the index
		// has.
		String idxTblQName = getIdxTableQName(idxSchema, idxName, null);
		BatchEntryFactory ef = new UserFuncBatchEntryFactory(idxTblQName, tableSchema, tableName, fieldName, false);
		BatchInfo batchInfo = new BatchInfo(ps, ef, null,
			JFunctions.OUTBUFFSIZE_DEFAULT, JFunctions.INBUFFSIZE_DEFAULT);
		byte[] data = sendAndRecBytes("user", params.getBytes("US-ASCII"), batchInfo);
		String qualifTblName = tableSchema+"."+tableName;
		// Stored under scannum so getRowids and nrRemainingRowids can read the result set later.
		addScanResult(scannum, new UserFuncResultSet(qualifTblName, data));
	}

	public static ResultSet getRowids(long scannum, int nrows) throws Exception {
		// Returns up to nrows further row ids from the stored result set. A closed or unknown scan
		// number gets null from the map and throws NullPointerException.
		return getScanResult(scannum).getRowids(nrows);
	}

	public static int nrRemainingRowids(long scannum) {
		return getScanResult(scannum).getNrRemainingRowids();
	}

	public static void addScanResult(long scannum, JCCartResultSet resultSet)
	{
		// Keys are boxed Long values, so equal scan numbers map to the same entry.
		scanResultMap.put(new Long(scannum), resultSet);
	}

	public static JCCartResultSet getScanResult(long scannum)
	{
		return (JCCartResultSet)scanResultMap.get(new Long(scannum));
	}

	public static void closeScanResultSet(long scannum)
	{
		scanResultMap.remove(new Long(scannum));
	}

	public static int getResMax(String idxSchema, String idxName, String idxPartition) throws Exception {
		Connection conn = RuntimeContext.getRuntime().getDefaultConnection();

		PreparedStatement ps = null;
		OracleResultSet rset = null;
		String regCode = null;
		String jcPropTableName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
		String stmt = "SELECT prop_value FROM "+jcPropTableName+" WHERE prop_name = ?";
		ps = conn.prepareStatement(stmt);
		try {
			// Any failure while reading the registration code, including a missing row, returns
			// the 100-row cap early.
			ps.setString(1, "registration.code.cartridge");
			rset = (OracleResultSet)ps.executeQuery();
			rset.next();
			regCode = rset.getString(1);
		} catch (Exception ex) {
			return 100;
		} finally {
			close(rset, ps);
			ps = null;
		}

		// Only this exact literal lifts the limit by returning -1; any other stored value, or
		// null, prints a notice and caps results at 100.
		if (regCode != null && regCode.equals("<REGISTRATION_CODE>")) {
			return -1;
		} else {
			System.err.println("JChem Oracle Cartridge is not registered.\nMaximum 100 rows of the result are returned.");
			return 100;
		}
	}

	public static void putTime () {
		Calendar cal = Calendar.getInstance();
		// Calendar.HOUR is the 12-hour field, so the printed time has no AM or PM marker.
		System.err.println(cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MILLISECOND));
	}

	public static String getTime () {
		Calendar cal = Calendar.getInstance();
		return new String (cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." + cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MILLISECOND));
	}

	/**
	 * Parses h.m.s:ms as written by getTime and subtracts it from the current time of day in
	 * milliseconds. Example: '3.10.5:250' read at 3:10:06.000 gives 750.
	 */
	public static long getTimeDiff (String time_b) {
		Calendar cal = Calendar.getInstance();

		StringTokenizer st = new StringTokenizer(time_b, ".");
		int hour_b = new Integer(st.nextToken()).intValue();
		int min_b = new Integer(st.nextToken()).intValue();
		StringTokenizer st_ = new StringTokenizer(st.nextToken(), ":");
		int sec_b = new Integer(st_.nextToken()).intValue();
		int millsec_b = new Integer(st_.nextToken()).intValue();

		int hour = cal.get(Calendar.HOUR);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		int millsec = cal.get(Calendar.MILLISECOND);

		return 3600000 * hour + 60000 * min + 1000 * sec + millsec - (3600000 * hour_b + 60000 * min_b + 1000 * sec_b + millsec_b);
	}

	/**
	 * Gets the data version of a table.
	 *
	 * @param jpName name of the property table
	 * @param tableName table name
	 * @return
	 * 		the stored version, or -1 if no version is stored
	 */
	public static int getTableVersion(String jpName, String tableName, boolean isJChemTable) throws Exception {

		String versionString = null;

		// The name is upper-cased before the lookup. A missing version gives -1, and a non-numeric
		// one throws NumberFormatException.
		tableName = tableName.toUpperCase();
		versionString = JcMetaDataFunctions.getJChemPropertyForIndex(jpName, tableName, isJChemTable, "version");
		int version = 0;
		if (versionString == null) {
			version = -1;
		} else {
			version = Integer.parseInt(versionString);
		}
		return version;
	}

	/**
	 * Gets the standardizer config string either from the system defaults or the properties table.
	 *
	 * @param idxTblQName the fully qualified name of the index table. use null to get the system
	 * 	default.
	 * @param isJChemTable true if this is a JChem table, otherwise false.
	 *
	 * @return the standardizer config string or null, if it doesn't exist.
	 *
	 * @throws
	 * 		Exception
	 */
	public static String getStandardizerConfig(String jcpName, String idxTblQName, boolean isJChemTable)  throws Exception {
		String propertyName = "standardizerConfig";
		String sconf = null;
		// Without an index table, the master property is tried first with a null schema and then
		// in the cartridge owner's schema.
		if (idxTblQName == null) {
			sconf = JcMetaDataFunctions.getMasterProperty(null, "standardizerConfig");
			if (sconf == null) {
				sconf = JcMetaDataFunctions.getMasterProperty(DbContext.getCartOwnerSchema(), "standardizerConfig");
			}
		} else {
			sconf = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName, idxTblQName, isJChemTable, "standardizerConfig");
		}
		// A stored text null, in any case, counts as no config, the same as a missing property.
		if (sconf == null || sconf.equalsIgnoreCase("null")) {
			return null;
		}
		return sconf;
	}

	/**
	 * Gets the number of structural fingerprint columns, which is 0 by default.
	 *
	 * @param jcpName The name of the jc_properties table
	 * @param idxTblQName the fully qualified name of the index table. use null to get the system default.
	 * @param isJChemTable true if this is a JChem table, otherwise false.
	 *
	 * @return the number of structural fingerprint columns, 0 if it is not set.
	 *
	 * @throws
	 * 		Exception
	 */
	public static int
	getNumStructFpCols(String jcpName, String idxTblQName, boolean isJChemTable)  throws Exception {

	 String numColStr = null;
	 if (idxTblQName == null) {
	 numColStr = JcMetaDataFunctions.getMasterProperty(null, "fingerprint.numberOfStrucFPCols");
	 } else {
	 numColStr = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName,
		 idxTblQName, isJChemTable, "fingerprint.numberOfStrucFPCols");
	 }
	 // A missing value or a text null gives 0; any other value must be a decimal integer.
	 if (numColStr == null || numColStr.equalsIgnoreCase("null")) {
	 return 0;
	 }
	 return Integer.parseInt(numColStr);
	}

	/**
	* Gets the structural fingerprint configuration string either from the system defaults or the properties table.
	*
	* @param idxTblQName the fully qualified name of the index table. use null to get the system
	* 	default.
	* @param isJChemTable true if this is a JChem table, otherwise false.
	*
	* @return the structural fingerprint config string or null if no config available
	*
	* @throws
	* 		Exception
	*/
	public static String getStructFpConfig(String jcpName, String idxTblQName,
	boolean isJChemTable)  throws Exception {

	 String structFpConfig = null;
	 if (idxTblQName == null) {
	 structFpConfig = JcMetaDataFunctions.getMasterProperty(null, "fingerprint.structuralKeys");
	 } else {
	 structFpConfig = JcMetaDataFunctions.getJChemPropertyForIndex(jcpName,
		 idxTblQName, isJChemTable, "fingerprint.structuralKeys");
	 }
	 // A missing value or a text null, in any case, gives null.
	 if (structFpConfig == null || structFpConfig.equalsIgnoreCase("null")) {
	 return null;
	 }
	 return structFpConfig;
	}

	/**
	 * Increases the 'updateCounter' of the jc_properties table.
	 *
	 * @param qualifTblName name of the 'query' target table.
	 * 		Used for getting the appropriate sequence for the
	 * 		'updateCounter'.
	 * @param jcptName jcpropertytable to provide the new value for the cache
	 * @param isJChemTable
	 *
	 * @throws
	 * 		SQLException if SQL error occures.
	 */
	public static void incrementUpdateCounter(String qualifTblName, String jcptName, boolean isJChemTable)  throws SQLException {
		// The new value comes from the table's _USQ sequence, so every call advances the sequence.
		// Example: table S.T updates the key table.S.T.updateCounter, or
		// idxtable.S.T.updateCounter for a separate index table.
		String incUpdateSequence = qualifTblName + "_USQ.nextval";
		String stmt = "UPDATE " + jcptName + " SET prop_value = " + incUpdateSequence + " WHERE prop_name = ?";
		String prefix = "idxtable.";
		if (isJChemTable) {
			prefix = "table.";
		}
		PreparedStatement ps = jcSession.prepareStatement(stmt);
		try {
			ps.setString(1, prefix + qualifTblName.toUpperCase() + ".updateCounter");
			ps.execute();
		} finally {
			jcSession.releaseStatement(ps);
		}
	}

	public static String getIdxTableQName(String idxSchema, String idxName, String idxPartition) throws Exception {

		return getIdxTableQName(idxSchema, idxName, idxPartition, false);
	}

	/**
	 * Gets the name of the non-JChem (compatible) index table.
	 * @return null if the index is a JChem index, unless evenIfJChemTable is set,
	 * 		in which case the indexed table's name is returned.
	 */
	public static String getIdxTableQName(String idxSchema, String idxName, String idxPartition, boolean evenIfJChemTable) throws Exception {

		// The key is the upper-cased qualified index name plus .idxTable, read from the master
		// properties of the index schema.
		String masterPropName = getIdxQName(idxSchema, idxName, idxPartition) + ".idxTable";
		String idxTblQName = JcMetaDataFunctions.getMasterProperty(idxSchema, masterPropName);
		// When asked for it, an index without an idxTable property yields the indexed table's
		// owner and name from all_indexes, with both names upper-cased for the lookup.
		if (idxTblQName == null && evenIfJChemTable) {
			String sql = "select table_owner, table_name from all_indexes where owner = ? and index_name = ?";
			ResultSet rs = null;
			PreparedStatement pstmt = DbContext.prepareStatement(sql);
			try {
			pstmt.setString(1, idxSchema.toUpperCase());
		        pstmt.setString(2, idxName.toUpperCase());
		        rs = pstmt.executeQuery();
		        if (rs.next()) {
		        	String tableOwner = rs.getString(1);
		        	String tableName  = rs.getString(2);
		        	idxTblQName = tableOwner + "." + tableName;
		        }
		    } finally {
		    	close(rs, pstmt);
		    }
		}

		return idxTblQName;
	}

	/**
	 * Creates the qualified name of an index from the index components given.
	 */
	public static String getIdxQName(String idxSchema, String idxName, String idxPartition) throws Exception {
		// Example: schema s, index i and partition p give S.I_P; without a partition the result is
		// S.I.
		StringBuffer buffer = new StringBuffer(idxSchema);
		buffer.append(".").append(idxName);
		if (idxPartition != null) {
			buffer.append("_").append(idxPartition);
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * Gets the fully quallified name of a table stored in a master property.
	 *
	 * @param idxSchema the schema of the index
	 * @param propertyName the master property name holding the table's name
	 *
	 * @return the table name if the table exists,
	 * 		otherwise null
	 */
	public static String getIdxTblQName(String idxSchema, String propertyName) throws Exception {
		String qualifTblName = JcMetaDataFunctions.getMasterProperty(idxSchema, propertyName);
		// Returns the stored name only when tableExists finds that table; otherwise it returns
		// null.
		if (!tableExists(qualifTblName)) {
			return null;
		}
		return qualifTblName;
	}

	/**
	 * Executes a statement without caching the
	 * <code>PreparedStatement</code> and waits a second after the execution.
	 */
	public static void execDDLStatement(String stmt) throws Exception {
		PreparedStatement ps = null;
		try {
			// Uses an uncached statement and sleeps one second after every successful execution;
			// failures are traced and rethrown.
			ps = jcSession.prepareStatementNoCache(stmt);
			ps.execute();
			Thread.sleep(1000);
		} catch (Exception e) {
			trace("Failing statement: " + stmt);
			throw e;
		} finally {
			JFunctions.closeStatement(ps);
			ps = null;
		}
	}

	/**
	 * Checks if the table exists.
	 *
	 * @param qualifTblName
	 *		fully qualified name of the table to check
	 *
	 * @return
	 * 		true if table exists,
	 * 		false otherwise
	 *
	 * @throws
	 * 		SQLException
	 */
	public static boolean tableExists(String qualifTblName) throws SQLException {

		String owner = null;
		String tableName = null;

		// A name without a dot is looked up under the session's real user. Example: 'data.mols'
		// checks owner DATA and table MOLS.
		int dotPos = qualifTblName.indexOf('.');
		if (dotPos == -1) {
			owner = jcSession.getRealUser().toUpperCase();
			tableName = qualifTblName.toUpperCase();
		} else {
			owner = qualifTblName.substring(0, dotPos).toUpperCase();
			tableName = qualifTblName.substring(dotPos + 1).toUpperCase();
		}

		PreparedStatement ps = null;
		ResultSet rset = null;
		String stmt = "SELECT count(*) FROM all_tables WHERE owner=? AND table_name = ?";
		try {

			ps = jcSession.prepareStatementNoCache(stmt);

			ps.setString(1, owner);
			ps.setString(2, tableName);
			rset = ps.executeQuery();
			// count(*) always yields one row, so a count of zero is the not-found case; only
			// tables visible in all_tables count.
			if (!rset.next()) {
				return false;
			}
			int c = rset.getInt(1);
			if (c <= 0) { //does not exist
				return false;
			}

		} catch (SQLException sqlE) {
			trace("Failed statement: " + stmt);
			throw sqlE;
		} finally {
			close(rset, ps);
		}
		return true;
	}

	static boolean sequenceExists(String seqOwner, String seqName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rset = null;
		String stmt = "SELECT last_number FROM all_sequences "+
			" WHERE sequence_owner = ? AND sequence_name = ?";
		// Any matching row in all_sequences means the sequence exists; both names are upper-cased
		// first.
		ps = jcSession.prepareStatementNoCache(stmt);
		try {
			ps.setString(1, seqOwner.toUpperCase());
			ps.setString(2, seqName.toUpperCase());
			rset = ps.executeQuery();
			if (!rset.next()) {
				return false;
			}
			return true;
		} finally {
			close(rset, ps);
		}
	}

	static void closeStatement(PreparedStatement pstmt) throws SQLException {
		// Both close helpers delegate to DbContext.
		DbContext.closeStatement(pstmt);
	}

	public static void close(java.sql.ResultSet rset, PreparedStatement pstmt) throws SQLException {
		DbContext.close(rset,pstmt);
	}

	public static void checkMemory(String checkPoint) {
		// Asks for garbage collection first, so the free-memory figure is taken right after it.
		Runtime.getRuntime().gc();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.err.println("At '"+checkPoint+"': totalMemory=" + totalMemory + ", freeMemory=" + freeMemory);
	}

	public static void trace (String msg) {
		StringBuffer sb = new StringBuffer("");
		// Each line carries a timestamp and, when a session exists, its id, and stderr is flushed
		// at once.
		sb.append(sdf.format(new Date()));
		if (jcSession != null) {
			sb.append(" [").append(jcSession.getId()).append("]: ");
		}
		sb.append(msg);
		System.err.println(sb.toString());
		System.err.flush();
	}

	public static boolean isProfiling() {
		return JFunctions.profiling;
	}

	public static void newProfilePointSet() {
		if (!profiling) {
			return;
		}
		// Starts a new buffer and records the current time as its first chunk.
		StringBuffer b = new StringBuffer();
		profileList.add(b);
		newProfilePoint();
	}

	public static void newProfilePoint() {
		if (!profiling) {
			return;
		}
		addProfileChunk(String.valueOf(System.currentTimeMillis()));
	}

	public static void addProfileChunk(String chunk) {
		if (!profiling) {
			return;
		}
		// newProfilePointSet must run first: with an empty list, get(-1) throws. Chunks after the
		// first are joined with semicolons.
		int lastIdx = profileList.size()-1;
		StringBuffer b = (StringBuffer)profileList.get(lastIdx);
		if (b.length() > 0) {
			b.append(";");
		}
		b.append(chunk);
	}

  public static void startProfiling() throws Exception {
		String servletName = "profiler";
		// STAR is sent to the profiler class before the flag is set, so a failed send leaves
		// profiling off.
		if (JFunctions.profiling) {
			throw new IllegalStateException("Profiling has already been started");
		}
		String message = "STAR";
		sendAndRec(servletName, message, null);
		JFunctions.profiling = true;
  }

	public static BLOB stopProfiling(String options) throws Exception {
		String servletName = "profiler";
		// Options starting with force=true allow a stop even when profiling is not on.
		if (!JFunctions.profiling && !options.startsWith("force=true")) {
			throw new IllegalStateException("Profiling has already been stopped");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Request: STOP, the options, {STOPPROFILE_OPTIONS_END}, then each profile set followed by
		// {END_PROFILE_SET}.
		String head = "STOP" + options + "{STOPPROFILE_OPTIONS_END}";
		bout.write(head.getBytes("ASCII"));
		for (int ix=0;ix<profileList.size();ix++) {
			StringBuffer profileSet = (StringBuffer)profileList.get(ix);
			bout.write(profileSet.toString().getBytes("ASCII"));
			bout.write("{END_PROFILE_SET}".getBytes("ASCII"));
		}
		// The list is cleared before the send, so collected points are lost even if the send
		// fails, and the flag then stays on.
		profileList.clear();
		byte[] objectStream = sendAndRecBytes(servletName, bout.toByteArray(), null);
		JFunctions.profiling = false;
		// The raw reply bytes are returned in a temporary BLOB on the session connection.
		BLOB blob = oracle.sql.BLOB.createTemporary(jcSession.getConnection(), false, 1);
		OutputStream os = blob.getBinaryOutputStream();
		try {
			os.write(objectStream);
			return blob;
		} finally {
			os.close();
		}
	}

	/**
	 * @return the part of the object name after the last dot, or the whole
	 * name if it contains no dot.
	 */
	public static String oracleObjectBaseName(String objName) {
		// Example: S.T gives T, and T gives T; only the last dot counts.
		int idx = objName.lastIndexOf('.');
		if (idx != -1) {
			return objName.substring(idx+1);
		} else {
			return objName;
		}
	}

	/**
	 * Gets the cd_structure in byte array form for clob blob compatibility
	 *
	 * @param rs The resultset containing the byte data.
	 * @param idx The index of the column to be filtered. Notice: the first column's index is 1!
	 */
	public static byte[] readBytes(ResultSet rs, int idx) throws SQLException {
		return readBytes(rs,idx,null);
	}
	/**
	 * Gets the cd_structure in byte array form for clob blob compatibility
	 *
	 * @param rs The resultset containing the byte data.
	 * @param columnName the name of the column containing the byte data
	 */
	public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
		return readBytes(rs,0,columnName);
	}
	private static byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException {
		byte[] bytes = null;
		Object o = null;
		// A positive idx selects the column by its 1-based position; otherwise columnName is used.
		if (idx > 0) {
			o = rs.getObject(idx);
		} else {
			o = rs.getObject(columnName);
		}
		if (o == null) {
			return null;
		}
		// Blob bytes are returned as stored, while Clob and String text is encoded as ASCII; a SQL
		// null returns null.
		if (o instanceof Blob) {
			Blob blob = (Blob)o;
			bytes = blob.getBytes(1L, (int)blob.length());
		} else if (o instanceof Clob) {
			Clob clob = (Clob)o;
			String s = clob.getSubString(1L, (int)clob.length());
			try {
				bytes = s.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			if (o instanceof byte[]) {
				bytes = (byte[])o;
			} else if (o instanceof String) {
				try {
					bytes = ((String)o).getBytes("ASCII");
				} catch (UnsupportedEncodingException e) {
					//this will never happen
				}
			} else {
				// Any other column class, such as a number, is rejected with its class name.
				throw new SQLException("Cannot handle type in cd_structure field: " + o.getClass().getName());
			}
		}
		return bytes;
	}

	/**
	 * Rounds up to whole 32-bit ints. Example: 512 bits give 16 ints and 513 give 17.
	 */
	public static int translateBitCountToIntCount(int bitCount) {
		//rounds up to whole ints
		return bitCount % 32 == 0 ? bitCount / 32 : (bitCount / 32) + 1;
	}

	/**
	 * Creates an integer, that contains the 4 bytes of the byte array from the index 4*position to 4*position+3.
	 */
	public static int getFingerprintInInt(byte[] fingerprint, int position) {
		// Big-endian: byte 4*position is the most significant. Bytes 1 to 3 become unsigned by
		// adding 256 when negative, but the top byte keeps its sign. Example: bytes 0x01, 0x00,
		// 0x00, 0xFF give 16777471.
		int part = 0;
		for (int m=1, j=3; j>=0; j--) {
			byte b = fingerprint[4*position+j];
			int i = ((b < 0) && (j>0)) ? b + 256 : b;
			part += i*m;
			m *= 256;
		}
		return part;
	}

	public static void main (String [] words) throws Exception {
	}

	static Class classForName(String className) {
		// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
		// same message.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
