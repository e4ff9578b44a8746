package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDWriterException;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MdlCompressor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.marvin.modules.CxsmilesExport;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import beldetia.util.StringTools;
import beldetia.util.cache.ChemJepCacheMolContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * IMPORTANT NOTE: For the new developers: Do not forget to
 * use the '_NE' and '_IBNE' suffices in the names during implementing
 * a new method.
 */
public class UpdateHandler extends ErrorHandler{
    public static final int UPDATE = 0;
    public static final int INSERT = 1;
    /** Inserts a row containing the given ID. */
    public static final int INSERT_WITH_ID = 2;
    
    
    public static int[] FP_DEFAULT_LENGTH_IN_INTS = 
    {16, 64, 16, 128};
    public static int[] FP_DEFAULT_PATTERN_LENGTH = 
    {6, 6, 6, 4};
    public static int[] FP_DEFAULT_BITS_PER_PATTERN = 
    {2, 2, 2, 1};
    
    // this way table type is initialized to 0, 
    // which is also the default table type
    public static final int 
    TABLE_TYPE_MOLECULES = 0, 
    TABLE_TYPE_REACTIONS = 1, 
    TABLE_TYPE_ANY_STRUCTURES = 2, 
    TABLE_TYPE_MARKUSH_LIBRARIES = 3;
    
    public static final int TABLE_TYPE_DEFAULT = TABLE_TYPE_MOLECULES;
    
    public static final String[] 
    TABLE_TYPE_NAMES = 
    {"Molecules", "Reactions", "Any structures", "Markush libraries"};
    
    public static final String[]
    TABLE_TYPE_EXPLANATIONS = {
    	"Specific structures, like single molecules, mixtures, salts, polymers",
    	"Single step reactions",
    	"All types of structures are allowed, but no structure type-specific searching",
    	"Structures containing R-groups, atom lists, and other nonspecific groups"
    };
    
    public static final String cdSmilesFormat = "cxsmiles";
    
    int mode;
    String additionalColumnsString = null;
    int numberOfBits;
    int numberOfStrucFPCols;
    String structuralKeys;
    int numberOfCFpCols;
    int numberOfOnes;
    int numberOfEdges;
    
    CombinedFingerprint cfp = null;
    DatabaseOptions dbOptions;
    
    ConnectionHandler conh;
    Connection con;
    String tableName;
    Molecule mol = null;
    byte[] structure;
    String smiles;
    String formula;
    Double molWeight;
    int[] fingerprint;
    int hash;
    boolean isMarkush = false;
    boolean noRingInfoInFP = false;
    byte[] markushData = null;
    Supergraph superGraph = null;
    
    HashCode hc = new HashCode();
    
    ArrayList additionalColumns = new ArrayList();
    PreparedStatement pstmt = null;
    private int counter = 0;
    int max = 0;

    boolean alwaysCreateNew = false;
    long totalMemoryAt1000 = 0;
    boolean spoiledMax = false;
    private int lastId = 0;
    private String timeStamp = null;
    private boolean regenerateMode = false;
    private boolean cartridgeMode = false;
    private String inputFormat = null;
    
    private RowData rowData = null;
    
    private ArrayList bigLOBs;
    private ActiveFieldList activeFieldList;
    private ActiveFieldList lastActiveFieldList;
    
    private int tableType = TABLE_TYPE_DEFAULT;
    
    // Characters stored in the CD_FLAGS column
    static final char FLAG_MARKUSH = 'm';
    static final char FLAG_NO_RING_INFO_IN_FP = 'r';
    static final char FLAG_CHIRAL = 'c';
    
    
    class Field{
        String name; // always stored in upper case
        int type;
        Object value;
        boolean bigLOB;
        public int forcedType;
    }
    
    static class ActiveFieldList extends ArrayList{
        private final UpdateHandler owner;
        ActiveFieldList(UpdateHandler owner){
            this.owner = owner; 
        }
        
        public boolean add(Object o){
            // Check whether the field is already in the list.
            if(contains(o)){
                throw new IllegalArgumentException("Error: attempted to add " +
                		"a field twice to active field list: " +
                		((Field)o).name);
            }
            return super.add(o);
        }
    }
    
    
    class AdditionalColumn{
        String name;
        int forcedType = 0;
        Object value = null;
    }
    
    
    Field[] fields = null;
    int dbms = 0;
    boolean emptyStructuresAllowed = false;
    String[] descriptorNames = null;
    
    int cd_id = 0;
    String rowID = null;
    int smilesLength = 254;
    Standardizer standardizer = null;
    
    private PreparedStatement lastIdPrepStmt = null;
    private JChemSearch jcsearch = null;
    private boolean duplicateFiltering = false;
    private boolean setChiralFlag = false;
    private boolean importDisabled = false;
    
    private boolean standardize = true;
    private boolean ignoreCTErrors = false;
    private Molecule inputMol = null;
    
    /**
     * Chemical Terms column configuration: column name mapped to its expression.
     */
    private Map chemTermColCfg;
    
    /**
     * Assigned Chemical Term values if a chemTermColCfg is available.
     */
    private Map chemTermColValues;
    private MolContext molContext = new MolContext();
    
    
    
    
    public class RowData{
        public byte[] molString = null;
        
        // Do not forget when adding new fields that 
        // init and createRowData must be updated
        
        public int[] fingerprint = null;
        public int hashCode = 0;
        public Double molWeight = null;
        public String formula = null;
        public String smiles = null;
        public MolRecord molRecord = null;
        public boolean isMarkush = false; 
        public boolean noRingInfoInFP = false;
        public byte[] markushData = null;
        public Molecule molecule = null;
        
        /**
         * Assigned Chemical Term values if a chemTermColCfg is available.
         */
        public Map chemTermColValues = null;
    }
    
    public UpdateHandler(){}
    
    public UpdateHandler(Connection con, int mode, String tableName, 
            String additionalColumns) throws SQLException, PropertyNotSetException{
        ConnectionHandler conh = new ConnectionHandler();
        conh.setConnection(con);
        conh.setPropertyTable(DatabaseProperties.DEFAULT_PROPERTY_TABLE);
        
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        
        initFields();
    }
    
    
    /**
     * Constructor of the UpdateHandler.
     * @param conh
     * Database configuration.
     * @param mode
     * One of UPDATE, INSERT, INSERT_WITH_ID.
     * @param tableName
     * Name of the structure table to be updated.
     * @param additionalColumns
     * Comma separated list of columns to be updated.
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, 
            String additionalColumns) throws SQLException, PropertyNotSetException{
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        
        initFields();
    }
    
    /**
     * Constructor of the UpdateHandler for the Oracle cartridge.
     * @param conh
     * Database configuration.
     * @param mode
     * One of UPDATE, INSERT, INSERT_WITH_ID.
     * @param tableName
     * Name of the structure table to be updated.
     * @param additionalColumns
     * Comma separated list of columns to be updated.
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, 
            String additionalColumns, boolean cartridgeMode) 
            throws SQLException, PropertyNotSetException{
        this(conh, mode, tableName, additionalColumns, false, cartridgeMode);
    }
    
    UpdateHandler(ConnectionHandler conh, int mode, String tableName, 
            String additionalColumns, boolean regenerateMode, boolean cartridgeMode) 
            throws SQLException, PropertyNotSetException{
        this.mode = mode;
        this.conh = conh;
        this.con = conh.getConnection();
        this.tableName = tableName;
        this.additionalColumnsString = additionalColumns;
        this.regenerateMode = regenerateMode;
        this.cartridgeMode = cartridgeMode;
        
        initFields();
    }
    
    /**
    * Initializes the updatehandler for later calls. This method allows
    * to reuse the updatehandler if insert the same type of data into the database 
    * is performed multiple times.
    * @param conHandler
    * Database configuration.
    * @param updateMode
    * One of UPDATE, INSERT, INSERT_WITH_ID.
    * @param tabName
    * Name of the structure table to be updated.
    * @param addCols
    * Comma separated list of columns to be updated.
    */
	public void init(ConnectionHandler conHandler, int updateMode, String tabName, String addCols)
			throws SQLException, PropertyNotSetException {
		
        this.mode = updateMode;
        this.conh = conHandler;
        this.con = conHandler.getConnection();
        this.tableName = tabName;
        this.additionalColumnsString = addCols;
        
        initFields();
	}
	
	/**
	 * For CIS Systems Scripting, non-exception throwing version.
	 */
	public void init_CISSNE(ConnectionHandler conHandler, int updateMode, 
			String tabName, String addCols) {
		try {
			init(conHandler, updateMode, tabName, addCols);
		} catch (Throwable e){
			this.exception = e;
		}
	}
    
