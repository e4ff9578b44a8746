/*
 * Creates, drops and lists JChem tables. Each call fills a JcTableInfo with the property table,
 * the table name and the session's real user, sets an operation code and sends it through a new
 * Tunnel. Create turns the count of fingerprint ints into a bit length and then clears the cached
 * structure column type for the table. List splits the ASCII reply into names and returns them as
 * an Oracle CHAR_ARRAY in the cartridge owner's schema.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.Tunnel;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.util.ArrayList;

import oracle.sql.ARRAY;

/**
 * Oracle cartridge table functions. 
 */
public class JcTableFunctions extends JFunctions {

	
	public static void createJChemTable(String tableName, String jcPropTable, int numberOfInts, int numberOfOnes, 
			int numberOfEdges, String colDefs, String standardizerConfig, int absStereo, String options) throws Exception {
		colDefs = colDefs == null ? "" : colDefs;
		boolean absoluteStereo = absStereo != 0;
		// The fingerprint length in bits is 32 per int, so 16 ints give 512. If any of the three
		// values is -1, no fingerprint properties are sent at all.
		int[] fpProps = new int[] {numberOfInts * 32,numberOfOnes,numberOfEdges};
		if (numberOfEdges == -1 || numberOfOnes == -1 || numberOfInts == -1) {
			fpProps = null;
		}
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.fpProps = fpProps;
		jcTableInfo.colDefs = colDefs;
		jcTableInfo.standardizerConfig = standardizerConfig;
		jcTableInfo.absoluteStereo = absoluteStereo;
		jcTableInfo.options = options;
		jcTableInfo.userInfo = new UserInfo(jcSession.getRealUser(), null);
		// create
		jcTableInfo.operation = 1;
		Tunnel tunnel = new Tunnel();
		tunnel.sendMessage(jcTableInfo);
		// invalidate the cached structure column type of the table
		JCartDml.delCdStructColTypeCacheEntry(tableName);
	}

	public static void dropJChemTable(String tableName, String jcPropTable) throws Exception {
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.tableName = tableName;
		jcTableInfo.userInfo = new UserInfo(jcSession.getRealUser(), null);
		// drop
		jcTableInfo.operation = 3;
		Tunnel tunnel = new Tunnel();
		tunnel.sendMessage(jcTableInfo);
	}

	public static ARRAY listJChemTablesArr(String jcPropTable) throws Exception {
		JcTableInfo jcTableInfo = new JcTableInfo();
		jcTableInfo.jcPropTableName = jcPropTable;
		jcTableInfo.userInfo = new UserInfo(jcSession.getRealUser(), null);
		// list
		jcTableInfo.operation = 4;
		Tunnel tunnel = new Tunnel();
		byte[] response = tunnel.sendMessage(jcTableInfo);
		String resp = new String(response, "US-ASCII");
		ArrayList<String> list = new ArrayList<String>();
		String sep = "{sep}";
		int idxStart = 0;
		// Each name must be followed by {sep}: "A{sep}B{sep}" gives [A, B], and any text after the
		// last separator is not added.
		for(int idxEnd = resp.indexOf(sep, idxStart); 
				idxEnd != -1; 
				idxStart = idxEnd + sep.length(), idxEnd = resp.indexOf(sep, idxStart)){
			list.add(resp.substring(idxStart, idxEnd));
		}
		Object[] objArray = new Object[list.size()];
		objArray = (Object[])list.toArray(objArray);
		String installSchema = DbContext.getCartOwnerSchema(); //cartridge installation schema
		// The array type name is qualified with the cartridge installation schema, so CHAR_ARRAY
		// is looked up there and not in the caller's schema.
		return convertToARRAY(objArray, installSchema + ".CHAR_ARRAY");
	}

}
