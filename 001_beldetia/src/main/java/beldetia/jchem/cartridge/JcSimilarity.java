/*
 * Computes one similarity or dissimilarity score between a query structure and a target, where the
 * target is given as text or as a row id, and also runs tanimoto similarity scans.
 * getSimilarityValue collects the table type, the standardizer configuration and either
 * fingerprint words or molecular-descriptor data from the index or structure table. It packs them
 * with tagged markers into one request, sends it through JFunctions.sendAndRec on the "misc"
 * channel and parses the number that comes back. The chosen metric is kept in the class-wide
 * similarityType field, which every call in the JVM shares. getSimilarity instead sends a cached
 * query and stores the hit set under a scan number.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.jchem.cartridge.util.JcOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

/**
 * Oracle cartridge similarity functions.
 */
public class JcSimilarity {
	public static final int SIM_TYPE_TANI_SIM = 0; 
	public static final int SIM_TYPE_TANI_DISSIM = 1; 
	public static final int SIM_TYPE_REACT_SIM = 2; 
	public static final int SIM_TYPE_MD_SIM = 3;
	/**
	 * The string-typed overload always sets this, and the options overload sets it only for an
	 * "md" search type; otherwise it keeps the value from the previous call.
	 */
	private static int similarityType;

	/**
	 * Matching is case-sensitive: only "dissim" and "tanimoto" are accepted, and any other value
	 * throws. The call then delegates with no options object.
	 */
	public static String getSimilarityValue(String type, String query, String target, String rid, String idxSchema, 
			String idxName, String idxPartition, String tblSchema, String tblName, String options) throws Exception
	{
		if (type.equals("dissim")) {
			similarityType = SIM_TYPE_TANI_DISSIM;
		}
		else if (type.equals("tanimoto")) {
			similarityType = SIM_TYPE_TANI_SIM;
		}
		else {
			throw new IllegalArgumentException("Bad type: " + type);
		}
		return getSimilarityValue(query, target, rid, idxSchema, idxName, idxPartition, tblSchema, 
				tblName, null);
	}

