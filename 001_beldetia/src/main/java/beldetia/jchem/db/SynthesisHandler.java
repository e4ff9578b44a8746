package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.reaction.OriginCodeHandler;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Provides operations for generating databases for synthesis enumeration and
 * managing such databases.
 * They can be created, removed, queried for available synthesis names and
 * settings. Results can be converted to Molecule objects with provided
 * Synthesizer.
 */
public class SynthesisHandler {
    private ConnectionHandler conh;
    private Connection con;
    private DatabaseProperties dbProp;	

    public SynthesisHandler(ConnectionHandler conh) throws SQLException {
        this.conh = conh;        
        this.con = conh.getConnection();
        this.dbProp = new DatabaseProperties(conh);
    }

	/**
	 * Returns the name of the data table of synthesis <code>synthesisName</code>
	 * @param synthesisName
	 * @return the name of the data table
	 */
	public static String getDataTableName(String synthesisName) {
		return "SYNTH_"+synthesisName+"_DATA";
	}

	/**
	 * Returns the name of the structure table of synthesis <code>synthesisName</code>
	 * @param synthesisName
	 * @return the name of the structure table
	 */
	public static String getStructureTableName(String synthesisName) {
		return "SYNTH_"+synthesisName+"_STRUC";
	}

	/**
	 * Returns the name of the tree table of synthesis <code>synthesisName</code>
	 * @param synthesisName
	 * @return the name of the tree table
	 */
	public static String getTreeTableName(String synthesisName) {
		return "SYNTH_"+synthesisName+"_TREE";
	}
    /**
     * Creates a synthesis and stores the corresponding <code>Synthesizer</code> configuration.
     * @param synthesisName The name of the synthesis to be created.
     * @param settings Serialized reagent file.
     * @param comment Some storable comment.    
     */
    public void createSynthesis(
        String synthesisName, String settings, String comment
    ) throws SQLException {
        createSynthesis(synthesisName, settings, null, comment);
    }
    
    /**
     * Creates a synthesis and stores the corresponding <code>Synthesizer</code> configuration.
     * @param synthesisName The name of the synthesis to be created.
	 * @param settings Serialized reagent file.
     * @param standardizerConfig Standardizer configuration string.    
     * @param comment Some storable comment.    
	 */
	public void createSynthesis(
		String synthesisName, String settings, String standardizerConfig, String comment
	) throws SQLException {
		String strucTableName = getStructureTableName(synthesisName);
		String treeTableName = getTreeTableName(synthesisName);
		String dataTableName = getDataTableName(synthesisName);		
		int dbmsType = DatabaseOptions.getDBMSType(conh);		
		if(dbmsType == 1 && synthesisName.length() > 15) {
			throw new SQLException("Synthesis name too long: "+synthesisName+
				"\nThe maximum length of synthesis name is 15 characters.");
		}
		TypeConverter tc = new TypeConverter(con);
		String intType = tc.getLocalTypeByCode(Types.INTEGER);
        
		try{
            String prefix = "synthesis."+synthesisName;
            dbProp.setProperty(prefix+".Settings", settings);
            dbProp.setProperty(prefix+".Comment", comment);
            try {
                UpdateHandler.createStructureTable(conh, strucTableName, 16, 2, 5, "", standardizerConfig, true);
            } catch (PropertyNotSetException ex) {}
			String sql = "CREATE ";
			if(dbmsType == 8) {
				sql += "CACHED ";
			}
			sql += "TABLE "+treeTableName+" ( COMPOUND_ID "+intType+" NOT NULL ";
			sql += ", REACTION_ID "+intType+" NOT NULL ";
			sql += ", GENERIC_REACTION_ID "+tc.getLocalTypeByCode(Types.VARCHAR)+"(200) NOT NULL";
			sql += ", COMPONENT_TYPE "+tc.getLocalTypeByCode(Types.CHAR)+"(1) NOT NULL";
			sql += ", COMPONENT_INDEX "+intType+" NOT NULL)";
			Statement stmt = con.createStatement();
			try{
				stmt.execute(sql);
			}finally{
		   		stmt.close();
			}

			stmt = con.createStatement();
			try{
				sql = "CREATE INDEX SYNTH_"+synthesisName + "_comp_id ON " + treeTableName + " (compound_id)";
				stmt.execute(sql);
				sql = "CREATE INDEX SYNTH_"+synthesisName + "_r_id ON " + treeTableName + " (reaction_id)";
				stmt.execute(sql);
			}finally{
				stmt.close();
			}
                        
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE ");
			if(dbmsType == 8) {
				sb.append("CACHED ");
			}
			sb.append(" TABLE "+dataTableName+"(\n");
            String idType = null;
			if (dbmsType == 7){
				idType = "serial";
			}else{
				idType = tc.getLocalTypeByCode(Types.INTEGER);
			}
			sb.append(" compound_id "+idType+" NOT NULL PRIMARY KEY,\n");	
			sb.append("cd_id "+intType+" NOT NULL,\n");
			sb.append("set_id "+tc.getLocalTypeByCode(Types.VARCHAR)+"(100) NOT NULL,\n");
			String size = "";
			if(dbmsType == 6){
				size = "(1M)";
			}
			sb.append(" origin_code "+tc.getLocalTypeByCode(Types.LONGVARBINARY)+size+" NOT NULL )");	                            
			stmt = con.createStatement();
			try{
				stmt.execute(sb.toString());
			}finally{
				stmt.close();
			}	
			stmt = con.createStatement();			
			try{
				sql = "CREATE INDEX SYNTH_"+synthesisName + "_set_id ON " + dataTableName + " (set_id)";
				stmt.execute(sql);
				sql = "CREATE INDEX SYNTH_"+synthesisName + "_cd_id ON " + dataTableName + " (cd_id)";
				stmt.execute(sql);
			}finally{
				stmt.close();
			}								
		}catch(SQLException e){
			try{
				deleteSynthesis(synthesisName);
				dbProp.deleteSynthesisProperties(synthesisName); 
			} catch (Exception ex2){}
			throw e;
		}
	}