	/**
	 * Returns the type of a table, where the given molecule should be stored,
	 * if it should preferably be stored in a table of any type. 
	 * This method is static and not dependent on the actual type of any table.
	 * @param m
	 * @return
	 */
	public static int getPreferredTableType(Molecule m){
		boolean isReaction = m.isReaction();
		boolean isMarkush = Supergraph.isMarkushMolecule(m);
		boolean isQuery = m.isQuery();
		
		int type;
		
		if (isReaction){
			if (!isQuery && !isMarkush){
				type = TABLE_TYPE_REACTIONS;
			} else {
				// Query reactions and reactions containing RGroups
				// should be inserted into any structures table 
				// together with other RGroup-containing structures
				type = TABLE_TYPE_ANY_STRUCTURES;
			}
		} else {
			if (isMarkush){
				type = TABLE_TYPE_MARKUSH_LIBRARIES;
			} else if (isQuery){
				type = TABLE_TYPE_ANY_STRUCTURES;
			} else {
				type = TABLE_TYPE_MOLECULES;
			}
		}
		
		return type;
	}
	
	/**
	 * Returns true, if the molecule is is compatible with the type of the
	 * given table.
	 * 
	 * @param m
	 * @param tableType
	 * @param isEmptyStructureAllowed
	 * @return
	 */
	public static boolean isInsertable(Molecule m, 
			int tableType, boolean isEmptyStructureAllowed){
		boolean r = true;
		
		boolean emptyStructure = isEmptyStructure(m);
		
		// Taking care of the empty structure property
		
		if (!isEmptyStructureAllowed && emptyStructure){
			r = false;
		}
		
		// Taking care of the Markush structures

		if ((tableType == TABLE_TYPE_MOLECULES ||
	    	 tableType == TABLE_TYPE_REACTIONS) && 
	    	 (m.isQuery() || Supergraph.isMarkushMolecule(m))){
			r = false;
		}
		
		boolean isReaction = m.isReaction();

		// Taking care of the reactions
		
		if (isReaction && 
				(tableType != TABLE_TYPE_REACTIONS && 
						tableType != TABLE_TYPE_ANY_STRUCTURES)){
			r = false;
		}
		
		if (tableType == TABLE_TYPE_REACTIONS && 
				!isReaction && !emptyStructure){
			r = false;
		}		

		return r;
	}
    
    void initFields() throws SQLException, PropertyNotSetException {
    	//*********************************
    	// Getting table specific information
    	//*********************************
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
        if(additionalColumnsString == null){
            additionalColumnsString = "";
        }
        
        dbms = DatabaseOptions.getDBMSType(con);
        timeStamp = DatabaseOptions.getTimestamp(dbms);
        this.smilesLength = getSmilesSize(con, tableName);
        dbOptions = DatabaseOptions.getFromDatabase(conh);
        
        try {
			standardizer = getStandardizer();
		} catch (UpdateHandlerException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
		
		numberOfBits = 
			FingerprintHandler.getNumberOfBits(conh, tableName, cartridgeMode);
		
		numberOfStrucFPCols = 
			FingerprintHandler.getNumberOfStructuralFPColumns(conh, tableName, cartridgeMode);
		structuralKeys = FingerprintHandler.getStructuralKeys(conh, tableName, cartridgeMode);
		
        if(numberOfBits == Integer.MIN_VALUE){
            throw new SQLException("No fingerprint information for " + tableName
                    +"\n" +" Run \"jcman -t\" or check the JChemProperties table" +
                    " for structure tables");
        }
        
        numberOfCFpCols = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        numberOfOnes = 
        	FingerprintHandler.getNumberOfOnes(conh, tableName, cartridgeMode);
        numberOfEdges = 
        	FingerprintHandler.getNumberOfEdges(conh, tableName, cartridgeMode);
		
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        tableType = dbProp.getTableType(tableName, cartridgeMode);
        
		try {
			cfp = new CombinedFingerprint(numberOfStrucFPCols, structuralKeys, standardizer,
					numberOfCFpCols, numberOfEdges, numberOfOnes, tableType == TABLE_TYPE_REACTIONS);
		} catch (IOException e) {
			e.printStackTrace();
			cfp = null;
		}
		
        
        
        int version = TableInfo.getTableVersion(conh, tableName, cartridgeMode);
        int currentVersion = VersionInfo.JCHEM_TABLE_VERSION;
        if(version < currentVersion && mode == INSERT){
            throw new SQLException("The structure table " +
                    "contains obsolete data. Please regenerate the table.");
        }
        if(version > currentVersion){
            throw new SQLException("The structure table " +
                    "contains newer data version that this " +
                    "program version can handle. Please use a later version.");
        }
        
        
        
        
        StringTokenizer st = new StringTokenizer(additionalColumnsString, " ,\n");
        
        while(st.hasMoreTokens()){
            AdditionalColumn addCol = new AdditionalColumn();
            addCol.name = st.nextToken().toUpperCase();
            this.additionalColumns.add(addCol);
        }
        initChemTermColumns();
        getFieldsFromDB();
        getMolecularDescriptorNames();
    }
    
    private void getMolecularDescriptorNames() throws SQLException{
        if(!cartridgeMode){
            MDTableHandler mdth = new MDTableHandler(conh, tableName);
            
            // In insert modes it will be overwritten with the descriptor names updated on insert.
            descriptorNames = mdth.getMolecularDescriptors();
            
            if((mode == INSERT) || (mode == INSERT_WITH_ID)){
                ArrayList descriptors = new ArrayList();
                
                for(int x = 0; x < descriptorNames.length; x++){
                    String name = descriptorNames[x];
                    if(mdth.getMDUpdateOnInsert(name)){
                        descriptors.add(name);
                    }
                }
                descriptorNames = new String[descriptors.size()];
                for(int x = 0; x < descriptorNames.length; x++){
                    descriptorNames[x] = (String)descriptors.get(x);
                }
            }
        } else {
            descriptorNames = new String[0];
        }
    }
    
    private void getFieldsFromDB() throws SQLException{
        Statement stmt = con.createStatement();
        
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + 
                tableName + " WHERE cd_id=0");

        
        ResultSetMetaData rmd = rs.getMetaData();
        int cols = rmd.getColumnCount();
        fields = new Field[cols];
        
        for(int i = 0; i < cols; i++){
            Field field = new Field();
            field.name = rmd.getColumnName(i+1).toUpperCase();
            field.type = rmd.getColumnType(i+1);
            fields[i] = field;
        }
        rs.close();
        stmt.close();
    }
    
    void readMax() throws SQLException{
        max = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT MAX(");
        sb.append("cd_id");
        sb.append(") FROM ");
        sb.append(tableName);
        
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sb.toString());
        try {
            rs.next();
            max = rs.getInt(1);
            fields[0].value = new Integer(max + 1);
        } finally {
            rs.close();
            stmt.close();
        }
    }

    int getMax() throws SQLException{
    	int max = 0;
    	
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT MAX(");
        sb.append("cd_id");
        sb.append(") FROM ");
        sb.append(tableName);
        
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sb.toString());
        try {
            rs.next();
            max = rs.getInt(1);
        } finally {
            rs.close();
            stmt.close();
        }
        
        return max;
    }
    