	/**
	 * Returns null when both the row id and the target text are null. When jcOptions is given, it
	 * must carry a "t" search type or the call fails.
	 */
	public static String getSimilarityValue(String query, String target, String rid, String idxSchema, 
			String idxName, String idxPartition, String tblSchema, String tblName, JcOptions jcOptions) throws Exception
	{
		if (rid == null && target == null) {
			return null;
		}
		String searchTypeValue = null;
		if (jcOptions != null) {
			searchTypeValue = jcOptions.getStringValue("t");
			if (searchTypeValue == null) {
				throw new Exception("Ooops! No search type specified in options string");
			}
			searchTypeValue = searchTypeValue.toLowerCase();
			if (searchTypeValue.equals("md")) {
				similarityType = SIM_TYPE_MD_SIM;
			}
		}
		int tableType = Integer.MAX_VALUE;
		String stdrConfig = null;
		int[] fpProps = null;
		int[] fpTarget = null;
		String mdSettings = null;
		String mdScreenConfig = null;
		String targetMdData = null;
		if (idxName != null) {
			boolean isJChemTable = false;
			String jcptName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
			String idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition);
			// A null index table name means the indexed table is itself a JChem table, so it is
			// read directly and its rows are matched by Oracle rowid. For a plain table that has
			// an index table, a null target returns null here.
			if (idxTblQName == null) {
				isJChemTable = true;
				idxTblQName = tblSchema + "." + tblName;
			}
			else if (target == null) {
				return null;
			}
			// table type
			tableType = JcMetaDataFunctions.getTableType(jcptName, idxTblQName, isJChemTable);
			// standardizer configuration
			stdrConfig = JFunctions.getStandardizerConfig(jcptName, idxTblQName, isJChemTable);
			// fingerprint properties
			String rowidColName = "rid";
			if (isJChemTable) {
				rowidColName = "rowid";
			}
			// Descriptor settings, screen configuration and the target's stored descriptor data
			// are all chosen by the "mdname" and "mdscreencfg" option values.
			if (similarityType == SIM_TYPE_MD_SIM) {
				String molDescName = jcOptions.getStringValue("mdname");
				String screenConfigName = jcOptions.getStringValue("mdscreencfg");
				mdSettings = JcMetaDataFunctions.getMolDescsConf(
						idxTblQName, isJChemTable, jcptName, molDescName);
				mdScreenConfig = JcMetaDataFunctions.getMolDescScreenConf(
						idxTblQName, isJChemTable, jcptName, molDescName, screenConfigName);
				String mdTableName = JcMetaDataFunctions.getMDTableName(idxTblQName, molDescName);
				targetMdData = getMdFingerprintsFromTable(idxTblQName, mdTableName, rowidColName, rid);
			}
			else {
				fpProps = JFunctions.getFpProps(jcptName, idxTblQName, isJChemTable);
				// The target's fingerprint words are read from the index or JChem table row given
				// by rid.
				fpTarget = getFingerprintsFromTable(idxTblQName, rowidColName, rid, fpProps);
			}
		}
		else {
			if (similarityType == SIM_TYPE_MD_SIM) {
				throw new IllegalArgumentException("No index is defined");
			}
			// With no index, the target text gets the {jc_strd!} prefix and every fingerprint
			// property is -1, so the request starts with "getSimilarity-1;-1;-1;".
			target = "{jc_strd!}" + target;
			// standardizer configuration without an index
			stdrConfig = JFunctions.getStandardizerConfig(null, null, false);
			// default descriptor + search property
			fpProps = new int[]{-1, -1, -1};
		}
		StringBuffer streamInput = new StringBuffer();
		if (similarityType == SIM_TYPE_MD_SIM) {
			streamInput.append("getMdSimilarity");
			streamInput.append(targetMdData);
			streamInput.append("{MDCONFIG}").append(mdSettings);
			streamInput.append("{MDSCREENCONFIG}").append(mdScreenConfig);
		}
		else {
			streamInput.append("getSimilarity").append(fpProps[0]);
			streamInput.append(";").append(fpProps[1]).append(";");
			streamInput.append(fpProps[2]).append(";");
			streamInput.append("{JC_TABLETYPE_START}" + tableType + "{JC_TABLETYPE_STOP}");
			streamInput.append("{JC_SEARCHTYPE_START}").append(searchTypeValue);
			streamInput.append("{JC_SEARCHTYPE_STOP}");
			String metric = null;
			if(jcOptions != null){
				metric = jcOptions.getStringValue("dissimilarityMetric");
			}
			streamInput.append("{JC_DISSIMMETRIC_START}").append(metric);
			streamInput.append("{JC_DISSIMMETRIC_STOP}");
			// target
			streamInput.append("{JC_TARGET}");
			// When no stored fingerprint was read, the raw target text comes before an empty
			// {JC_TARGET_FP} section. Otherwise each fingerprint int follows the marker with a ';'
			// after it, for example "{JC_TARGET_FP}5;-7;".
			if (fpTarget == null) {
				streamInput.append(target).append("{JC_TARGET_FP}");
			}
			else {
				streamInput.append("{JC_TARGET_FP}");
				for (int ix = 0; ix < fpTarget.length; ix += 1) {
					streamInput.append(fpTarget[ix]).append(";");
				}
			}
		}
		streamInput.append("{JC_QUERY}").append(query);
		streamInput.append("{JC_STANDARDIZER_CONFIG}");
		if (stdrConfig != null) {
			streamInput.append(stdrConfig);
		}
		streamInput.append("{JCARTMIS~CRECORD_STOP}__");
		String result = JFunctions.sendAndRec("misc", streamInput.toString(), null);