    /**
     * Deletes a synthesis and the stored <code>Synthesizer</code> configuration.
	 * @param synthesisName The name of the synthesis to be removed.
     */
    public void deleteSynthesis(String synthesisName) throws SQLException {
		String treeTableName = getTreeTableName(synthesisName);
		String dataTableName = getDataTableName(synthesisName);
		String sql = "DROP TABLE "+treeTableName;
		Statement stmt = conh.getConnection().createStatement();
		try{
			stmt.execute(sql);
		} catch (SQLException e){
			e.printStackTrace();
		} finally {
			stmt.close();
		}
		sql = "DROP TABLE "+dataTableName;
		stmt = conh.getConnection().createStatement();
		try{
			stmt.execute(sql);
		} catch (SQLException e){
			e.printStackTrace();
		} finally {
			stmt.close();
		}

		String strucTableName = getStructureTableName(synthesisName);
		strucTableName = TableInfo.getTableNameWithSchema(conh.getConnection(), strucTableName);
		try{
			TableInfo.deleteTable(conh, strucTableName);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
        dbProp.deleteSynthesisProperties(synthesisName);
    }

    /**
     * Returns the name of stored synthesis configurations.
     * @return The list of names.
     */
    public String[] getSynthesisNames() throws SQLException {
        return dbProp.getSynthesisNames();
    }

    /**
     * Returns the serialized configuration of the synthesis.
     * @param synthesisName The name of the synthesis.
     * @return The configuration.
     */
    public String getSynthesisSettings(String synthesisName) throws SQLException {
        return getSynthesisProp(synthesisName, "Settings");
    }

    /**
     * Returns the storable comment of the synthesis.
     * @param synthesisName The name of the synthesis.
     * @return The comment.
     */
    public String getSynthesisComment(String synthesisName) throws SQLException {
        return getSynthesisProp(synthesisName, "Comment");
    }
	
	/**
	 * Colors atoms of <code>mol</code> according to the <code>originCode</code>
	 * defining the reactants of the reaction identified by <code>setID</code>.
	 */
	public static void colorMolecule(Molecule mol, String originCode, Synthesizer synthesizer, String setID) throws ReactionException {
		int[] originCodes = OriginCodeHandler.getOriginCodes(originCode);
		int[] setIndexes = synthesizer.getAtomSetIndexes(setID, originCodes);
		for(int x=0; x<setIndexes.length; x++) {
			mol.getAtom(x).setSetSeq(setIndexes[x]);
		}		
	}

    void deleteSynhtesisProperties(String synthesisName) throws SQLException {
        dbProp.deleteSynthesisProperties(synthesisName);
    }
    
	private String getSynthesisProp(String synthesisName, String propName) throws SQLException {
        String propsPrefix = "synthesis."+synthesisName+".";
        String key = propsPrefix+propName;
        return dbProp.getProperty(key);
	}	
	
	/**
	 * Returns the product structure identified by <code>id</code>
	 * from a product database table, with synthesis identified by 
	 * <code>synthesisName</code>.
	 */
	public Molecule getStructure(int id, String synthesisName, Synthesizer synthesizer) throws SQLException {
		String strucTableName = getStructureTableName(synthesisName);
		String dataTableName = getDataTableName(synthesisName);		
		Molecule mol = null;
		Statement stmt = con.createStatement();
		String sql = "SELECT "+dataTableName+".set_id, "+dataTableName+".origin_code, "+strucTableName+".cd_structure"+
			" FROM "+strucTableName+","+dataTableName+" WHERE "+dataTableName+".CD_ID="+strucTableName+".CD_ID"+
			" AND "+dataTableName+".compound_id="+id;
		ResultSet rs = stmt.executeQuery(sql);
		if(rs.next()) {
			try {
				String setID = rs.getString(1);
				String originCode = new String(DatabaseTools.readBytes(rs, 2), "ASCII");
				String structure = new String(DatabaseTools.readBytes(rs, 3), "ASCII");
				mol = new MolHandler(structure).getMolecule();
				colorMolecule(mol, originCode, synthesizer, setID);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
		rs.close();
		stmt.close();
		return mol;
	}
}