    private void initChemTermColumns() throws SQLException {
    	DatabaseProperties dbProps = new DatabaseProperties(conh);
    	String[] ctColNames = dbProps.getChemTermColumns(tableName);
    	
    	if ((ctColNames != null) && (ctColNames.length != 0)) {
    		chemTermColCfg = new HashMap();
    	} else {
    		return;
    	}
    	
    	// Ensuring that the column names from additionalColumnsString
    	// do not collide with these columns 
		for (int i = 0; i < ctColNames.length; i++){
			String colName = ctColNames[i];
			for (int x = 0; x < additionalColumns.size(); x++){
				AdditionalColumn addCol = (AdditionalColumn)additionalColumns.get(x);
				if (addCol.name.equals(colName.toUpperCase())){
					throw new IllegalArgumentException(
							"additionalColumnsString cannot contain columns which will be " +
							"assigned pre-computed values based on Chemical Terms expressions. " +
							"(Offending column name: " + colName + ".)");						
				}
			}
		}
		
		// Using a second loop so that the checks are already executed
		// at this part.
		try {
	    	for (int i = 0; i < ctColNames.length; i++){
				String colName = ctColNames[i];
				String expression = dbProps.getChemTermForColumn(tableName, colName);
				
				// For checking the expression
				ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
				ChemJepCacheMolContext.recycleChemJep(expression, chemJep);

				// Fill the configuration array
				chemTermColCfg.put(colName, expression);
			}
		} catch (ParseException parseException) {
			throw new IllegalArgumentException(
					"An exception occurred while initializing Chemical Term expressions: " + 
					parseException.getMessage());
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"An exception occurred while initializing Chemical Term expressions: " + 
					e.getMessage());
		}
    }
    
    PreparedStatement getPstmtForUpdate() throws SQLException{
        StringBuffer sb = new StringBuffer(1000);
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET \n");
        
        int count = 0;

        for(int x = 0; x < activeFieldList.size(); x++){
            Field field = (Field)activeFieldList.get(x);
            if(count++ != 0){
                sb.append(",\n");
            }
            sb.append(field.name);
            if(field.name.equals("CD_TIMESTAMP")){
                sb.append("=" + timeStamp);
            } else {
                sb.append("=?");
            }
        }
        sb.append("\n WHERE cd_id=?");

        return con.prepareStatement(sb.toString());
    }
    
    PreparedStatement getPstmtForInsert() throws SQLException{
        StringBuffer sb = new StringBuffer(1000);
        
        sb.append("INSERT INTO ");
        sb.append(tableName);
        sb.append(" (\n");
        
        String values = "";
        
        int count = 0;

        for(int x = 0; x < activeFieldList.size(); x++){
            Field field = (Field)activeFieldList.get(x);
            if(count++ != 0){
                sb.append(",\n");
                values += ",";
            }
            
            sb.append(field.name);
            
            if(field.name.equals("CD_TIMESTAMP")){
                values += timeStamp;
            } else {
                values += "?";
            }
        }
        sb.append(") ");
        
        sb = sb.append("VALUES (" + values + ")");
        return con.prepareStatement(sb.toString());
    }
    
    
    public Molecule getMolecule(){
        return mol;
    }
    
    
    /**
     * Provides the molecule to be inserted, to avoid parsing the structure
     * from ASCII byte array.
     * Parsing the structure from bytes is still needed to get the proper format
     * encoding for later storage in the database.
     * The structure and the molecule must represent the same structure.
     *   
     * @param mol
     * The molecule to be inserted into the table.
     * 
     */
    public void setInputMolecule(Molecule mol){
    	inputMol = mol;
    }
    
    
    String getSmiles(){
    	if (isMarkush){
    		return null;
    	}
    	
        String smiles = null;        
        
        smiles = getSmiles(mol);
       
        if(smiles == null || smiles.length() > smilesLength){
            return null;
        } else {
            return smiles;
        }
    }
    
    
    
	/**
	 * Generates a SMILES string for the molecule. Returns the SMILES or null
	 * if the molecule cannot be represented by SMILES without losing
	 * important information.
	 * The SMILES generated is the same as the one that should be seen
	 * in the database.
	 * 
	 * @param mol
	 * @return
	 */
	static String getSmiles(Molecule mol){
		if (mol.getAtomCount() == 0){
			return " ";
		}
		
		if (!CxsmilesExport.canBeDescribedByCxsmiles(mol)){
			return null;
		}
		
        String smiles = null;        
        
        try {
        	smiles = mol.toFormat(cdSmilesFormat);
        } catch (IllegalArgumentException e){
        	// The SMILES stays null if the export fails.
        }
        
        return smiles;
	}
    
	
	private Standardizer getStandardizer() throws UpdateHandlerException {
		try {
			standardizer = TableInfo.getStandardizer(conh, tableName, cartridgeMode);
		} catch (SQLException sqle){
			sqle.printStackTrace();
			throw new UpdateHandlerException(sqle.getMessage());
		} catch (StandardizerException e) {
			e.printStackTrace();
			throw new UpdateHandlerException("Invalid standardizer configuration");
		}
		
		return standardizer;
	}
	
    private void init() throws UpdateHandlerException, MolFormatException{
    	// Pre-calculated row data is used if it has been set.
    	if (rowData != null){
            structure = rowData.molString;
            smiles = rowData.smiles;
            formula = rowData.formula;
            molWeight = rowData.molWeight;
            hash = rowData.hashCode;
            fingerprint = rowData.fingerprint;
            isMarkush = rowData.isMarkush;
            noRingInfoInFP = rowData.noRingInfoInFP;
            markushData = rowData.markushData;
            mol = rowData.molecule;
            chemTermColValues = rowData.chemTermColValues;
            
            rowData = null;
            return;
    	}
        
        readMolecule(structure);
        
        //********************************
        // Marking the molecule has chirality-handled such that when
        // it is exported to a format, atom stereo parities must be written in case of ambiguity
        //********************************
        
        if (setChiralFlag){
        	mol.setAbsStereo(true);
        }
        
        // If the table is in Markush library type, 
        // and the molecule is a Markush structure.
        isMarkush = (tableType == TABLE_TYPE_MARKUSH_LIBRARIES && 
                       Supergraph.isMarkushMolecule(mol));
        
        if(standardize){
        	if (isMarkush){
            	MarkushAromata ma = new MarkushAromata();
                ma.aromatize(mol);

                try {
                    superGraph = new Supergraph(mol);
                } catch (SupergraphException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }    		
            } else {
	            // Standardizing the molecule.
	        	// true = standardize even atom properties
	            TableInfo.standardize(mol, standardizer, true);
            }
        }
        

        
        if(isMarkush){
        }
        markushData = null;
        
        // The SMILES string 
        smiles = getSmiles();
        
        // Fingerprint and hashcode
        
        int[][] fingerprints = cfp.getCombinedFingerprints(
        		isMarkush ? superGraph : mol,
        		null, false, false
        );
        
        noRingInfoInFP = cfp.isRingInfoIncomplete();
        
        fingerprint = noRingInfoInFP ? fingerprints[0] : fingerprints[1];
            
        hash = hc.getHashCode(mol, fingerprint);
            
        

        // CD_FORMULA and CD_MOLWEIGHT generation
        
        boolean noWeightAndFormula = false;
        
        if(mol instanceof RgMolecule){
            RgMolecule rgmol = (RgMolecule)mol;
            if(rgmol.getRgroupCount() != 0){
                noWeightAndFormula = true;
            } else if(rgmol.getRoot() instanceof RxnMolecule){
                noWeightAndFormula = true;
            }
        }
        
        if(mol instanceof RxnMolecule || isMarkush){
            noWeightAndFormula = true;
        }
        
        if(!noWeightAndFormula){
            formula = mol.getFormula();                         
            molWeight = new Double(mol.getMass()); 
        } else {
            formula = null;                                                                                        
            molWeight = null;                                                                                       

        }
        
        
        calcChemTermColValues();
        

        // The structure is not compressed for regeneration or cartridge type updates.
        if (!cartridgeMode && !regenerateMode){        
        	// convert to binary compressed format for smaller size in the database if it's a molfile
            if (dbOptions.doNotCompressStructureField == false) {                    
				int format = -1;
				if (inputFormat != null)
					format = FileInfo.getFormat(inputFormat);
				//do the actual compression
				if (format == 1 || 
					format == 7 ||
					format == 2) {
					try {
						structure = MdlCompressor.convert(structure, MdlCompressor.COMPRESS);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }
        }
        
    }

    /**
     * Sets the ROWID value of the row to be copied.
     * This value is used only in cartridge mode.
     */
    public void setROWID(String rowID){
        this.rowID = rowID;
    }
    
    void readMolecule(byte[] structure) throws MolFormatException, UpdateHandlerException{
        rowData = null;
    	
        if(structure == null || structure.length == 0){
            structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        }
        
        // to avoid errors when building the fingerprints from 
        // an a molfile format having '\r' charaters, 
        // the linebreaks of the molfile are converted 
        // to UNIX-style
        
        try {
			structure = StringTools.convertToUNIXStyle(
					new String(structure, "ASCII")
			).getBytes("ASCII");
		} catch (UnsupportedEncodingException ignore1) {}
		
       
        if(inputMol == null){
	        MolHandler mh = new MolHandler(structure);
	            mol = mh.getMolecule();
	            
	            inputFormat = mol.getInputFormat();
        } else {
        	ByteArrayInputStream bais = new ByteArrayInputStream(structure);
        	try {
				MolInputStream mis = new MolInputStream(bais);
				inputFormat = mis.getFormat();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	mol = inputMol;
        	
        	// So that in case of a failed insertion, this does not cause problems.
        	inputMol = null;
        }
            
        //*******************************************
        // Ensuring the proper structure type
        //*******************************************
        boolean emptyStructure = isEmptyStructure(mol);
            boolean markush = Supergraph.isMarkushMolecule(mol);
            
        // Taking care of the empty structure property
            if(!emptyStructuresAllowed && emptyStructure){
                throw new UpdateHandlerException("Empty structure");
            }
            
        // Taking care of the Markush structures
            
            if((tableType == TABLE_TYPE_MOLECULES || 
            	tableType == TABLE_TYPE_REACTIONS) &&
               (mol.isQuery() || markush)){
                throw new UpdateHandlerException(
                        "Inserting a query or Markush structure is not allowed " +
                        "for table: \"" + tableName + "\"");
            }
        
            boolean isReaction = mol.isReaction();
        
        // Taking care of the reactions
            
            if (isReaction && 
            		(tableType != TABLE_TYPE_REACTIONS && 
            		 tableType != TABLE_TYPE_ANY_STRUCTURES)){
                throw new UpdateHandlerException(
                        "Inserting reactions is not allowed for table: " +
                		"\"" + tableName + "\". " +
                        "The table is not a reaction table.");
            }
        
            if (tableType == TABLE_TYPE_REACTIONS && 
            		!isReaction && !emptyStructure){
                throw new UpdateHandlerException(
                        "Only reactions can be stored in reaction table: " + 
                        "\"" + tableName + "\". " +
                        "The structure is not a reaction.");
            }
            
        this.structure = structure;
    }
    
    
    private static boolean isEmptyStructure(Molecule mol){
        return (mol.getNodeCount() == 0);
    }
    
    
    private int lastPstmtMode = 0;
    
    void closeAndPrepareIfNeeded() throws SQLException {
        boolean pstmtNeeded = false;

        if (activeFieldListChanged()){
            pstmtNeeded = true;
        }
        
        if (pstmt == null || alwaysCreateNew || spoiledMax || lastPstmtMode != mode){
            pstmtNeeded = true;
        }
        
        lastPstmtMode = mode; 
        
        if(pstmt != null && pstmtNeeded){
            pstmt.close();
        }
        
        if(!dbOptions.isAutoIncrementProperty && mode == INSERT 
                && (pstmtNeeded || spoiledMax)){
            readMax();
        }
        
        if(pstmtNeeded){
            if(mode == UPDATE){
                pstmt = getPstmtForUpdate();
            } else {
                pstmt = getPstmtForInsert();
            }
        }
    }

    private boolean activeFieldListChanged(){
    	boolean change = false;
        
        if (lastActiveFieldList != null && !lastActiveFieldList.equals(activeFieldList)){
            change = true;
        }
        
        lastActiveFieldList = (ActiveFieldList)activeFieldList.clone();

        return change;
    }
    
    /**
     * Sets the structure source. This method does not read the molecule.
     * 
     * @param source
     */
    
    public void setStructure(String source){
        try {
			if(source != null){
                structure = source.getBytes("ASCII");
            } else {
                structure = null;
            }
		} catch (UnsupportedEncodingException e) {}
    }
    
    /**
     * Sets the structure source. This method does not read the molecule.
     * 
     * @param source
     */
    
    public void setStructure(byte[] source){
        structure = source;
    }
    
    /**
     * This method does not read the molecule.
     * @param id
     */
    public void setID(int id){
    	cd_id = id;
    }
    
    public void setValuesForFixColumns(int id, byte[] structure) 
    	throws SQLException, MolFormatException, UpdateHandlerException{
        readMolecule(structure);
        cd_id = id;
    }
    
    public void setValuesForFixColumns_IBNE(int id, byte[] structure){
    	try {
    		readMolecule(structure);
    		cd_id = id;
    	} catch (Throwable e){
    		exception = e;
    	}
    }
    
    
    public void setValuesForFixColumns(int id, String structure) 
    throws SQLException, MolFormatException, UpdateHandlerException{
        if(structure == null || structure.length() == 0){
            structure = "\n  Empty structure\n" +
                    "\n" +
                    "  0  0  0  0  0  0            999 V2000\n" +
                    "M  END";
        }
        try {
			readMolecule(structure.getBytes("ASCII"));
			cd_id = id;
		} catch (UnsupportedEncodingException e) {}
    }
    
    public void setValuesForFixColumns_ISNE(int id, String structure){
    	try {
    		readMolecule(structure.getBytes("ASCII"));
    		cd_id = id;
    	} catch (Throwable e){
    		exception = e;
    	}
    }

    public void setValuesForFixColumns(byte[] structure) 
    throws SQLException, MolFormatException, UpdateHandlerException{
    	readMolecule(structure);
    }
    
    /**
     * Determines whether Chemical Terms evaluation errors are only
     * printed to the error stream instead of throwing an exception.
     * In that case the value of the failing column is not assigned.
     * Default is false.
     * 
     * @param ignore
     */
    public void setIgnoreChemicalTermsExceptions(boolean ignore){
    	ignoreCTErrors = ignore;
    }
    
    /**
     * Evaluated the Chemical Terms expression values if such is needed
     * (depending on whether Chemical Terms has been configured for this
     * table).
     * 
     * @throws ChemicalTermsUpdateHandlerException 
     * 		In case chemical terms handling is enabled and an exception
     * 		occurred during chemical terms evaluation.
     */	
    private void calcChemTermColValues() 
			throws ChemicalTermsUpdateHandlerException {
		if (chemTermColCfg == null){
			return;
		}
			
		chemTermColValues = new HashMap();
		
		Iterator iterator = chemTermColCfg.keySet().iterator();
		
		while (iterator.hasNext()){
		    Throwable chemTermError = null;
		    
		    // Keeping the current chemical term column and expression
		    // in a variable for the case when an exception is thrown.
		    // For a better error message.
		    String ctColName = null;
		    String expression = null;
		    
		    try {
				ctColName = (String)iterator.next();
				expression = (String)chemTermColCfg.get(ctColName);
					
				ChemJEP chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
				
				molContext.setMolecule(mol);
				
				Object ctValue = chemJep.evaluate(molContext);
					
				ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
					
				Object result = checkChemTermColValue(ctValue);
					
				chemTermColValues.put(ctColName, result);
			} catch (ParseException parseException){
			    chemTermError = parseException;
			} catch (IllegalArgumentException illegalArgumentException){
			    chemTermError = illegalArgumentException;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			} 
			
			if (chemTermError != null) {
				String errorString = 
					"Error for column " + ctColName + " with structure " + structRef() + 
					": " + chemTermError.getMessage() + 
					", expression: " + expression;
				
				if (ignoreCTErrors){
				    // Instead of an exception, displays the error information
				    // with the error stream.
				    System.err.println(errorString);
				    
				    // In case of an error, the chemical term value is not assigned.
				} else {
				    throw new ChemicalTermsUpdateHandlerException(errorString, chemTermError);
				}
			}
		}
	}
	
    /**
     * Provides the String representation of the current structure,
     * based on the structure file format.
     * 
     * @return
     * The structure in a particular file format.
     * In case of cd_id-based updating, the ID of the row.
     */
	private String structRef(){
		String structRef = null;
    	
    	if (cd_id != 0){
    		structRef = "cd_id=" + String.valueOf(cd_id);
    	} else if (structure != null){
    		structRef = "structure=" + new String(structure);
    	} else if (mol != null){
    		structRef = "mol=" + mol.toFormat(mol.getInputFormat());
    	}
    	
    	return structRef;
	}
	
	/**
	 * If necessary, writes the chemical terms values to their fields. 
	 * 
	 * @throws SQLException
	 */
	private void setChemTermColFields() throws SQLException {
		if (chemTermColValues == null){
			return;
		}
		
		String ctColName = null;
		
		try {
	        for (Iterator iterator = chemTermColValues.keySet().iterator();
	        		iterator.hasNext(); ){
	        	ctColName = (String)iterator.next();
		        Object ctValue = chemTermColValues.get(ctColName);
		        
		        Field field = getField(ctColName);
		        field.value = ctValue;
		        activeFieldList.add(field);
	        }
		} catch (IllegalArgumentException iae){
		    throw new IllegalArgumentException(
		            "Error with Chemical Terms evaluation for column " + 
		            ctColName +  
		            ": " + iae.getMessage());
		}
	}
	
	/**
	 * Checks the chemical term value, throwing an exception
	 * if it has an unsupported type, and converting it to MRV if
	 * it is a molecule. NaN values are turned into null.
	 * 
	 * @param result
	 * @return
	 */
	public static Object checkChemTermColValue(Object result){
	    // If the result is null, return null.
	    if (result == null){
	        return null;
	    }
	    
	    // Check whether it is an unsupported type.
	    
	    boolean supportedResultType = true;
	    
	    if (result instanceof Float){
	    	Float fltResult = (Float)result;
	    	
	    	if (Float.isNaN(fltResult.floatValue())){
	    	    return null;
	    	}
		} else if (result instanceof Double){
		    Double dblResult = (Double)result;
		    
		    if (Double.isNaN(dblResult.doubleValue())){
		        return null;
		    }
		} else if (result instanceof Molecule){
			result = ((Molecule)result).toFormat("mrv");
		} else if (!(result instanceof byte[])){
		    // Arrays are not supported, except byte arrays.
		    if (result.getClass().isArray()){
		        supportedResultType = false;
		    }
		}
	    
	    if (!supportedResultType){
	        throw new IllegalArgumentException(
	        		"Chemical Terms expression evaluates to an unsupported type: " +
	        		result.getClass().getName());
	    }
	    
	    return result;
	}
	
    private void setFields() throws SQLException{
    	resetFields();
        setFieldCdId();
        setFieldRowId();
        setFieldCdStructure();
        setFieldCdSmiles();
        setFieldCdFormula();
        setFieldCdMolweight();
        setFieldCdHash();
        setFieldCdFlags();
        setFieldCdTimestamp();
        setFieldFingerprintFields();
        setAdditionalColumns();
        setChemTermColFields();
        fieldTypeCheck();
        checkBigLOBs();
    }
    
    private void setFieldCdMarkush() throws SQLException{
        if(isMarkush){
            Field field = getField("CD_MARKUSH");
            field.value = markushData;
            activeFieldList.add(field);
        }
    }
    
    private void fieldTypeCheck(){
        for(int x = 0; x < activeFieldList.size(); x++){
            Field field = (Field)activeFieldList.get(x);
            int type = field.type;
            
            if(field.forcedType != 0){
                type = field.forcedType;
            }
            
            if(dbms == 4){
                if(field.type == Types.NULL){
                    field.forcedType = Types.LONGVARCHAR;
                }
                if(field.type == Types.LONGVARBINARY){
                    field.forcedType = Types.LONGVARBINARY;
                }
            }
            
            if((type == Types.LONGVARBINARY || type == Types.BLOB)
                    && (field.value instanceof String)){
                try {
					field.value = ((String)field.value).getBytes("ASCII");
				} catch (UnsupportedEncodingException e) {}
            }
            if((type == Types.CLOB || type == Types.VARCHAR)
                    && (field.value instanceof byte[])){
                try {
					field.value = new String((byte[])field.value, "ASCII");
				} catch (UnsupportedEncodingException e) {}
            }
            
            if((field.value instanceof String) && !isStringType(type)){
                field.value = ((String)field.value).trim();
                if(((String)field.value).length() == 0){
                    field.value = null;
                }
            }
        }
    }
    
    
    /**
     * Initializes the activeFieldList and 
     * the fields.
     */
    private void resetFields(){
    	activeFieldList = new ActiveFieldList(this);
    	
    	for (int x = 0; x < fields.length; x++){
    		Field field = fields[x];
    		field.bigLOB = false;
    		field.forcedType = 0;
    		field.value = null;
    	}
    }
    
    private void setAdditionalColumns() throws SQLException{
        for(int x = 0; x < additionalColumns.size(); x++){
            AdditionalColumn addCol = (AdditionalColumn)additionalColumns.get(x);
            Field field = getField(addCol.name);
            
            field.value = addCol.value;
            field.forcedType = addCol.forcedType;
            
            activeFieldList.add(field);
        }
    }

    private void setFieldCdTimestamp() throws SQLException{
        if(cartridgeMode || regenerateMode){
            return;
        }
            Field field = getField("CD_TIMESTAMP");
            activeFieldList.add(field);
    }
    
    private void setFieldFingerprintFields() throws SQLException{
        for(int i = 0; i < numberOfCFpCols + numberOfStrucFPCols; i++){
            Field field = getField("CD_FP" + (i+1));
            field.value = new Integer(fingerprint[i]);
            activeFieldList.add(field);
        }        
    }
    
    private void setFieldCdFlags() throws SQLException{
        Field field = getField("CD_FLAGS");
        String flags = "";
        
        if(noRingInfoInFP){
            flags += FLAG_NO_RING_INFO_IN_FP;
        }
        
        if(isMarkush){
            flags += FLAG_MARKUSH;
        }
        
        if (setChiralFlag){
        	flags += FLAG_CHIRAL;
        }
        
        if (flags.length() == 0){
            flags = null;
        }
        field.value = flags;
        activeFieldList.add(field);
    }

    private void setFieldCdHash() throws SQLException{
        Field field = getField("CD_HASH");
        field.value = new Integer(hash);
        activeFieldList.add(field);
        
    }
    
    private void setFieldCdMolweight() throws SQLException{
        Field field = getField("CD_MOLWEIGHT");
        field.value = molWeight;
        activeFieldList.add(field);
    }

    private void setFieldCdFormula() throws SQLException{
        Field field = getField("CD_FORMULA");
        field.value = formula;
        activeFieldList.add(field);
    }

    private void setFieldCdSmiles() throws SQLException{
        Field field = getField("CD_SMILES");
        field.value = smiles;        
        activeFieldList.add(field);
    }

    private void setFieldRowId() throws SQLException{
        if(!cartridgeMode || mode == UPDATE){
            return;
        }
        
        Field field = getField("RID");
        
        field.type = Types.LONGVARCHAR;
        field.value = rowID;
        activeFieldList.add(field);
    }
    
    private void setFieldCdId() throws SQLException{
        Field field = getField("CD_ID");

        if(mode == INSERT && !dbOptions.isAutoIncrementProperty){
            field.value = new Integer(max + 1);
        	field.type = Types.INTEGER;
            activeFieldList.add(field);
        } else if (mode == INSERT_WITH_ID){
        	field.value = new Integer(cd_id);
        	field.type = Types.INTEGER;
            activeFieldList.add(field);
        }
    }

    
    private void setFieldCdStructure() throws SQLException{
        if(cartridgeMode || regenerateMode){
            return;
        }
            Field field = getField("CD_STRUCTURE");
            if(field.type == Types.CLOB){                
                String struc = null;
				try {
					struc = new String(structure, "ASCII");
				} catch (UnsupportedEncodingException e) {}
				field.value = UpdateHandlerOracle.getCLOB(con, struc);
            } else {
                field.value = structure;
            }
            activeFieldList.add(field);
    }
        
    /**
     * Fails if the field does not exist in the database.
     * @param name
     * @return
     * @throws SQLException
     */
    private Field getField(String name) throws SQLException{
        name = name.toUpperCase();
        for(int x = 0; x < fields.length; x++){
            Field field = fields[x];
            if(field.name.equals(name)){
                return field;
            }
        }
        throw new SQLException("ERROR: field \"" + name +"\" is not " + 
                "present in table \"" + tableName + "\".");
    }

    public void setValuesForFixColumns_BNE(byte[] structure){
    	try {
    		readMolecule(structure);
    	} catch (Throwable e){
    		exception = e;
    	}
    }
    
    public void setValuesForFixColumns(String structure)
        throws SQLException, MolFormatException, UpdateHandlerException{
        
        if(structure == null || structure.length() == 0){
            structure = "\n  Empty structure\n" +
                    "\n" +
                    "  0  0  0  0  0  0            999 V2000\n" +
                    "M  END";
        }
        
        try {
			readMolecule(structure.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
    }
    
    public void setValuesForFixColumns_SNE(String structure){
    	try {
    		readMolecule(structure.getBytes("ASCII"));
    	} catch (Throwable e){
    		exception = e;
    	}
    }
    
    
    public void setValueForAdditionalColumn(int index, Object value, 
            int sqlType) throws SQLException{
        AdditionalColumn addCol = 
            (AdditionalColumn)additionalColumns.get(index - 1);
        addCol.value = value;
        addCol.forcedType = sqlType;
    }
    
    public void setValueForAdditionalColumn_ISINE(
    		int index, String value, int sqlType){
    	try {
    		setValueForAdditionalColumn(index, 
    				TypeConverter.convert(value, sqlType), sqlType);
        } catch (Throwable e){
        	exception = e;
        }
    }
    
    
    public void setValueForAdditionalColumn(int index, Object value) 
            throws SQLException{
        setValueForAdditionalColumn(index, value, 0);
    }
    
    void setValuesForPstmt() throws SQLException{
        int pos = 0;        
        for(int x = 0; x < activeFieldList.size(); x++){
            Field field = (Field)activeFieldList.get(x);
            String name = field.name;
            
            
            if(name.equals("CD_TIMESTAMP")){
                continue;
            }
            pos++;

            Object value = field.value;
            
            int type = field.type;
            if(field.forcedType != 0){
                type = field.forcedType;
            }
            
            if (value == null){
                pstmt.setNull(pos, type);
            } else if(type == Types.BLOB){
                byte[] bytes = (byte[])value;
                if(field.bigLOB){
                    bytes = new byte[1];
                }
                pstmt.setBytes(pos, bytes);
                
            } else if(type == Types.CLOB && dbms == 1){
                Clob clob = null;
                if(field.bigLOB){
                    clob = UpdateHandlerOracle.getCLOB(con, "a");
                } else {
                    
                    if (value instanceof String){
                        clob = UpdateHandlerOracle.getCLOB(con, (String)value);    
                    } else {
                        clob = (Clob)value;
                    }
                }
                pstmt.setClob(pos, clob);
            } else if(type == Types.BINARY || type == Types.LONGVARBINARY){
                byte[] data = null;
                if(value instanceof String){
                    
					try {
						data = ((String)value).getBytes("ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                } else {
                    data = (byte[])value;
                }
                
                if (dbms == 7){
					pstmt.setBytes(pos, data);                	
                } else {
                    pstmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
                }
            } else {
                if(field.forcedType != 0){
                    pstmt.setObject(pos, value, type);
                } else {
                    pstmt.setObject(pos, value);
                }
            }
        }
        if(mode == UPDATE){
        	pstmt.setInt(++pos, cd_id);
        }
    }
    
    private boolean isStringType(int type){
        return (type == Types.CHAR || type == Types.CLOB ||
                type == Types.VARCHAR || type == Types.LONGVARCHAR);
    }
            
    
    private boolean isBigLOB(Field field) throws SQLException{
        if(dbms == 1 && 
                (field.type == Types.BLOB ||
                field.type == Types.CLOB)){
            Object value = field.value;
            long length = 0;
            if(value instanceof byte[]){
                length = ((byte[])value).length;
            } else if(value instanceof Clob){
                length = ((Clob)value).length();
            } else if(value instanceof String){
                length = ((String)value).length();
            }
            return (mode == UPDATE ? length > 2000 : length > 4000);
        }
        return false;        
    }

    public void setEmptyStructuresAllowed(boolean allowed){
        emptyStructuresAllowed = allowed;
    }
    
    public void setDuplicateFiltering(boolean filtering){
        duplicateFiltering = filtering;
    }

    public void setSetChiralFlag(boolean setChiralFlag){
    	this.setChiralFlag = setChiralFlag;
    }
    
    public boolean getSetChiralFlag(){
    	return setChiralFlag;
    }

    public void setStandardizationEnabled(boolean allowed){
        standardize = allowed;
    }

    void setImportDisabled(boolean disabled){
        importDisabled = disabled;
    }
    
    private int searchDuplicateID() throws SQLException{
        if(jcsearch == null){
            jcsearch = new JChemSearch();
            jcsearch.setConnectionHandler(conh);
            // duplicate search
            jcsearch.setSearchType(5);
            jcsearch.setStructureTable(tableName);
            jcsearch.setWaitingForResult(true);
            
            int hitsNeeded = (mode == UPDATE ? 2 : 1);
            
            jcsearch.setMaxResultCount(hitsNeeded);
            jcsearch.setStandardizationDisabled(true);
            jcsearch.setUsePreparedStatements(true);
        }
        
        jcsearch.setQueryStructure(mol);
        jcsearch.setPreCalculatedHashCode(hash);
        jcsearch.setPreCalculatedSmiles(smiles);
        try {
            jcsearch.run();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        }
        
        int foundItemsCount = jcsearch.getResultCount();
        
        if(mode == UPDATE){
            for(int i = 0; i < foundItemsCount; i++){
                int hit = jcsearch.getResult(i);
                if(hit != cd_id){
                    return hit;
                }
            }        
            return -1;
        } else {
            if(foundItemsCount > 0){
                return jcsearch.getResult(0);
            } else {
                return -1;
            }
        }
    }
    
    public void execute() throws SQLException{
        execute(false);
    }
    
    public int execute(boolean returnLastId) throws SQLException{
    	
        if(mode == INSERT && descriptorNames.length > 0){
            returnLastId = true;
        }
        
        try {
			init();
		} catch (UpdateHandlerException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		} catch (MolFormatException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
        
		boolean emptyStrucutre = mol == null || isEmptyStructure(mol);
		
		//***************************************
		//* Duplicate filtering
		//***************************************
		
		if(duplicateFiltering && !emptyStrucutre){
	        int id = searchDuplicateID();
	        if(id != -1){
	            return -id;
	        }
		}
		
        
        //***********************************
        //* Performing the import
        //***********************************
		
		
		if (importDisabled){
		    return 0;
		}

        setFields();
        
        if(bigLOBs.size() > 0){
            returnLastId = true;
        }
        boolean prevCommit = true; 
        
        if(mode == INSERT && returnLastId && dbms == 6){
            prevCommit = con.getAutoCommit();
            con.setAutoCommit(false);
        }

        lastId = ((mode == INSERT_WITH_ID) || (mode == UPDATE))?
        		cd_id : 0;
        
        if(mode == INSERT && !dbOptions.isAutoIncrementProperty){
        	spoiledMax = false;

            int maxTest = 10;
            for(int i = 0; i == 0 || 
                (spoiledMax && i < maxTest); i++){
                closeAndPrepareIfNeeded();
                setValuesForPstmt();
                try {
                    pstmt.executeUpdate();
                    spoiledMax = false;
                } catch (SQLException e){
                    if(i == maxTest - 1){
                        throw e;
                    }
                    spoiledMax = true;
                }
            }
            max++;
            
            lastId = max;
        } else if(mode == INSERT && 
                ((returnLastId && dbms == 1 && 
                  dbOptions.isAutoIncrementProperty) ||
                 (dbms == 5 && !regenerateMode))){
            Field field = getField("CD_ID");
            lastId = getNextId(dbms);
            field.value = new Integer(lastId);
            activeFieldList.add(field);
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();
        } else {
            closeAndPrepareIfNeeded();
            setValuesForPstmt();
            pstmt.executeUpdate();

            if(dbms == 7 && mode == INSERT_WITH_ID) {
            	updatePostgreSequence();
            }
        }
       
        if(mode == INSERT && returnLastId && 
                (dbms == 3 ||
                dbms == 6 ||
                dbms == 7 ||
                dbms == 2 ||
                dbms == 8 ||
                dbms == 9)){
            lastId = getLastId(dbms);
        }
        
        
        if(bigLOBs.size() > 0){
            try {
                UpdateHandlerOracle.updateBigLOBs(con, bigLOBs, tableName, lastId);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
       
        if(descriptorNames.length > 0 && !regenerateMode){
        	int id = 0;
        	if ((mode == UPDATE) || (mode == INSERT_WITH_ID)){
        		id = cd_id;
        	} else {
        		id = lastId;
        	}
        	updateDescriptors(id);
        }
       
        if(mode == INSERT && returnLastId && dbms == 6){
            if (prevCommit){
                con.commit();
            }
            con.setAutoCommit(prevCommit);
        }
        
        counter++;
        
        return lastId;
    }

    private void checkBigLOBs() throws SQLException{
        bigLOBs = new ArrayList();
        for(int x = 0; x < fields.length; x++){
            if(isBigLOB(fields[x])){
                fields[x].bigLOB = true;
                bigLOBs.add(fields[x]);
            } else {
                fields[x].bigLOB = false;
            }
        }
    }
    
    private void updateDescriptors(int id){
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(tableName);
        writer.setMDNames(descriptorNames);
        
        if(mode == UPDATE){
            writer.setUpdateMode(true);
        }
        
        try {
            try {
				writer.put(new MolHandler(structure).getMolecule(), id);
			} catch (MolFormatException e) {
				e.printStackTrace();
			}
            writer.close();    
        } catch (MDWriterException e) {
            e.printStackTrace();
        }
    }
    
    private int getNextId(int dbms) throws SQLException{
        if(lastIdPrepStmt == null){
            String sql = null;
            if(dbms == 1){
                sql = "SELECT " + tableName + 
                    "_SQ.NEXTVAL FROM DUAL";

            } else if(dbms == 5){
                sql = "SELECT gen_id(GEN_" + tableName + 
                "_CD_ID, 1) FROM rdb$database";
                
            } else {
                return 0;
            }
            lastIdPrepStmt = con.prepareStatement(sql);
        }
            ResultSet rs = lastIdPrepStmt.executeQuery();
            int nextVal = 0;
            if(rs.next()){
                nextVal = rs.getInt(1);
            }
            rs.close();
        return nextVal;
    }
    
    private int getLastId(int dbms) throws SQLException{
        if(lastIdPrepStmt == null){
            String sql = null;
            if(dbms == 3){
                sql = "SELECT LAST_INSERT_ID() AS id";

            } else if(dbms == 6){
                sql = "SELECT IDENTITY_VAL_LOCAL() AS ID" + " FROM " 
                        + tableName;

            } else if (dbms == 7) {
                sql = "SELECT CURRVAL('" + tableName + "_cd_id_seq')";

            } else if (dbms == 2) {
                sql = "SELECT @@IDENTITY AS NewID";

            } else if (dbms == 8) {
                sql = "CALL IDENTITY()";

            } else if (dbms == 9) {
                sql = "values IDENTITY_VAL_LOCAL()";
            } else {
                return 0;
            }
            lastIdPrepStmt = con.prepareStatement(sql);
        }
            ResultSet rs = lastIdPrepStmt.executeQuery();
            int id = 0;
            if(rs.next()){
                id = rs.getInt(1);
            }
            rs.close();
        return id;
    }
    
    public void execute_NE(){ 
    	try {
    		execute();
    	} catch (Throwable e){
    		exception = e;
    	}
    }
    
    public int execute_NE(boolean returnLastId){ 
    	int id = 0;
    	
    	try {
    		id = execute(returnLastId);
    	} catch (Throwable e){
    		exception = e;
    	}
    	
    	return id;
    }
    
    public void close() throws SQLException{
    	if(lastIdPrepStmt != null){
    		lastIdPrepStmt.close();
    	}
    	if(jcsearch != null){
    		jcsearch.close();
    	}
        if(pstmt != null){
            pstmt.close();
            saveUpdateAndGetUpdateCounter();
        }
    }
    
    
    private void saveUpdateAndGetUpdateCounter()
        throws SQLException{
        
        String updateType = null;
        
        if(mode == INSERT){
            if (counter <= 1 && lastId != 0){
                updateType = "Insert:" + lastId;
            } else {
                updateType = "Inserts";
            }
        } else if(mode == INSERT_WITH_ID){
        	 if (counter > 1){
                 updateType = "Inserts";
             } else {
                 updateType = "Insert:" + cd_id;
             }
        } else if(mode == UPDATE){
            if(counter > 1){
                updateType = "Updates";
            } else {
                updateType = "Update:" + cd_id;
            }
        }
        
        storeUpdate(conh, updateType, dbms, tableName);
    }
    
    private static void storeUpdate(ConnectionHandler conh,
            String update, int dbms, String tableName)
        throws SQLException{
        
        Connection con = conh.getConnection();
        String logTableName = tableName + "_UL";
        if(dbms == 1){
            String sql = "INSERT INTO " + logTableName + 
            " VALUES (" + tableName + 
            "_USQ.NEXTVAL , '" + update + "')";
            Statement stmt = con.createStatement();

            stmt.execute(sql);
            stmt.close();
        } else if(dbms == 5){
            String sql = "INSERT INTO " + logTableName + 
            " VALUES (gen_id(GEN_" + logTableName + 
            "_UPDATE_ID, 1), '" + update + "')";

            Statement stmt = con.createStatement();
            stmt.execute(sql);
            stmt.close();
        } else {
            String sql = "INSERT INTO " + logTableName + 
            " (update_info) VALUES ('" + update + "')";
            Statement stmt = con.createStatement();

            stmt.execute(sql);
            stmt.close();
        }
    }
    
    public void close_NE(){
    	try {
    		close();
    	} catch (Throwable e){
    		exception = e;
    	}
    }

    /**
     * Deletes all rows in the table specified by the <i>where</i> parameter.
     * @param conh
     * @param tableName
     * @param where
     * A SQL where statement in the form 
     * <code>WHERE <i>firstColumnName</i>=firstValue AND
     * (<i>columnName</i> <i>operator</i> value)+
     * </code>
     * .
     * @throws SQLException
     */
    public static void deleteRows(ConnectionHandler conh, String tableName, 
            String where) throws SQLException{
        Connection con = conh.getConnection();
        int dbms = DatabaseOptions.getDBMSType(con);
        
        if(where == null){
        	where = "";
        }
        
        boolean toCommit = false;
        
        try {
                toCommit = con.getAutoCommit();


                if(toCommit && dbms != 7){
                    con.setAutoCommit(false);
                }
        } catch (SQLException se){
        	// Auto-commit handling failures are ignored.
        }
        
        MDTableHandler mdth = new MDTableHandler(conh, tableName);
        String[] mdTables = mdth.getMDTables();
        
        try{
        boolean byForeignKey = 
            DatabaseOptions.usesForeignKey(dbms);
        
        if(mdTables.length > 0 && !byForeignKey){
            if(where.length() > 0){
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + 
                        tableName + " " + where);
                
                PreparedStatement[] ps = new PreparedStatement[mdTables.length];
                
                for(int x = 0; x < mdTables.length; x++){
                    String sql = "DELETE FROM " + mdTables[x] + 
                    " WHERE cd_id=?";
                    
                    ps[x] = con.prepareStatement(sql);
                }
                
                while(rs.next()){
                    int id = rs.getInt(1);
                    for(int x = 0; x < ps.length; x++){
                        ps[x].setInt(1, id);
                        ps[x].execute();
                    }
                }
                
                for(int x = 0; x < ps.length; x++){
                    ps[x].close();
                }
                rs.close();
                stmt.close();
                
            } else {
                for(int x = 0; x < mdTables.length; x++){
                    String sql = "DELETE FROM " + mdTables[x];
                    Statement stmt = con.createStatement();
                    stmt.execute(sql);
                    stmt.close();
                }
            }
        }
        
        // Actual deletion
        
        Statement stmt = con.createStatement();
        
        String sql = "DELETE FROM " + tableName + " " + where;
        
        stmt.execute(sql);
        stmt.close();
        
        storeUpdate(conh, "Deletes", dbms, tableName);
        
        if(toCommit && dbms != 7){
            con.commit();
            try {
            	con.setAutoCommit(true);
            } catch (SQLException se){
            	// Auto-commit handling failures are ignored.
            }
        }
        
        } catch(SQLException se){
            if(toCommit && dbms != 7){
                try {
					con.rollback();
	                con.setAutoCommit(true);
				} catch (SQLException e){
  	            	// Rollback failures are ignored, the original exception is thrown.
				}
            }
            throw se;
        }
    }
    
    
    
    public static String[] getStructureTables(ConnectionHandler conh) throws SQLException{
        Vector tables = (new DatabaseProperties(conh)).getStructureTableNames();
        String[] ret = new String[tables.size()];
        for(int i = 0; i < ret.length; i++){
            ret[i] = (String)tables.elementAt(i);
        }
        return ret;
    }
    
    /**
     * Equivalent to 
     * {@link UpdateHandler#createStructureTable(ConnectionHandler, String, int, int, int, String, String, boolean)
	 * } with UpdateHandler.createStructureTable(conh, tableName, numberOfInts, numberOfOnes, numberOfEdges, columnDefs, null, true).  
	 */
    public static void createStructureTable(ConnectionHandler conh,
            String tableName,
            int numberOfInts, 
            int numberOfOnes, int numberOfEdges,
            String columnDefs)
        throws SQLException, PropertyNotSetException {
    	createStructureTable(conh, 
    			tableName, 
    			numberOfInts, 
    			numberOfOnes, 
    			numberOfEdges, 
    			columnDefs, null, true, 
    			null,
    			TABLE_TYPE_DEFAULT);
    }
    
	/**
	 * Creates a structure table.
	 * 
	 * @param conh
	 * Database configuration.
	 * @param tableName
	 * Name of the table to be created.
	 * @param numberOfInts
	 * Length of the structural fingerprints by the number of integers.
	 * One integer provides 32 bits.
	 * @param numberOfOnes
	 * Number of ones in a Combined fingerprint pattern.
	 * @param numberOfEdges
	 * Number of edges in a Combined fingerprint pattern. 
	 * @param columnDefs
	 * Optional field: comma separated definition of additional fields.
	 * The fields can have any name
	 * @param standardizerConfig
	 * Standardizer configuration.
	 * @param absoluteStereo
	 * If <code>true</code> the stereo is handled in the fingerprint generation
	 * and stereo parity atom properties are set for atoms with detected 
	 * stereo.
	 * 
	 * @throws SQLException
	 * @throws PropertyNotSetException
	 */
    public static void createStructureTable(
    		ConnectionHandler conh,
		    String tableName,
		    int numberOfInts, 
		    int numberOfOnes, int numberOfEdges,
		    String columnDefs,
		    String standardizerConfig,
		    boolean absoluteStereo
    ) throws SQLException, PropertyNotSetException {
    	createStructureTable(conh, 
    			tableName, 
    			numberOfInts, 
    			numberOfOnes, 
    			numberOfEdges, 
    			columnDefs, 
    			standardizerConfig, 
    			absoluteStereo, 
    			null,
    			TABLE_TYPE_DEFAULT);
    }

	/**
	 * Creates a structure table.
	 * 
	 * @param conh
	 * Database configuration.
	 * @param tableName
	 * Name of the table to be created.
	 * @param numberOfInts
	 * Length of the structural fingerprints by the number of integers.
	 * One integer provides 32 bits. For reaction tables it must be
	 * a positive multiple of 16 (512 bits).
	 * @param numberOfOnes
	 * Number of ones in a Combined fingerprint pattern.
	 * @param numberOfEdges
	 * Number of edges in a Combined fingerprint pattern. 
	 * @param columnDefs
	 * Optional field: comma separated definition of additional fields.
	 * The fields can have any name
	 * @param standardizerConfig
	 * Standardizer configuration.
	 * @param absoluteStereo
	 * If <code>true</code> the stereo is handled in the fingerprint generation
	 * and stereo parity atom properties are set for atoms with detected 
	 * stereo.
	 * @param chemTermColsCfg
	 * Chemical Terms columns configuration.
	 * Set to null if you do not need chemical terms in your table.
	 * 
	 * @param tableType
	 * The type of the table. For valid values, see the constants
	 * TABLE_TYPE_* in this class.
	 * TABLE_TYPE_DEFAULT is equal to TABLE_TYPE_MOLECULES.
	 * 
	 * @throws SQLException
	 * @throws PropertyNotSetException
	 */
    public static void createStructureTable(
    		ConnectionHandler conh,
		    String tableName,
		    int numberOfInts, 
		    int numberOfOnes, int numberOfEdges,
		    String columnDefs,
		    String standardizerConfig,
		    boolean absoluteStereo, 
		    Map chemTermColsCfg, 
		    int tableType
    ) throws SQLException, PropertyNotSetException {
    	// Checking whether table type is acceptable:
    	if (tableType == TABLE_TYPE_REACTIONS){
    		if (numberOfInts <= 0 || numberOfInts % 16 != 0){
    			throw new IllegalArgumentException(
    					"Fingerprint length must be multiple of 16 " +
    					"integers (512 bits).");
    		}
    	}

        int numberOfBits = numberOfInts * 32;

        DatabaseOptions dbo = DatabaseOptions.getFromDatabase(conh);
        String sqlCreateTable = 
            TableInfo.createCreateTableStatement(tableName, dbo, numberOfBits, conh, 0);

        if(columnDefs != null){
            int i = sqlCreateTable.lastIndexOf(")");
            StringBuffer sb = new StringBuffer(sqlCreateTable);
            sb.insert(i, columnDefs);
            sqlCreateTable = sb.toString();
        }
        
        String sqlCreateIndexOnHash = 
        	TableInfo.createCreateIndexOnHashStatement(conh.getConnection(), tableName);
    	
        TableInfo.createTable(conh, dbo, tableName, 
                numberOfBits, numberOfOnes, numberOfEdges, 
                0, null, absoluteStereo, tableType, 
    			sqlCreateTable, sqlCreateIndexOnHash, standardizerConfig, 
    			chemTermColsCfg);
    }
    
    public static void dropStructureTable(ConnectionHandler conh, 
            String tableName) throws SQLException, PropertyNotSetException{
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        DatabaseProperties dbProp = new DatabaseProperties(conh);
        String[] synthesisTables = dbProp.getSynthesisStructureTableNames();
        for(int x = 0; x < synthesisTables.length; x++){
            if(synthesisTables[x].equals(tableName)){
                throw new SQLException("Cannot drop table " + tableName + "." +
                        " It is a synthesis structure table.\n" +
                        "Please delete it with Synthesizer (cmd line: synthesize)");
                
            }
        }
        TableInfo.deleteTable(conh, tableName);
    }
    
    private void updatePostgreSequence() throws SQLException {
        int cd_id = ((Integer)fields[0].value).intValue();
        
        Statement stmt = con.createStatement();
        
        int curr_id = 0;
        try {
            ResultSet rs = stmt.executeQuery(
                "SELECT currval('" +  tableName + "_cd_id_seq')");
            rs.next();
            curr_id = rs.getInt(1);            
            rs.close();
        } catch (SQLException se){
            // this is to ensure that the method can be called if 
            // the sequence is not occupied yet.
        }
            
        if (curr_id < cd_id){
            stmt.execute("SELECT setval('" + tableName + "_cd_id_seq', " +
                    cd_id + ")");
        }
        stmt.close();
    }
    
    /**
     * Returns the display size of the SMILES column in the given table.
     * @param con
     * @param tableName
     * @return
     * @throws SQLException
     */
    private static int getSmilesSize(Connection con, String tableName) throws SQLException{
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT cd_smiles FROM " + tableName + " WHERE 1=2");
        ResultSetMetaData rsmd = rs.getMetaData();
    
        int size = rsmd.getColumnDisplaySize(1);
        
        rs.close();
        stmt.close();
        return size;
    }
    
    /**
     * Equivalent to {@link UpdateHandler#regenerateTable(ConnectionHandler, String, boolean, String, ProgressWriter)}
     * with UpdateHandler.regenerateTable(ch, tableName, false, null, pw).
     * @param ch
     * @param tableName
     * @param pw
     * @throws SQLException
     * @throws UpdateHandlerException
     */
    public static void regenerateTable(ConnectionHandler ch, 
            String tableName, ProgressWriter pw) throws SQLException,
            UpdateHandlerException{
    
    	regenerateTable(ch, tableName, false, null, null, pw);
    }

    /**
     * Equivalent to {@link UpdateHandler#regenerateTable(ConnectionHandler, String, boolean, String, Map, ProgressWriter)}
     * with a null Chemical Terms column configuration.
     * @param ch
     * @param tableName
     * @param changeStandardization
     * @param standardizerConfig
     * @param pw
     * @throws SQLException
     * @throws UpdateHandlerException
     */
    public static void regenerateTable(ConnectionHandler ch, 
            String tableName, boolean changeStandardization, 
            String standardizerConfig,
            ProgressWriter pw) throws SQLException,
		    UpdateHandlerException{
    	regenerateTable(ch, tableName, changeStandardization, standardizerConfig, null, pw);
    }

	/**
	 * Regenerates the contents of an existing structure table.
	 * @param ch
	 * Database configuration.
	 * @param tableName
	 * Name of an existing structure table.
	 * @param changeStandardizeNormalizedRep
	 * Whether the standardization of the table is changed.
	 * @param standardizerConfig
	 * Standardizer configuration.
	 * @param chemTermColCfg
	 * The value of the Chemical Terms columns.  
	 * @param pw
	 * A ProgessWriter to report the progress of the regeneration.
	 * @throws SQLException
	 * @throws UpdateHandlerException
	 */
	public static void regenerateTable(ConnectionHandler ch, 
                String tableName, 
                boolean changeStandardizeNormalizedRep,
                String standardizerConfig,
                Map chemTermColCfg, 
                ProgressWriter pw) 
			throws SQLException, UpdateHandlerException {
		int dbms = DatabaseOptions.getDBMSType(ch);

		int threads = 0;
		
		if (dbms == 4) {
		    threads = 1;
		}
		
		Regenerator regen = 
		    new Regenerator(ch, tableName, changeStandardizeNormalizedRep, 
		            standardizerConfig, chemTermColCfg, pw, threads);
		try {
		    regen.run();
		} catch (PropertyNotSetException e) {
		    e.printStackTrace();
		    throw new SQLException(e.getMessage());
		}
		
	}
	
	   
    public RowData createRowData(String molString) 
    	throws UpdateHandlerException, MolFormatException {
    	try {
			return createRowData(molString.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
		}
    	return null;
    }

    
    public RowData createRowData(byte[] molString) 
			throws UpdateHandlerException, MolFormatException {
        structure = molString;
        init();
        
        RowData rd = new RowData();
        
        rowData = null;
        
        rd.molString = structure; 
        rd.smiles = smiles; 
        rd.formula = formula;
        rd.molWeight = molWeight;
        rd.hashCode = hash;
        rd.fingerprint = fingerprint; 
        rd.isMarkush = isMarkush; 
        rd.noRingInfoInFP = noRingInfoInFP;  
        rd.markushData = markushData; 
        rd.molecule = mol;
        rd.chemTermColValues = chemTermColValues;

		return rd;
    }
    
    public void setRowData(RowData rowData) throws SQLException{
        this.rowData = rowData;
    }

}