		// The reply is parsed as a double. For the dissimilarity type the result is 1 - sim, so a
		// reply of 0.75 gives "0.25".
		double sim = Double.parseDouble(result);
		return String.valueOf(similarityType == SIM_TYPE_TANI_DISSIM ? 1.0 - sim : sim);
	}

	private static int[] getFingerprintsFromTable(String idxTblQName, 
			String rowidColName, String rid, int[] fpProps) throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rset = null;
		// There is one int column per 32 fingerprint bits: a length of 512 reads columns cd_fp1
		// through cd_fp16 from the row matched on the row id column.
		int[] fpTarget = new int[fpProps[0] / 32];
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("SELECT ");
		for (int i = 0; i < fpTarget.length; i++){
			if (i > 0){
				sbuf.append(",");
			}
			sbuf.append("cd_fp" + (i + 1));
		}
		sbuf.append(" FROM ");
		sbuf.append(idxTblQName);
		sbuf.append(" WHERE " + rowidColName + " = ?");
		ps = DbContext.prepareStatement(sbuf.toString());
		try{
			ps.setString(1, rid);
			rset = (OracleResultSet) ps.executeQuery();
			rset.next();
			for (int i = 0; i < fpTarget.length; i += 1) {
				fpTarget[i] = rset.getInt(i + 1);
			}
		}
		finally{
			DbContext.close(rset, ps);
			rset = null;
			ps = null;
		}
		return fpTarget;
	}

	/**
	 * Joins the index table to the descriptor table on CD_ID, reads MD_DATA for the row with the
	 * given Oracle rowid, and converts those bytes to text with JCartUtil.
	 */
	private static String getMdFingerprintsFromTable(String idxTblQName, String mdTableName, 
			String rowidColName, String rid) throws Exception
	{
		StringBuffer sqlBuffer = new StringBuffer("");
		sqlBuffer.append("SELECT ").append(mdTableName).append(".MD_DATA FROM ");
		sqlBuffer.append(idxTblQName).append(", ").append(mdTableName);
		sqlBuffer.append(" WHERE ").append(idxTblQName).append(".rowid=?");
		sqlBuffer.append(" AND ").append(idxTblQName).append(".CD_ID=");
		sqlBuffer.append(mdTableName).append(".CD_ID");
		ResultSet rs = null;
		PreparedStatement ps = DbContext.prepareStatement(sqlBuffer.toString());
		try {
			ps.setString(1, rid);
			rs = ps.executeQuery();
			byte [] data = JFunctions.readBytes(rs, 1);
			return JCartUtil.mdByteArrayToString(data);
		}
		finally{
			DbContext.close(rs, ps);
		}
	}

	/*
	 * PUBLIC: get_similarity (evaluate)
	 */
	public static void getSimilarity(
			String type,
			String query, String op_str, 
			String idxSchema, String idxName, String idxPartition, 
			String tblSchema, String tblName, 
			String colName, long scannum) 
					throws Exception
	{
		// The termination time is taken from the operator string. Hits refer to the index table
		// for a plain table and to the base table itself for a JChem table.
		long termTime = JFunctions.getTermTime(op_str); 
		boolean isJChemTable = JFunctions.isJChemTable(
				idxSchema, idxName, idxPartition, tblSchema, tblName, false);
		String jpName = JcMetaDataFunctions.getPropertyTableName(idxSchema, idxName, idxPartition);
		String baseTable = tblSchema + "." + tblName;
		String idxTblQName = baseTable; 
		if (!isJChemTable) {
			idxTblQName = JFunctions.getIdxTableQName(idxSchema, idxName, idxPartition); 
		}
		String searchType = "tanimoto";
		// The request is "tanimoto{STRUCTURE_TABLE_START}schema.table", then ";column;indexTable"
		// for a non-JChem table, then the query and the operator options inside their markers.
		String params = searchType + "{STRUCTURE_TABLE_START}" + baseTable;
		if (!isJChemTable) {
			params += ";" + colName + ";" + idxTblQName;
		}
		params += ("{QUERY_START}" + query + "{COMPARE_OPTS_BEGIN}" + 
				op_str + "{COMPARE_OPTS_END}");
		byte[] data = JFunctions.sendQueryForCached(jpName, params);
		// The cached reply bytes are wrapped in a CdIdResultSet and registered under scannum,
		// together with the termination time.
		JFunctions.addScanResult(scannum, 
				new CdIdResultSet(idxTblQName, isJChemTable, data, termTime));
	}



}
