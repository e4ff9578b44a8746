/*
 * Manages side tables of molecular descriptor data attached to one structure table. Each
 * descriptor gets a table named from the structure table plus "_MD_" plus the descriptor name,
 * holding a CD_ID key and a binary MD_DATA column. Its type, settings, comment, configs and update
 * flag are stored under keys of the form "table.<structure table>.MD.<descriptor>.<name>" in the
 * property table, reached through DatabaseProperties. The constructor resolves the
 * schema-qualified structure table name and rejects tables not registered there, so every later
 * table name and property key is built from that qualified form. The validity checks and
 * incremental regeneration compare the cd_id sets of the two tables and feed the missing
 * structures to an MDDBWriter.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MDTableHandler {
	
	/**
	 * Kept so later calls can reach the property table and fresh connections; deleteMDTable and
	 * getMissingMDRows ask it for the connection again instead of using con.
	 */
	private ConnectionHandler conh;
	private Connection		 con;
	private String			 strucTableName;
	private DatabaseProperties dbProp;
		
	public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
		this.conh = conh;
		con = conh.getConnection();
		// The qualified name replaces the argument before the lookup, so the property check and
		// every derived table name and key use the schema-qualified form.
		strucTableName = TableInfo.getTableNameWithSchema(con, strucTableName);
		this.strucTableName = strucTableName;
		dbProp = new DatabaseProperties(conh);
		Vector tableNames = dbProp.getStructureTableNames();
		// Vector.indexOf gives -1 for an absent name, so only an exact string match with a
		// registered structure table passes.
		if (0 > tableNames.indexOf(strucTableName)) {
			throw new SQLException("Error: Table \"" + strucTableName + "\" is not " + 
							   "defined in property table \"" + conh.getPropertyTable() + "\".");
		}
	}
	
	/**
	 * Plain concatenation without quoting, e.g. "MOLS" and "PF" give "MOLS_MD_PF".
	 */
	public static String getMDTableName(String strucTableName, String descriptorName) {
		return strucTableName + "_MD_" + descriptorName;
	}
	
	public void createMDTable(
					String descriptorName,
					String descType, String descSettings, String descComment)
				throws SQLException {
		// Stores the update-on-insert property as "false".
		createMDTable(descriptorName, descType, descSettings, descComment, false);
	}
	
	public void createMDTable(
					String descriptorName,
					String descType, String descSettings, String descComment,
					boolean updateOnInsert)
	throws SQLException {
		String tableName   = getMDTableName(strucTableName, descriptorName);
		DatabaseOptions dbOptions = new DatabaseOptions(conh);
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		String size = "";
		// Only for DBMS type code 6 does the binary column get the "(1M)" size suffix; all other
		// types leave it unsized.
		if((dbmsType == 6)){
			size = "(1M)";
		}
		// create the molecular descriptor table
		TypeConverter tc = new TypeConverter(con);
		String idType    = tc.getLocalTypeByCode(Types.INTEGER);
		boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
		String sql = "CREATE ";

		// For DBMS type code 8 the statement becomes "CREATE CACHED TABLE".
		if(dbmsType == 8){
			sql += "CACHED ";
		}

		sql +=" TABLE " + tableName + " ( "
				+ "CD_ID " + idType + " NOT NULL ";
		if (constraintNeeded) {
			// The constraint name is derived from the table name, spelled as it stands here.
			sql += "CONSTRAINT Costraint_" + tableName + "_PK ";
		}
		sql += "PRIMARY KEY";
		if (DatabaseOptions.usesForeignKey(dbmsType)) {
			// With the cascade, deleting a structure row also removes its descriptor row; DBMS
			// types for which usesForeignKey is false get no reference.
			sql += " REFERENCES " + strucTableName + "(cd_id)" + " ON DELETE CASCADE";
		}
		sql += ", MD_DATA " + tc.getLocalTypeByCode(Types.LONGVARBINARY) + size + " NOT NULL)";
		Statement stmt = con.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
		// Properties are written only after the table exists, and a failure in any of the four
		// writes removes the new table and its properties again.
		try {
			// define property of molecular descriptor
			String prefix = "table." + strucTableName + ".MD."
							+ descriptorName;
			dbProp.setProperty(prefix + ".Settings", descSettings);
			dbProp.setProperty(prefix + ".Type", descType);
			dbProp.setProperty(prefix + ".Comment", descComment);
			// Stored as the string "true" or "false", which getMDUpdateOnInsert compares back.
			dbProp.setProperty(prefix + ".UpdateOnInsert", updateOnInsert + "");
		} catch (SQLException e) {
			// remove MD table and properties if failed to save properties
			try {
				// Cleanup errors are swallowed so that the original SQLException e is what reaches
				// the caller.
				deleteMDTable(descriptorName);
				dbProp.deleteMDProperties(tableName, descriptorName);
			} catch (Exception ex) {
			}
			throw e;
		}
	}

	/**
	 * Properties are removed before the DROP, so if the drop fails the properties are already
	 * gone.
	 */
	public void deleteMDTable(String descriptorName) throws SQLException {
		// delete molecular descriptor properties of table
		dbProp.deleteMDProperties(strucTableName, descriptorName);
		// delete descriptor table
		String tableName   = getMDTableName(strucTableName, descriptorName);
		String sql = "DROP TABLE " + tableName;
		Statement stmt = conh.getConnection().createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Checks the compatibility of molecular descriptor table with the base table.
	 * If there are rows in the base table which are missing from the 
	 * molecular descriptor table then the method returns <i>false</i>.
	 * If there are rows in the MD table with cd_id value which is not present
	 * in the base table's primary keys then the method throwns an Exception.
	 *   
	 * @param descriptorName name of the molecular descriptor
	 * @return <i>true</i> if the table is compatible and <i>false</i> otherwise.
	 * @throws SQLException is thrown by database routines
	 */
	public boolean isMDTableValid(String descriptorName)
	throws SQLException {
		// initialize the necessary objects
		Statement stmt   = null;
		ResultSet rs	 = null;
		// These stay -1 only if a query returns no row; MAX over an empty table is SQL NULL, which
		// getInt reads as 0, so two empty tables compare equal. Only the two maxima are compared:
		// with strucMax 120, an mdMax of 118 gives false and 125 throws.
		int strucMax 	 = -1;
		int mdMax		 = -1;
		// query structure table
		String mdTableName = null;
		try {
			stmt = con.createStatement();
			String sql = "SELECT MAX(cd_id) FROM " + strucTableName;
			rs = stmt.executeQuery(sql);
			if(rs.next()) {
				strucMax = rs.getInt(1);
			}
			// query MD table
			mdTableName = getMDTableName(strucTableName, descriptorName);
			sql = "SELECT MAX(cd_id) FROM " + mdTableName;
			rs  = stmt.executeQuery(sql);			
			if(rs.next()) {
				mdMax = rs.getInt(1);
			}
		}
		finally {
			rs.close();
			stmt.close();
		}
				
			
		// check errors
		if(strucMax == mdMax) {
			return true;
		}
		else if (strucMax < mdMax) {
			throw new SQLException(
				"Molecular Descriptor table " + mdTableName + " contains some " +
				"rows without pair in structure table " + strucTableName
			);	
		}
		else {
			return false;
		}			
	}

	/**
	 * Loads all structure IDs in ascending order. Each MD id is then searched from the front of
	 * that list, stopping at the first larger ID, and removed when found, so a repeated MD id
	 * finds no partner the second time and throws. Example: structure IDs 1,2,3 and MD IDs 1,3
	 * leave [2], giving false.
	 */
	public boolean isMDTableValidByAllIDs(String descriptorName)
					throws SQLException {
		// initialize the necessary objects
		Statement stmt = con.createStatement();

		// query structure table
		String sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
		ResultSet rs = stmt.executeQuery(sql);
		int id;
		LinkedList strucIDs = new LinkedList();
		while (rs.next()) {
			id = rs.getInt(1);
			strucIDs.add(new Integer(id));
		}
		// query MD table
		String tableName = getMDTableName(strucTableName, descriptorName);
		sql = "SELECT cd_id FROM " + tableName;
		rs = stmt.executeQuery(sql);
		int id2;
		boolean found;
		while (rs.next()) {
			found = false;
			id2 = rs.getInt(1);
			for (int x = 0; x < strucIDs.size(); x++) {
				id = ((Integer) strucIDs.get(x)).intValue();
				if (id == id2) {
					found = true;
					strucIDs.remove(x);
					break;
				} else if (id > id2) {
					break;
				}
			}
			if (!found) {
				throw new SQLException(
								"Molecular Descriptor table " + tableName +
								" contains some " +
								"rows without pair in structure table " + strucTableName
					);
			}
		}
		if (strucIDs.size() > 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Fetches each missing ID's stored structure and imports it into a Molecule before handing it
	 * to the writer. Rows that disappeared between the two queries are skipped. If the import
	 * fails, the stack trace is printed and the null mol is still passed to put. Writer exceptions
	 * are printed and not rethrown, and the statement is closed after the loop.
	 */
	public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
		MDDBWriter writer = new MDDBWriter();
		writer.setConnectionHandler(conh);
		writer.setStructureTable(strucTableName);
		String[] mdNames = new String[1];
		mdNames[0] = descriptorName;
		writer.setMDNames(mdNames);
		List idList = getMissingMDRows(strucTableName, descriptorName);
		String sql = "SELECT cd_structure FROM " + strucTableName + " WHERE cd_id=?";
		PreparedStatement pstmt = con.prepareStatement(sql);
		try {
			for (int x = 0; x < idList.size(); x++) {
				int	id = ((Integer)idList.get(x)).intValue();
				pstmt.setInt(1, id);
				ResultSet rs = pstmt.executeQuery();
				Molecule mol = null;
				if (rs.next()) {
					byte[] data = DatabaseTools.readBytes(rs, 1);
					rs.close();
					try {
						mol = MolImporter.importMol(data);
					} catch (MolFormatException e) {
						e.printStackTrace();
					}
				} else {
					rs.close();
					continue;
				}
				writer.put(mol, id);
			}
			writer.close();
		} catch (MDWriterException e) {
			e.printStackTrace();
		} 
		pstmt.close();
	}

	public String[] getMolecularDescriptors() throws SQLException {
		return dbProp.getMolecularDescriptors(strucTableName);
	}

	public String[] getMDConfigs(String descriptorName) throws SQLException {
		return dbProp.getMDConfigs(strucTableName, descriptorName);
	}
	
	public String getMDConfig(String mdName, String configName)
	throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";
		// Config keys add a ".CONF." segment, e.g. "table.MOLS.MD.PF.CONF.default".
		String key = propsPrefix + mdName + ".CONF." + configName;
		return dbProp.getProperty(key);
	}
	
	public void setMDConfig(String mdName, String configName, String config)
	throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName + ".CONF." + configName;
		dbProp.setProperty(key, config);
	}
	
	public void deleteMDConfig(String mdName, String configName) throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";
		String key = propsPrefix + mdName + ".CONF." + configName;
		dbProp.deleteProperty(key);
	}

	public String getMDSettings(String descriptorName) throws SQLException {
		return getMDProp(descriptorName, "Settings");
	}
	
	public String getMDType(String descriptorName) throws SQLException {
		return getMDProp(descriptorName, "Type");
	}
	
	public String getMDComment(String descriptorName) throws SQLException {
		return getMDProp(descriptorName, "Comment");
	}

	public boolean getMDUpdateOnInsert(String descriptorName) throws SQLException {
		String prop = getMDProp(descriptorName, "UpdateOnInsert");
		// Only the exact string "true" yields true; a missing property (null) or any other text
		// yields false.
		if(prop != null && prop.equals("true")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * When the database supports subselects, NOT IN returns the missing IDs directly. Otherwise
	 * the sorted structure IDs are loaded and each MD id removes its match, scanning until the
	 * first larger ID. Example: structure 1,2,3,4 and MD 2,4 leave [1,3]. The parameter shadows
	 * the field; callers pass the field.
	 */
	private List getMissingMDRows(String strucTableName, String descriptorName) throws SQLException {
		String mdTableName = getMDTableName(strucTableName, descriptorName);
		Connection con = conh.getConnection();
		Statement stmt = con.createStatement();
		boolean subSelect = DatabaseOptions.isSubselectSupported(con);
		// initialize SELECT statement		
		String sql = null;
		if(subSelect) {
			sql = "SELECT cd_id FROM " + strucTableName + " WHERE cd_id NOT IN (SELECT cd_id from " + mdTableName + ")";
		}
		else {
			sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
		}
		ResultSet rs = stmt.executeQuery(sql);	
		int id;
		LinkedList strucIDs = new LinkedList();
		while(rs.next()) {
			id = rs.getInt(1);
			strucIDs.add(new Integer(id));
		}		
		rs.close();
		if(subSelect) {
			return strucIDs;
		}		
		// query MD table
		sql = "SELECT cd_id FROM " + mdTableName;
		rs = stmt.executeQuery(sql);
		int id2;
		while(rs.next()) {
			id2 = rs.getInt(1);
			for(int x = 0; x < strucIDs.size(); x++) {
				id = ((Integer) strucIDs.get(x)).intValue();
				if(id == id2) {
					strucIDs.remove(x);
					break;
				}
				else if (id > id2) {
					break;
				}
			}	
		}
		return strucIDs;		
	}

	// molecular descriptor methods
	
	public MDSet createMDSet(String[] mdNames) throws SQLException {
		// Descriptors are placed at the same index as their names; an empty array gives an empty
		// set.
		int descriptorCount = mdNames.length;   
		MDSet mdSet = new MDSet(descriptorCount);
		for (int x = 0; x < descriptorCount; x++) {		
			MolecularDescriptor descriptor = createMD(mdNames[x]);
			mdSet.setDescriptor(x, descriptor);
		}
		return mdSet;
	}

	public MolecularDescriptor createMD(String mdName) throws SQLException {
		
		String type     = getMDType(mdName);
		String settings = getMDSettings(mdName);
		
		// The stored type string selects the implementation, and the stored settings string
		// configures it.
		MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
		descriptor.setParameters(settings);
		return descriptor;
	}	

	public String[] getMDTables() throws SQLException {
		String[] descriptors = getMolecularDescriptors();
		// Entries keep the order of getMolecularDescriptors.
		String[] mdTables = new String[descriptors.length];
		for (int x = 0; x < descriptors.length; x++) {
			mdTables[x] = MDTableHandler.getMDTableName(strucTableName, descriptors[x]);
		}
		return mdTables;
	}

	void deleteMDProperties(String descriptorID) throws SQLException {
		dbProp.deleteMDProperties(strucTableName, descriptorID);
	}

	private String getMDProp(String mdName, String propName) throws SQLException {
		String propsPrefix = "table." + strucTableName + ".MD.";  
		// E.g. mdName "PF" and propName "Type" give "table.MOLS.MD.PF.Type".
		String key = propsPrefix + mdName + "." + propName;
	
		return dbProp.getProperty(key);	
	}
	        	
}
